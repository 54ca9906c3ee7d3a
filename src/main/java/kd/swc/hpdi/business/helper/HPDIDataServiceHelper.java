package kd.swc.hpdi.business.helper;

import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 数据集成实体的数据服务
 */
public class HPDIDataServiceHelper {

    /**
     * 业务数据
     */
    public static final SWCDataServiceHelper HPDI_BIZDATA_HELPER = new SWCDataServiceHelper("hpdi_bizdata");
}
