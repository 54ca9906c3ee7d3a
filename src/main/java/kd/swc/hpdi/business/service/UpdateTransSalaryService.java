/*
 * Pushes business data to payroll as changes to existing records through updateBizData.
 */
package kd.swc.hpdi.business.service;

/**
 * 更新推送算薪
 */
public class UpdateTransSalaryService extends AbstractTransSalaryService {

    @Override
    protected String getServiceMethod() {
        return "updateBizData";
    }
}
