/*
 * Step codes that are sent with business data to payroll; getCode returns the value that is
 * actually sent.
 */
package kd.swc.hpdi.business.bizdata.enums;

/**
 * 业务数据处理步骤，随业务数据一起推送给算薪
 */
public enum OperateStep {

    /**
     * 手工推送算薪
     */
    HAND_TRANS_SALARYA("1");

    private final String code;

    OperateStep(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
