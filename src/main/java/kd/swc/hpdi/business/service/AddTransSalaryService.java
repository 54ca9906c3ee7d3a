/*
 * Pushes business data to payroll as new records through addBizData.
 */
package kd.swc.hpdi.business.service;

/**
 * 新增推送算薪
 */
public class AddTransSalaryService extends AbstractTransSalaryService {

    @Override
    protected String getServiceMethod() {
        return "addBizData";
    }
}
