/*
 * Keeps the collaboration task references on salary verify bills in step with task creation and
 * removal. Guava routes WriteBackTaskIdEvent to writeBackTaskId and ClearTaskIdEvent to
 * clearTaskId by parameter type. Each handler loads the bills named in the event, edits their task
 * multi-select fields and saves the bills in one batch.
 */
package kd.swc.hpdi.business.verify;

import com.google.common.eventbus.Subscribe;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.verify.event.ClearTaskIdEvent;
import kd.swc.hpdi.business.verify.event.WriteBackTaskIdEvent;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪酬核定单关联的协作任务id：回写与清除
 */
public class SumVerifyBillTaskIdSubscriber {

    private final SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hpdi_summaryvbill");

    /**
     * 把协作任务id加到核定单的协作任务（hpdi_collatask 为 mulcollatask，其余为 multaskcenter），并记录任务实体
     */
    @Subscribe
    @SuppressWarnings("unchecked")
    public void writeBackTaskId(WriteBackTaskIdEvent event) {
        // Maps each bill id to a list of task descriptors that each carry collaTaskClass and
        // collaTaskId; only bills that exist are loaded.
        Map<Long, List<Map<String, Object>>> idMap = (Map<Long, List<Map<String, Object>>>) event.getParam()
            .get("idMap");
        DynamicObject[] bills = queryBills(idMap.keySet());
        for (DynamicObject bill : bills) {
            for (Map<String, Object> collaTask : idMap.get(bill.getLong("id"))) {
                String collaTaskClass = (String) collaTask.get("collaTaskClass");
                // The id must be stored as a Long, because casting an Integer here throws
                // ClassCastException.
                long collaTaskId = (Long) collaTask.get("collaTaskId");
                DynamicObjectCollection taskList = bill.getDynamicObjectCollection(
                    "hpdi_collatask".equalsIgnoreCase(collaTaskClass) ? "mulcollatask" : "multaskcenter");
                // A reference is added only when it is not already there, so writing back the same
                // task twice leaves one row.
                if (taskList.stream().noneMatch(task -> task.getLong("fbasedataid_id") == collaTaskId)) {
                    // Only the id is set on a bare object of the task entity, so the field stores
                    // the reference without loading the task.
                    DynamicObject task = new DynamicObject(EntityMetadataCache.getDataEntityType(collaTaskClass));
                    task.set("id", collaTaskId);
                    taskList.addNew().set("fbasedataid", task);
                }
                // The bill's collataskclass ends up as the class of the last descriptor processed
                // for that bill.
                bill.set("collataskclass", collaTaskClass);
            }
        }
        billHelper.save(bills);
    }

    /**
     * 从核定单的协作任务中去掉已废弃的协作任务id
     */
    @Subscribe
    @SuppressWarnings("unchecked")
    public void clearTaskId(ClearTaskIdEvent event) {
        Map<Long, Set<Long>> clearDataMap = (Map<Long, Set<Long>>) event.getParam().get("clearDataMap");
        DynamicObject[] bills = queryBills((List<Long>) event.getParam().get("summaryIds"));
        for (DynamicObject bill : bills) {
            Set<Long> taskIds = clearDataMap.getOrDefault(bill.getLong("id"), Collections.emptySet());
            // Both fields are cleaned whatever the task entity. A bill absent from clearDataMap
            // gets an empty set and is saved unchanged.
            bill.getDynamicObjectCollection("multaskcenter").removeIf(task -> taskIds.contains(task.getLong("fbasedataid_id")));
            bill.getDynamicObjectCollection("mulcollatask").removeIf(task -> taskIds.contains(task.getLong("fbasedataid_id")));
        }
        billHelper.save(bills);
    }

    private DynamicObject[] queryBills(Collection<Long> billIds) {
        return billHelper.query("id,multaskcenter,mulcollatask,collataskclass",
            new QFilter[] {new QFilter("id", "in", billIds)});
    }
}
