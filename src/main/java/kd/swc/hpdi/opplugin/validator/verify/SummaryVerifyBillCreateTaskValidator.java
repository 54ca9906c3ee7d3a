/*
 * Validates creating collaboration tasks from verification bills, in two passes over the same
 * bills. Each bill's collataskclass picks its task field: mulcollatask for hpdi_collatask,
 * multaskcenter otherwise. The first pass groups the linked task ids by class so the helper can
 * load them all in one batched query into a table keyed by class and id. The second pass rejects
 * bills whose status is not "C" and gathers the app numbers of linked enabled tasks. It also flags
 * a bill as already generated, and records each bill's existing-app set. The map of those sets is
 * serialized and stored in the operation option as existTaskAppMap.
 */
package kd.swc.hpdi.opplugin.validator.verify;

import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;

/**
 * 核定单：生成协作任务校验器
 */
public class SummaryVerifyBillCreateTaskValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataList = getDataEntities();
		// Keyed by task class, so the same id under two classes is queried and looked up
		// separately.
		Map<String, Set<Long>> ctClassIdMap = new HashMap<>(16);
		for (ExtendedDataEntity extendedDataEntity : dataList) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			String ctClass = dataEntity.getString("collataskclass");
			DynamicObjectCollection ctObjectList = dataEntity
					.getDynamicObjectCollection("hpdi_collatask".equalsIgnoreCase(ctClass)
							? "mulcollatask"
							: "multaskcenter");
			// Bills without linked tasks add nothing to the query.
			if (CollectionUtils.isEmpty(ctObjectList)) {
				continue;
			}
			Set<Long> idSet = ctClassIdMap.computeIfAbsent(ctClass, item -> new HashSet<>(16));
			// fbasedataid.id is the referenced task's id inside each multi-select row; the set
			// removes duplicate links.
			idSet.addAll(ctObjectList.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toSet()));
		}
		// One query for every bill; results are read back by the pair of class and task id.
		Table<String, Long, DynamicObject> ctTable = HPDICloudCollaHelper.getInstance()
				.queryMultiClassObject(ctClassIdMap);

		Map<Long, Set<String>> existTaskAppMap = new HashMap<>(16);
		for (ExtendedDataEntity extendedDataEntity : dataList) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			String billStatus = dataEntity.getString("billstatus");
			// Adds an error but does not skip the bill, so it may also receive the
			// already-generated error and still has its entry recorded.
			if (!"C".equalsIgnoreCase(billStatus)) {
				// 只有审批通过的核定单才能创建任务
				addErrorMessage(extendedDataEntity,
						ResManager.loadKDString("只有审批通过的核定单才能创建任务。", "SummaryVerifyBillCreateTaskValidator_0",
								"swc-hpdi-opplugin", new Object[0]));
			}

			DynamicObjectCollection verifyApps = dataEntity
					.getDynamicObjectCollection("verifyapp");
			// Distinct app numbers selected on the bill; duplicates collapse in the set.
			Set<String> currentVerifyAppSet = verifyApps.stream().map(item -> item.getString("fbasedataid.number"))
					.collect(Collectors.toSet());
			String ctClass = dataEntity.getString("collataskclass");
			DynamicObjectCollection ctObjectList = dataEntity
					.getDynamicObjectCollection("hpdi_collatask".equalsIgnoreCase(ctClass)
							? "mulcollatask"
							: "multaskcenter");
			// Bills with no linked tasks stop here, before the put below, so they have no entry in
			// existTaskAppMap.
			if (CollectionUtils.isEmpty(ctObjectList)) {
				continue;
			}
			Set<String> existTaskAppSet = new HashSet<>(16);
			for (DynamicObject collaTask : ctObjectList) {
				long crId = collaTask.getLong("fbasedataid.id");
				DynamicObject taskCenter = ctTable.get(ctClass, crId);
				// A linked id the query did not return is ignored.
				if (taskCenter == null) {
					continue;
				}
				String enable = taskCenter.getString("enable");
				// Only enabled tasks ("1") contribute their collaboration apps.
				if ("1".equalsIgnoreCase(enable)) {
					existTaskAppSet.addAll(taskCenter.getDynamicObjectCollection("collaapp").stream()
							.map(item -> item.getString("fbasedataid.number")).collect(Collectors.toSet()));
				}
			}
			// When the count of distinct verify apps equals the count of distinct apps on enabled
			// tasks, the bill is treated as having its tasks generated.
			if (currentVerifyAppSet.size() == existTaskAppSet.size()) {
				addErrorMessage(extendedDataEntity, ResManager.loadKDString("已生成协作任务。",
						"SummaryVerifyBillCreateTaskValidator_1", "swc-hpdi-opplugin", new Object[0]));
			}
			// Keyed by bill id, so each bill's existing-app set can be looked up later.
			existTaskAppMap.put(dataEntity.getLong("id"), existTaskAppSet);
		}
		// The map is turned into a Base64 string before it is stored as an option variable.
		getOption().setVariableValue("existTaskAppMap", SerializationUtils.serializeToBase64(existTaskAppMap));
	}
}
