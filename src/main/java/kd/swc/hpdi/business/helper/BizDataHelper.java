/*
 * Creates a push-to-payroll service by reflection through its no-argument constructor. Any
 * reflective failure is rethrown as a KDBizException that carries only the original message.
 */
package kd.swc.hpdi.business.helper;

import kd.bos.exception.KDBizException;

/**
 * 业务数据帮助类
 */
public class BizDataHelper {

    /**
     * 获取推送算薪服务
     *
     * @param serviceClass 推送算薪服务类型
     * @return 推送算薪服务
     */
    public static <T> T getTransSalaryService(Class<T> serviceClass) {
        try {
            return serviceClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
