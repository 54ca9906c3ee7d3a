/*
 * Runs save, executetask and disable on collaboration tasks, createtask on receive records, and
 * save on payroll activity groups. The tests then check task and entry status, the log rows in
 * hsbs_collaexeclog, the bills' multaskcenter and the receive records' status. entries and column
 * read fresh rows and keep their order, so the list asserts check order as well as content.
 */
package kd.swc.hpdi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Store;

/**
 * The collaboration-task jobs: saving, running and disabling tasks, creating tasks from a receive
 * record, and saving a payroll activity group.
 */
public class TaskCenterOpTest extends OperationTestBase {

    private static final String TASK = "hpdi_taskcenter";

    private static final String BILL = "hpdi_summaryvbill";

    private static final String RECEIVE = "hpdi_msgreceive";

    private static final String LOG = "hsbs_collaexeclog";

    private static final String EXECUTE = "executetask";

    /**
     * The expected refusal for a task whose rule refers to group PAG04; both the manual and the
     * auto run use it.
     */
    private static final String RULE_NOT_USABLE =
        "协作任务编排“TR001”所引用的协作规则“PAG04”不是已审核且可用状态，请提交审核或启用后再试。";

    private static DynamicObjectCollection entries(long taskId) {
        return row(TASK, taskId).getDynamicObjectCollection("entryentity");
    }

    private static List<String> column(List<DynamicObject> rows, String name) {
        return rows.stream().map(item -> item.getString(name)).collect(Collectors.toList());
    }

    @Test
    void saveSetsStatusRunsAtOnceAndWritesTheTaskBackOntoItsBill() {
        set(BILL, 10004, "billstatus", "C");
        set(BILL, 10004, "collataskclass", "");
        set(TASK, 8006, "sumverifybillid", 10004L);
        set(TASK, 8006, "status", "A");

        // Before this save, bill 10004 was given status "C" and an empty collataskclass, and task
        // 8006 was pointed at it with status "A", so the save has a bill to write back to.
        OperationResult result = run(TASK, "save", List.of(8006L));

        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject task = row(TASK, 8006);
        assertEquals("C", task.getString("status"));
        assertEquals("D", task.getString("taskexecutestatus"));
        assertEquals(List.of("auto"), column(entries(8006), "taskexecmanner"));
        DynamicObject bill = row(BILL, 10004);
        assertEquals(List.of("8006"), column(bill.getDynamicObjectCollection("multaskcenter"), "fbasedataid_id"));
        // The save fills the bill's collataskclass with the task entity key.
        assertEquals(TASK, bill.getString("collataskclass"));
    }

    @Test
    void manualExecutionRunsValidTasksAndRefusesUnusableOrDisabledOnes() {
        // the rule class of an entry may be written with upper-case letters
        DynamicObject upperCaseClass = row(TASK, 8001);
        // HSBS_PayrollActg differs from the entity key hsbs_payrollactg only in case, and task
        // 8001 still runs below.
        upperCaseClass.getDynamicObjectCollection("entryentity").forEach(entry -> entry.set("collaruleclass",
            "HSBS_PayrollActg"));
        Store.save(TASK, new DynamicObject[] {upperCaseClass});

        OperationResult result = run(TASK, EXECUTE, List.of(8001L, 8002L, 8003L, 8004L));

        assertFalse(result.isSuccess());
        DynamicObject done = row(TASK, 8001);
        assertEquals("D", done.getString("taskexecutestatus"));
        assertEquals(1, done.getInt("taskexecutenum"));
        assertEquals(List.of("D", "D"), column(entries(8001), "taskexecutestatusent"));
        assertEquals(List.of("manual", "manual"), column(entries(8001), "taskexecmanner"));
        List<DynamicObject> logs = rows(LOG);
        // There is one log row per entry, in entry order, each with the task number and the same
        // event message.
        assertEquals(List.of("5001", "5002"), column(logs, "collarule"));
        assertEquals(List.of("TC001", "TC001"), column(logs, "tasknumber"));
        String firstMessage = "{\"personId\":88001,\"action\":\"hire\"}";
        assertEquals(List.of(firstMessage, firstMessage), column(logs, "message"));

        DynamicObject noData = row(TASK, 8003);
        // 8003 gets through validation but fails in the run, so its status and reason are written
        // onto the task.
        assertEquals("E", noData.getString("taskexecutestatus"));
        assertEquals("该协作任务的已订阅业务事件中无有效数据。", noData.getString("executefailmsg"));

        assertEquals(List.of(RULE_NOT_USABLE), errors(result, 8002));
        assertEquals(List.of("任务已废弃，无法执行。"), errors(result, 8004));
        // In a manual run, refused tasks are left untouched at "A"; the auto test below writes the
        // refusal onto the task instead.
        assertEquals("A", row(TASK, 8002).getString("taskexecutestatus"));
        assertEquals("A", row(TASK, 8004).getString("taskexecutestatus"));
    }

