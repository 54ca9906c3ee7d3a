/*
 * Stand-in for the host platform's error message of one row: its pk, text and whether it is fatal.
 */
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {

    private final Object pkValue;

    private final String message;

    private final boolean fatal;

    public OperateErrorInfo(Object pkValue, String message, boolean fatal) {
        this.pkValue = pkValue;
        this.message = message;
        this.fatal = fatal;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return (fatal ? "fatal error" : "error") + " [pk=" + pkValue + "]: " + message;
    }
}
