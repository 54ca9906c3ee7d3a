/*
 * Rejects discarding collaboration tasks that are already discarded, still running or already
 * successful, or that a later task of the same message receive record still depends on. validate
 * first builds one shared map from each receive record id to its highest-executeseq task outside
 * the current batch, using a single batch query. It then runs the per-task checks against that
 * map. The status checks add fatal errors, while the dependency check adds an ordinary error.
 */
package kd.swc.hpdi.opplugin.validator.basedate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hpdi.business.msgreceive.TaskCenterDataHelper;

/**
 *@Description : 协作任务的废弃校验器
 */
public class TaskCenterDisableValidator extends AbstractValidator {

    /**
     * Each task is checked on its own, and the checks do not stop at the first hit, so one task can
     * collect several messages, e.g. a disabled task whose status is still "C". Last comes the
     * dependency check against later tasks of the same message receive record.
     */
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // Built once before the loop so that the task query runs once for the whole batch instead
        // of once per task.
        Map<Long, DynamicObject> dependencyMap = getMsgDependecyData(extendedDataEntities);

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            //1.停用状态检验
            if ("0".equals(extendedDataEntity.getDataEntity().getString("enable"))) {
                this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("任务已废弃。", "TaskCenterDisableValidator_0", "swc-hpdi-opplugin"));
            }
            //2.任务执行状态检验（C：执行中，D：成功）
            if ("C".equals(extendedDataEntity.getDataEntity().getString("taskexecutestatus"))) {
                this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("废弃失败：任务执行状态为“执行中”。", "TaskCenterDisableValidator_1", "swc-hpdi-opplugin"));
            }
            if ("D".equals(extendedDataEntity.getDataEntity().getString("taskexecutestatus"))) {
                this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("废弃失败：任务执行状态为“成功”。", "TaskCenterDisableValidator_2", "swc-hpdi-opplugin"));
            }
            //3.依赖当前任务的后续任务检验
            validateDependencyData(extendedDataEntity, dependencyMap);
        }
    }

    /**
     * 同一消息接收记录下存在执行顺序更靠后的依赖任务时，不允许废弃当前任务
     */
    private void validateDependencyData(ExtendedDataEntity extendedDataEntity, Map<Long, DynamicObject> dependencyMap) {
        // An empty map means no other task was found under any involved receive record, so nothing
        // can depend on the current task.
        if (dependencyMap == null || dependencyMap.isEmpty()) {
            return;
        }
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        int executeSeq = dataEntity.getInt("executeseq");
        long msgId = dataEntity.getLong("orgmsgrecvcenter.id");

        // The key is the receive record id; a null entry means no task outside this batch was
        // returned for that record.
        DynamicObject maxSeqData = dependencyMap.get(msgId);
        if (maxSeqData == null) {
            return;
        }

        int maxSeq = maxSeqData.getInt("executeseq");
        // Example: record 7 holds tasks with seq 1, 2 and 3. Discarding only seq 2 leaves seq 3 in
        // the map, and 3 > 2, so the error names task 3. An equal seq passes, since only strictly
        // later tasks count, and only the single highest task is named even when several later
        // ones exist.
        if (maxSeq > executeSeq) {
            // Uses addErrorMessage, unlike the fatal messages of the status checks in validate.
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("{0}: 协作任务“{1}”依赖当前协作任务，不允许废弃。",
                    "TaskCenterDisableValidator_4", "swc-hpdi-opplugin", dataEntity.getString("number"), maxSeqData.getString("number")));
        }
    }

    /**
     * 按消息接收记录ID获取其下（本次废弃的数据除外）执行顺序最大的任务
     */
    private Map<Long, DynamicObject> getMsgDependecyData(ExtendedDataEntity[] extendedDataEntities) {

        if (extendedDataEntities == null || extendedDataEntities.length == 0) {
            // An empty map makes validateDependencyData return at once for every task.
            return new HashMap<>(0);
        }

        // The helper is built from the entity type name of the first data entity, so the whole
        // batch is queried as that one type.
        TaskCenterDataHelper taskCenterDataHelper = new TaskCenterDataHelper(
                extendedDataEntities[0].getDataEntity().getDataEntityType().getName());
        List<Long> msgRecieveIds = new ArrayList<>(10);
        Map<Long, DynamicObject> result = new HashMap<>(16);
        // Ids of the tasks being discarded now are dropped from the query results, so tasks
        // discarded together do not block one another. Example: discarding seq 2 and 3 of record 7
        // together leaves seq 1 as the map entry; 1 > 2 and 1 > 3 both fail, so neither task is
        // rejected for dependency.
        Set<Long> disableIds = new HashSet<>(extendedDataEntities.length);
        for (int i = 0; i < extendedDataEntities.length; i++) {
            ExtendedDataEntity extendedDataEntity = extendedDataEntities[i];
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            msgRecieveIds.add(dataEntity.getLong("orgmsgrecvcenter.id"));
            disableIds.add(extendedDataEntity.getDataEntity().getLong("id"));
        }

        if (msgRecieveIds.size() == 0) {
            return result;
        }

        DynamicObject[] taskCenters = taskCenterDataHelper.getTaskCenterByMsgReceiveIds(msgRecieveIds);

        if (taskCenters == null || taskCenters.length == 0) {
            return result;
        }

        for (int i = 0; i < taskCenters.length; i++) {
            DynamicObject taskCenter = taskCenters[i];
            long taskCenterId = taskCenter.getLong("id");
            // 需要去除的数据
            if (disableIds.contains(taskCenterId)) {
                continue;
            }
            Long msgRecieveId = taskCenter.getLong("orgmsgrecvcenter.id");
            int executeSeq = taskCenter.getInt("executeseq");
            // Keeps a running maximum per receive record; on a tie the task seen first stays,
            // because only a strictly greater seq replaces it.
            DynamicObject maxSeqObject = result.get(msgRecieveId);
            if (maxSeqObject == null) {
                result.put(msgRecieveId, taskCenter);
            } else {
                int maxSeq = maxSeqObject.getInt("executeseq");
                if (executeSeq > maxSeq) {
                    result.put(msgRecieveId, taskCenter);
                }
            }
        }
        return result;
    }
}
