/*
 * Blocks executing collaboration tasks whose referenced collaboration rules, or the field rules
 * held inside those rules, are not in status "C" and enabled. getAllCollaRuleData first gathers
 * every referenced rule id per rule class across the whole batch and loads them in one helper call
 * into a Table keyed by class and id. validate then walks each task's entry rows against that
 * shared table. Each failing rule adds its own fatal message, so one task can collect several.
 */
package kd.swc.hpdi.opplugin.validator.basedate;

import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 执行中台整合数据校验器：校验所引用的协作规则、字段规则
 */
public class TaskCenterExecuteDataStatusValidator extends AbstractValidator {
    @Override
    public void validate() {

        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        //获取所有的协作数据
        Table<String, Long, DynamicObject> dependency = this.getAllCollaRuleData(extendedDataEntities);
        // 规则：协作规则状态必须为“已审核”并且“可用”
        //       字段规则状态必须为“已审核”并且“可用”
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            this.validataCollaRule(extendedDataEntity, dependency);
        }
    }

    private void validataCollaRule(ExtendedDataEntity extendedDataEntity,
                                   Table<String, Long, DynamicObject> dependency) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String taskRuleNumber = dataEntity.getString("taskrule.number");
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        // A task with no entry rows references no rules and passes without messages.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        for (DynamicObject entry : entryEntity) {
            long crId = entry.getLong("collarule.id");
            String collaRuleClass = entry.getString("collaruleclass");
            // Looked up by class and id together, matching how ids were grouped per class when
            // queried.
            DynamicObject collaRule = dependency.get(collaRuleClass, crId);
            // 未查到协作规则时跳过校验
            if (collaRule == null) {
                continue;
            }
            String crStatus = collaRule.getString("status");
            boolean crEnable = collaRule.getBoolean("enable");
            // Status is compared case-insensitively, and either condition alone fails the rule,
            // e.g. status "C" but disabled still adds the message.
            if (!"C".equalsIgnoreCase(crStatus) || !crEnable) {
                this.addFatalErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("协作任务编排“{0}”所引用的协作规则“{1}”不是已审核且可用状态，请提交审核或启用后再试。",
                                "TaskCenterExecuteDataStatusValidator_0", "swc-hpdi-opplugin",
                                taskRuleNumber, collaRule.getString("number")));
            }

            // Field rules come from the loaded rule object itself, so they are checked even when
            // the rule has already failed above.
            DynamicObjectCollection collaRuleEntry = collaRule.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(collaRuleEntry)) {
                continue;
            }
            for (DynamicObject crEntryRow : collaRuleEntry) {
                DynamicObjectCollection frEntry = crEntryRow.getDynamicObjectCollection("fieldrulesubentryentity");
                if (CollectionUtils.isEmpty(frEntry)) {
                    continue;
                }
                for (DynamicObject frEntryRow : frEntry) {
                    DynamicObject fieldRule = frEntryRow.getDynamicObject("frfieldrule");
                    // 协作规则的字段规则为空时跳过校验
                    if (fieldRule == null) {
                        continue;
                    }
                    String frStatus = fieldRule.getString("status");
                    boolean frEnable = fieldRule.getBoolean("enable");
                    if (!"C".equalsIgnoreCase(frStatus) || !frEnable) {
                        // The field rule's number fills the second placeholder of the message.
                        this.addFatalErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("协作任务编排“{0}”所引用的协作规则“{1}”不是已审核且可用状态，请提交审核或启用后再试。",
                                        "TaskCenterExecuteDataStatusValidator_1", "swc-hpdi-opplugin",
                                        taskRuleNumber, fieldRule.getString("number")));
                    }
                }
            }
        }
    }

    /**
     * 按协作规则类型和协作规则ID批量获取所引用的协作规则数据
     */
    private Table<String, Long, DynamicObject> getAllCollaRuleData(ExtendedDataEntity[] extendedDataEntities) {

        // 批量获取整合数据的相关数据，避免循环查库
        Map<String, Set<Long>> queryParam = new HashMap<>(16);
        for (ExtendedDataEntity entity : extendedDataEntities) {
            DynamicObject dataEntity = entity.getDataEntity();
            DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entryEntities)) {
                continue;
            }
            for (DynamicObject entryEntity : entryEntities) {
                long crId = entryEntity.getLong("collarule.id");
                String crClass = entryEntity.getString("collaruleclass");
                // Rows with no rule id (0) or no class are left out of the query, so no rule is
                // loaded for them.
                if (crId == 0 || SWCStringUtils.isEmpty(crClass)) {
                    continue;
                }
                // Ids are collected into one set per class, so a rule referenced by many tasks or
                // rows is queried only once.
                Set<Long> ids = queryParam.computeIfAbsent(crClass,
                        item -> new HashSet<>(16));
                ids.add(crId);
            }
        }

        // The returned Table uses the class as row key and the rule id as column key, which is the
        // order validataCollaRule reads it in.
        return HPDICloudCollaHelper.getInstance().queryMultiClassObject(queryParam);
    }

}
