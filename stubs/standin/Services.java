/*
 * Stand-in for the other clouds' services that the project calls (they can't be had here): routes
 * a call by service and method name to the stand-in service of this machine.
 */
package standin;

import java.util.List;
import java.util.Map;

public final class Services {

    private Services() {
    }

    @SuppressWarnings("unchecked")
    public static Object invoke(String cloudId, String appId, String serviceName, String methodName,
        Object... params) {
        switch (serviceName + "#" + methodName) {
            case "ITaskService#taskQueryByBillId":
                return SscTaskService.taskQueryByBillId((Map<String, Object>) params[0]);
            case "IBizDataCalSalaryService#addBizData":
                return SalaryCalService.receive((List<Map<String, Object>>) params[0], (String) params[1], false);
            case "IBizDataCalSalaryService#updateBizData":
                return SalaryCalService.receive((List<Map<String, Object>>) params[0], (String) params[1], true);
            case "ICollaRuleService#executeCollaRule":
                return CollaRuleService.execute((Map<String, Object>) params[0]);
            default:
                throw new IllegalArgumentException("No stand-in for " + cloudId + "/" + appId + "/" + serviceName
                    + "#" + methodName);
        }
    }
}
