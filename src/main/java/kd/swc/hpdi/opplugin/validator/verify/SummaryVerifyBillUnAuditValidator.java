/*
 * Checks summary verification bills before they are unaudited. For each bill in status "C", it
 * collects the ids of the linked collaboration tasks from two multi-select fields and loads them
 * through HPDICloudCollaHelper under two entity names. It then indexes the loaded tasks by id.
 * validateTaskExecuteStatus runs over traditional tasks first and task-center tasks second,
 * filling two shared name sets: one for tasks still executing, and one for tasks whose manually
 * verified entries all ended in "D" or "C". Each non-empty set produces its own error on the bill,
 * with the task names joined by a localized separator.
 */
package kd.swc.hpdi.opplugin.validator.verify;

import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;

/**
 * description: 汇总核定单反审批校验器
 *
 */
public class SummaryVerifyBillUnAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String billStatus = data.getString("billstatus");
            // Only bills in status "C" are examined; a bill in any other status passes with no
            // message.
            if ("C".equalsIgnoreCase(billStatus)) {
                DynamicObjectCollection mulcollatasks = data.getDynamicObjectCollection("mulcollatask");
                DynamicObjectCollection multaskcenters = data.getDynamicObjectCollection("multaskcenter");
                Map<String, Set<Long>> param = new HashMap<>(16);
                for (DynamicObject task : mulcollatasks) {
                    // computeIfAbsent creates the set on the first row only, so an empty field
                    // leaves no key for that entity name in param.
                    Set<Long> tempIds = param.computeIfAbsent("hpdi_collatask", item -> new HashSet<>(16));
                    tempIds.add(task.getLong("fbasedataid_id"));
                }
                for (DynamicObject task : multaskcenters) {
                    Set<Long> tempIds = param.computeIfAbsent("hpdi_taskcenter", item -> new HashSet<>(16));
                    tempIds.add(task.getLong("fbasedataid_id"));
                }
                // The returned table is keyed by entity name and then by task id.
                Table<String, Long, DynamicObject> collaTaskTable = HPDICloudCollaHelper.getInstance().queryMultiClassObject(param);
                // Flattening drops the entity name, so a task is looked up by id alone. If both
                // entity types return the same id, the merge function keeps the first value met.
                Map<Long, DynamicObject> collaTaskMap = collaTaskTable.values().stream()
                        .collect(Collectors.toMap(item -> item.getLong("id"), val -> val, (v1, v2) -> v1));
                // 关联的协作任务“任务一”、“任务二”、“任务三”已根据核定单执行成功，不允许反审批！
                Set<String> execingTaskName = new HashSet<>(mulcollatasks.size());
                // Hash sets drop repeated names and give no fixed order to the names in the joined
                // message.
                Set<String> succTaskName = new HashSet<>(mulcollatasks.size());
                // This flag is passed through both calls. A task with a manually verified entry in
                // any other status is taken out of the succeeded names, so it does not hide another
                // task that succeeded.
                Boolean isAllSuccess = Boolean.TRUE;
                // 先验证传统任务状态
                if (mulcollatasks.size() != 0) {
                    isAllSuccess = validateTaskExecuteStatus(mulcollatasks, collaTaskMap, execingTaskName, succTaskName, isAllSuccess);
                }
                // 再验证任务中心任务状态
                if (multaskcenters.size() != 0) {
                    // Both calls share succTaskName, so a task-center task can remove a name that
                    // a traditional task with the same name added in the first call.
                    isAllSuccess = validateTaskExecuteStatus(multaskcenters, collaTaskMap, execingTaskName, succTaskName, isAllSuccess);
                }
                // This localized separator sits between names, so that with the quotes in the
                // message templates each name appears quoted.
                String del = ResManager.loadKDString("”，“", "SummaryVerifyBillUnAuditValidator_2", "swc-hpdi-opplugin", new Object[0]);
                // The executing check and the succeeded check are independent, so one bill can
                // receive both error messages.
                if (execingTaskName.size() >= 1) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("反审批失败：协作任务“{0}”执行中，执行完成后再进行反审批。", "SummaryVerifyBillUnAuditValidator_0", "swc-hpdi-opplugin", new Object[]{String.join(del, execingTaskName)}));
                }
                if (isAllSuccess && succTaskName.size() >= 1) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("关联的协作任务“{0}”已根据核定单执行成功，不允许反审批。", "SummaryVerifyBillUnAuditValidator_1", "swc-hpdi-opplugin", new Object[]{String.join(del, succTaskName)}));
                }
            }
        }
    }

    /**
     * Boolean is immutable, so the updated flag is returned and each caller must pass in the
     * previous result. Tasks missing from the map are skipped. Only entries with ismanualverify
     * set are counted. The first such entry in another status takes the task's name out of the
     * succeeded names and stops that task's scan.
     */
    private Boolean validateTaskExecuteStatus(DynamicObjectCollection mulcollatasks, Map<Long, DynamicObject> collaTaskMap, Set<String> execingTaskName, Set<String> succTaskName, Boolean isAllSuccess) {
        for (DynamicObject mulcollatask : mulcollatasks) {
            // A task id that the query did not return has no entry in the map and is skipped.
            DynamicObject collaTask = collaTaskMap.get(mulcollatask.getLong("fbasedataid_id"));
            if (collaTask == null) {
                continue;
            }
            String taskStatus = collaTask.getString("taskexecutestatus");
            // 执行中的任务记录下来
            if ("C".equalsIgnoreCase(taskStatus)) {
                // An executing task's entries are not inspected, so in this branch its name never
                // reaches succTaskName.
                execingTaskName.add(collaTask.getString("name"));
            } else {
                DynamicObjectCollection taskCenterEntry = collaTask.getDynamicObjectCollection("entryentity");
                // A task with no entries adds nothing to either set.
                if (CollectionUtils.isEmpty(taskCenterEntry)) {
                    continue;
                }
                // 某个任务在根据核定单中核定的附表数据执行成功，并且该任务执行了且执行状态都为：成功或者无需执行，不能进行反审批
                for (DynamicObject taskCenterEntryObj : taskCenterEntry) {
                    String exeStatus = taskCenterEntryObj.getString("taskexecutestatusent");
                    // Entries without ismanualverify neither add nor remove the name.
                    if (!taskCenterEntryObj.getBoolean("ismanualverify")) {
                        continue;
                    }
                    // Example with manual entries: [D, C] leaves the name in. [D, B] adds it and
                    // then removes it at B. [B, D] removes it and breaks before D, so the name is
                    // never added.
                    if ("D".equalsIgnoreCase(exeStatus) || "C".equalsIgnoreCase(exeStatus)) {
                        succTaskName.add(collaTask.getString("name"));
                    } else {
                        succTaskName.remove(collaTask.getString("name"));
                        break;
                    }
                }
            }
        }
        return isAllSuccess;
    }
}
