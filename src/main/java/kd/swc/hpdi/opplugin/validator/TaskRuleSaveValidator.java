/*
 * Checks collaboration task arrangement rows on save, running two independent checks on each row.
 * validateEnable looks up each entry's collaboration rule by type through TaskRuleHelper. It
 * reports rules that are missing, disabled or not audited, and it collects the payroll activities
 * under the row's rules to report any that repeat. validateVerConf reports the bizappname of
 * entries marked for manual verification that have no verify number. Both checks return without
 * errors for a row with no data or no entries.
 */
package kd.swc.hpdi.opplugin.validator;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hpdi.business.basedata.TaskRuleHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 协作任务编排保存校验校验器
 *
 */
public class TaskRuleSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The order of these calls only decides the order of the error messages.
            validateEnable(dataEntity);
            validateVerConf(dataEntity);
        }
    }

    private void validateVerConf(ExtendedDataEntity dataEntity) {
        DynamicObject data = dataEntity.getDataEntity();
        if (null == data)
            return;
        DynamicObjectCollection entryEntity = data.getDynamicObjectCollection("entryentity");
        if (null == entryEntity || 0 == entryEntity.size())
            return;

        // A set keeps each app name once even if several entries share it, but HashSet order means
        // the names can appear in any order.
        Set<String> appNames = new HashSet<>(16);
        for (DynamicObject dynamicObject : entryEntity) {
            boolean isManualVerify = dynamicObject.getBoolean("ismanualverify");
            String verifyNumber = dynamicObject.getString("verifynumber");
            String bizAppName = dynamicObject.getString("bizappname");
            if (isManualVerify && SWCStringUtils.isEmpty(verifyNumber))
                appNames.add(bizAppName);
        }
        if (appNames.size() < 1)
            return;

        // Each name is wrapped by the TaskRuleSaveValidator_7 resource and joined with a
        // full-width comma, so apps A and B give “A”，“B” inside one error for the row.
        StringBuilder sb = new StringBuilder();
        for (String appName : appNames) {
            if (sb.length() > 0)
                sb.append("，");
            sb.append(ResManager.loadKDString("“{0}”",
                    "TaskRuleSaveValidator_7",
                    "swc-hpdi-opplugin",
                    appName));
        }
        this.addErrorMessage(dataEntity,
                ResManager.loadKDString(
                        "手工核定应用{0}未添加至薪酬核定单中，请在“薪酬核定单设置”面板中进行调整。",
                        "TaskRuleSaveValidator_5",
                        "swc-hpdi-opplugin",
                        sb.toString()));
    }

    private void validateEnable(ExtendedDataEntity dataEntity) {
        DynamicObject data = dataEntity.getDataEntity();
        if (null == data) {
            return;
        }
        DynamicObjectCollection entryEntity = data.getDynamicObjectCollection("entryentity");
        if (null == entryEntity || 0 == entryEntity.size()) {
            return;
        }
        // The requested props include each rule's entry payroll activities, so the duplicate check
        // below needs no further query.
        String props = "id,name,enable,status,entryentity,entryentity.payrollact,entryentity.payrollact.id,entryentity.payrollact.name";
        Map<String, Map<Long, DynamicObject>> collaRuleDyMap = TaskRuleHelper.queryCollaRuleInfo(entryEntity, props);
        Set<Long> actIds = new HashSet<>(16);
        Set<Long> reportedActIds = new HashSet<>(16);
        StringBuilder builder = new StringBuilder();
        boolean containsSameAct = false;
        for (DynamicObject dynamicObject : entryEntity) {
            long collaRuleId = dynamicObject.getLong("collarule.id");
            String name = dynamicObject.getString("collarule.name");
            String type = dynamicObject.getString("collaruletype");
            Map<Long, DynamicObject> collaRuleMap = collaRuleDyMap.get(type);
            // A type with no query result and a rule id missing within its type both give the same
            // "does not exist" message, and no further checks run for that entry.
            if (collaRuleMap == null) {
                this.addErrorMessage(dataEntity,
                        MessageFormat.format(ResManager.loadKDString("协作规则“{0}”不存在，请重新选择。",
                                        "TaskRuleSaveValidator_3", "swc-hpdi-opplugin"),
                                name));
                continue;
            }
            DynamicObject collaRuleDyDb = collaRuleMap.get(collaRuleId);
            if (collaRuleDyDb == null) {
                this.addErrorMessage(dataEntity,
                        MessageFormat.format(ResManager.loadKDString("协作规则“{0}”不存在，请重新选择。",
                                        "TaskRuleSaveValidator_3", "swc-hpdi-opplugin"),
                                name));
                continue;
            }
            // Disabled and unaudited are checked separately, so one rule can add both errors and
            // still go on to the activity check.
            if (!"1".equals(collaRuleDyDb.getString("enable"))) {
                this.addErrorMessage(dataEntity,
                        MessageFormat.format(ResManager.loadKDString(
                                        "协作规则“{0}”不可用，请重新选择。",
                                        "TaskRuleSaveValidator_0", "swc-hpdi-opplugin"),
                                name));
            }
            if (!"C".equals(collaRuleDyDb.getString("status"))) {
                this.addErrorMessage(dataEntity,
                        MessageFormat.format(ResManager.loadKDString(
                                        "协作规则“{0}”不是已审核，请重新选择。",
                                        "TaskRuleSaveValidator_1", "swc-hpdi-opplugin"),
                                name));
            }

            DynamicObjectCollection subEntryEntity = collaRuleDyDb.getDynamicObjectCollection("entryentity");
            if (null == subEntryEntity || entryEntity.size() <= 0) {
                continue;
            }
            // Payroll activity ids are collected across all rules of the entity. The first
            // occurrence goes into actIds, and later ones count as duplicates. reportedActIds makes
            // each duplicate name appear only once.
            for (DynamicObject obj : subEntryEntity) {
                Long id = obj.getLong("payrollact.id");
                // Activity id 1010 is always taken as a first occurrence and is never reported. If
                // rules R1 and R2 both hold activities 7 and 1010, only 7 is reported. A repeat
                // within a single rule also counts.
                if (1010L == id || !actIds.contains(id)) {
                    actIds.add(id);
                    continue;
                }
                if (!reportedActIds.contains(id)) {
                    // The 、 separator goes before every name except the first, because
                    // containsSameAct only turns true after the first name; duplicates X then Y
                    // give "X、Y".
                    if (containsSameAct)
                        builder.append('、');
                    builder.append(obj.getString("payrollact.name"));
                    containsSameAct = true;
                }
                reportedActIds.add(id);
            }

        }
        // All repeated activities across the row's rules are reported together in one error.
        if (containsSameAct)
            this.addErrorMessage(dataEntity,
                    MessageFormat.format(ResManager.loadKDString(
                                    "协作规则设置中存在重复的协作活动“{0}”，请重新选择。",
                                    "TaskRuleSaveValidator_2", "swc-hpdi-opplugin"),
                            builder.toString()));
    }

}
