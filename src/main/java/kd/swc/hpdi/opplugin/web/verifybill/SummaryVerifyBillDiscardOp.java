/*
 * Handles the discard operation of verify bills. After its validator passes, the end of the
 * operation transaction first resets the message-receive records that the discarded bills point
 * to, then posts a bill-discard event for the handlers of related bills. A message record is reset
 * only when no other bill outside the batch with status other than F or E, and no enabled task of
 * the batch's task class, still refers to it; otherwise it keeps its status. A failed discard
 * event raises a business exception carrying the helper's error tips.
 */
package kd.swc.hpdi.opplugin.web.verifybill;

import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.msgreceive.CollaMsgVerifyBillHelper;
import kd.swc.hpdi.business.verify.SumVerifyBillEventBus;
import kd.swc.hpdi.opplugin.validator.verify.SummaryVerifyBillDiscardValidator;
import kd.swc.hsbp.business.cloudcolla.verify.event.object.BillDiscardEvent;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SummaryVerifyBillDiscardOp extends AbstractOperationServicePlugIn {
    private static final Log logger =
        LogFactory.getLog(SummaryVerifyBillDiscardOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        final List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("orgmsgrecvcenter");
        fieldKeys.add("billstatus");
        fieldKeys.add("auditstatus");
        fieldKeys.add("taskcenter");
        fieldKeys.add("taskcenter.enable");
        fieldKeys.add("collatask");
        fieldKeys.add("multaskcenter");
        fieldKeys.add("mulcollatask");
        fieldKeys.add("collataskclass");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new SummaryVerifyBillDiscardValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] data = args.getDataEntities();
        // Message records are written back first and the discard event is posted second, so a
        // failed event throws after the write-back call has already run.
        updateMsgRecvStatus(data);
        relatedDiscardBills(data);
    }

    /**
     * 发布核定单废弃事件，关联处理相关单据
     *
     * @param data 单据
     */
    private void relatedDiscardBills(DynamicObject[] data) {
        Map<String, Object> param = new HashMap<>(16);
        // Handlers get the whole bill array under summaryBills and report through the event's
        // success flag.
        param.put("summaryBills", data);
        BillDiscardEvent billDiscardEvent = new BillDiscardEvent(param);
        SumVerifyBillEventBus.getInstance().post(billDiscardEvent);
        if (!billDiscardEvent.isSuccess()) {
            throw new KDBizException(
                    CollaMsgVerifyBillHelper.getInstance().getErrorTips());
        }
    }

    /**
     * 回写消息接收中心的任务生成状态
     *
     * @param data 薪酬核定单
     */
    private void updateMsgRecvStatus(DynamicObject[] data) {
        Set<Long> allRecvIdSet = new HashSet<>(data.length);
        Set<Long> idSet = new HashSet<>(data.length);
        String ctClass = "";
        for (DynamicObject datum : data) {
            // Only the first non-empty collataskclass in the batch is kept, so the enabled-task
            // check below searches that one task entity for all bills.
            if (SWCStringUtils.isEmpty(ctClass)) {
                ctClass = datum.getString("collataskclass");
            }
            long recId = datum.getLong("orgmsgrecvcenter.id");
            // A zero id stands for an empty reference and is not collected; the bill id below is
            // filtered the same way.
            if (recId != 0) {
                allRecvIdSet.add(recId);
            }
            long id = datum.getLong("id");
            if (id != 0) {
                idSet.add(id);
            }
        }
        // Example: discarding bills 10 and 11, which point to messages 100 and 101, while bill 12
        // with status C also points to 101, leaves {100}; if an enabled task still points to 100
        // as well, the set ends empty and nothing is written.
        allRecvIdSet.removeAll(getNeedRemoveIdFromBill(allRecvIdSet, idSet));
        // 排除仍被启用任务引用的消息
        allRecvIdSet.removeAll(getNeedRemoveIdFromTask(ctClass, allRecvIdSet));
        if (CollectionUtils.isEmpty(allRecvIdSet)) {
            // 没有需要更新的消息接收中心
            return;
        }
        // 回写消息任务生成状态
        SWCDataServiceHelper recOrm =
                new SWCDataServiceHelper("hpdi_msgreceive");
        DynamicObject[] query = recOrm.query("id,taskcreatestatus",
                new QFilter[]{new QFilter("id", "in", allRecvIdSet)}
        );
        if (query == null || query.length == 0) {
            return;
        }
        for (DynamicObject object : query) {
            // Every remaining message gets taskcreatestatus A, and the whole batch is saved in one
            // call.
            object.set("taskcreatestatus", "A");
        }
        recOrm.save(query);
    }

    private Set<Long> getNeedRemoveIdFromTask(String ctClass,
                                              Set<Long> receiveMsgIdSet) {
        // Without a task class there is no entity to search, so tasks exclude no message.
        if (SWCStringUtils.isEmpty(ctClass)) {
            return Collections.emptySet();
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ctClass);
        DynamicObject[] query = helper.queryOriginalArray(
                "id,orgmsgrecvcenter.id",
                new QFilter[]{
                        new QFilter("orgmsgrecvcenter.id", "in", receiveMsgIdSet),
                        new QFilter("enable", "in", "1")}
        );
        if (query == null || query.length == 0) {
            return Collections.emptySet();
        }
        return Arrays.stream(query)
                .map(item -> item.getLong("orgmsgrecvcenter.id"))
                .collect(Collectors.toSet());
    }

    /**
     * 从其他核定单中查询仍引用这些消息且状态不为F、E的单据，这部分消息不回写状态
     *
     * @param receiveMsgIdSet 全部消息id
     * @param idSet           当前单据id
     * @return 仍被其他核定单引用的消息id
     */
    private Set<Long> getNeedRemoveIdFromBill(Set<Long> receiveMsgIdSet,
                                              Set<Long> idSet) {
        SWCDataServiceHelper orm =
                new SWCDataServiceHelper("hpdi_summaryvbill");
        DynamicObject[] bills = orm.queryOriginalArray(
                "id,orgmsgrecvcenter.id",
                new QFilter[]{
                        new QFilter("orgmsgrecvcenter.id", "in", receiveMsgIdSet),
                        new QFilter("id", "not in", idSet),
                        new QFilter("billstatus", "not in", Arrays.asList("F", "E"))
                }
        );
        // Each matching bill adds its message id once; several bills pointing to the same message
        // merge into one entry.
        Set<Long> notInRecIdSet = new HashSet<>(bills.length);
        for (DynamicObject obj : bills) {
            notInRecIdSet.add(obj.getLong("orgmsgrecvcenter.id"));
        }
        return notInRecIdSet;
    }
}
