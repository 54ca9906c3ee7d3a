package kd.swc.hpdi.opplugin.web.verifybill;

import java.util.List;

import kd.bos.dataentity.RefObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.swc.hpdi.opplugin.validator.verify.SummaryVerifyBillCreateTaskValidator;
import kd.swc.hpdi.opplugin.validator.verify.SummaryVerifyBillDonesscValidator;

/**
 * Create-task operation for the summary verify bill. It only loads fields and registers
 * validators.
 */
public class SummaryVerifyBillCreateTaskOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        // Only these fields are loaded onto the bills that the validators check.
        final List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("verifyapp");

        fieldKeys.add("taskcenter");
        fieldKeys.add("taskcenter.enable");
        fieldKeys.add("collatask");
        fieldKeys.add("collataskclass");
        fieldKeys.add("verifyapp");
        fieldKeys.add("billstatus");
        fieldKeys.add("auditstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        RefObject<String> refObject = new RefObject<>();
        // The done-SSC validator applies only when currbizappid is set to hpdi. The create-task
        // validator below is always added.
        if (getOption().tryGetVariableValue("currbizappid", refObject)) {
            if ("hpdi".equals(refObject.getValue())) {
                args.addValidator(new SummaryVerifyBillDonesscValidator());
            }
        }
        args.addValidator(new SummaryVerifyBillCreateTaskValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
    }
}
