/*
 * Runs the audit operation of verify bills. It names the fields to load and stamps each bill's
 * status fields and audit date before the transaction. After the transaction it runs three
 * follow-up steps in order: tasks already listed on the bills are executed in one batch per task
 * class, collaboration tasks are created through the shared helper, and a bill-audit event is
 * posted on the event bus in a separate transaction. A failure in the second or third step raises
 * a business exception, so the audit reports it.
 */
package kd.swc.hpdi.opplugin.web.verifybill;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hpdi.business.msgreceive.CollaMsgVerifyBillHelper;
import kd.swc.hpdi.business.verify.SumVerifyBillEventBus;
import kd.swc.hpdi.common.entity.CollaResultEntity;
import kd.swc.hsbp.business.cloudcolla.verify.event.object.BillAuditEvent;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class RelatedVerifyBillAuditOp extends AbstractOperationServicePlugIn {
    private static final Log LOGGER =
        LogFactory.getLog(RelatedVerifyBillAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        super.onPreparePropertys(event);
        // Each key added here is loaded with the bills; collataskclass, mulcollatask and
        // multaskcenter are read by the task step, and the helper and the event receive the whole
        // bills.
        final List<String> fieldKeys = event.getFieldKeys();
        fieldKeys.add("orgmsgrecvcenter");
        fieldKeys.add("orgmsgrecvcenter.msgcontent");
        fieldKeys.add("org");
        fieldKeys.add("executeseq");
        fieldKeys.add("taskcenter");
        fieldKeys.add("collatask");
        fieldKeys.add("taskrule");
        fieldKeys.add("taskarrange");
        fieldKeys.add("taskarrangev");
        fieldKeys.add("taskarrangeclass");
        fieldKeys.add("taskrule.sourcevid");
        fieldKeys.add("taskrule.immediately");
        fieldKeys.add("taskrule.createorg");
        fieldKeys.add("taskrule.ismanualverify");
        fieldKeys.add("taskrulev");
        fieldKeys.add("taskrulev.sourcevid");
        fieldKeys.add("taskrulev.immediately");
        fieldKeys.add("taskrulev.ismanualverify");
        fieldKeys.add("taskrulev.createorg");
        fieldKeys.add("dutyworkrole");
        fieldKeys.add("changetime");
        fieldKeys.add("orgteam");
        fieldKeys.add("flowtype");
        fieldKeys.add("payrollactgv.id");
        fieldKeys.add("payrollactgv.boid");
        fieldKeys.add("auditdate");
        fieldKeys.add("billstatus");
        fieldKeys.add("auditstatus");
        // 记录CollaRuleV
        fieldKeys.add("collarulevclass");
        fieldKeys.add("collarulev");
        fieldKeys.add("collarulev.boid");
        fieldKeys.add("employee");
        fieldKeys.add("person");
        fieldKeys.add("depemp");
        fieldKeys.add("cmpemp");
        fieldKeys.add("verifyapp");

        fieldKeys.add("multaskcenter");
        fieldKeys.add("mulcollatask");
        fieldKeys.add("collataskclass");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs event) {
        super.beforeExecuteOperationTransaction(event);
        DynamicObject[] dataList = event.getDataEntities();
        // One Date is created before the loop, so every bill in the batch gets the same audit
        // date, to the millisecond.
        Date auditDate = new Date();
        for (DynamicObject object : dataList) {
            object.set("billstatus", "C");
            object.set("auditstatus", "C");
            object.set("auditdate", auditDate);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs event) {
        super.beginOperationTransaction(event);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs event) {
        super.onAddValidators(event);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs event) {
        super.afterExecuteOperationTransaction(event);
        DynamicObject[] dataEntities = event.getDataEntities();
        // Runs before collaboration tasks are created, so it works only from the task references
        // the bills hold at this point.
        autoExecuteExistTask(dataEntities);

        CollaResultEntity<String> collaTaskFromVerifyBill =
                CollaMsgVerifyBillHelper.getInstance()
                        .createCollaTaskFromVerifyBill(dataEntities);
        // A failed task creation stops here, so no audit event is posted for the batch.
        if (!collaTaskFromVerifyBill.isSuccess()) {
            throw new KDBizException(
                    ResManager.loadKDString("薪酬核定单审核过程中，创建协作任务失败。请联系系统管理员。",
                            "SummaryVerifyBillAuditOp_0", "swc-hpdi-opplugin"));
        }
        // The audit event runs in its own new transaction, which is committed only when the event
        // reports success. Any exception here is logged, that transaction is rolled back and the
        // exception is rethrown, so the audit reports the failure.
        TXHandle txHandle = TX.requiresNew();
        try {
            Map<String, Object> param = new HashMap<>(16);
            // Handlers receive the whole bill array under the key summaryBills and report their
            // outcome through the event's success flag, which is read right after posting.
            param.put("summaryBills", dataEntities);
            BillAuditEvent billAuditEvent = new BillAuditEvent(param);
            SumVerifyBillEventBus.getInstance().post(billAuditEvent);
            if (!billAuditEvent.isSuccess()) {
                // The message comes from the helper's getErrorTips, not from the event object.
                throw new KDBizException(
                        CollaMsgVerifyBillHelper.getInstance().getErrorTips());
            }
            txHandle.commit();
        }
        catch (Exception ex) {
            LOGGER.info("[verifybill] audit pass op error.", ex);
            txHandle.markRollback();
            throw ex;
        }
        finally {
            txHandle.close();
        }
    }

    /**
     * 审核时自动执行已关联的任务
     *
     * @param dataEntities 核定单
     */
    private void autoExecuteExistTask(DynamicObject[] dataEntities) {
        // 按任务类型归集需要自动执行的任务
        Map<String, Set<Long>> taskCenter = new HashMap<>(16);
        // Example: bills A and B of task class X listing tasks {1, 2} and {2, 3} give the map
        // entry X -> {1, 2, 3}, so X gets one executetask call covering three tasks.
        for (DynamicObject dataEntity : dataEntities) {
            // For the class hpdi_collatask, in any letter case, the task ids come from
            // mulcollatask; for any other class, including an empty or missing one, they come from
            // multaskcenter.
            String ctClass = dataEntity.getString("collataskclass");
            DynamicObjectCollection collaTaskList =
                    dataEntity.getDynamicObjectCollection(
                            "hpdi_collatask".equalsIgnoreCase(ctClass) ? "mulcollatask" :
                            "multaskcenter");
            // Bills without linked tasks add no map entry, so a class with no tasks gets no call.
            if (CollectionUtils.isEmpty(collaTaskList)) {
                continue;
            }
            Set<Long> ids =
                    taskCenter.computeIfAbsent(ctClass, item -> new HashSet<>(16));
            ids.addAll(collaTaskList.stream().map(
                    item -> item.getLong("fbasedataid.id")
            ).collect(Collectors.toSet()));
        }
        // Entries are handled in HashMap order, so the order in which task classes run is not
        // fixed.
        taskCenter.forEach(this::invokeExecuteTaskOp);
    }

    private void invokeExecuteTaskOp(String ctClass, Set<Long> ids) {
        // An empty class name names no entity to query, so that group is skipped; this covers
        // bills whose collataskclass is empty.
        if (SWCStringUtils.isEmpty(ctClass) || CollectionUtils.isEmpty(ids)) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ctClass);
        // The tasks are reloaded from their own entity with the properties the helper lists for
        // that class, so the operation gets full task objects rather than the references stored on
        // the bill.
        DynamicObject[] query =
                helper.query(SWCHisBaseDataHelper.getSelectProperties(ctClass),
                        new QFilter[]{new QFilter("id", "in", ids)});
        OperateOption option = OperateOption.create();
        // These options set the execution manner to auto, pass ishasright as true and ask for
        // data-permission checks to be skipped for this executetask run.
        option.setVariableValue("taskexecmanner", "auto");
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckDataPermission", Boolean.toString(true));
        OperationServiceHelper.executeOperate("executetask", ctClass, query, option);
    }
}
