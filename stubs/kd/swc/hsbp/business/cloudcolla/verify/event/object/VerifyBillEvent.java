/*
 * Stand-in for the sibling module's event base of the verify bill event bus: its parameters, and
 * whether the subscribers that handled it succeeded.
 */
package kd.swc.hsbp.business.cloudcolla.verify.event.object;

import java.util.Map;

public class VerifyBillEvent {

    private final Map<String, Object> param;

    private boolean success = true;

    public VerifyBillEvent(Map<String, Object> param) {
        this.param = param;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
