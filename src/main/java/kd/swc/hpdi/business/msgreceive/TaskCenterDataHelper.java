/*
 * Reads collaboration tasks of one entity (hpdi_taskcenter unless another is given) and builds a
 * per-task sort key.
 */
package kd.swc.hpdi.business.msgreceive;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;

/**
 * 协作任务数据帮助类
 */
public class TaskCenterDataHelper {

    private final String entityName;

    public TaskCenterDataHelper() {
        this("hpdi_taskcenter");
    }

    public TaskCenterDataHelper(String entityName) {
        this.entityName = entityName;
    }

    /**
     * 任务在其业务事件接收记录中的唯一标识，同一接收记录下按执行顺序排序
     */
    public String generateKey(DynamicObject taskCenter) {
        // Zero-padding to ten digits makes string order match executeseq order. Receive record 88
        // with seq 3 gives "88_0000000003", which sorts before seq 12's "88_0000000012".
        return taskCenter.getLong("orgmsgrecvcenter.id") + "_" + String.format("%010d", taskCenter.getInt("executeseq"));
    }

    /**
     * 查询业务事件接收记录下可用的协作任务
     */
    public DynamicObject[] getTaskCenterByMsgReceiveIds(List<Long> msgReceiveIds) {
        // Returns only enabled tasks (enable "1") under the given records, with every selectable
        // property.
        return new SWCDataServiceHelper(entityName).query(SWCHisBaseDataHelper.getSelectProperties(entityName),
            new QFilter[] {new QFilter("orgmsgrecvcenter.id", "in", msgReceiveIds), new QFilter("enable", "=", "1")});
    }
}
