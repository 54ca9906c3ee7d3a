/*
 * Stops deletion of verification bills linked to any enabled collaboration task.
 * queryCollaTaskData groups every bill's linked task ids by collataskclass and loads only id and
 * enable in one batched call. validate then looks up each bill's links in the resulting table by
 * class and id. A bill gets at most one error, added at its first enabled link.
 */
package kd.swc.hpdi.opplugin.validator.verify;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;

/**
 * 核定单：删除校验器
 *
 */
public class SummaryVerifyBillDeleteValidator extends AbstractValidator {

    /**
     * Property path to the referenced task id inside a multi-select row, shared by both methods.
     */
    public static final String FBASEDATAID_ID = "fbasedataid.id";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataList = getDataEntities();
        // Loaded before the loop so all bills share one query rather than one per bill.
        Table<String, Long, DynamicObject> collaTaskTable = queryCollaTaskData(dataList);
        for (ExtendedDataEntity data : dataList) {
            DynamicObject dataEntity = data.getDataEntity();
            String ctClass = dataEntity.getString("collataskclass");
            // hpdi_collatask bills store their links in mulcollatask; any other class uses
            // multaskcenter, matching the query's grouping.
            DynamicObjectCollection ctObjectList = dataEntity.getDynamicObjectCollection(
                    "hpdi_collatask".equalsIgnoreCase(ctClass) ? "mulcollatask"
                            : "multaskcenter");
            if (CollectionUtils.isEmpty(ctObjectList)) {
                continue;
            }
            for (DynamicObject dynamicObject : ctObjectList) {

                // A link whose task was not returned by the query is skipped and cannot block
                // deletion.
                DynamicObject collaTask = collaTaskTable.get(ctClass, dynamicObject.getLong(FBASEDATAID_ID));
                if (collaTask == null) {
                    continue;
                }
                String enable = collaTask.getString("enable");
                // Only enabled tasks ("1") block deletion; disabled ones are ignored.
                if ("1".equals(enable)) {
                    addErrorMessage(data, ResManager.loadKDString("核定单已生成协作任务，不允许删除。",
                            "SummaryVerifyBillDeleteValidator_0", "swc-hpdi-opplugin", new Object[0]));
                    // Stops after the first enabled task so the bill gets one message, not one per
                    // task.
                    break;
                }
            }
        }
    }

    /**
     * Builds the class-to-ids map from all bills and returns the helper's table of tasks keyed by
     * class and id.
     */
    private Table<String, Long, DynamicObject> queryCollaTaskData(ExtendedDataEntity[] dataEntities) {
        // Null or empty input yields an empty table without calling the helper.
        if (dataEntities == null || dataEntities.length == 0) {
            return HashBasedTable.create();
        }
        Map<String, Set<Long>> param = new HashMap<>(16);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String ctClass = dataEntity.getString("collataskclass");
            DynamicObjectCollection ctObjectList = dataEntity.getDynamicObjectCollection(
                    "hpdi_collatask".equalsIgnoreCase(ctClass) ? "mulcollatask"
                            : "multaskcenter");
            if (CollectionUtils.isEmpty(ctObjectList)) {
                continue;
            }
            // Ids are grouped per class, since each class names a different task entity to query.
            Set<Long> idSet = param.computeIfAbsent(ctClass, item -> new HashSet<>(16));
            idSet.addAll(ctObjectList.stream().map(item -> item.getLong(FBASEDATAID_ID)).collect(Collectors.toSet()));
        }
        // Only id and enable are loaded, which is all validate reads.
        return HPDICloudCollaHelper.getInstance().queryMultiClassObject(param, "id,enable");
    }
}
