/*
 * Stand-in for the collaboration-rule service that runs one rule of a collaboration task on a
 * business message: refuses a rule that is missing, not audited or not usable; otherwise records
 * the run with its message in the store's entity hsbs_collaexeclog and answers success.
 */
package standin;

import java.util.Date;
import java.util.Map;

import com.google.gson.Gson;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

final class CollaRuleService {

    private static final String LOG_ENTITY = "hsbs_collaexeclog";

    private CollaRuleService() {
    }

    static Map<String, Object> execute(Map<String, Object> request) {
        String ruleClass = String.valueOf(request.get("collaRuleClass"));
        Object ruleId = request.get("collaRuleId");
        DynamicObject[] rules = Store.query(ruleClass, "number,status,enable", new QFilter("id", "=", ruleId));
        String refusal = rules.length == 0 ? "does not exist"
            : !"C".equals(rules[0].getString("status")) ? "is not audited"
            : !rules[0].getBoolean("enable") ? "is not usable" : null;
        if (refusal != null) {
            return Map.of("success", false, "message", "Collaboration rule " + ruleId + " of " + ruleClass + " "
                + refusal + ".");
        }
        DynamicObject log = new DynamicObject(Metadata.typeOf(LOG_ENTITY));
        log.set("collaruleclass", ruleClass);
        log.set("collarule", ruleId);
        log.set("tasknumber", request.get("taskNumber"));
        log.set("message", new Gson().toJson(request.get("message")));
        log.set("executetime", new Date());
        Store.save(LOG_ENTITY, new DynamicObject[] {log});
        return Map.of("success", true, "message", "Collaboration rule " + rules[0].getString("number")
            + " ran on the message, log " + log.getLong("id") + ".");
    }
}
