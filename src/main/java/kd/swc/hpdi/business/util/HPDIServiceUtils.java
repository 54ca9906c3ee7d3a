/*
 * Looks up the configured push-to-payroll time window for a business item group, period, period
 * type and organization.
 */
package kd.swc.hpdi.business.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 数据集成服务工具类
 */
public class HPDIServiceUtils {

    /**
     * 查询推送算薪的节点时间窗口
     *
     * @param params bizitemgroupid 业务项目组，periodnumber 期间编码，calperiodtype 期间类型，org 组织
     * @return starttime 开始时间，endtime 结束时间，未配置的不返回
     */
    public static Map<String, Object> queryPayNodeTime(Map<String, Object> params) {
        // All four filters compare with equality against the raw map values; a key missing from
        // params puts null into its filter.
        DynamicObject[] payNodes = new SWCDataServiceHelper("hpdi_paynodetime").query("starttime,endtime",
            new QFilter[] {new QFilter("bizitemgroup.id", "=", params.get("bizitemgroupid")),
                new QFilter("periodnumber", "=", params.get("periodnumber")),
                new QFilter("calperiodtype.id", "=", params.get("calperiodtype")),
                new QFilter("org.id", "=", params.get("org"))});
        Map<String, Object> payNodeTime = new HashMap<>(2);
        // When several node records match, only the first one returned is used. When none match,
        // the map stays empty rather than null.
        if (payNodes.length > 0) {
            payNodeTime.put("starttime", payNodes[0].getDate("starttime"));
            payNodeTime.put("endtime", payNodes[0].getDate("endtime"));
        }
        return payNodeTime;
    }
}
