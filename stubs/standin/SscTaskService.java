/*
 * Stand-in for the shared-service cloud's task service: answers which shared-service tasks each
 * bill has, from the store's entity ssc_task (billid, entitynumber, pooltype).
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;

/**
 * Lists each bill's ssc_task rows, matched on bill id and entity number, as taskId and poolType;
 * null pool type becomes empty text.
 */
final class SscTaskService {

    private SscTaskService() {
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> taskQueryByBillId(Map<String, Object> param) {
        List<Map<String, Object>> billTaskMapList = new ArrayList<>();
        for (Map<String, Object> bill : (List<Map<String, Object>>) param.get("list")) {
            List<Map<String, Object>> taskList = Arrays.stream(Store.query("ssc_task", "*",
                    new QFilter("billid", "=", bill.get("billId")),
                    new QFilter("entitynumber", "=", bill.get("entityNumber"))))
                .map(task -> Map.<String, Object>of("taskId", task.getLong("id"), "poolType",
                    Objects.toString(task.getString("pooltype"), "")))
                .collect(Collectors.toList());
            billTaskMapList.add(Map.of("billId", bill.get("billId"), "taskList", taskList));
        }
        return Map.of("success", "true", "data", Map.of("billTaskMapList", billTaskMapList));
    }
}
