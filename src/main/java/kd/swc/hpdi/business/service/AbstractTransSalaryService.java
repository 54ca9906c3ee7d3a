/*
 * Pushes business data to payroll's IBizDataCalSalaryService and writes back each record's status.
 * transSalary reloads the given records, keeps only those in a pushable status, and sends their
 * fields with base data reduced to ids. It then matches the results by bizdatacode and saves the
 * status and error text. Subclasses choose only the service method.
 */
package kd.swc.hpdi.business.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;

/**
 * 推送算薪：把业务数据发送给算薪的业务数据服务，并按行回写推送状态
 */
public abstract class AbstractTransSalaryService {

    /**
     * 业务数据状态：推送算薪成功
     */
    private static final String STATUS_PUSHED = "2";

    /**
     * 业务数据状态：推送算薪失败
     */
    private static final String STATUS_PUSH_FAILED = "4";

    /**
     * 可推送算薪的业务数据状态：与废弃一致，“待推送算薪”和“推送算薪失败”；其余状态的数据不推送、不回写
     */
    public static final Set<String> CAN_TRANS_SALARY_STATUS = Set.of("1", "4", "7");

    /**
     * 推送给算薪的业务数据字段
     */
    private static final String[] PUSH_FIELDS = {"id", "bizdatacode", "batchnum", "empposorgrel", "salaryfile",
        "payrollgrp", "bizitemgroup", "bizitem", "currency", "effectivedate", "expirydate", "description", "value",
        "billtype", "depemp"};

    /**
     * 算薪的业务数据服务方法
     */
    protected abstract String getServiceMethod();

    /**
     * 推送算薪
     *
     * @param bizDataList 业务数据
     * @param operateStep 处理步骤
     */
    @SuppressWarnings("unchecked")
    public void transSalary(List<DynamicObject> bizDataList, String operateStep) {
        // Only ids are taken from the input; values are reread from hpdi_bizdata, so the pushed
        // fields are the stored ones, not in-memory edits.
        List<Long> ids = bizDataList.stream().map(bizData -> bizData.getLong("id")).collect(Collectors.toList());
        // Records not in a pushable status are dropped here and are neither pushed nor updated.
        DynamicObject[] bizDataArr = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(
            String.join(",", PUSH_FIELDS), new QFilter[] {new QFilter("id", "in", ids),
                new QFilter("bizdatastatus", "in", CAN_TRANS_SALARY_STATUS)});
        List<Map<String, Object>> pushData = Arrays.stream(bizDataArr).map(this::toPushData)
            .collect(Collectors.toList());
        List<Map<String, Object>> results = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("swc",
            "hsas", "IBizDataCalSalaryService", getServiceMethod(), pushData, operateStep);
        // Results are keyed by bizdatacode as a string; if a code appears twice, the first result
        // wins.
        Map<String, Map<String, Object>> resultMap = results.stream()
            .collect(Collectors.toMap(item -> String.valueOf(item.get("bizdatacode")), item -> item, (v1, v2) -> v1));
        for (DynamicObject bizData : bizDataArr) {
            // A record with no matching result counts as failed with no message. For example,
            // pushing codes A and B when only A comes back sets B to status 4.
            Map<String, Object> result = resultMap.getOrDefault(bizData.getString("bizdatacode"), new HashMap<>(0));
            boolean isSuccess = Boolean.TRUE.equals(result.get("success"));
            bizData.set("bizdatastatus", isSuccess ? STATUS_PUSHED : STATUS_PUSH_FAILED);
            bizData.set("transsalaryerror", isSuccess ? "" : result.get("message"));
            // The same message goes to both transsalaryerror and errormsg, and both are cleared on
            // success.
            bizData.set("errormsg", isSuccess ? "" : result.get("message"));
        }
        HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.save(bizDataArr);
    }

    /**
     * 推送内容：字段值，基础资料取id
     */
    private Map<String, Object> toPushData(DynamicObject bizData) {
        Map<String, Object> pushData = new HashMap<>(32);
        for (String field : PUSH_FIELDS) {
            Object value = bizData.get(field);
            // A base data reference is replaced by its id through the ".id" path; other values are
            // sent as read. For example, a currency object becomes its id.
            pushData.put(field, value instanceof DynamicObject ? bizData.getLong(field + ".id") : value);
        }
        return pushData;
    }
}
