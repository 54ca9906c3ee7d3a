/*
 * Checks imported collaboration task arrangement rows. The first pass over the rows runs the scene
 * and subscriber checks on each row. It also gathers the create organizations, the boid values and
 * the collaboration rule ids, which TaskRuleHelper.getCollaRuleIdByType groups by type into idMap.
 * The batch then makes three lookups once: which rule ids each organization may use, the details
 * of each rule with its subscriber, and the audited current versions keyed by id. The second pass
 * checks each row against these maps, so the queries run once per batch while errors are still
 * added per row.
 */
package kd.swc.hpdi.opplugin.validator;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.swc.hpdi.business.basedata.TaskRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @desc 协作任务编排导入校验器
 */
public class TaskRuleImportValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataList = this.getDataEntities();
        Set<Long> createOrgIdSet = new HashSet<>(16);
        Map<String, List<Long>> idMap = new HashMap<>(16);
        Set<Long> boIdSet = new HashSet<>(16);
        for (ExtendedDataEntity extendedDataEntity : dataList) {
            // validateScene and validateSub only add errors, so a failing row is still collected
            // and checked again in the second pass.
            validateScene(extendedDataEntity);
            validateSub(extendedDataEntity);
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            createOrgIdSet.add(dataEntity.getLong("createorg.id"));
            boIdSet.add(dataEntity.getLong("boid"));
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            if (!CollectionUtils.isEmpty(entryEntity)) {
                // getCollaRuleIdByType fills idMap in place; a batch whose rows have no entries
                // leaves idMap empty, and no rule lookups return anything.
                TaskRuleHelper.getCollaRuleIdByType(idMap, dataEntity);
            }
        }
        Map<Long, Set<Long>> payRollActgMap = getPayRollActgMap(createOrgIdSet, idMap);
        Map<String, Map<Long, DynamicObject>> collaRuleInfoMap = TaskRuleHelper.queryCollaRuleInfo(idMap, "msgsubscriber.id");
        Map<Long, DynamicObject> hisObject = getHisObject(boIdSet);
        for (ExtendedDataEntity extendedDataEntity : dataList) {
            // 校验协作规则
            validateCollaRule(payRollActgMap, hisObject, extendedDataEntity, collaRuleInfoMap);
        }
    }

    /**
     * Returns the audited (status C) current-version records whose id is in boIdSet, keyed by id,
     * so a row's boid can find the saved version it would change; an empty set or no match gives
     * an empty map.
     */
    private Map<Long, DynamicObject> getHisObject(Set<Long> boIdSet) {
        if (CollectionUtils.isEmpty(boIdSet)) {
            return Collections.emptyMap();
        }
        // Without an entity key the query falls back to hpdi_taskrule, so it always has a form to
        // read.
        String formId = this.getEntityKey();
        if (StringUtils.isEmpty(formId)) {
            formId = "hpdi_taskrule";
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(formId);
        DynamicObject[] data = helper.query("id,boid,msgsubscriber.id", new QFilter[]{
                new QFilter("id", "in", boIdSet),
                new QFilter("status", "=", "C"),
                new QFilter("iscurrentversion", "=", "1")
        });
        if (data == null || data.length == 0) {
            return Collections.emptyMap();
        }
        Map<Long, DynamicObject> result = new HashMap<>(16);
        for (DynamicObject datum : data) {
            result.put(datum.getLong("id"), datum);
        }
        return result;
    }

    /**
     * Adds errors for one row in this order: a changed subscriber compared with its audited
     * version, then for each entry a rule outside the organization's usable set, a missing rule
     * type, and a rule whose own subscriber differs from the row's. Entries without a rule are
     * skipped, and one row can collect several errors.
     */
    private void validateCollaRule(Map<Long, Set<Long>> payRollActgMap, Map<Long, DynamicObject> hisObject,
                                   ExtendedDataEntity extendedDataEntity, Map<String, Map<Long, DynamicObject>> collaRuleInfoMap) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        long msgSubId = dataEntity.getLong("msgsubscriber.id");
        long createOrgId = dataEntity.getLong("createorg.id");
        long boId = dataEntity.getLong("boid");
        DynamicObject hisObj = hisObject.get(boId);
        // The comparison runs only when an audited version exists and the row has a subscriber; a
        // row whose subscriber id is 0 is never compared.
        if (hisObj != null && msgSubId != 0L) {
            if (hisObj.getLong("msgsubscriber.id") != msgSubId) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("不允许修改已审核数据的“已订阅业务事件”，请重新填写后再试。", "TaskRuleImportValidator_4",
                                "swc-hpdi-opplugin", new Object[0]));
            }
        }
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        String tips = ResManager.loadKDString("只允许导入“使用组织”等于协作任务编排的“算发薪管理组织”的协作规则。", "TaskRuleImportValidator_6", "swc-hpdi-opplugin", new Object[0]);
        // hpdi_taskarrange rows name the compensation management organization in the message, and
        // every other entity key names the payroll management organization.
        if ("hpdi_taskarrange".equals(this.getEntityKey())) {
            tips = ResManager.loadKDString("只允许导入“使用组织”等于协作任务编排的“薪酬管理组织”的协作规则。", "TaskRuleImportValidator_7", "swc-hpdi-opplugin", new Object[0]);
        }
        for (DynamicObject entry : entryEntity) {
            DynamicObject payRollActG = entry.getDynamicObject("collarule");
            if (payRollActG == null) {
                continue;
            }
            long tempId = payRollActG.getLong("id");
            // 看协作规则是否在范围内
            Set<Long> usableRuleIds = payRollActgMap.getOrDefault(createOrgId, new HashSet<>(16));
            if (!usableRuleIds.contains(tempId)) {
                this.addErrorMessage(extendedDataEntity, tips);
            }
            String collaruletype = entry.getString("collaruletype");
            // An empty type adds its own error and skips the subscriber check, because
            // collaRuleInfoMap is keyed by type.
            if (StringUtils.isEmpty(collaruletype)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("暂不支持该业务类型，请重新选择。", "TaskRuleImportValidator_5", "swc-hpdi-opplugin", new Object[0]));
                continue;
            }
            Map<Long, DynamicObject> collaRuleInfos = collaRuleInfoMap.get(collaruletype);
            // 校验“已订阅业务事件”是否一致
            if (collaRuleInfos != null) {
                if (collaRuleInfos.get(tempId) != null) {
                    long subId = collaRuleInfos.get(tempId).getLong("msgsubscriber.id");
                    if (msgSubId != subId) {
                        this.addErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("导入失败：协作规则与协作任务编排的“已订阅业务事件”不一致，请重新填写。", "TaskRuleImportValidator_3",
                                        "swc-hpdi-opplugin", new Object[0]));

                    }
                }
            }

        }
    }

    /**
     * Only a scene whose app number is hpdi or hsas passes, with case ignored; a row with no scene
     * app number is not checked.
     */
    private void validateScene(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String bizAppId = dataEntity.getString("scene.bizappid.number");
        if (SWCStringUtils.isEmpty(bizAppId)) {
            return;
        }
        if (!"hpdi".equalsIgnoreCase(bizAppId)
                && !"hsas".equalsIgnoreCase(bizAppId)) {
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("只允许导入“所属应用”为薪资数据集成或薪资核算的场景，请重新填写后再试。", "TaskRuleImportValidator_0",
                            "swc-hpdi-opplugin", new Object[0]));
        }

    }

    /**
     * The subscriber's substatus and enable must both be "1" and its subscribebd id must equal
     * 107010; failing any of the three gives the same single error.
     */
    private void validateSub(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String subStatus = dataEntity.getString("msgsubscriber.substatus");
        long subscribeBd = dataEntity.getLong("msgsubscriber.subscribebd.id");
        // 可用
        String enable = dataEntity.getString("msgsubscriber.enable");
        if (!"1".equals(subStatus) || !"1".equals(enable) || 107010L != subscribeBd) {
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("只允许导入订阅方业务类型为“算发薪管理”，且“已订阅业务事件”的订阅状态为“已订阅”、使用状态为“可用”的数据，请重新填写后再试。", "TaskRuleImportValidator_2",
                            "swc-hpdi-opplugin", new Object[0]));
        }
    }

    /**
     * For each type, queries the requested rule ids as base data for each create organization and
     * maps the organization to the ids returned. Types with an empty code are skipped. An
     * organization is only added when one of its queries returns rows, which is why the caller
     * uses getOrDefault. The method runs one query per type and organization, so 2 types and 3
     * organizations make 6 queries.
     */
    private static Map<Long, Set<Long>> getPayRollActgMap(Set<Long> createOrgIdSet, Map<String, List<Long>> idMap) {
        Map<Long, Set<Long>> payRollActgMap = new HashMap<>(16);
        for (Map.Entry<String, List<Long>> entity : idMap.entrySet()) {
            String entityCode = entity.getKey();
            if (StringUtils.isEmpty(entityCode)) {
                continue;
            }
            for (Long orgId : createOrgIdSet) {
                DynamicObjectCollection queryBaseData = BaseDataServiceHelper.queryBaseData(entityCode, orgId, new QFilter("id", "in", entity.getValue()), "id");
                if (CollectionUtils.isEmpty(queryBaseData)) {
                    continue;
                }
                Set<Long> tempIdSet = payRollActgMap.computeIfAbsent(orgId, item -> new HashSet<>(16));
                Set<Long> queryIdSet = queryBaseData.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
                if (!CollectionUtils.isEmpty(queryIdSet)) {
                    tempIdSet.addAll(queryIdSet);
                }
            }
        }
        return payRollActgMap;
    }
}
