/*
 * Stand-in for the sibling module's event posted when verify bills are audited.
 */
package kd.swc.hsbp.business.cloudcolla.verify.event.object;

import java.util.Map;

public class BillAuditEvent extends VerifyBillEvent {

    public BillAuditEvent(Map<String, Object> param) {
        super(param);
    }
}
