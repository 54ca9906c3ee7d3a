/*
 * Checks each business-data record before it is abandoned. Any record whose bizdatastatus lies
 * outside "1", "4" and "7" gets a fatal error prefixed with its bizdatacode; the logic matches
 * BizDataAbandonValidator, and only the message's resource key differs.
 */
package kd.swc.hpdi.opplugin.validator.bizdata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 校验业务数据记录状态，废弃操作
 */
public class BizDataRecordAbandonValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            String billStatus = entity.getString("bizdatastatus");
            String bizDataCode = entity.getString("bizdatacode");
            // A null status fails every equals check, so a record without a status is rejected
            // too.
            if (!"1".equals(billStatus)
                    && !"4".equals(billStatus)
                    && !"7".equals(billStatus)) {
                // A null code prints as the text null before the colon, but the error is still
                // raised.
                String errorMsg = bizDataCode + ':'
                        + ResManager.loadKDString("废弃失败：只有“待推送算薪”和“推送算薪失败”的数据才能被废弃。",
                        "BizDataRecordAbandonValidator_0", "swc-hpdi-opplugin", new Object[0]);
                this.addFatalErrorMessage(dataEntity, errorMsg);
            }
        }
    }
}
