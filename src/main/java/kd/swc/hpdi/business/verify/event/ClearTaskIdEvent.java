/*
 * Event carrying bill ids and, for each bill, the task ids to remove;
 * SumVerifyBillTaskIdSubscriber.clearTaskId handles it.
 */
package kd.swc.hpdi.business.verify.event;

import java.util.Map;

import kd.swc.hsbp.business.cloudcolla.verify.event.object.VerifyBillEvent;

/**
 * 清除薪酬核定单上协作任务id事件
 * <p>
 * summaryIds：核定单id，clearDataMap：核定单id -> 要清除的协作任务id
 */
public class ClearTaskIdEvent extends VerifyBillEvent {

    public ClearTaskIdEvent(Map<String, Object> param) {
        super(param);
    }
}
