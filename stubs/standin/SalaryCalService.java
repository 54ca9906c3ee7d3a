/*
 * Stand-in for the salary calculation app's business data service: keeps the business data that it
 * is sent in the store's entity hsas_calbizdata, refuses an add of a business data code that it
 * already holds and an update of one that it doesn't, and answers per row.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

final class SalaryCalService {

    private static final String ENTITY = "hsas_calbizdata";

    private SalaryCalService() {
    }

    static List<Map<String, Object>> receive(List<Map<String, Object>> bizDataList, String operateStep,
        boolean update) {
        List<Map<String, Object>> answers = new ArrayList<>();
        for (Map<String, Object> bizData : bizDataList) {
            Object code = bizData.get("bizdatacode");
            DynamicObject[] held = Store.query(ENTITY, "id", new QFilter("bizdatacode", "=", code));
            String message = null;
            if (!update && held.length > 0) {
                message = "Business data " + code + " has been received already.";
            } else if (update && held.length == 0) {
                message = "Business data " + code + " to update has not been received.";
            } else {
                DynamicObject row = new DynamicObject(Metadata.typeOf(ENTITY));
                row.set("id", held.length > 0 ? held[0].getLong("id") : 0L);
                bizData.forEach((name, value) -> row.set(name.equals("id") ? "bizdataid" : name, value));
                row.set("operatestep", operateStep);
                Store.save(ENTITY, new DynamicObject[] {row});
            }
            answers.add(message == null ? Map.of("bizdatacode", code, "success", true)
                : Map.of("bizdatacode", code, "success", false, "message", message));
        }
        return answers;
    }
}
