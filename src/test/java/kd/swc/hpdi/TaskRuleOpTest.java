/*
 * Runs save, import, submit, confirmchange, audit, enable, disable and hisconfirmchange on task
 * rules, then checks each rule's status, enable flag and messages. Import is a save run with the
 * importtype option "1". Several tests change stored rows with Store.save or set before the
 * operation runs.
 */
package kd.swc.hpdi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Store;

/**
 * Task rules: save and import, submit, confirm change, audit, enable, disable.
 */
class TaskRuleOpTest extends OperationTestBase {

    private static final String RULE = "hpdi_taskrule";

    @Test
    void saveChecksTheCollaborationRulesOfTheEntries() {
        // 4001 passes, while 4002 gets three messages, listed in the order the checks report them.
        OperationResult result = run(RULE, "save", List.of(4001L, 4002L));

        assertTrue(errors(result, 4001).isEmpty());
        assertEquals(List.of("协作规则“停薪”不是已审核，请重新选择。", "协作规则设置中存在重复的协作活动“定薪”，请重新选择。",
            "手工核定应用“薪资核算”未添加至薪酬核定单中，请在“薪酬核定单设置”面板中进行调整。"), errors(result, 4002));
    }

    @Test
    void saveReportsMissingAndUnusableRules() {
        DynamicObject rule = row(RULE, 4001);
        // The entries' rule ids are changed in the stored row: one to 5999, a rule not in the
        // store, and one to 5004, a rule that is not usable.
        rule.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("collarule").set("id", 5999L);
        rule.getDynamicObjectCollection("entryentity").get(1).getDynamicObject("collarule").set("id", 5004L);
        Store.save(RULE, new DynamicObject[] {rule});

        OperationResult result = run(RULE, "save", List.of(4001L));

        // There is one message per entry, in entry order.
        assertEquals(List.of("协作规则“入职定薪”不存在，请重新选择。", "协作规则“调薪”不可用，请重新选择。"), errors(result, 4001));
    }

    @Test
    void importKeepsPolicyAndRuleDesignOnlyOfTheRuleScene() {
        OperationResult result = run(RULE, "save", List.of(4001L, 4003L), "importtype", "1");

        assertTrue(result.isSuccess());
        // 4001 keeps its policy and rule design, while 4003 has both cleared; per the test name,
        // this is because they are not of the rule's scene.
        assertEquals(461L, row(RULE, 4001).getLong("policy.id"));
        assertEquals(451L, row(RULE, 4001).getDynamicObjectCollection("entryentity").get(0).getLong("ruledesign.id"));
        assertNull(row(RULE, 4003).get("policy"));
        assertNull(row(RULE, 4003).getDynamicObjectCollection("entryentity").get(0).get("ruledesign"));
    }

    @Test
    void importRefusesAnotherSubscriberOrgOrScene() {
        DynamicObject changed = row(RULE, 4001);
        changed.set("msgsubscriber", row(RULE, 4003).get("msgsubscriber"));
        OperateOption option = OperateOption.create();
        option.setVariableValue("importtype", "1");
        // The changed subscriber exists only in memory, so this save goes straight through
        // executeOperate with the import option.
        OperationResult subscriber = OperationServiceHelper.executeOperate("save", RULE, new DynamicObject[] {changed},
            option);
        DynamicObject otherOrg = new DynamicObject(new DynamicObjectType("createorg"));
        // Group 5005 is moved to org 200, so it no longer matches the rule's org in the import
        // check.
        otherOrg.set("id", 200L);
        set("hsbs_payrollactg", 5005, "createorg", otherOrg);
        DynamicObject otherScene = row(RULE, 4003);
        // The scene's app number becomes "hrpi", which is outside the apps that import accepts.
        otherScene.getDynamicObject("scene").getDynamicObject("bizappid").set("number", "hrpi");
        Store.save(RULE, new DynamicObject[] {otherScene});

        OperationResult result = run(RULE, "save", List.of(4003L), "importtype", "1");

        // contains is used because the subscriber change may bring more messages than these two.
        assertTrue(errors(subscriber, 4001).contains("不允许修改已审核数据的“已订阅业务事件”，请重新填写后再试。"));
        assertTrue(errors(subscriber, 4001).contains("导入失败：协作规则与协作任务编排的“已订阅业务事件”不一致，请重新填写。"));
        assertEquals(List.of("只允许导入“所属应用”为薪资数据集成或薪资核算的场景，请重新填写后再试。",
            "只允许导入“使用组织”等于协作任务编排的“算发薪管理组织”的协作规则。"), errors(result, 4003));
    }

