package kd.swc.hpdi;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import standin.Json;
import standin.Runner;
import standin.Store;

/**
 * Runs operations as the runner does, on the example data file loaded afresh for each test.
 */
public abstract class OperationTestBase {

    @BeforeEach
    void loadExampleData() throws Exception {
        Store.clear();
        Json.load(Path.of("stubs/example-data.json"));
    }

    /** Runs an operation on the stored rows of the ids; options are name, value pairs. */
    protected static OperationResult run(String entity, String operationKey, List<Long> ids, String... options) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i + 1 < options.length; i += 2) {
            option.setVariableValue(options[i], options[i + 1]);
        }
        return Runner.run(entity, operationKey, ids.stream().map(String::valueOf).collect(Collectors.toList()),
            option);
    }

    protected static DynamicObject row(String entity, long id) {
        DynamicObject[] rows = Store.query(entity, "*", new QFilter("id", "=", id));
        return rows.length == 0 ? null : rows[0];
    }

    /** Sets one value of a stored row. */
    protected static void set(String entity, long id, String name, Object value) {
        DynamicObject row = row(entity, id);
        row.set(name, value);
        Store.save(entity, new DynamicObject[] {row});
    }

    protected static List<DynamicObject> rows(String entity) {
        return Arrays.asList(Store.query(entity, "*"));
    }

    /** The messages of the result's errors on one row. */
    protected static List<String> errors(OperationResult result, long id) {
        return result.getAllErrorOrValidateInfo().stream().filter(info -> Long.valueOf(id).equals(info.getPkValue()))
            .map(IOperateInfo::getMessage).collect(Collectors.toList());
    }
}
