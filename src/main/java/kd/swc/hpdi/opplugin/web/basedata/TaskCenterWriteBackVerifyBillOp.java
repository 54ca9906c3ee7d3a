/*
 * Writes saved task-center ids back to their linked summary verify bills by posting a
 * WriteBackTaskIdEvent on the SumVerifyBillEventBus when the transaction ends. Records are grouped
 * by sumverifybillid, each entry carrying the form name, record id and the set of collaboration
 * app numbers. If the event reports no success, a KDBizException with the helper's error tips
 * fails the operation.
 */
package kd.swc.hpdi.opplugin.web.basedata;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.msgreceive.CollaMsgVerifyBillHelper;
import kd.swc.hpdi.business.verify.SumVerifyBillEventBus;
import kd.swc.hpdi.business.verify.event.WriteBackTaskIdEvent;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * <p>
 *     任务中心的对账单回写插件
 * </p>
 */
public class TaskCenterWriteBackVerifyBillOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("sumverifybillid");
        fieldKeys.add("collaapp");
    }

    /**
     * 将任务中心数据id回写到对应的对账单
     * @param args 参数
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] data = args.getDataEntities();
        // Key is the verify bill id; value lists one immutable map per linked task-center record,
        // e.g. two records on bill 10 give {10: [map1, map2]}.
        Map<Long, List<Map<String, Object>>> idMap = new HashMap<>(data.length);
        String collaTaskClass = null;
        for (DynamicObject datum : data) {
            long relBillId = datum.getLong("sumverifybillid");
            // A sumverifybillid of 0 means no linked bill, so the record is left out of the
            // write-back.
            if (relBillId == 0) {
                continue;
            }
            if (SWCStringUtils.isEmpty(collaTaskClass)) {
                // Set once from the first linked record and reused for every later entry.
                collaTaskClass = datum.getDataEntityType().getName();
            }
            List<Map<String, Object>> tempMapList = idMap.computeIfAbsent(datum.getLong("sumverifybillid"),
                    key -> new ArrayList<>(16));
            // The app set is built from fbasedataid.number of each collaapp row, so duplicate
            // numbers collapse into one entry.
            tempMapList.add(ImmutableMap.of(
                    "collaTaskClass", collaTaskClass,
                    "collaTaskId", datum.getLong("id"),
                    "collaAppSet", datum.getDynamicObjectCollection("collaapp").stream()
                            .map(item -> item.getString("fbasedataid.number")).collect(Collectors.toSet())
            ));
        }
        // No linked records means no event is posted at all.
        if (CollectionUtils.isEmpty(idMap)) {
            return ;
        }
        Map<String, Object> param = new HashMap<>(16);
        param.put("idMap", idMap);
        WriteBackTaskIdEvent writeBackTaskIdEvent = new WriteBackTaskIdEvent(param);

        SumVerifyBillEventBus.getInstance().post(writeBackTaskIdEvent);
        if (!writeBackTaskIdEvent.isSuccess()) {
            throw new KDBizException(CollaMsgVerifyBillHelper.getInstance().getErrorTips());
        }
    }
}
