/*
 * Operation plugin that pushes business data to salary calculation. It loads the fields the push
 * needs and registers BizDataCalSalaryValidator. After the operation's transaction it splits the
 * entities by billtype: type "2" goes to the update push service, and all other types, merged into
 * one list, go to the add push service. Both calls carry the manual push step code, and on success
 * the result message becomes the push-completed prompt.
 */
package kd.swc.hpdi.opplugin.bizdata;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.bizdata.enums.OperateStep;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.service.AddTransSalaryService;
import kd.swc.hpdi.business.service.UpdateTransSalaryService;
import kd.swc.hpdi.opplugin.HPDIResMgrOpPlugin;
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataCalSalaryValidator;

/**
 * 生效算薪
 */
public class BizDataCalSalaryOp extends AbstractOperationServicePlugIn {

    /**
     * 获取主表字段
     * @param args 准备加载字段属性事件参数
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Only the keys listed here are loaded on the entities the validator and the push receive;
        // billtype drives the grouping below, and the dotted keys pull in nested fields of
        // bizitemgroup.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("bizdatastatus");
        fieldKeys.add("batchnum");
        fieldKeys.add("empposorgrel");
        fieldKeys.add("salaryfile");
        fieldKeys.add("payrollgrp");
        fieldKeys.add("bizitemgroup");
        fieldKeys.add("bizitemgroup.calperiodtype.id");
        fieldKeys.add("bizitemgroup.createorg.id");
        fieldKeys.add("bizitem");
        fieldKeys.add("currency");
        fieldKeys.add("effectivedate");
        fieldKeys.add("expirydate");
        fieldKeys.add("bizdatacode");
        fieldKeys.add("description");
        fieldKeys.add("value");
        fieldKeys.add("transsalaryerror");
        fieldKeys.add("submitdate");
        fieldKeys.add("errormsg");
        fieldKeys.add("billtype");
        fieldKeys.add("depemp");
    }

    /**
     * 添加校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new BizDataCalSalaryValidator());
    }

    /**
     * 业务数据生效推送算薪
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // Collectors.groupingBy rejects null keys, so an entity whose billtype reads as null would
        // make the grouping throw a NullPointerException.
        DynamicObject[] bizDataArr = args.getDataEntities();

        // 按单据类型分组
        Map<String, List<DynamicObject>> bizDataByBillType = Arrays.stream(bizDataArr)
            .collect(Collectors.groupingBy(bizData -> bizData.getString("billtype")));

        // 单据类型为“2”的走更新推送
        if (!CollectionUtils.isEmpty(bizDataByBillType.get("2"))) {
            // The update push runs first, and the two pushes get disjoint lists, so no entity is
            // sent twice.
            BizDataHelper.getTransSalaryService(UpdateTransSalaryService.class).transSalary(bizDataByBillType.get("2"),
                OperateStep.HAND_TRANS_SALARYA.getCode());
        }

        // 其余单据类型走新增推送
        List<DynamicObject> bizDataList = Lists.newArrayListWithCapacity(10);
        // Example: billtypes 1, 2, 2 and 3 give the update push two entities, and this list gets
        // the type 1 and type 3 entities together.
        bizDataByBillType.forEach((key, val) -> {
            if (!"2".equals(key)) {
                bizDataList.addAll(val);
            }
        });
        // With no entities, or only type 2 ones, this list stays empty and the add service is not
        // called.
        if (!CollectionUtils.isEmpty(bizDataList)) {
            BizDataHelper.getTransSalaryService(AddTransSalaryService.class).transSalary(bizDataList,
                OperateStep.HAND_TRANS_SALARYA.getCode());
        }
    }

    /**
     * 推送完后提示
     */
    @Override
    public void onReturnOperation(ReturnOperationArgs args) {
        // The message is set only on success, so the results of a failed operation are left as
        // they are.
        boolean isSucc = args.getOperationResult().isSuccess();
        if (isSucc) {
            // 提示操作结果信息
            getOperationResult().setMessage(HPDIResMgrOpPlugin.getMsgOfTransSalaryProcess());
        }
    }

}
