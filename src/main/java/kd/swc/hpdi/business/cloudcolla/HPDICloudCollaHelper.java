/*
 * Shared helpers for collaboration tasks. They name the current task entity, bulk-load records of
 * several entities into a table keyed by entity and id, and work out, for each payroll calculation
 * entity, whether a field mapping scheme is mandatory. The overload without a property list picks
 * each entity's full select list and delegates one entity at a time to the overload that takes a
 * property list. That overload runs one id "in" query per entity.
 */
package kd.swc.hpdi.business.cloudcolla;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 云协作帮助类
 */
public class HPDICloudCollaHelper {

    private static final HPDICloudCollaHelper INSTANCE = new HPDICloudCollaHelper();

    public static HPDICloudCollaHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 当前使用的协作任务实体
     */
    public String getCurrentCollaTaskNumber() {
        // Used as the fallback task entity when a verify bill names no task class of its own.
        return "hpdi_taskcenter";
    }

    /**
     * 按实体分别查询数据的全部字段
     *
     * @param classIdMap 实体 -> id
     * @return 实体、id -> 数据
     */
    public Table<String, Long, DynamicObject> queryMultiClassObject(Map<String, Set<Long>> classIdMap) {
        Table<String, Long, DynamicObject> result = HashBasedTable.create();
        classIdMap.forEach((entityName, ids) -> {
            // Each entity is wrapped in a single-entry map because its select list differs from
            // the others, so every call queries one entity with its own properties.
            if (!SWCStringUtils.isEmpty(entityName)) {
                result.putAll(queryMultiClassObject(Collections.singletonMap(entityName, ids),
                    SWCHisBaseDataHelper.getSelectProperties(entityName)));
            }
        });
        return result;
    }

    /**
     * 按实体分别查询数据
     *
     * @param classIdMap 实体 -> id
     * @param properties 查询字段
     * @return 实体、id -> 数据
     */
    public Table<String, Long, DynamicObject> queryMultiClassObject(Map<String, Set<Long>> classIdMap,
        String properties) {
        Table<String, Long, DynamicObject> result = HashBasedTable.create();
        classIdMap.forEach((entityName, ids) -> {
            // An entity with an empty name or no ids is skipped without a query, so it adds no
            // rows to the table.
            if (SWCStringUtils.isEmpty(entityName) || CollectionUtils.isEmpty(ids)) {
                return;
            }
            for (DynamicObject data : new SWCDataServiceHelper(entityName).query(properties,
                new QFilter[] {new QFilter("id", "in", ids)})) {
                // The row key is the entity name and the column key is the id. A repeated id
                // within one entity keeps the last record put.
                result.put(entityName, data.getLong("id"), data);
            }
        });
        return result;
    }

    /**
     * 薪酬核算组分录中的薪酬核算实体是否必须选择字段映射方案：任一触发协作要求字段映射即为必须
     *
     * @param entryEntities 薪酬核算组分录
     * @return 薪酬核算实体id -> 是否必须选择字段映射方案
     */
    public Map<String, Boolean> getPayRollActGrpIsMustFieldMap(DynamicObjectCollection entryEntities) {
        Map<String, Set<Long>> actTriggerIds = new HashMap<>(16);
        for (DynamicObject entryEntity : entryEntities) {
            DynamicObject payRollAct = entryEntity.getDynamicObject("payrollact");
            if (payRollAct != null) {
                // Keyed by the act's id as a string. Several entries that point to the same act
                // merge their trigger ids into one set.
                actTriggerIds.computeIfAbsent(payRollAct.getString("id"), key -> new HashSet<>(16))
                    .addAll(payRollAct.getDynamicObjectCollection("entryentity").stream()
                        .map(trigger -> trigger.getLong("triggercolla.id")).collect(Collectors.toSet()));
            }
        }
        // All trigger ids are pooled so that one query checks the mandatory-field-mapping flag for
        // every trigger at once.
        Set<Long> triggerIds = actTriggerIds.values().stream().flatMap(Set::stream).collect(Collectors.toSet());
        Set<Long> mustFieldMapIds = Arrays.stream(new SWCDataServiceHelper("hsbs_triggercolla").query("id",
                new QFilter[] {new QFilter("id", "in", triggerIds), new QFilter("ismustfieldmapping", "=", "1")}))
            .map(trigger -> trigger.getLong("id")).collect(Collectors.toSet());
        Map<String, Boolean> result = new HashMap<>(16);
        // Example: act A has triggers {1, 2} and act B has {3}. If only trigger 2 is flagged, A
        // maps to true and B to false. An act with no flagged trigger maps to false.
        actTriggerIds.forEach((actId, ids) -> result.put(actId, ids.stream().anyMatch(mustFieldMapIds::contains)));
        return result;
    }
}
