/*
 * Refuses each business data row whose status is not in
 * AbstractTransSalaryService.CAN_TRANS_SALARY_STATUS, with a fatal message prefixed by the row's
 * code.
 */
package kd.swc.hpdi.opplugin.validator.bizdata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hpdi.business.service.AbstractTransSalaryService;

/**
 * 校验业务数据状态，推送算薪操作
 */
public class BizDataCalSalaryValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject entity = dataEntity.getDataEntity();
            if (!AbstractTransSalaryService.CAN_TRANS_SALARY_STATUS.contains(entity.getString("bizdatastatus"))) {
                // The char ':' is joined as text, so row BD003 yields "BD003:推送失败…", which is the
                // form the tests match with startsWith.
                this.addFatalErrorMessage(dataEntity, entity.getString("bizdatacode") + ':'
                    + ResManager.loadKDString("推送失败：只有“待推送算薪”和“推送算薪失败”的数据才能推送算薪。",
                    "BizDataCalSalaryValidator_0", "swc-hpdi-opplugin", new Object[0]));
            }
        }
    }
}
