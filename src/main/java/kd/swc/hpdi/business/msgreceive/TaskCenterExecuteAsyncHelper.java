/*
 * Runs a collaboration task's rule entries away from the caller's thread. Entries are processed in
 * seq order, each sent to the hsbs executeCollaRule service with the rule class, rule id, task
 * number and message content. Each outcome is written back onto its entry. After the loop, the
 * task status is set and the task is saved.
 */
package kd.swc.hpdi.business.msgreceive;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 协作任务异步执行：按分录顺序逐条执行协作规则，回写分录和任务的执行结果
 */
public class TaskCenterExecuteAsyncHelper {

    private static final Log LOGGER = LogFactory.getLog(TaskCenterExecuteAsyncHelper.class);

    private static final TaskCenterExecuteAsyncHelper INSTANCE = new TaskCenterExecuteAsyncHelper();

    public static TaskCenterExecuteAsyncHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 异步执行协作任务
     *
     * @param taskCenter 协作任务
     * @param message 任务执行顺序对应的消息
     * @param taskExecManner 执行方式
     */
    public void executeTask(DynamicObject taskCenter, CoreHRMessageContentEntity message, String taskExecManner) {
        // Read before the handoff so that the entries record the user who started the run.
        long userId = RequestContext.get().getCurrUserId();
        // Runs on the common fork-join pool. This method returns before any entry executes, and
        // nothing from the run is reported back to the caller.
        ForkJoinPool.commonPool().execute(() -> execute(taskCenter, message, taskExecManner, userId));
    }

    @SuppressWarnings("unchecked")
    private void execute(DynamicObject taskCenter, CoreHRMessageContentEntity message, String taskExecManner,
        long userId) {
        // The sorted list holds the same entry objects, so the values set on them are part of the
        // task saved at the end.
        List<DynamicObject> entries = taskCenter.getDynamicObjectCollection("entryentity").stream()
            .sorted(Comparator.comparingInt(entry -> entry.getInt("seq"))).collect(Collectors.toList());
        for (DynamicObject entry : entries) {
            // Entries already at D are skipped, so running the task again only redoes entries that
            // are not at D.
            if ("D".equals(entry.getString("taskexecutestatusent"))) {
                continue;
            }
            Map<String, Object> request = new HashMap<>(8);
            request.put("collaRuleClass", entry.getString("collaruleclass"));
            request.put("collaRuleId", entry.getLong("collarule.id"));
            request.put("taskNumber", taskCenter.getString("number"));
            request.put("message", message.getContent());
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("swc", "hsbs",
                "ICollaRuleService", "executeCollaRule", request);
            // Only a Boolean true under "success" counts; a missing key or a string "true" is
            // taken as failure.
            boolean isSuccess = Boolean.TRUE.equals(result.get("success"));
            LOGGER.info("[colla]: task {} entry {} executed, result = {}", taskCenter.getString("number"),
                entry.getInt("seq"), result);
            entry.set("taskexecutestatusent", isSuccess ? "D" : "E");
            // The failure message is kept per entry and blanked on success; the result field gets
            // the message either way.
            entry.set("executefailmsgent", isSuccess ? "" : result.get("message"));
            entry.set("taskexecutetime", new Date());
            entry.set("taskexecmanner", taskExecManner);
            entry.set("taskexecuser", userId);
            entry.set("result", result.get("message"));
            // 执行失败后停止执行后续分录
            if (!isSuccess && entry.getBoolean("stopexecafterfail")) {
                // Stopping here leaves later entries with their previous status.
                break;
            }
        }
        // Checked over all entries, including skipped ones. For example, entries at D, D and E
        // leave the task at E.
        boolean isAllDone = entries.stream().allMatch(entry -> "D".equals(entry.getString("taskexecutestatusent")));
        taskCenter.set("taskexecutestatus", isAllDone ? "D" : "E");
        // Saved through a service for the task's own entity type, so the same code serves any task
        // entity.
        new SWCDataServiceHelper(taskCenter.getDynamicObjectType().getName()).save(new DynamicObject[] {taskCenter});
    }
}
