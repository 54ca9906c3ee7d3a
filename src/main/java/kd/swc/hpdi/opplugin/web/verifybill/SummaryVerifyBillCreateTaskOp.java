/*
 * Creates collaboration tasks for verify bills as an operation. It loads the task and status
 * fields, registers its validators and, at the end of the operation transaction, asks the shared
 * helper to build tasks from the bills. A failed result is turned into a business exception, so
 * the operation reports it.
 */
package kd.swc.hpdi.opplugin.web.verifybill;

import java.util.List;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.swc.hpdi.business.msgreceive.CollaMsgVerifyBillHelper;
import kd.swc.hpdi.common.entity.CollaResultEntity;
import kd.swc.hpdi.opplugin.validator.verify.SummaryVerifyBillCreateTaskValidator;
import kd.swc.hpdi.opplugin.validator.verify.SummaryVerifyBillDonesscValidator;

/**
 * Create-task operation for the summary verify bill. It loads fields, registers validators and
 * creates the collaboration tasks of the bills, as the audit operation does.
 */
public class SummaryVerifyBillCreateTaskOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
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
        // SummaryVerifyBillDonesscValidator is added only when the option carries currbizappid
        // equal to "hpdi"; a missing variable or another value skips it.
        if (getOption().tryGetVariableValue("currbizappid", refObject)) {
            if ("hpdi".equals(refObject.getValue())) {
                args.addValidator(new SummaryVerifyBillDonesscValidator());
            }
        }
        // This validator is added in every case, after the conditional one.
        args.addValidator(new SummaryVerifyBillCreateTaskValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        CollaResultEntity<String> collaTaskFromVerifyBill =
                CollaMsgVerifyBillHelper.getInstance().createCollaTaskFromVerifyBill(args.getDataEntities());
        // Only the success flag is checked; the user sees the fixed localized message, not any
        // text from the helper's result.
        if (!collaTaskFromVerifyBill.isSuccess()) {
            throw new KDBizException(
                    ResManager.loadKDString("薪酬核定单创建协作任务失败。请联系系统管理员。",
                            "SummaryVerifyBillCreateTaskOp_0", "swc-hpdi-opplugin"));
        }
    }
}