    @Test
    void submitNeedsRuleDesignsOfTheRuleScene() {
        // 4003 is refused by TaskRuleVerifyRangeValidator and keeps "C", while 4001 moves to "B".
        OperationResult result = run(RULE, "submit", List.of(4001L, 4003L));

        assertEquals("B", row(RULE, 4001).getString("status"));
        assertEquals(List.of("手工核定应用“薪资核算”的规则设计不属于协作任务编排的场景，请重新选择。"), errors(result, 4003));
        assertEquals("C", row(RULE, 4003).getString("status"));
    }

    @Test
    void confirmChangeRunsTheSubmitChecks() {
        OperationResult result = run(RULE, "confirmchange", List.of(4001L, 4003L));

        assertTrue(errors(result, 4001).isEmpty());
        // confirmchange gives 4003 the same single message as submit.
        assertEquals(1, errors(result, 4003).size());
    }

    @Test
    void auditTurnsOffTheOtherEnabledRuleOfTheSameEventAndOrg() {
        OperationResult result = run(RULE, "audit", List.of(4002L));

        assertTrue(result.isSuccess());
        assertEquals("C", row(RULE, 4002).getString("status"));
        // Auditing 4002 sets enable "0" on 4001 and 4003, and stamps 4001 with modifier 1 and a
        // modify time.
        assertEquals("0", row(RULE, 4001).getString("enable"));
        assertEquals(1L, row(RULE, 4001).getLong("modifier"));
        assertNotNull(row(RULE, 4001).getDate("modifytime"));
        assertEquals("0", row(RULE, 4003).getString("enable"));
    }

    @Test
    void auditRefusesTwoRulesOfTheSameEventAndOrgInOneBatch() {
        OperationResult result = run(RULE, "audit", List.of(4001L, 4002L));

        assertTrue(errors(result, 4001).isEmpty());
        // In one batch, the first of two rules with the same key passes and the second is refused
        // with a message naming TR001. This comes from putIfAbsent in TaskRuleUniqueValidator.
        assertEquals(List.of("已存在“已订阅业务事件”和“算发薪管理组织”相同的协作任务编排“TR001”，请重新选择。"), errors(result, 4002));
        assertEquals("A", row(RULE, 4002).getString("status"));
    }

    @Test
    void enableRefusesARuleWhoseEventAndOrgHaveAnEnabledRule() {
        OperationResult result = run(RULE, "enable", List.of(4002L, 4003L));

        // 4002 is refused because an enabled rule of its event and org exists, while 4003 is
        // enabled.
        assertEquals(1, errors(result, 4002).size());
        assertEquals("0", row(RULE, 4002).getString("enable"));
        assertEquals("1", row(RULE, 4003).getString("enable"));

        // a history version of the rule itself is not another enabled rule
        set(RULE, 4001, "boid", 4002L);
        set(RULE, 4001, "iscurrentversion", "0");
        // Once 4001 is marked as a history version of 4002, the enable check no longer counts it,
        // and 4002 is enabled.
        assertTrue(run(RULE, "enable", List.of(4002L)).isSuccess());
        assertEquals("1", row(RULE, 4002).getString("enable"));
    }

    @Test
    void disableAndHistoryConfirmChangeApplyOnlyTheirSettings() {
        assertTrue(run(RULE, "disable", List.of(4001L)).isSuccess());
        assertEquals("0", row(RULE, 4001).getString("enable"));

        assertTrue(run(RULE, "hisconfirmchange", List.of(4002L)).isSuccess());
        // hisconfirmchange leaves 4002 at status "A".
        assertEquals("A", row(RULE, 4002).getString("status"));
    }
}
