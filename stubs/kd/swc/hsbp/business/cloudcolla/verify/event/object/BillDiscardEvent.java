/*
 * Stand-in for the sibling module's event posted when verify bills are discarded.
 */
package kd.swc.hsbp.business.cloudcolla.verify.event.object;

import java.util.Map;

public class BillDiscardEvent extends VerifyBillEvent {

    public BillDiscardEvent(Map<String, Object> param) {
        super(param);
    }
}
