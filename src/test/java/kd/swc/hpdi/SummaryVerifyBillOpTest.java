/*
 * Runs audit, createtask, save, discard, unaudit and delete on summary verify bills. Each test
 * then checks the tasks made in hpdi_taskcenter, the task ids held in each bill's multaskcenter,
 * and the status of receive records. newTaskOf picks out the task a run made for a bill, while
 * apps and billTasks turn collections into sets so that their order does not matter.
 */
package kd.swc.hpdi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Store;

/**
 * Summary verify bill: audit, create task, shared-service save, discard, unaudit and delete.
 */
class SummaryVerifyBillOpTest extends OperationTestBase {

    private static final String BILL = "hpdi_summaryvbill";

    private static final String TASK = "hpdi_taskcenter";

    /**
     * These expected texts are used by more than one test, and messages are compared whole.
     */
    private static final String NOT_APPROVED = "只有审批通过的核定单才能创建任务。";

    private static final String IN_FLOW = "提交失败：单据已在流程中流转。";

    /** The one task made for the bill, beside the example tasks. */
    private static DynamicObject newTaskOf(long billId) {
        // The loaded tasks stop at id 8007, so any task above it was made by the run under test.
        List<DynamicObject> tasks = rows(TASK).stream()
            .filter(task -> task.getLong("sumverifybillid") == billId && task.getLong("id") > 8007)
            .collect(Collectors.toList());
        // Fails the test when the bill got no new task or got more than one.
        assertEquals(1, tasks.size());
        return tasks.get(0);
    }

    private static Set<String> apps(DynamicObject task) {
        return task.getDynamicObjectCollection("collaapp").stream()
            .map(app -> app.getString("fbasedataid.number")).collect(Collectors.toSet());
    }

    private static Set<Long> billTasks(long billId) {
        return row(BILL, billId).getDynamicObjectCollection("multaskcenter").stream()
            .map(task -> task.getLong("fbasedataid_id")).collect(Collectors.toSet());
    }

    @Test
    void auditStampsBillRunsLinkedTaskAndCreatesTasksForUncoveredApps() {
        // Both bills are audited in one run, and each is then checked for a different path.
        OperationResult result = run(BILL, "audit", List.of(10002L, 10003L));

        assertTrue(result.isSuccess());
        DynamicObject bill = row(BILL, 10002);
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("C", bill.getString("auditstatus"));
        assertNotNull(bill.get("auditdate"));
        DynamicObject task = newTaskOf(10002);
        assertEquals(Set.of("hsas", "hpdi"), apps(task));
        // The result is a list, so the entries must follow rule order: 5001, then 5002.
        assertEquals(List.of(5001L, 5002L), task.getDynamicObjectCollection("entryentity").stream()
            .map(entry -> entry.getLong("collarule.id")).collect(Collectors.toList()));
        assertEquals("D", task.getString("taskexecutestatus"));
        // The bill's multaskcenter then holds only the new task's id.
        assertEquals(Set.of(task.getLong("id")), billTasks(10002));
        // 10003: its linked task runs automatically, a task is made for hpdi only
        DynamicObject linked = row(TASK, 8006);
        assertEquals("D", linked.getString("taskexecutestatus"));
        assertEquals("auto", linked.getDynamicObjectCollection("entryentity").get(0).getString("taskexecmanner"));
        DynamicObject other = newTaskOf(10003);
        assertEquals(Set.of("hpdi"), apps(other));
        // The new task is added beside the linked task 8006 rather than replacing it.
        assertEquals(Set.of(8006L, other.getLong("id")), billTasks(10003));
    }

    @Test
    void createTaskMakesTasksOfApprovedBillsOnly() {
        // With currbizappid "hpdi", the new task covers the hpdi app only, as the asserts below
        // show.
        OperationResult result = run(BILL, "createtask", List.of(10001L, 10003L), "currbizappid", "hpdi");

        assertFalse(result.isSuccess());
        DynamicObject task = newTaskOf(10001);
        assertEquals(Set.of("hpdi"), apps(task));
        assertEquals(List.of(5002L), task.getDynamicObjectCollection("entryentity").stream()
            .map(entry -> entry.getLong("collarule.id")).collect(Collectors.toList()));
        assertEquals(Set.of(8005L, task.getLong("id")), billTasks(10001));
        // containsAll lets 10003 carry further messages besides these two.
        assertTrue(errors(result, 10003).containsAll(List.of(NOT_APPROVED, IN_FLOW)));
        assertEquals(Set.of(8006L), billTasks(10003));
        // Seven loaded tasks plus the one made for 10001 gives 8, so 10003 got none.
        assertEquals(8, rows(TASK).size());
    }

    @Test
    void createTaskTwiceIsRefusedTheSecondTime() {
        set("hpdi_taskrule", 4001, "immediately", false);
        assertTrue(run(BILL, "createtask", List.of(10001L)).isSuccess());

        OperationResult again = run(BILL, "createtask", List.of(10001L));

        assertFalse(again.isSuccess());
        // The second run gets one message and adds no task, which leaves 8 tasks in all and two on
        // the bill.
        assertEquals(List.of("已生成协作任务。"), errors(again, 10001));
        assertEquals(8, rows(TASK).size());
        assertEquals(2, billTasks(10001).size());

        // once its task is disabled, the bill gets a task with a new number
        DynamicObject first = newTaskOf(10001);
        assertTrue(run(TASK, "disable", List.of(first.getLong("id"))).isSuccess());
        assertTrue(run(BILL, "createtask", List.of(10001L)).isSuccess());
        // The disabled task keeps its number and the new task takes the next suffix, so the SVB001
        // numbers are -2 and -3.
        assertEquals(Set.of("SVB001-2", "SVB001-3"), rows(TASK).stream().map(task -> task.getString("number"))
            .filter(number -> number.startsWith("SVB001")).collect(Collectors.toSet()));
    }

