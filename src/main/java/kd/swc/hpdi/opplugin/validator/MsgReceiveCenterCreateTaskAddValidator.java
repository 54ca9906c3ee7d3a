/*
 * Stops a collaboration task from being created for any selected record that already has an
 * enabled one. validate collects the selected ids and runs one query for enabled task rows that
 * point at any of those ids. It groups the numbers of the found tasks by the id they point at,
 * then adds one error for each selected record that has a match.
 */
package kd.swc.hpdi.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class MsgReceiveCenterCreateTaskAddValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> msgIds = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            msgIds.add(dataEntity.getDataEntity().getLong("id"));
        }
        // The query reads the form named by getCurrentCollaTaskNumber at run time, not a fixed
        // entity.
        SWCDataServiceHelper taskCenterOrm = new SWCDataServiceHelper(HPDICloudCollaHelper.getInstance().getCurrentCollaTaskNumber());
        QFilter msgIdFilter = new QFilter("orgmsgrecvcenter.id", "in", msgIds);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] existTaskCenter = taskCenterOrm.query(
                "orgmsgrecvcenter.number,orgmsgrecvcenter.id,number", new QFilter[]{msgIdFilter, enableFilter});
        // When no enabled task is found, every selected record passes.
        if (existTaskCenter == null || existTaskCenter.length == 0) {
            return;
        }
        Map<Long, List<String>> errorMsgNumbers = new HashMap<>(16);
        for (DynamicObject taskCenter : existTaskCenter) {
            long tempId = taskCenter.getLong("orgmsgrecvcenter.id");
            // Several tasks can point at one record, so each number is kept; tasks T1 and T2 give
            // "T1,T2" in that record's message.
            List<String> numbers = errorMsgNumbers.computeIfAbsent(tempId, item -> new ArrayList<>(10));
            numbers.add(taskCenter.getString("number"));
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            Long tempId = data.getLong("id");
            // A record with no matching task gets null here, which isEmpty treats as nothing to
            // report.
            List<String> numbers = errorMsgNumbers.get(tempId);
            if (!CollectionUtils.isEmpty(numbers)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("该业务事件已经存在协作任务{0}，无法重复创建，请先废弃协作任务。", "MsgReceiveCenterCreateTaskAddValidator_0", "swc-hpdi-opplugin",
                        String.join(",", numbers)));
            }
        }
    }
}
