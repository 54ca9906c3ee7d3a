/*
 * Validator whose validate adds no messages, so it passes every entity.
 */
package kd.swc.hpdi.opplugin.validator.basedate;

import kd.bos.entity.validate.AbstractValidator;

public class TaskRuleDisableValidate extends AbstractValidator {

    @Override
    public void validate() {
    }

}
