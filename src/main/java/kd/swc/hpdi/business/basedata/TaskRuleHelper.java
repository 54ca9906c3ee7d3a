/*
 * Loads task-rule records and the collaboration rules that their entries reference. Lookups by id,
 * or by matching subscriber, creating org and enable value, return the first record found or null.
 * Entry rows are grouped into a map from rule-type value to rule ids. Each type value is then used
 * as the entity name to query its own rules, so a type string must be a valid entity name.
 */
package kd.swc.hpdi.business.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 协作任务编排帮助类
 */
public class TaskRuleHelper {

    /**
     * Field list shared by both lookups; getAnotherData adds modifier and modifytime to it.
     */
    private static final String TASK_RULE_PROPERTIES = "id,number,name,msgsubscriber,createorg,enable,status,immediately,entryentity";

    /**
     * 按id查询协作任务编排，不存在时返回null
     */
    public static DynamicObject getTaskRuleById(long id, String formId) {
        DynamicObject[] taskRules = new SWCDataServiceHelper(formId).query(TASK_RULE_PROPERTIES,
            new QFilter[] {new QFilter("id", "=", id)});
        return taskRules.length == 0 ? null : taskRules[0];
    }

    /**
     * 查询“已订阅业务事件”和创建组织相同、使用状态为enable的另一条当前版本协作任务编排，不存在时返回null
     */
    public static DynamicObject getAnotherData(SWCDataServiceHelper helper, DynamicObject taskRule, String enable) {
        // The id "!=" filter excludes the rule being checked, so only a different current-version
        // record with the same subscriber and creating org can match. When several match, the
        // first one returned is used.
        DynamicObject[] taskRules = helper.query(TASK_RULE_PROPERTIES + ",modifier,modifytime", new QFilter[] {
            new QFilter("id", "!=", taskRule.getLong("id")),
            new QFilter("msgsubscriber.id", "=", taskRule.getLong("msgsubscriber.id")),
            new QFilter("createorg.id", "=", taskRule.getLong("createorg.id")),
            new QFilter("enable", "=", enable), new QFilter("iscurrentversion", "=", "1")});
        return taskRules.length == 0 ? null : taskRules[0];
    }

    /**
     * 把协作任务编排分录的协作规则id按协作规则类型归集到idMap
     */
    public static void getCollaRuleIdByType(Map<String, List<Long>> idMap, DynamicObject taskRule) {
        addCollaRuleIds(idMap, taskRule.getDynamicObjectCollection("entryentity"));
    }

    /**
     * 查询分录引用的协作规则，按协作规则类型、id分组
     */
    public static Map<String, Map<Long, DynamicObject>> queryCollaRuleInfo(DynamicObjectCollection entryEntity,
        String properties) {
        Map<String, List<Long>> idMap = new HashMap<>(16);
        addCollaRuleIds(idMap, entryEntity);
        return queryCollaRuleInfo(idMap, properties);
    }

    /**
     * 按协作规则类型查询协作规则，按协作规则类型、id分组
     */
    public static Map<String, Map<Long, DynamicObject>> queryCollaRuleInfo(Map<String, List<Long>> idMap,
        String properties) {
        Map<String, Map<Long, DynamicObject>> result = new HashMap<>(16);
        // Each key becomes the entity name of a new data service. An empty key is skipped and gets
        // no entry in the result, so callers must allow for a missing type.
        idMap.forEach((collaRuleType, ids) -> {
            if (SWCStringUtils.isEmpty(collaRuleType)) {
                return;
            }
            // The type's map is created before the query runs, so a type whose ids match no rows
            // still appears in the result, with an empty map.
            Map<Long, DynamicObject> collaRules = result.computeIfAbsent(collaRuleType, key -> new HashMap<>(16));
            for (DynamicObject collaRule : new SWCDataServiceHelper(collaRuleType).query("id," + properties,
                new QFilter[] {new QFilter("id", "in", ids)})) {
                collaRules.put(collaRule.getLong("id"), collaRule);
            }
        });
        return result;
    }

    private static void addCollaRuleIds(Map<String, List<Long>> idMap, DynamicObjectCollection entryEntity) {
        for (DynamicObject entry : entryEntity) {
            long collaRuleId = entry.getLong("collarule.id");
            // A zero id marks an entry with no rule chosen, and it is not collected. For example,
            // entries of one type with rule ids 5, 0 and 7 yield [5, 7].
            if (collaRuleId != 0) {
                // Ids are appended with no deduplication into the list the caller passed in, so
                // calling this twice with the same map adds the ids a second time.
                idMap.computeIfAbsent(entry.getString("collaruletype"), key -> new ArrayList<>(10)).add(collaRuleId);
            }
        }
    }
}
