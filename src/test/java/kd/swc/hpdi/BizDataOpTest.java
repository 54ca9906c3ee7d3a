/*
 * Exercises the push, abandon, submit, submit-and-effect and audit operations on business data,
 * its records and its bills through run. Each test then reads the rows back to check status fields
 * and the messages each row got. Every test starts from rows loaded afresh, so the sets and runs
 * in one test never reach another.
 */
package kd.swc.hpdi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.swc.hpdi.opplugin.HPDIResMgrOpPlugin;

/**
 * Business data: push to salary calculation, abandon, submit and workflow checks of the bill.
 */
class BizDataOpTest extends OperationTestBase {

    private static final String BIZDATA = "hpdi_bizdata";

    private static final String BILL = "hpdi_bizdatabill";

    @Test
    void transSalaryPushesByBillTypeAndWritesBackEachRow() {
        // Five rows go in one batch: 1003 is refused by BizDataCalSalaryValidator, and the other
        // four go on to the push.
        OperationResult result = run(BIZDATA, "transsalary", List.of(1001L, 1002L, 1003L, 1004L, 1005L));

        // One refused or failed row makes the whole result unsuccessful, even though the other
        // rows are still written back.
        assertFalse(result.isSuccess());
        assertTrue(errors(result, 1003).get(0).startsWith("BD003:推送失败"));
        // add push of a new code, update push of a held code
        assertEquals("2", row(BIZDATA, 1001).getString("bizdatastatus"));
        assertEquals("2", row(BIZDATA, 1005).getString("bizdatastatus"));
        // The held row 9002 of hsas_calbizdata is updated to operatestep "1".
        assertEquals("1", row("hsas_calbizdata", 9002).getString("operatestep"));
        // update of a code not held, add of a code held: failed with the service's message
        assertEquals("4", row(BIZDATA, 1002).getString("bizdatastatus"));
        assertTrue(row(BIZDATA, 1002).getString("errormsg").contains("BD002"));
        assertEquals("4", row(BIZDATA, 1004).getString("bizdatastatus"));
        assertTrue(row(BIZDATA, 1004).getString("transsalaryerror").contains("BD004"));
        // 1003, stopped by the validator, keeps the status it was loaded with.
        assertEquals("2", row(BIZDATA, 1003).getString("bizdatastatus"));
    }

    @Test
    void transSalarySaysDoneWhenAllRowsPass() {
        OperationResult result = run(BIZDATA, "transsalary", List.of(1001L));

        assertTrue(result.isSuccess());
        // The process message is given only when no row fails; the record test below checks the
        // reverse case.
        assertEquals(HPDIResMgrOpPlugin.getMsgOfTransSalaryProcess(), result.getMessage());
    }

    @Test
    void recordTransSalaryPushesTheBusinessDataOfItsRecords() {
        // Per the test name, pushing records acts on their business data, which is why the asserts
        // read hpdi_bizdata rows.
        OperationResult result = run("hpdi_bizdatarecord", "transsalary", List.of(2001L, 2002L));

        assertEquals(1, errors(result, 2002).size());
        // a failed push does not say that it is done
        assertNotEquals(HPDIResMgrOpPlugin.getMsgOfTransSalaryProcess(), result.getMessage());
        assertEquals("2", row(BIZDATA, 1001).getString("bizdatastatus"));
        assertEquals("2", row(BIZDATA, 1005).getString("bizdatastatus"));
        assertEquals("1", row(BIZDATA, 1004).getString("bizdatastatus"));

        // a failed record sends only its rows that may be pushed; pushed and abandoned rows stay
        set("hpdi_bizdatarecord", 2002, "bizdatastatus", "4");
        set(BIZDATA, 1003, "bizdatastatus", "3");
        set(BIZDATA, 1004, "bizdatastatus", "2");
        // After the record is set to status "4", the rerun reports neither errors nor validation
        // messages, and each checked row keeps the status set just before it.
        assertTrue(run("hpdi_bizdatarecord", "transsalary", List.of(2002L)).getAllErrorOrValidateInfo().isEmpty());
        assertEquals("4", row(BIZDATA, 1002).getString("bizdatastatus"));
        assertEquals("3", row(BIZDATA, 1003).getString("bizdatastatus"));
        assertEquals("2", row(BIZDATA, 1004).getString("bizdatastatus"));
    }

