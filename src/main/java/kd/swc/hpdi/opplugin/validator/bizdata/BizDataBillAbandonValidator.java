/*
 * Allows business-data bills to be abandoned only when billstatus is "A" or "G". Every other bill,
 * including one with a null status, gets a fatal error with a fixed localized message.
 */
package kd.swc.hpdi.opplugin.validator.bizdata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class BizDataBillAbandonValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entityDO = dataEntity.getDataEntity();
            String billStatus = entityDO.getString("billstatus");
            if (!"A".equals(billStatus)
                    && !"G".equals(billStatus)) {
                // Unlike the record-level abandon checks, this message carries no bill code, so
                // the error is identified only by the data entity it is attached to.
                String errorMsg = ResManager.loadKDString("“暂存”、“待重新提交”的单据才能废弃。",
                        "BizDataBillAbandonValidator_0", "swc-hpdi-opplugin", new Object[0]);
                this.addFatalErrorMessage(dataEntity, errorMsg);
            }
        }
    }
}