    @Test
    void createTaskFailsWhenTheTaskCannotBeSaved() {
        set(BILL, 10005, "collataskclass", "hpdi_collatask");

        // Per the test name, the task class set just before makes the task save fail.
        OperationResult result = run(BILL, "createtask", List.of(10005L));

        assertFalse(result.isSuccess());
        assertEquals("薪酬核定单创建协作任务失败。请联系系统管理员。", result.getMessage());
        // Nothing is saved: the count stays at the seven loaded tasks and the bill's mulcollatask
        // stays empty.
        assertEquals(7, rows(TASK).size());
        assertTrue(row(BILL, 10005).getDynamicObjectCollection("mulcollatask").isEmpty());
    }

    @Test
    void saveIsBlockedBySharedServiceTaskOnlyForHpdi() {
        // The same bill is saved with and without currbizappid; only the hpdi run is blocked, and
        // it gets the in-flow message alone.
        OperationResult hpdi = run(BILL, "save", List.of(10003L), "currbizappid", "hpdi");
        OperationResult plain = run(BILL, "save", List.of(10003L));

        assertFalse(hpdi.isSuccess());
        assertEquals(List.of(IN_FLOW), errors(hpdi, 10003));
        assertTrue(plain.isSuccess());
        assertNotNull(row(BILL, 10003));
    }

    @Test
    void saveIsNotBlockedBySharedServiceTaskOfPoolTypeTwo() {
        set("ssc_task", 9501, "pooltype", "2");

        // Setting pooltype "2" on shared-service task 9501 lifts the block seen in the test above.
        OperationResult result = run(BILL, "save", List.of(10003L), "currbizappid", "hpdi");

        assertTrue(result.isSuccess());
        assertTrue(errors(result, 10003).isEmpty());
    }

    @Test
    void discardRefusesBillsWithEnabledTasksAndResetsTheReceiveRecord() {
        OperationResult result = run(BILL, "discard", List.of(10003L, 10004L));

        // 10003 is refused and keeps "A", and its receive record 6005 keeps "B". 10004 moves to
        // "F", and its record 6004 goes back to "A".
        assertEquals(List.of("核定单已生成协作任务，不允许废弃。"), errors(result, 10003));
        assertEquals("A", row(BILL, 10003).getString("billstatus"));
        assertEquals("B", row("hpdi_msgreceive", 6005).getString("taskcreatestatus"));
        assertEquals("F", row(BILL, 10004).getString("billstatus"));
        assertEquals("A", row("hpdi_msgreceive", 6004).getString("taskcreatestatus"));
    }

    @Test
    void unauditRefusesBillWhoseTaskIsRunning() {
        OperationResult result = run(BILL, "unaudit", List.of(10001L, 10005L));

        // 10001 is refused with its task's name in the message, while 10005 goes back to "A" in
        // both billstatus and auditstatus.
        assertEquals(List.of("反审批失败：协作任务“协作任务5”执行中，执行完成后再进行反审批。"), errors(result, 10001));
        assertEquals("C", row(BILL, 10001).getString("billstatus"));
        DynamicObject bill = row(BILL, 10005);
        assertEquals("A", bill.getString("billstatus"));
        assertEquals("A", bill.getString("auditstatus"));
    }

    @Test
    void unauditRefusesBillWhoseVerifiedTasksSucceeded() {
        DynamicObject task = row(TASK, 8007);
        // Every entry of both tasks is marked for manual verification, and both tasks are saved in
        // one call. Task 8006 is then added to bill 10005's multaskcenter.
        task.getDynamicObjectCollection("entryentity").forEach(entry -> entry.set("ismanualverify", true));
        // a second task of the bill whose verified entry failed does not hide the succeeded one
        DynamicObject failed = row(TASK, 8006);
        failed.getDynamicObjectCollection("entryentity").forEach(entry -> entry.set("ismanualverify", true));
        Store.save(TASK, new DynamicObject[] {task, failed});
        DynamicObject bill = row(BILL, 10005);
        bill.getDynamicObjectCollection("multaskcenter").addNew().set("fbasedataid", failed);
        Store.save(BILL, new DynamicObject[] {bill});

        OperationResult result = run(BILL, "unaudit", List.of(10005L));

        // There is exactly one message, naming task 7, so the failed task 8006 neither adds a
        // message nor clears the refusal.
        assertEquals(List.of("关联的协作任务“协作任务7”已根据核定单执行成功，不允许反审批。"), errors(result, 10005));
        assertEquals("C", row(BILL, 10005).getString("billstatus"));
        assertEquals("C", row(BILL, 10005).getString("auditstatus"));
    }

    @Test
    void deleteRefusesBillsWithEnabledTasks() {
        OperationResult result = run(BILL, "delete", List.of(10003L, 10004L));

        // 10003 is refused and stays stored, while 10004 is deleted, so row returns null for it.
        assertEquals(List.of("核定单已生成协作任务，不允许删除。"), errors(result, 10003));
        assertNotNull(row(BILL, 10003));
        assertNull(row(BILL, 10004));
    }
}