    @Test
    void abandonTakesOnlyDataWaitingOrFailed() {
        // There are three separate runs, one per entity, and each is checked on its own ids after
        // all three have run.
        OperationResult data = run(BIZDATA, "abandon", List.of(1001L, 1003L));
        OperationResult records = run("hpdi_bizdatarecord", "abandon", List.of(2001L, 2002L));
        OperationResult bills = run(BILL, "abandon", List.of(3004L, 3003L));

        assertEquals("3", row(BIZDATA, 1001).getString("bizdatastatus"));
        assertEquals("2", row(BIZDATA, 1003).getString("bizdatastatus"));
        // Abandon uses the same code-colon prefix as the push validator, with its own failure
        // text.
        assertTrue(errors(data, 1003).get(0).startsWith("BD003:废弃失败"));
        assertEquals("3", row("hpdi_bizdatarecord", 2001).getString("bizdatastatus"));
        assertEquals(1, errors(records, 2002).size());
        assertEquals("F", row(BILL, 3004).getString("billstatus"));
        assertEquals("C", row(BILL, 3003).getString("billstatus"));
        assertEquals(1, errors(bills, 3003).size());
    }

    @Test
    void submitChecksStatusBusinessDataAndPayNodeWindow() {
        OperationResult result = run(BILL, "submit", List.of(3001L, 3002L, 3003L, 3004L));

        assertEquals("B", row(BILL, 3001).getString("billstatus"));
        // A bill without business data gets only that one message and no window message.
        assertEquals(List.of(HPDIResMgrOpPlugin.getMsgOfPleaseAddBizData()), errors(result, 3002));
        // 3003 fails two checks, and both messages are listed in this order. The window text
        // carries ZoneId.systemDefault(), so the expected string follows the JVM's zone.
        assertEquals(List.of(HPDIResMgrOpPlugin.getMsgOfCanBeSubmittedForStorage(),
            "当前时间不在时间窗口范围内 2026-10-01 00:00:00~2026-11-30 18:00:00（" + java.time.ZoneId.systemDefault()
                + "），请调整提报类型为“例外提报”。"), errors(result, 3003));
        // An open window end is shown with the unlimited text checked at the end of this class,
        // and the failed bill moves to "G".
        assertTrue(errors(result, 3004).get(0).contains("2099-01-01 00:00:00~不限制"));
        assertEquals("G", row(BILL, 3004).getString("billstatus"));
    }

    @Test
    void submitAndEffectMakesTheBillEffectiveWithItsOwnStatusMessage() {
        OperationResult result = run(BILL, "submitandeffect", List.of(3001L, 3003L));

        assertEquals("C", row(BILL, 3001).getString("billstatus"));
        // Submit-and-effect gives 3003 its own status message rather than the plain submit one.
        assertEquals(HPDIResMgrOpPlugin.getMsgOfCanBeSubmittedAndEffertForStorage(), errors(result, 3003).get(0));
    }

    @Test
    void workflowAuditChecksOnlyThePayNodeWindow() {
        OperationResult result = run(BILL, "audit", List.of(3002L, 3003L));

        // 3002 was refused at submit for lacking business data, yet it passes audit, since audit
        // checks only the window.
        assertEquals("C", row(BILL, 3002).getString("billstatus"));
        assertEquals(1, errors(result, 3003).size());
    }

    @Test
    void payNodeWindowIsSkippedForUpdateBillsAndUnconfiguredGroups() {
        set(BILL, 3003, "billtype", "2");
        set(BILL, 3004, "calperiod", row(BILL, 3003).get("calperiod"));

        // Per the test name, billtype "2" takes 3003 out of the window check, and 3004 is given
        // 3003's calperiod; with these changes both bills pass audit.
        OperationResult result = run(BILL, "audit", List.of(3003L, 3004L));

        assertTrue(result.isSuccess());
    }

    @Test
    void messagesFillRowAndNameButLeaveTheWindowPlaceholders() {
        assertEquals("“业务数据”第1行，业务项目“奖金”不是有效状态。", HPDIResMgrOpPlugin.getMsgOfBizItemNotValid(1, "奖金"));
        assertEquals("“业务数据”第2行，业务项目“奖金”在提报申请单的算发薪管理组织下不可使用。",
            HPDIResMgrOpPlugin.getMsgOfBizItemNoPerm(2, "奖金"));
        assertEquals("“业务数据”第3行，提报维度为必录，请按要求填写。", HPDIResMgrOpPlugin.getMsgOfBizDataDimMustInput(3));
        assertEquals("“业务数据”第4行，提报维度“部门”不在您的权限范围内。", HPDIResMgrOpPlugin.getMsgOfBizDataDimNoPerm(4, "部门"));
        assertEquals("“业务数据”第5行，提报维度“部门”不是有效状态。", HPDIResMgrOpPlugin.getMsgOfBizDataDimInValid(5, "部门"));
        // The window template keeps its placeholders for the two ends and the zone; they are
        // filled later, as the submit test shows.
        assertTrue(HPDIResMgrOpPlugin.getMsgOfNotInPayNodeTime().contains("{0}~{1}（{2}）"));
        assertEquals("不限制", HPDIResMgrOpPlugin.getMsgOfUnlimited());
    }
}
