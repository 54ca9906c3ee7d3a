/*
 * Checks each rule's entries that are marked for manual verification. One message is recorded per
 * offending entry, naming its app, when the rule has no scene (id 0) or the entry's rule design
 * belongs to another scene. Entries that are not marked are not checked.
 */
package kd.swc.hpdi.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 发起校验的应用校验器：手工核定的应用须选择所属场景为协作任务编排场景的规则设计
 */
public class TaskRuleVerifyRangeValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject taskRule = extendedDataEntity.getDataEntity();
            long sceneId = taskRule.getLong("scene.id");
            for (DynamicObject entry : taskRule.getDynamicObjectCollection("entryentity")) {
                // The id 0 test comes first, so a rule without a scene fails on every marked
                // entry.
                if (entry.getBoolean("ismanualverify")
                    && (sceneId == 0 || entry.getLong("ruledesign.scene.id") != sceneId)) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                        "手工核定应用“{0}”的规则设计不属于协作任务编排的场景，请重新选择。",
                        "TaskRuleVerifyRangeValidator_0", "swc-hpdi-opplugin", entry.getString("bizappname")));
                }
            }
        }
    }
}
