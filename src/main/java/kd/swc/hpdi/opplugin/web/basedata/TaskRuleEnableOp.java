/*
 * Loads the fields the enable operation needs and adds TaskRuleUniqueValidator, so the operation
 * is checked for uniqueness before it runs.
 */
package kd.swc.hpdi.opplugin.web.basedata;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hpdi.opplugin.validator.TaskRuleUniqueValidator;

public class TaskRuleEnableOp extends AbstractOperationServicePlugIn {

	   @Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
	        // Adds immediately, job and schedule plus the audit-related fields to what the
	        // operation loads.
	        List<String> fieldKeys = args.getFieldKeys();
	        fieldKeys.add("immediately");
	        fieldKeys.add("job");
	        fieldKeys.add("schedule");
	        fieldKeys.add("msgsubscriber");
	        fieldKeys.add("status");// 审核时候
	        fieldKeys.add("createorg");// 审核
	        fieldKeys.add("number");//审核
	        
	    }


	@Override
	public void  onAddValidators(AddValidatorsEventArgs event) {
		// Base validators are added first, then the uniqueness check.
		super.onAddValidators( event);
		// 单据唯一性校验
		event.addValidator(new TaskRuleUniqueValidator());
	}
	
}
