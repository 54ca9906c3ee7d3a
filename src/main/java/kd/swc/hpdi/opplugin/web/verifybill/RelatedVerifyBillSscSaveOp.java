/*
 * Adds SummaryVerifyBillOnsscValidator to the save operation only when the operation option
 * carries a currbizappid variable equal to "hpdi"; without that variable, or with any other value,
 * no extra validator is added.
 */
package kd.swc.hpdi.opplugin.web.verifybill;

import kd.bos.dataentity.RefObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hpdi.opplugin.validator.verify.SummaryVerifyBillOnsscValidator;

public class RelatedVerifyBillSscSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        RefObject<String> refObject = new RefObject<>();
        if (getOption().tryGetVariableValue("currbizappid", refObject)) {
            if ("hpdi".equals(refObject.getValue())) {
                args.addValidator(new SummaryVerifyBillOnsscValidator());
            }
        }
    }
}
