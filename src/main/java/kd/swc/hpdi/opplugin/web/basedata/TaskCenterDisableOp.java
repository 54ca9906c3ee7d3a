/*
 * Disables task-center records and updates the data that depends on them. After the transaction,
 * it collects the summary verification bill ids that the disabled tasks reference and keeps only
 * those that still exist. It posts a ClearTaskIdEvent carrying these ids plus a map from bill id
 * to disabled task ids, and a failed event aborts with a business exception.
 * setOrgMsgRecvCenterStatus then sets taskcreatestatus to "A" on each linked message-receive
 * record, unless an enabled task of the same type or a summary bill outside statuses E and F still
 * points to it. onPreparePropertys loads the fields both steps read, and
 * TaskCenterDisableValidator is registered for the operation.
 */
package kd.swc.hpdi.opplugin.web.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.msgreceive.CollaMsgVerifyBillHelper;
import kd.swc.hpdi.business.verify.SumVerifyBillEventBus;
import kd.swc.hpdi.business.verify.event.ClearTaskIdEvent;
import kd.swc.hpdi.opplugin.validator.basedate.TaskCenterDisableValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class TaskCenterDisableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        // sumverifybillid and id feed the clear event, and orgmsgrecvcenter supplies the record
        // ids for the status reset.
        List<String> fieldKeys = event.getFieldKeys();
        fieldKeys.add("enable");
        fieldKeys.add("taskexecutestatus");
        fieldKeys.add("orgmsgrecvcenter");
        fieldKeys.add("executeseq");
        fieldKeys.add("sumverifybillid");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs event) {
        super.endOperationTransaction(event);

        DynamicObject[] dataEntities = event.getDataEntities();
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hpdi_summaryvbill");
        // 获得传统协作和任务中心协作的所有汇总核定单查询数据
        Set<Long> idList = Arrays.stream(dataEntities).filter(item -> item.getLong("sumverifybillid") != 0).map(item -> item.getLong("sumverifybillid")).collect(Collectors.toSet());
        DynamicObject[] queryData =
            swcDataServiceHelper.queryOriginalArray(
                "id", new QFilter[] {new QFilter("id", "in", idList)});
        // Only ids the query returns go into summaryIds, so a bill id with no matching row is not
        // passed on.
        Set<Long> existBillIds = Arrays.stream(queryData).map(item -> item.getLong("id")).collect(Collectors.toSet());
        Map<String, Object> param = new HashMap<>(16);
        param.put("summaryIds", new ArrayList<>(existBillIds));
        Map<Long, Set<Long>> clearDataMap = new HashMap<>(16);
        // Unlike summaryIds, clearDataMap takes every entity. Tasks with no bill are grouped under
        // key 0, and tasks whose bill no longer exists are grouped under that bill's id.
        for (DynamicObject dataEntity : dataEntities) {
            long billId = dataEntity.getLong("sumverifybillid");
            Set<Long> taskIds = clearDataMap.computeIfAbsent(billId, item -> new HashSet<>(16));
            taskIds.add(dataEntity.getLong("id"));
        }
        param.put("clearDataMap", clearDataMap);
        ClearTaskIdEvent clearTaskIdEvent = new ClearTaskIdEvent(param);
        SumVerifyBillEventBus.getInstance().post(clearTaskIdEvent);
        // The handler's outcome is read back from the event after posting. On failure the
        // exception is thrown before the status reset below, so it does not run.
        if (!clearTaskIdEvent.isSuccess()) {
            throw new KDBizException(CollaMsgVerifyBillHelper.getInstance().getErrorTips());
        }

        setOrgMsgRecvCenterStatus(dataEntities);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs event) {
        event.addValidator(new TaskCenterDisableValidator());
    }

    /**
     * 根据 任务中心信息，重置任务接收控制中心的任务创建状态
     *
     * @param dataEntities 任务中心数据
     */
    private void setOrgMsgRecvCenterStatus(DynamicObject[] dataEntities) {

        // 多个任务中心实体，可以同时处理
        List<Long> idList = new ArrayList<>(dataEntities.length);
        // The type name of the first entity is used to query tasks for the whole batch.
        String collaTaskClass = null;
        for (DynamicObject dataEntity : dataEntities) {
            if (SWCStringUtils.isEmpty(collaTaskClass)) {
                collaTaskClass = dataEntity.getDynamicObjectType().getName();
            }
            idList.add(dataEntity.getLong("orgmsgrecvcenter.id"));
        }
        // An empty entity array leaves collaTaskClass null, and nothing is reset.
        if (SWCStringUtils.isEmpty(collaTaskClass)) {
            return;
        }

        // oql 过滤id，然后找出没有停用的任务中心单据
        SWCDataServiceHelper taskCenterOrm = new SWCDataServiceHelper(collaTaskClass);
        // These are enabled tasks of the same type that point to any of the batch's
        // message-receive records.
        QFilter msgRecvFilter = new QFilter("orgmsgrecvcenter.id", "in", idList);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] enabledTasks = taskCenterOrm.query("id,status,enable,orgmsgrecvcenter",
            new QFilter[] {msgRecvFilter, enableFilter});

        // 移除有任务中心依赖的数据
        List<Long> removeIds = new ArrayList<>(10);
        // A record with at least one enabled task still pointing to it keeps its status.
        if (enabledTasks != null && enabledTasks.length != 0) {
            for (DynamicObject task : enabledTasks) {
                removeIds.add(task.getLong("orgmsgrecvcenter.id"));
            }
        }
        SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hpdi_summaryvbill");
        // A record referenced by a summary bill whose status is not E or F also keeps its status.
        DynamicObject[] billData = billHelper.query("id,orgmsgrecvcenter.id",
            new QFilter[] {new QFilter("billstatus", "not in", new String[] {"E", "F"}),
                new QFilter("orgmsgrecvcenter.id", "in", idList)});
        if (billData != null && billData.length != 0) {
            for (DynamicObject billDatum : billData) {
                removeIds.add(billDatum.getLong("orgmsgrecvcenter.id"));
            }
        }

        // Example: with idList [10, 11, 12], an enabled task on 10 and an open bill on 12, only 11
        // is reset.
        idList.removeAll(removeIds);

        SWCDataServiceHelper msgRecvOrm = new SWCDataServiceHelper("hpdi_msgreceive");
        QFilter msgRecvIdFilter = new QFilter("id", "in", idList);
        // Only taskcreatestatus is loaded, and it is the only field set before the update.
        DynamicObject[] msgRecvObjs = msgRecvOrm.query("taskcreatestatus", new QFilter[] {msgRecvIdFilter});

        // When every record was excluded, the query returns nothing and no update is made.
        if (msgRecvObjs == null || msgRecvObjs.length == 0) {
            return;
        }
        for (DynamicObject orgMsgRecvCenterObj : msgRecvObjs) {
            orgMsgRecvCenterObj.set("taskcreatestatus", "A");
        }
        msgRecvOrm.update(msgRecvObjs);
    }
}
