/*
 * Marks every saved task-center record with status "C" before the save transaction, then, after it
 * commits, starts the "executetask" operation for the records whose task rule has the immediately
 * flag. The field list from onPreparePropertys makes status and taskrule.immediately available on
 * the entities that both later hooks read. Records are reloaded with the full property set before
 * execution, and the option flags passed along skip right and data-permission checks and mark the
 * run as automatic.
 */
package kd.swc.hpdi.opplugin.web.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;

/**
 * <p>
 *     任务中心保存后的后台插件
 * </p>
 */
public class TaskCenterSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        // These keys widen the property set loaded for the operation; without taskrule.immediately
        // the flag read after the transaction would not be available on the entities.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("taskrule");
        fieldKeys.add("status");
        fieldKeys.add("taskrule.immediately");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        DynamicObject[] data = args.getDataEntities();
        if (Objects.isNull(data) || data.length == 0) {
            return ;
        }
        for (DynamicObject datum : data) {
            // Runs before the transaction, so "C" is the status value the save writes for each
            // record.
            datum.set("status", "C");
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
        DynamicObject[] taskCenters = args.getDataEntities();
        if (Objects.isNull(taskCenters) || taskCenters.length == 0) {
            return ;
        }
        // Sized to the batch, since at most every record is immediate.
        List<Long> immediatelyTaskIds = new ArrayList<>(taskCenters.length);

        for (DynamicObject taskCenter : taskCenters) {
            if (taskCenter.getBoolean("taskrule.immediately")) {
                immediatelyTaskIds.add(taskCenter.getLong("id"));
            }
        }
        // The form name comes from the first entity's type, so all records are treated as one
        // form; "hpdi_taskcenter" is used only when that name is absent.
        String taskCenterClass = Arrays.stream(taskCenters).findFirst().map(item -> item.getDynamicObjectType().getName())
            .orElse("hpdi_taskcenter");

        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper(taskCenterClass);

        // Reloads only the immediate records, by id, with the property list from
        // getSelectProperties for the form, not the trimmed set loaded for this save.
        DynamicObject[] query = swcDataServiceHelper.query(SWCHisBaseDataHelper.getSelectProperties(taskCenterClass),
                new QFilter[]{new QFilter("id", QCP.in, immediatelyTaskIds)});

        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", Boolean.toString(true));
        option.setVariableValue("skipCheckDataPermission", Boolean.toString(true));
        option.setVariableValue("taskexecmanner", "auto");

        // Executes with the three option values set above: right and data-permission checks
        // skipped, execution manner "auto".
        OperationServiceHelper.executeOperate("executetask", taskCenterClass, query, option);
    }
}
