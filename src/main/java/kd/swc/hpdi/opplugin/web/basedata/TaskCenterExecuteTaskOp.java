/*
 * Runs task-center collaboration tasks, by hand by default or automatically when the request
 * option taskexecmanner is "auto". Inside the transaction it first replaces each entry's
 * collaboration rule with a freshly loaded object. It then pairs each task with the message entity
 * at position executeseq minus 1 in its message-receive record. Tasks that get a message are
 * marked "C" and their open entries are reset, while tasks without one are marked "E"; all tasks
 * are saved before each pair goes to TaskCenterExecuteAsyncHelper in input order. In auto mode,
 * only the task with the smallest generated key per message-receive record runs. In auto mode,
 * onReturnOperation writes "E" and the collected error texts back to the tasks named in the failed
 * operation's error info.
 */
package kd.swc.hpdi.opplugin.web.basedata;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hpdi.business.msgreceive.HPDICollaMsgServiceHelper;
import kd.swc.hpdi.business.msgreceive.TaskCenterDataHelper;
import kd.swc.hpdi.business.msgreceive.TaskCenterExecuteAsyncHelper;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;
import kd.swc.hpdi.opplugin.validator.basedate.TaskCenterExecuteDataStatusValidator;
import kd.swc.hpdi.opplugin.validator.basedate.TaskCenterExecuteTaskValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 任务中心任务手动运行操作，将对运行状态进行回写
 *
 * @see TaskCenterDataHelper
 */
public class TaskCenterExecuteTaskOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(TaskCenterExecuteTaskOp.class);

    /**
     * 操作需要加载的字段
     */
    private static final String[] SAVE_FIELDS = new String[] {"executeseq", "enable", "taskexecutestatus", "taskrule",
        "taskrulev", "orgmsgrecvcenter.msgsubno", "orgmsgrecvcenter.msgcontent", "orgmsgrecvcenter.taskcreatestatus",
        "orgmsgrecvcenter.msgaction.actiontype", "orgmsgrecvcenter.enable", "taskexecutenum",
        "orgmsgrecvcenter.msgcontent", "taskexecutedate", "executefailmsg", "entryentity", "entryentity.seq",
        "entryentity.collarule", "entryentity.collarule.sourcevid", "entryentity.collarulev", "entryentity.collarule",
        "entryentity.collarulev", "entryentity.collaruleclass", "entryentity.stopexecafterfail",
        "entryentity.taskexecutestatusent", "entryentity.executefailmsgent", "entryentity.taskexecutetime",
        "entryentity.taskexecmanner", "entryentity.taskexecuser",
        "entryentity.ismanualverify", "entryentity.result", "flowtype", "sumverifybillid", "org", "collaapp",
        "executeseq", "arrangeseq"};

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        //  在preparePropertys添加字段
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.addAll(Arrays.asList(SAVE_FIELDS));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // Both validators are registered for this operation, so entities they reject do not reach
        // the transaction methods below.
        args.addValidator(new TaskCenterExecuteTaskValidator());
        args.addValidator(new TaskCenterExecuteDataStatusValidator());
    }

    /**
     * 重新设置操作的数据实体
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        this.dataEntities = Arrays.stream(dataEntities)
            .peek(ent -> ent.getDynamicObjectCollection("entryentity").stream()
                .filter(dt -> dt.getString("taskexecutestatusent").equals("D")))
            .toArray(DynamicObject[]::new);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();

        // 校验完成后，重置协作规则实体为更新后的动态对象
        resetCollaRuleDyn(dataEntities);

        // 请求参数中设置的执行方式，默认为手动执行
        String taskExecManner = this.getOption().getVariableValue("taskexecmanner", "manual");
        // 执行数据的容器，任务数据 -> 消息实体
        Map<DynamicObject, CoreHRMessageContentEntity> executeData = new LinkedHashMap<>(dataEntities.length);
        // 自动模式下，校验是否为最近的一个顺序
        Set<String> uniqueKeySet = getUniqueKey(dataEntities);
        // Generates keys the same way as getUniqueKey, so the membership test below compares like
        // with like.
        TaskCenterDataHelper taskCenterHelper = new TaskCenterDataHelper();
        // 准备待执行的数据，校验是否有效
        for (DynamicObject dataEntity : dataEntities) {
            // 执行顺序，从1开始
            int executeSeq = dataEntity.getInt("executeseq");
            // 获取消息的实体变量
            List<CoreHRMessageContentEntity> msgEntities = HPDICollaMsgServiceHelper.getInstance()
                .splitMsgReceiveLog(dataEntity.getDynamicObject("orgmsgrecvcenter"));
            // Example: executeseq 2 selects msgEntities.get(1). An executeseq of 0 gives index -1
            // and falls to the failure branch, as does an executeseq larger than the message
            // count.
            int index = executeSeq - 1;
            // 根据执行顺序，一一对应
            if (msgEntities != null && index >= 0 && index < msgEntities.size()) {
                // Only the exact value "auto" selects automatic mode; the default "manual" and any
                // other value take the manual branch.
                if ("auto".equals(taskExecManner)) {
                    // 是符合条件的数据，才进行执行
                    if (uniqueKeySet.contains(taskCenterHelper.generateKey(dataEntity))) {
                        // LinkedHashMap keeps the order of dataEntities, so tasks are handed off
                        // in that order.
                        executeData.put(dataEntity, msgEntities.get(index));
                        resetTaskRunStatus(dataEntity);
                    }
                } else {
                    executeData.put(dataEntity, msgEntities.get(index));
                    resetTaskRunStatus(dataEntity);
                }
            } else {
                String msg = ResManager.loadKDString("该协作任务的已订阅业务事件中无有效数据。", "TaskCenterExecuteTaskOp_0", "swc-hpdi-opplugin",
                        new Object[0]);
                // A task without a matching message is marked "E" with this text and is not put
                // into executeData.
                dataEntity.set("taskexecutestatus", "E");
                dataEntity.set("executefailmsg", msg);
            }
        }
        // 保存所有任务的运行状态
        SaveServiceHelper.update(dataEntities);

        // The update above writes "C" for every dispatched task and "E" for tasks with no message
        // before any hand-off. In auto mode, a task with a valid message that was not selected is
        // saved with its status unchanged.
        LOGGER.info("[colla]: before task center execute task, executeData.size() = {}", executeData.size());
        // 依次执行这些数据
        executeData.forEach((key, value) -> {
            LOGGER.info("[colla]: mannal run colla task, msgEntity = {}", value);
            // 基于异步的运行协作任务
            TaskCenterExecuteAsyncHelper.getInstance().executeTask(key, value, taskExecManner);
        });
    }

    /**
     * 获得一个实体中执行的唯一标识
     *
     * @param dataEntities 执行数据
     * @return set 一个实体中唯一
     */
    private Set<String> getUniqueKey(DynamicObject[] dataEntities) {
        // For each orgmsgrecvcenter id only the smallest key survives. The key pads the execute
        // sequence, so the task with the lowest execute sequence is kept.
        Map<Long, String> keyMap = new HashMap<>(16);
        TaskCenterDataHelper taskCenterHelper = new TaskCenterDataHelper();
        for (DynamicObject dataEntity : dataEntities) {
            String uniqueKey = taskCenterHelper.generateKey(dataEntity);
            long msgId = dataEntity.getLong("orgmsgrecvcenter.id");
            // compute keeps the lexicographically smaller key for each message-receive id. The
            // first task seen for an id sets the value, and each later one replaces it only if its
            // key is smaller.
            keyMap.compute(msgId, (key, oldValue) -> {
                if (oldValue == null) {
                    return uniqueKey;
                }
                return oldValue.compareTo(uniqueKey) < 0 ? oldValue : uniqueKey;
            });
        }
        // The caller tests keys by value, so two tasks that generate the same key would both be
        // selected.
        return new HashSet<>(keyMap.values());
    }

    /**
     * 实体校验完成后，重置协作规则实体为更新后的动态对象
     *
     * @param dataEntities 记录数据
     */
    private void resetCollaRuleDyn(DynamicObject[] dataEntities) {
        HPDICloudCollaHelper collaHelper = HPDICloudCollaHelper.getInstance();
        // Rule ids are grouped by each entry's collaruleclass, so rules of different entity types
        // are loaded through one helper call.
        Map<String, Set<Long>> param = Maps.newHashMapWithExpectedSize(4);
        Arrays.stream(dataEntities)
            .forEach(ent -> ent.getDynamicObjectCollection("entryentity").forEach(obj -> {
                Set<Long> collaRuleIds = param.computeIfAbsent(obj.getString("collaruleclass"),
                    k -> Sets.newHashSetWithExpectedSize(16));
                collaRuleIds.add(obj.getLong("collarule.id"));
            }));

        Table<String, Long, DynamicObject> collaRuleTable = collaHelper.queryMultiClassObject(param);
        // With no rules found, every entry keeps the rule object it was loaded with.
        if (collaRuleTable == null || collaRuleTable.isEmpty()) {
            return;
        }

        // Table.get returns null for a missing pair, so an entry whose rule is absent from the
        // result has its rule set to null.
        Arrays.stream(dataEntities).forEach(ent -> ent.getDynamicObjectCollection("entryentity")
            .stream().forEach(obj -> obj.set("collarule",
                collaRuleTable.get(obj.getString("collaruleclass"), obj.getLong("collarule.id")))));
    }

    /**
     * 将要执行的任务，重置运行状态和其他字段
     *
     * @param dataEntity 原来的数据
     */
    private void resetTaskRunStatus(DynamicObject dataEntity) {
        dataEntity.set("taskexecutestatus", "C");
        dataEntity.set("taskexecutedate", new Date());
        dataEntity.set("executefailmsg", "");
        // Each dispatch raises the run count by one, for example from 3 to 4.
        dataEntity.set("taskexecutenum",
            dataEntity.getInt("taskexecutenum") + 1);
        DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("entryentity");
        for (DynamicObject entity : entryEntities) {
            String taskStatus = entity.getString("taskexecutestatusent");
            // Entries already in "D" keep their recorded outcome. All other entries go back to "B"
            // with their message, time, manner, user and result cleared, so a rerun works only on
            // entries not in "D".
            if ("D".equals(taskStatus)) {
                continue;
            }
            entity.set("taskexecutestatusent", "B");
            entity.set("executefailmsgent", "");
            entity.set("taskexecutetime", "");
            entity.set("taskexecmanner", null);
            entity.set("taskexecuser", null);
            entity.set("result", null);
        }
    }

    /**
     * 设置关联的任务为失败
     *
     * @param args 操作参数，里面包括操作事务结果
     */
    @Override
    public void onReturnOperation(ReturnOperationArgs args) {
        super.onReturnOperation(args);
        // 如果操作事物成功，则返回
        if (getOperationResult().isSuccess()) {
            return;
        }
        // The default here is "manner", so the write-back below happens only when the option is
        // explicitly "auto".
        String taskExecuteManner = this.getOption().getVariableValue("taskexecmanner", "manner");
        if (!"auto".equalsIgnoreCase(taskExecuteManner)) {
            return;
        }
        // 如果操作成功，则返回
        if (getOperationResult().isSuccess()) {
            return;
        }
        // 如果反馈信息为空，则直接返回
        List<IOperateInfo> allErrorOrValidateInfo = getOperationResult().getAllErrorOrValidateInfo();
        if (CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
            return;
        }

        String errorMsg = getOperationResult().getMessage();
        Map<Long, List<String>> messagesMap = new HashMap<>(16);
        for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
            // Messages are grouped by the task's primary key; several messages for one task end up
            // joined by line separators below.
            Long pkValue = (Long) iOperateInfo.getPkValue();
            List<String> msgs = messagesMap.computeIfAbsent(pkValue, item -> new ArrayList<>(10));
            msgs.add(iOperateInfo.getMessage());
        }
        String taskCenterClass = this.billEntityType.getName();
        SWCDataServiceHelper taskCenterHelper = new SWCDataServiceHelper(taskCenterClass);
        // Only tasks named in at least one error or validation message are loaded.
        DynamicObject[] query = taskCenterHelper.query("id, taskexecutestatus, executefailmsg",
            new QFilter[] {new QFilter("id", "in", messagesMap.keySet())});
        List<DynamicObject> updateMessageObject = new ArrayList<>(query.length);
        for (DynamicObject object : query) {
            long taskId = object.getLong("id");
            List<String> messageList = messagesMap.getOrDefault(taskId, new ArrayList<>(10));
            if (!CollectionUtils.isEmpty(messageList)) {
                object.set("taskexecutestatus", "E");
                // Example: the overall message "X" with task messages [a, b] gives "X", "a" and
                // "b", each on its own line, using the system line separator.
                object.set("executefailmsg", errorMsg + System.lineSeparator() + messageList.stream()
                    .collect(Collectors.joining(System.lineSeparator())));
                updateMessageObject.add(object);
            }
        }
        // save is called even when no task matched, which passes an empty array.
        taskCenterHelper.save(updateMessageObject.toArray(new DynamicObject[0]));
    }

}
