/*
 * Turns salary verify bills into collaboration tasks. For each bill it resolves the task entity,
 * dropping the verify apps already covered by an enabled task linked to the bill. It then builds
 * one new task for the remaining apps, copying bill fields and the matching entries of the bill's
 * task rule. Tasks are saved with one "save" operation per entity. The result carries the joined
 * new task numbers on success, or every collected error message otherwise.
 */
package kd.swc.hpdi.business.msgreceive;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hpdi.business.basedata.TaskRuleHelper;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hpdi.common.entity.CollaResultEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪酬核定单生成协作任务
 */
public class CollaMsgVerifyBillHelper {

    private static final CollaMsgVerifyBillHelper INSTANCE = new CollaMsgVerifyBillHelper();

    public static CollaMsgVerifyBillHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Localized message for callers to show when linking tasks to a bill fails.
     */
    public String getErrorTips() {
        return ResManager.loadKDString("协作任务与薪酬核定单的关联处理失败，请联系系统管理员。", "CollaMsgVerifyBillHelper_0",
            "swc-hpdi-opplugin", new Object[0]);
    }

    /**
     * 为核定单中尚无可用协作任务的核定应用生成协作任务，通过协作任务的保存操作保存
     *
     * @param bills 薪酬核定单
     * @return 是否成功，数据为生成的协作任务编码或失败信息
     */
    public CollaResultEntity<String> createCollaTaskFromVerifyBill(DynamicObject[] bills) {
        // Insertion order keeps the entities in first-seen order, so the save operations and the
        // joined numbers follow bill order.
        Map<String, List<DynamicObject>> collaTasks = new LinkedHashMap<>(4);
        for (DynamicObject bill : bills) {
            String collaTaskClass = bill.getString("collataskclass");
            if (SWCStringUtils.isEmpty(collaTaskClass)) {
                collaTaskClass = HPDICloudCollaHelper.getInstance().getCurrentCollaTaskNumber();
            }
            // Falls back to the current default entity when the bill has no class, so a bill
            // always resolves to some task entity before its linked tasks are read.
            Set<String> existTaskApps = getExistTaskApps(bill, collaTaskClass);
            // Apps are compared by number. A bill with apps X, Y and Z whose enabled task already
            // covers Y gets a new task for X and Z only. If every app is covered, no task is built
            // for that bill.
            List<DynamicObject> verifyApps = bill.getDynamicObjectCollection("verifyapp").stream()
                .filter(app -> !existTaskApps.contains(app.getString("fbasedataid.number")))
                .collect(Collectors.toList());
            if (!verifyApps.isEmpty()) {
                collaTasks.computeIfAbsent(collaTaskClass, key -> new ArrayList<>(10))
                    .add(buildCollaTask(bill, collaTaskClass, verifyApps));
            }
        }
        List<String> numbers = new ArrayList<>(10);
        List<String> errors = new ArrayList<>(10);
        // One save per entity. An entity that fails adds its message plus every error or
        // validation message. Numbers from entities that succeed are still collected.
        collaTasks.forEach((collaTaskClass, tasks) -> {
            OperationResult result = OperationServiceHelper.executeOperate("save", collaTaskClass,
                tasks.toArray(new DynamicObject[0]), OperateOption.create());
            if (result.isSuccess()) {
                tasks.forEach(task -> numbers.add(task.getString("number")));
            } else {
                errors.add(result.getMessage());
                result.getAllErrorOrValidateInfo().forEach(info -> errors.add(info.getMessage()));
            }
        });
        // Any error makes the whole result unsuccessful, with the errors joined by line
        // separators. Otherwise the numbers are comma-joined, giving an empty string when no task
        // was needed.
        return errors.isEmpty() ? new CollaResultEntity<>(true, String.join(",", numbers))
            : new CollaResultEntity<>(false, String.join(System.lineSeparator(), errors));
    }

