/*
 * Runs the unaudit operation of verify bills by loading status, task and task-center entry fields
 * and registering SummaryVerifyBillUnAuditValidator. The transaction hooks add nothing beyond the
 * base class, so all checks are left to that validator.
 */
package kd.swc.hpdi.opplugin.web.verifybill;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.swc.hpdi.opplugin.validator.verify.SummaryVerifyBillUnAuditValidator;

public class SummaryVerifyBillUnAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        super.onPreparePropertys(event);
        List<String> fieldKeys = event.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("auditstatus");
        fieldKeys.add("collatask");
        fieldKeys.add("collataskclass");
        // The task-center status and entry fields are loaded with the bills, so they are present
        // on the bills the validator checks.
        fieldKeys.add("taskcenter.initstatus");
        fieldKeys.add("taskcenter.taskexecutestatus");
        fieldKeys.add("taskcenter.entryentity.payrollactg");
        fieldKeys.add("taskcenter.entryentity.taskexecutestatusent");
        fieldKeys.add("taskcenter.entryentity.ismanualverify");
        fieldKeys.add("verifyapp");

        fieldKeys.add("mulcollatask");
        fieldKeys.add("multaskcenter");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs event) {
        super.onAddValidators(event);
        event.addValidator(new SummaryVerifyBillUnAuditValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs event) {
        // Only calls the base class; unlike the audit operation, which stamps status and date
        // here, unaudit changes no fields.
        super.beforeExecuteOperationTransaction(event);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs event) {
        super.endOperationTransaction(event);
    }
}
