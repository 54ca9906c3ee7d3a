/*
 * Checks a task rule before the change is confirmed: the loaded fields cover the collaboration
 * rule, scene, enable and the verify-rule entry rows, and two validators then check them.
 * TaskRuleSaveValidator checks the rule's base dependencies, and TaskRuleVerifyRangeValidator
 * checks the apps that start verification.
 */
package kd.swc.hpdi.opplugin.web.msgreceive;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hpdi.opplugin.validator.TaskRuleSaveValidator;
import kd.swc.hpdi.opplugin.validator.TaskRuleVerifyRangeValidator;

/**
 * <p>
 *  任务规则确认变更的插件
 * </p>
 */
public class TaskRuleConfirmChangeOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("entryentity");
        fieldKeys.add("collarule");
        fieldKeys.add("collarule.id");
        fieldKeys.add("collaruletype");
        fieldKeys.add("scene");
        fieldKeys.add("enable");
        fieldKeys.add("ruledesign");
        fieldKeys.add("ismanualverify");
        // 校验发起校验规则方案
        fieldKeys.add("entryentity");
        // Entry-level fields, including the rule design's scene and the biz app number and name,
        // are loaded so the range validator can read each row.
        fieldKeys.add("entryentity.ismanualverify");
        fieldKeys.add("entryentity.ruledesign");
        fieldKeys.add("entryentity.ruledesign.scene");
        fieldKeys.add("entryentity.verifynumber");
        fieldKeys.add("entryentity.bizappnumber");
        fieldKeys.add("entryentity.bizappname");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // 校验协同规则需要的基础依赖项目
        args.addValidator(new TaskRuleSaveValidator());
        // 发起校验的应用校验
        args.addValidator(new TaskRuleVerifyRangeValidator());
    }
}