    /**
     * 核定单已有的可用协作任务所覆盖的应用
     */
    private Set<String> getExistTaskApps(DynamicObject bill, String collaTaskClass) {
        // Linked tasks are read from mulcollatask when the entity is hpdi_collatask (ignoring
        // case), and from multaskcenter for any other entity.
        Set<Long> taskIds = bill.getDynamicObjectCollection(
                "hpdi_collatask".equalsIgnoreCase(collaTaskClass) ? "mulcollatask" : "multaskcenter").stream()
            .map(task -> task.getLong("fbasedataid_id")).collect(Collectors.toSet());
        Table<String, Long, DynamicObject> taskTable = HPDICloudCollaHelper.getInstance()
            .queryMultiClassObject(Map.of(collaTaskClass, taskIds), "id,enable,collaapp");
        Set<String> apps = new HashSet<>(16);
        // Only tasks whose enable is "1" count, so a disabled task does not stop a new one from
        // being built.
        taskTable.values().stream().filter(task -> "1".equals(task.getString("enable")))
            .forEach(task -> task.getDynamicObjectCollection("collaapp")
                .forEach(app -> apps.add(app.getString("fbasedataid.number"))));
        return apps;
    }

    /**
     * 由核定单和其协作任务编排中这些应用的分录生成协作任务
     */
    private DynamicObject buildCollaTask(DynamicObject bill, String collaTaskClass, List<DynamicObject> verifyApps) {
        DynamicObject collaTask = new DynamicObject(EntityMetadataCache.getDataEntityType(collaTaskClass));
        // The rule is always read from hpdi_taskrule by the bill's rule id and is null when not
        // found.
        DynamicObject taskRule = TaskRuleHelper.getTaskRuleById(bill.getLong("taskrule.id"), "hpdi_taskrule");
        // Counts the tasks already created from this bill so that the number continues the
        // sequence. A bill "VB001" with two existing tasks gets "VB001-3", used as both number and
        // name.
        int taskCount = new SWCDataServiceHelper(collaTaskClass).query("id",
            new QFilter[] {new QFilter("sumverifybillid", "=", bill.getLong("id"))}).length;
        String number = bill.getString("billno") + "-" + (taskCount + 1);
        collaTask.set("number", number);
        collaTask.set("name", number);
        // A new task starts enabled, with status A and zero executions.
        collaTask.set("enable", "1");
        collaTask.set("taskexecutestatus", "A");
        collaTask.set("taskexecutenum", 0);
        collaTask.set("sumverifybillid", bill.getLong("id"));
        for (String field : Arrays.asList("org", "orgmsgrecvcenter", "executeseq", "flowtype")) {
            collaTask.set(field, bill.get(field));
        }
        collaTask.set("taskrule", taskRule);
        Set<String> appNumbers = new HashSet<>(16);
        DynamicObjectCollection collaApps = collaTask.getDynamicObjectCollection("collaapp");
        for (DynamicObject verifyApp : verifyApps) {
            appNumbers.add(verifyApp.getString("fbasedataid.number"));
            // Each app row points at the same base data object as the verify app it came from.
            collaApps.addNew().set("fbasedataid", verifyApp.getDynamicObject("fbasedataid"));
        }
        // Without a task rule, the task is returned with its apps but no rule entries.
        if (taskRule == null) {
            return collaTask;
        }
        DynamicObjectCollection entries = collaTask.getDynamicObjectCollection("entryentity");
        for (DynamicObject ruleEntry : taskRule.getDynamicObjectCollection("entryentity")) {
            // Only rule entries whose bizappnumber is among this task's apps are copied, in the
            // rule's entry order.
            if (!appNumbers.contains(ruleEntry.getString("bizappnumber"))) {
                continue;
            }
            DynamicObject entry = entries.addNew();
            // Seq is the collection size after addNew, so copied entries are numbered 1, 2, 3
            // whatever their seq was in the rule.
            entry.set("seq", entries.size());
            entry.set("collarule", ruleEntry.get("collarule"));
            // The rule's collaruletype is stored as collaruleclass, which
            // TaskCenterExecuteAsyncHelper sends as collaRuleClass.
            entry.set("collaruleclass", ruleEntry.get("collaruletype"));
            entry.set("ismanualverify", ruleEntry.get("ismanualverify"));
            entry.set("stopexecafterfail", ruleEntry.get("stopexecafterfail"));
            entry.set("taskexecutestatusent", "A");
        }
        return collaTask;
    }
}