    @Test
    void autoExecutionWritesTheValidationFailureOntoTheTask() {
        OperationResult result = run(TASK, EXECUTE, List.of(8001L, 8002L), "taskexecmanner", "auto");

        assertFalse(result.isSuccess());
        DynamicObject refused = row(TASK, 8002);
        assertEquals("E", refused.getString("taskexecutestatus"));
        // The stored reason is the result message, then the platform line separator, then the rule
        // message, so the expected text depends on System.lineSeparator().
        assertEquals(result.getMessage() + System.lineSeparator() + RULE_NOT_USABLE,
            refused.getString("executefailmsg"));
        assertEquals("D", row(TASK, 8001).getString("taskexecutestatus"));
        assertEquals(List.of("auto", "auto"), column(entries(8001), "taskexecmanner"));
    }

    @Test
    void disableClearsTheBillAndReceiveRecordAndRefusesDependedOnOrRunningTasks() {
        OperationResult result = run(TASK, "disable", List.of(8001L, 8005L, 8006L));

        assertFalse(result.isSuccess());
        // 8001 is refused because TC003 depends on it, and the message is prefixed with 8001's own
        // number.
        assertEquals(List.of("TC001: 协作任务“TC003”依赖当前协作任务，不允许废弃。"), errors(result, 8001));
        assertEquals(List.of("废弃失败：任务执行状态为“执行中”。"), errors(result, 8005));
        // Only 8006 gets enable "0"; both refused tasks keep "1".
        assertEquals("0", row(TASK, 8006).getString("enable"));
        assertEquals("1", row(TASK, 8001).getString("enable"));
        assertEquals("1", row(TASK, 8005).getString("enable"));
        // Disabling 8006 removes it from bill 10003, while bill 10001 still holds the refused task
        // 8005.
        assertTrue(row(BILL, 10003).getDynamicObjectCollection("multaskcenter").isEmpty());
        assertEquals(List.of("8005"),
            column(row(BILL, 10001).getDynamicObjectCollection("multaskcenter"), "fbasedataid_id"));
        // Receive record 6006 goes back to "A", while 6001 and 6003 keep "B".
        assertEquals("A", row(RECEIVE, 6006).getString("taskcreatestatus"));
        assertEquals("B", row(RECEIVE, 6001).getString("taskcreatestatus"));
        assertEquals("B", row(RECEIVE, 6003).getString("taskcreatestatus"));
    }

    @Test
    void createTaskIsRefusedForAReceiveRecordWithEnabledTasks() {
        OperationResult result = run(RECEIVE, "createtask", List.of(6001L, 6002L));

        assertFalse(result.isSuccess());
        // 6001 gets a single message that lists all three enabled task numbers joined by commas;
        // 6002 gets none.
        assertEquals(List.of("该业务事件已经存在协作任务TC001,TC002,TC003，无法重复创建，请先废弃协作任务。"),
            errors(result, 6001));
        assertEquals(List.of(), errors(result, 6002));
    }

