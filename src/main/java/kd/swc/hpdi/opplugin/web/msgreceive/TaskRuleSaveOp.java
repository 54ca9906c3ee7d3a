/*
 * Prepares task rules for save: TaskRuleSaveValidator always runs, and for imports, marked by a
 * non-empty "importtype" option, TaskRuleImportValidator is added and references that do not fit
 * the rule's scene are cleared before the transaction. A policy is kept only if its scene matches
 * the rule's non-zero scene, and each entry's rule design only if the row is manual verify and its
 * scene matches. Saves without "importtype" pass through unchanged.
 */
package kd.swc.hpdi.opplugin.web.msgreceive;

import java.util.List;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.opplugin.validator.TaskRuleImportValidator;
import kd.swc.hpdi.opplugin.validator.TaskRuleSaveValidator;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * <p>
 *     协同规则保存后的解析插件
 * </p>
 */
public class TaskRuleSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("collarule");
        fieldKeys.add("collarule.id");
        fieldKeys.add("collaruletype");
        fieldKeys.add("boid");
        fieldKeys.add("collarule.msgsubscriber");
        fieldKeys.add("enable");
        fieldKeys.add("scene");
        fieldKeys.add("createorg");
        fieldKeys.add("msgsubscriber.substatus");
        fieldKeys.add("msgsubscriber.subscribebd.id");
        fieldKeys.add("msgsubscriber.enable");
        fieldKeys.add("policy");
        fieldKeys.add("policy.scene");
        // 校验发起校验规则方案
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.ismanualverify");
        fieldKeys.add("entryentity.verifynumber");
        fieldKeys.add("entryentity.ruledesign");
        fieldKeys.add("entryentity.ruledesign.scene");
        fieldKeys.add("entryentity.bizappnumber");
        fieldKeys.add("entryentity.bizappname");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // 校验协同规则需要的基础依赖项目
        args.addValidator(new TaskRuleSaveValidator());
        RefObject<String> refObject = new RefObject<>();
        // tryGetVariableValue leaves the ref empty when the option is missing, which counts as not
        // an import.
        getOption().tryGetVariableValue("importtype", refObject);
        String importType = refObject.getValue();
        if(!SWCStringUtils.isEmpty(importType)) {
            args.addValidator(new TaskRuleImportValidator());
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        RefObject<String> refObject = new RefObject<>();
        getOption().tryGetVariableValue("importtype", refObject);
        String importType = refObject.getValue();
        // Non-import saves skip all clean-up below.
        if(SWCStringUtils.isEmpty(importType)) {
            return ;
        }

        DynamicObject[] entities = args.getDataEntities();
        if (entities == null || entities.length == 0) {
            return ;
        }
        for (DynamicObject dynamicObject : entities) {
            long sceneId = dynamicObject.getLong("scene.id");
            long policySceneId = dynamicObject.getLong("policy.scene.id");
            // 如果场景为空或者场景不是受控策略所属的场景, 则不支持引入
            if (sceneId == 0 || policySceneId != sceneId) {
                dynamicObject.set("policy", null);
            }
            // 引入任务规则所属的应用
            DynamicObjectCollection entryEntities = dynamicObject.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entryEntities)) {
                continue;
            }
            for (DynamicObject entryEntity : entryEntities) {
                // With no scene, manual verify is forced off, which also makes the check below
                // clear the row's rule design.
                if (sceneId == 0) {
                    // 场景为空, 则不支持
                    entryEntity.set("ismanualverify", Boolean.FALSE);
                    entryEntity.set("verifynumber", " ");
                }
                long ruleSceneId = entryEntity.getLong("ruledesign.scene.id");
                // Example: rule scene 5, manual row with design scene 5 keeps it; design scene 3
                // or a non-manual row drops it.
                if (!entryEntity.getBoolean("ismanualverify") || ruleSceneId != sceneId) {
                    entryEntity.set("ruledesign", null);
                }
            }
        }
    }
}
