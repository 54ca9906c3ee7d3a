/*
 * Rejects a task rule when another rule with the same subscribed event and creating org exists,
 * either earlier in the same batch or, for the enable operation only, as found by
 * TaskRuleHelper.getAnotherData. A rule gets at most one message, and it names the number of the
 * rule it clashes with.
 */
package kd.swc.hpdi.opplugin.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hpdi.business.basedata.TaskRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 协作任务编排唯一性校验器：同一“已订阅业务事件”和创建组织只能有一条协作任务编排
 */
public class TaskRuleUniqueValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 本批数据中的唯一性，key为已订阅业务事件id和创建组织id
        Map<String, String> batchNumbers = new HashMap<>(16);
        // Built once from the entity key and reused for every lookup in the loop.
        SWCDataServiceHelper helper = new SWCDataServiceHelper(this.getEntityKey());
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject taskRule = extendedDataEntity.getDataEntity();
            String key = taskRule.getLong("msgsubscriber.id") + "_" + taskRule.getLong("createorg.id");
            // putIfAbsent returns the number already stored under the key, so only later rules
            // with a repeated key are flagged. For example, TR001 and TR002 both keyed "300_100"
            // give TR002 a message naming TR001, and TR001 none.
            String sameNumber = batchNumbers.putIfAbsent(key, taskRule.getString("number"));
            // 启用时，不能已有另一条可用的数据
            if (sameNumber == null && "enable".equals(this.getOperateKey())) {
                // The lookup runs only when the batch found no clash, so a rule never gets two
                // messages.
                DynamicObject another = TaskRuleHelper.getAnotherData(helper, taskRule, "1");
                sameNumber = another == null ? null : another.getString("number");
            }
            if (sameNumber != null) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                    "已存在“已订阅业务事件”和“算发薪管理组织”相同的协作任务编排“{0}”，请重新选择。",
                    "TaskRuleUniqueValidator_0", "swc-hpdi-opplugin", sameNumber));
            }
        }
    }
}
