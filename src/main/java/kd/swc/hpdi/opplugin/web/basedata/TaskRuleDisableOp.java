/*
 * Adds no behaviour beyond the base operation plugin.
 */
package kd.swc.hpdi.opplugin.web.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class TaskRuleDisableOp extends AbstractOperationServicePlugIn {
}
