/*
 * After audit, keeps only one task rule of a form active: each audited rule is reloaded,
 * TaskRuleHelper.getAnotherData looks for another record of the same form with the value "1", and
 * any match is switched to enable "0" and updated with the audit time and current user.
 * TaskRuleUniqueValidator runs before the operation.
 */
package kd.swc.hpdi.opplugin.web.basedata;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.business.basedata.TaskRuleHelper;
import kd.swc.hpdi.opplugin.validator.TaskRuleUniqueValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class TaskRuleAuditOp extends AbstractOperationServicePlugIn {
    private Log log = LogFactory.getLog(TaskRuleAuditOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs event) {
        super.onAddValidators(event);
        // 单据唯一性校验
        event.addValidator(new TaskRuleUniqueValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // enable, modifytime and modifier are the fields written on the other record after the
        // transaction.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("msgsubscriber");
        fieldKeys.add("status");// 审核时候
        fieldKeys.add("createorg");// 审核
        fieldKeys.add("number");//审核
        fieldKeys.add("enable");
        fieldKeys.add("modifytime");
        fieldKeys.add("modifier");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // 审核时间
        Date disableDate = new Date();
        Long userId= RequestContext.get().getCurrUserId();
        // The extend name picks the form; "hpdi_taskrule" is used when it is empty.
        String formId = getBillEntityType().getExtendName();
        if(StringUtils.isEmpty(formId)){
            formId = "hpdi_taskrule";
        }
        // 审核开启校验处理
        for (DynamicObject dataEntity : dataEntities) {
            // 获取审核的这条数据
            DynamicObject selectObject = TaskRuleHelper.getTaskRuleById(dataEntity.getLong("id"),formId);
            // Audited ids that no longer load are skipped.
            if(selectObject==null){
            	continue;
            }
            SWCDataServiceHelper anotherHelper = new SWCDataServiceHelper(formId);
            // 已经启动的数据
            DynamicObject anotherObject = TaskRuleHelper.getAnotherData(anotherHelper,selectObject,"1");
            if(anotherObject!=null){
            	// The match is disabled and stamped before updateOne, so the change is saved with
            	// its modifier and time.
            	anotherObject.set("enable","0");
            	anotherObject.set("modifytime", disableDate);
            	anotherObject.set("modifier",userId);
                anotherHelper.updateOne(anotherObject);
            }
        }
    }
}
