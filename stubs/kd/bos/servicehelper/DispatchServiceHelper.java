/*
 * Stand-in for the host platform's call of another cloud's service: routed to the stand-in
 * services of this machine (standin.Services).
 */
package kd.bos.servicehelper;

import standin.Services;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
        Object... params) {
        return Services.invoke(cloudId, appId, serviceName, methodName, params);
    }
}
