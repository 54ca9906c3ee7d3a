/*
 * Event carrying, for each verify bill id, the tasks to link;
 * SumVerifyBillTaskIdSubscriber.writeBackTaskId adds them to the bill.
 */
package kd.swc.hpdi.business.verify.event;

import java.util.Map;

import kd.swc.hsbp.business.cloudcolla.verify.event.object.VerifyBillEvent;

/**
 * 回写协作任务id到薪酬核定单事件
 * <p>
 * idMap：核定单id -> 协作任务（collaTaskClass 实体，collaTaskId id，collaAppSet 应用）
 */
public class WriteBackTaskIdEvent extends VerifyBillEvent {

    public WriteBackTaskIdEvent(Map<String, Object> param) {
        super(param);
    }
}
