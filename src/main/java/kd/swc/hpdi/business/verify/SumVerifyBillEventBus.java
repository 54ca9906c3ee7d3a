/*
 * Singleton Guava EventBus for verify bill events, with the task id subscriber registered once at
 * construction. Guava's default bus runs the matching subscribers on the posting thread before
 * post returns, so the caller can read the event's success flag afterwards.
 */
package kd.swc.hpdi.business.verify;

import com.google.common.eventbus.EventBus;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.cloudcolla.verify.event.object.VerifyBillEvent;

/**
 * 薪酬核定单事件总线：同步分发给订阅者，任一订阅者失败则事件失败
 */
public class SumVerifyBillEventBus {

    private static final Log LOGGER = LogFactory.getLog(SumVerifyBillEventBus.class);

    private static final SumVerifyBillEventBus INSTANCE = new SumVerifyBillEventBus();

    /**
     * The handler logs the error and marks the event failed instead of throwing, so callers must
     * check the flag, because post itself reports nothing.
     */
    private final EventBus eventBus = new EventBus((exception, context) -> {
        LOGGER.error("[verifybill] event subscriber failed.", exception);
        ((VerifyBillEvent) context.getEvent()).setSuccess(false);
    });

    private SumVerifyBillEventBus() {
        eventBus.register(new SumVerifyBillTaskIdSubscriber());
    }

    public static SumVerifyBillEventBus getInstance() {
        return INSTANCE;
    }

    public void post(VerifyBillEvent event) {
        eventBus.post(event);
    }
}