    @Test
    void payrollGroupSaveNeedsTheRequiredFieldMaps() {
        String entity = "hsbs_payrollactg";
        DynamicObject[] groups = {row(entity, 5001), row(entity, 5002)};
        // The numbers are changed only in memory, and the groups are passed straight to
        // executeOperate, so the save sees the changed objects.
        for (DynamicObject group : groups) {
            group.set("number", group.getString("number") + "X");
        }

        OperationResult result = OperationServiceHelper.executeOperate("save", entity, groups,
            OperateOption.create());

        assertFalse(result.isSuccess());
        // 5002 is refused for the missing field map, while 5001 in the same batch is still saved.
        assertEquals(List.of("字段取值设置面板的“调薪”中的“业务数据”未选择字段映射方案，无法保存。"), errors(result, 5002));
        assertEquals(List.of(), errors(result, 5001));
        assertEquals("PAG01X", row(entity, 5001).getString("number"));
        assertEquals("PAG02", row(entity, 5002).getString("number"));
    }

    @Test
    void reExecutionRunsOnlyTheEntriesNotYetDone() {
        DynamicObjectCollection taskEntries = entries(8001);
        // The first entry is marked done with a result and written back as the whole entry
        // collection.
        taskEntries.get(0).set("taskexecutestatusent", "D");
        taskEntries.get(0).set("result", "earlier run");
        set(TASK, 8001, "entryentity", taskEntries);

        OperationResult result = run(TASK, EXECUTE, List.of(8001L));

        assertTrue(result.isSuccess(), result.getMessage());
        // Only the entry not yet done runs, so there is one log row, for rule 5002.
        assertEquals(List.of("5002"), column(rows(LOG), "collarule"));
        assertEquals(List.of("D", "D"), column(entries(8001), "taskexecutestatusent"));
        // The done entry's earlier result is not overwritten.
        assertEquals("earlier run", entries(8001).get(0).getString("result"));
        assertEquals("D", row(TASK, 8001).getString("taskexecutestatus"));
    }

    @Test
    void autoExecutionRunsOnlyTheLowestSequenceOfAReceiveRecord() {
        DynamicObjectCollection taskEntries = entries(8002);
        // Task 8002's first entry is given group 5002, a rule that task 8001 also uses, so 8002 no
        // longer fails the rule check seen in the auto test above.
        taskEntries.get(0).set("collarule", row("hsbs_payrollactg", 5002));
        set(TASK, 8002, "entryentity", taskEntries);

        // 8002 comes first in the ids, yet only 8001 runs.
        OperationResult result = run(TASK, EXECUTE, List.of(8002L, 8001L), "taskexecmanner", "auto");

        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals("D", row(TASK, 8001).getString("taskexecutestatus"));
        DynamicObject waiting = row(TASK, 8002);
        assertEquals("A", waiting.getString("taskexecutestatus"));
        // 8002 stays at "A" with no execution counted, and every log row belongs to TC001.
        assertEquals(0, waiting.getInt("taskexecutenum"));
        assertEquals(List.of("TC001", "TC001"), column(rows(LOG), "tasknumber"));
    }

    @Test
    void executionIsBlockedByAnUnfinishedOutflowTaskOfTheSameRecord() {
        set(TASK, 8001, "flowtype", "1");
        set(TASK, 8003, "flowtype", "2");

        // With flow types set on 8001 and 8003 just before, running 8001 is refused with a message
        // naming TC003.
        OperationResult result = run(TASK, EXECUTE, List.of(8001L));

        assertFalse(result.isSuccess());
        assertEquals(List.of("当前协作任务依赖流动类型为流出的协作任务“TC003”，请先执行该任务。"), errors(result, 8001));
        assertEquals("A", row(TASK, 8001).getString("taskexecutestatus"));
        // The refusal comes before any rule runs, so no log row is written.
        assertTrue(rows(LOG).isEmpty());
    }
}
