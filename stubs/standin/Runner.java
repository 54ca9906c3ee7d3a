/*
 * The start of the host stand-in: loads a JSON data file into the stand-in store, runs one
 * operation of one entity on the given ids with key=value options, waits for the work that the
 * operation started in the background, then prints the operation result and every entity's rows.
 *
 * Usage: Runner <data file> <entity> <operation key> <id,id,...> [option=value ...]
 */
package standin;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("Usage: Runner <data file> <entity> <operation key> <id,id,...> [option=value ...]");
            System.exit(2);
        }
        Json.load(Path.of(args[0]));
        OperateOption option = OperateOption.create();
        for (String pair : Arrays.copyOfRange(args, 4, args.length)) {
            String[] keyValue = pair.split("=", 2);
            option.setVariableValue(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        OperationResult result = run(args[1], args[2], Arrays.asList(args[3].split(",")), option);
        System.out.println("== " + args[2] + " of " + args[1] + ": " + (result.isSuccess() ? "success" : "failed"));
        System.out.println("message: " + result.getMessage());
        result.getAllErrorOrValidateInfo().forEach(System.out::println);
        Store.tables().forEach((entity, rows) -> {
            System.out.println("== " + entity);
            rows.forEach(row -> System.out.println(Json.print(row)));
        });
    }

    /** Runs the operation on the stored rows of the ids, and waits for its background work. */
    public static OperationResult run(String entity, String operationKey, List<String> ids,
        OperateOption option) {
        DynamicObject[] rows = Store.query(entity, "*", new QFilter("id", "in", ids));
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, entity, rows, option);
        ForkJoinPool.commonPool().awaitQuiescence(1, TimeUnit.MINUTES);
        return result;
    }
}
