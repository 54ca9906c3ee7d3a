/*
 * Blocks submission of bills already moving through shared-service processing. It sends one
 * request with every bill's id and entity type to the ssc app's ITaskService.taskQueryByBillId. A
 * bill is flagged when its returned task list holds any task whose poolType is not "2". Flagged
 * bills get a fatal error, and an exception anywhere in the call or reply parsing is logged and
 * swallowed, so no errors are added.
 */
package kd.swc.hpdi.opplugin.validator.verify;

import com.alibaba.nacos.shaded.com.google.common.collect.Maps;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 核定单-提交校验器
 * 
 */
public class SummaryVerifyBillOnsscValidator extends AbstractValidator {

	private static final Log logger = LogFactory.getLog(SummaryVerifyBillOnsscValidator.class);

	@SuppressWarnings("unchecked")
	@Override
	public void validate() {
		ExtendedDataEntity[] dataList = this.getDataEntities();
		// One parameter map per bill, sent together in a single call.
		List<Map<String, Object>> list = Lists.newArrayListWithExpectedSize(11);
		try {
			for (ExtendedDataEntity data : dataList) {
				DynamicObject dataEntity = data.getDataEntity();
				Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(16);
				paramMap.put("billId", dataEntity.getLong("id"));
				// The entity type name lets the service tell which bill type each id refers to.
				paramMap.put("entityNumber", dataEntity.getDynamicObjectType().getName());
				list.add(paramMap);
			}

			// The batch is wrapped under the key "list" and passed as the only service argument.
			Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(16);
			paramMap.put("list", list);
			logger.info("ITaskService#taskQueryByBillId list:{}", list);
			Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc", "task",
					"ITaskService", "taskQueryByBillId", new Object[] {paramMap});
			logger.info("ITaskService#taskQueryByBillId result:{}", result);
			Map<Long, String> matchMap = Maps.newHashMapWithExpectedSize(16);
			// Only a non-empty reply whose success value equals the string "true" can flag bills;
			// anything else adds no errors.
			if (ObjectUtils.isNotEmpty(result) && result.get("success").equals("true")) {
				Map<String, Object> data = (Map<String, Object>) result.get("data");
				if(ObjectUtils.isNotEmpty(data)) {
					List<Map<String, Object>> billTaskMapList = (List<Map<String, Object>>)data.get("billTaskMapList");
					for(Map<String, Object> billTaskMap : billTaskMapList) {
						List<Map<String, Object>> taskList = (List<Map<String, Object>>)billTaskMap.get("taskList");
						if(CollectionUtils.isNotEmpty(taskList)) {
							// 存在非 poolType 为 "2" 的任务即视为已在流程中
							for(Map<String, Object> task : taskList) {
								// Compared as a string, so a poolType held as another type, such
								// as an Integer 2, counts as not "2" and flags the bill.
								if(!"2".equals(task.get("poolType"))) {
									// The response's billId is cast to Long so it matches the key
									// read with getLong below; one matching task is enough to mark
									// the bill.
									matchMap.put((Long)billTaskMap.get("billId"), "1");
									break;
								}
							}
						}
					}
				}				
				// Runs even without reply data; an empty matchMap then flags nothing.
				for(ExtendedDataEntity datas : dataList) {
					DynamicObject dataEntity = datas.getDataEntity();
					String billIdStr = matchMap.get(dataEntity.getLong("id"));
					if(StringUtils.isNotEmpty(billIdStr)) {
						// Fatal, so the flagged bill's submission stops; billno is passed as the
						// message argument.
						this.addFatalErrorMessage(datas, ResManager.loadKDString("提交失败：单据已在流程中流转。",
								"SummaryVerifyBillSaveValidator_0", "swc-hpdi-opplugin",
								new Object[] {dataEntity.getString("billno")}));
					}
				}
			}
	
		} catch (Exception exception) {
			// Logging instead of rethrowing means a failed service call lets every bill pass this
			// check.
			logger.error("SummaryVerifyBillSaveValidator...error...", exception);
		}
	}
}
