/*
 * Stand-in for the host platform's operation service: runs the plug-in lifecycle of an operation
 * as the metadata declares it. Prepare fields, add validators, validate (rows with errors drop
 * out and the result fails), before, then in one transaction begin, the operation's own field
 * settings with its save or delete, and end; after, and return. An exception fails the operation
 * with its message; inside the transaction it also rolls the store back.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Drives one operation through its declared plug-ins and validators, and collects the outcome in
 * one OperationResult that each plug-in gets at initialize. validate records every validator error
 * and drops the rows whose primary key has one, so with three rows and one failing, two run and
 * the message reads 1 of 3 rows. run lets each plug-in replace the data in turn before the
 * transaction, then applies the field settings and the save or delete to that final array.
 * Plug-ins come from class names by reflection.
 */
public final class OperationEngine {

    private OperationEngine() {
    }

    public static OperationResult execute(String operationKey, String entityName, DynamicObject[] rows,
        OperateOption option) {
        OperationResult result = new OperationResult();
        Metadata.Operation operation = Metadata.operation(entityName, operationKey);
        if (operation == null) {
            fail(result, "Operation " + operationKey + " of " + entityName + " is not in the metadata.");
            return result;
        }
        MainEntityType type = Metadata.typeOf(entityName);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        operation.plugins.forEach(name -> plugins.add(create(name, AbstractOperationServicePlugIn.class)));
        plugins.forEach(plugin -> plugin.initialize(type, option, result));
        try {
            PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
            plugins.forEach(plugin -> plugin.onPreparePropertys(prepareArgs));
            AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
            operation.validators.forEach(name -> validatorArgs.addValidator(create(name, AbstractValidator.class)));
            plugins.forEach(plugin -> plugin.onAddValidators(validatorArgs));
            DynamicObject[] data = validate(rows, validatorArgs.getValidators(), type, operationKey, option, result);
            if (data.length > 0) {
                run(operation, entityName, data, plugins);
            }
            if (!result.isSuccess() && result.getMessage() == null) {
                result.setMessage("Operation " + operationKey + ": " + (rows.length - data.length) + " of "
                    + rows.length + " rows did not pass validation.");
            }
        } catch (RuntimeException e) {
            fail(result, e.getMessage() == null ? e.toString() : e.getMessage());
        }
        plugins.forEach(plugin -> plugin.onReturnOperation(new ReturnOperationArgs(result)));
        return result;
    }

    private static DynamicObject[] validate(DynamicObject[] rows, List<AbstractValidator> validators,
        MainEntityType type, String operationKey, OperateOption option, OperationResult result) {
        ExtendedDataEntity[] extended = Arrays.stream(rows).map(ExtendedDataEntity::new)
            .toArray(ExtendedDataEntity[]::new);
        Set<Object> failed = new HashSet<>();
        for (AbstractValidator validator : validators) {
            validator.initialize(extended, type.getName(), operationKey, option);
            validator.validate();
            for (IOperateInfo error : validator.getErrors()) {
                result.getAllErrorOrValidateInfo().add(error);
                failed.add(error.getPkValue());
            }
        }
        result.setSuccess(failed.isEmpty());
        return Arrays.stream(extended).filter(row -> !failed.contains(row.getBillPkId()))
            .map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
    }

    private static void run(Metadata.Operation operation, String entityName, DynamicObject[] rows,
        List<AbstractOperationServicePlugIn> plugins) {
        DynamicObject[] data = rows;
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.setDataEntities(data);
            plugin.beforeExecuteOperationTransaction(new BeforeOperationArgs(data));
            data = plugin.getDataEntities();
        }
        DynamicObject[] current = data;
        TXHandle tx = TX.requiresNew();
        try {
            plugins.forEach(plugin -> plugin.beginOperationTransaction(new BeginOperationTransactionArgs(current)));
            for (DynamicObject row : current) {
                operation.set.forEach(row::set);
            }
            if ("save".equals(operation.then)) {
                Store.save(entityName, current);
            } else if ("delete".equals(operation.then)) {
                Store.delete(entityName, Arrays.stream(current).map(row -> row.getLong("id"))
                    .collect(Collectors.toList()));
            }
            plugins.forEach(plugin -> plugin.endOperationTransaction(new EndOperationTransactionArgs(current)));
            tx.commit();
        } catch (RuntimeException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
        plugins.forEach(plugin -> plugin.afterExecuteOperationTransaction(new AfterOperationArgs(current)));
    }

    private static void fail(OperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
    }

    private static <T> T create(String className, Class<T> type) {
        try {
            return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }
}
