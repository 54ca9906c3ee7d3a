/*
 * Checks, on save, that each row of a payroll accounting group has chosen a field-mapping scheme
 * for every required collaboration entity. The helper first builds one map over all rows, keyed by
 * payroll accounting entity id, saying whether that entity needs field mapping. For each flagged
 * row, the trigger records referenced by the entity are loaded from hsbs_triggercolla. The entity
 * numbers they mark as must-map are then compared with the numbers selected in the row's
 * field-mapping subentries. Each row with unselected entities gets one fatal error naming them.
 */
package kd.swc.hpdi.opplugin.validator.cloudcolla;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪酬核算组：保存校验
 */
public class PayRollActGrpFieldMapValidator extends AbstractValidator {
	private static final Log LOGGER = LogFactory.getLog(PayRollActGrpFieldMapValidator.class);

	@Override
	public void validate() {
		ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
		// Each data entity is checked on its own, and errors attach to the entity whose row
		// failed.
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			// 薪酬核算实体是否已选择字段取值设置面板
			checkIfFieldMapNotChoose(extendedDataEntity);
		}
	}

	/**
	 * 薪酬核算实体是否已选择字段取值设置面板
	 */
	private void checkIfFieldMapNotChoose(ExtendedDataEntity extendedDataEntity) {
		DynamicObject payRollGrpDyObj = extendedDataEntity.getDataEntity();
		DynamicObjectCollection entryEntities = payRollGrpDyObj.getDynamicObjectCollection("entryentity");
		// Built once from all rows of this group and shared by every row check below, so the
		// metadata behind it is read once per group.
		Map<String, Boolean> payRollActIsMustFieldMapRel = HPDICloudCollaHelper.getInstance()
			.getPayRollActGrpIsMustFieldMap(entryEntities);
		// An empty map means no row's entity requires mapping, so the per-row loop is skipped
		// entirely.
		if (CollectionUtils.isEmpty(payRollActIsMustFieldMapRel)) {
			// 没有需要校验字段映射的薪酬核算实体时不再校验
			return;
		}

		// Rows are checked independently, so a group whose two rows both lack mappings receives
		// two separate fatal errors.
		for (DynamicObject entryEntity : entryEntities) {
			validateFieldMapNotChoose(payRollActIsMustFieldMapRel, extendedDataEntity, entryEntity);
		}
	}

	/**
	 * 薪酬核算实体是否已选择字段取值设置面板-校验
	 *
	 * @param payRollActIsMustFieldMapRel 薪酬核算实体与字段取值设置面板存在关系
	 * @param extendedDataEntity          校验实体
	 * @param entryEntity                 校验实体分录行
	 */
	private void validateFieldMapNotChoose(Map<String, Boolean> payRollActIsMustFieldMapRel,
		ExtendedDataEntity extendedDataEntity, DynamicObject entryEntity) {
		DynamicObject payRollActDyobj = entryEntity.getDynamicObject("payrollact");
		// The key is the entity id read as a string; ids absent from the map count as false, so
		// those rows need no mapping check.
		if (!payRollActIsMustFieldMapRel.getOrDefault(payRollActDyobj.getString("id"), Boolean.FALSE)) {
			return;
		}

		// Bound to the trigger collaboration entity and used only for the single batched query
		// below.
		SWCDataServiceHelper triggerCollaOrm = new SWCDataServiceHelper("hsbs_triggercolla");
		// 1、查询薪酬实体触发的协作实体，并判断是否必须要求字段映射方案
		DynamicObjectCollection triggerList = payRollActDyobj.getDynamicObjectCollection("entryentity");
		if (CollectionUtils.isEmpty(triggerList)) {
			return;
		}

		// Collects one trigger id per entry row, so all triggers are fetched by a single id-in
		// query instead of one query each.
		List<Long> triggerIds = triggerList.stream()
			.map(tr -> tr.getDynamicObject("triggercolla").getLong("id"))
			.collect(Collectors.toList());
		// Only the must-map flag and the target entity reference are loaded; the entity number is
		// read through that reference below.
		DynamicObject[] triggerObjs = triggerCollaOrm.query("ismustfieldmapping,entityobject",
			new QFilter[] {new QFilter("id", "in", triggerIds)});
		if (null == triggerObjs || triggerObjs.length == 0) {
			return;
		}

		List<String> mustMappedField = new ArrayList<>();
		for (int i = 0; i < triggerObjs.length; i++) {
			// Only the value "1" marks a trigger as required; any other value leaves its entity
			// out of the check.
			if ("1".equals(triggerObjs[i].getString("ismustfieldmapping"))) {
				mustMappedField.add(triggerObjs[i].getString("entityobject.number"));
			}
		}

		// 2、查询字段映射方案分录,是否选择对应字段映射方案（必须选择项）
		List<String> isMappedField = new ArrayList<>(10);
		// Each subentry holds a multi-select field, and every entity number selected across all
		// subentries counts as mapped for this row.
		DynamicObjectCollection fieldMapEntryEntity = entryEntity.getDynamicObjectCollection("subentryentity");
		if (!CollectionUtils.isEmpty(fieldMapEntryEntity)) {
			List<DynamicObjectCollection> fieldMapObjs = fieldMapEntryEntity.stream()
				.map(field -> field.getDynamicObjectCollection("actgfieldmapobj"))
				.collect(Collectors.toList());
			if (!CollectionUtils.isEmpty(fieldMapObjs)) {
				for (DynamicObjectCollection row : fieldMapObjs) {
					if (CollectionUtils.isEmpty(row)) {
						continue;
					}

					// Flattens the selections of all subentries into one list, so a mapping chosen
					// in any subentry satisfies the requirement.
					isMappedField.addAll(row.stream()
						.map(objs -> objs.getString("fbasedataid.number"))
						.collect(Collectors.toList()));
				}
			}
		}

		List<String> msgStr = new ArrayList<>(10);
		for (String field : mustMappedField) {
			if (!isMappedField.contains(field)) {
				// The required value is an entity number, so the metadata cache supplies its
				// display name for the message.
				MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(field);
				msgStr.add(dataEntityType.getDisplayName().toString());
			}
		}
		if (!CollectionUtils.isEmpty(msgStr)) {
			// The separator closes one quoted name and opens the next, so with names A and B the
			// placeholder inside quotes renders as “A”、“B”.
			String missingNames = String.join("”、“", msgStr);
			// A fatal error blocks the save; {0} is the payroll accounting entity's name and {1}
			// the joined missing names.
			addFatalErrorMessage(extendedDataEntity, MessageFormat.format(
				ResManager.loadKDString("字段取值设置面板的“{0}”中的“{1}”未选择字段映射方案，无法保存。", "PayRollActGrpValidator_1",
					"swc-hpdi-opplugin"),
				payRollActDyobj.getString("name"), missingNames));
		}
	}
}
