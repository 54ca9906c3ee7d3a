/*
 * Operation plugin that runs on business data submission records and pushes the business data rows
 * under those records to salary calculation. After the operation's transaction it collects the
 * record ids and queries the business data whose bizdatarecord is among them. It then splits those
 * rows by billtype: type "2" rows go to the update push service, and all others together go to the
 * add push service, both with the manual push step code. On success the result message becomes the
 * push-completed prompt.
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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.bizdata.enums.OperateStep;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.business.service.AddTransSalaryService;
import kd.swc.hpdi.business.service.UpdateTransSalaryService;
import kd.swc.hpdi.opplugin.HPDIResMgrOpPlugin;
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataCalSalaryValidator;

/**
 * 业务数据提报推送算薪
 */
public class BizDataRecordCalSalaryOp extends AbstractOperationServicePlugIn {

    /**
     * 添加算薪校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // The same validator as the direct business data push is applied here, this time to the
        // submission record entities.
        args.addValidator(new BizDataCalSalaryValidator());
    }

    /**
     * Only id and bizdatacode are loaded on the records, and id is the value the query below
     * filters business data by.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("bizdatacode");
    }

    /**
     * 操作完成后，将提报下的业务数据推送算薪
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // These entities are submission records, not business data. Their rows are fetched by the
        // bizdatarecord reference with only id, bizdatacode, billtype, depemp and bizitemgroup
        // loaded; the push services read the fields they send again by id.
        DynamicObject[] bizDataRecordArr = args.getDataEntities();

        // 业务数据提报id
        List<Long> bizDataRecordIds = Arrays.stream(bizDataRecordArr)
            .map(bizDataRecord -> bizDataRecord.getLong("id"))
            .collect(Collectors.toList());

        // 业务数据
        DynamicObject[] bizDataArr = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(
            "id, bizdatacode, billtype, depemp, bizitemgroup",
            new QFilter[] {new QFilter("bizdatarecord", "in", bizDataRecordIds)});

        // 按单据类型分组
        Map<String, List<DynamicObject>> bizDataByBillType = Arrays.stream(bizDataArr)
            .collect(Collectors.groupingBy(bizData -> bizData.getString("billtype")));

        // 单据类型为“2”的走更新推送
        if (!CollectionUtils.isEmpty(bizDataByBillType.get("2"))) {
            // The update push runs before the add push, and each row lands in exactly one of the
            // two pushes.
            BizDataHelper.getTransSalaryService(UpdateTransSalaryService.class).transSalary(bizDataByBillType.get("2"),
                OperateStep.HAND_TRANS_SALARYA.getCode());
        }

        // 其余单据类型走新增推送
        List<DynamicObject> bizDataList = Lists.newArrayListWithCapacity(10);
        // Example: a record holding rows of billtype 1, 2 and 3 sends the type 2 row to the update
        // push and the other two rows here.
        bizDataByBillType.forEach((key, val) -> {
            if (!"2".equals(key)) {
                bizDataList.addAll(val);
            }
        });
        // If the query finds no rows, the map is empty and neither service is called.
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
        // Success is read from the event arguments, and the prompt is written only in that case.
        if (args.getOperationResult().isSuccess()) {
            // 提示操作结果信息
            getOperationResult().setMessage(HPDIResMgrOpPlugin.getMsgOfTransSalaryProcess());
        }
    }

}
