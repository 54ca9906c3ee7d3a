/*
 * Checks a batch of task-center records before they run and attaches error messages to the ones
 * that cannot. validate() first builds four batch-wide lookups: pending flow-type-2 task entries
 * per message-receive center, outstanding outflow summary bills per task, related summary bills by
 * id, and the rule boids each org can see per rule class. It then runs every per-entity check
 * against them. The lookups are passed in as arguments and no field is shared, so each check reads
 * only its own map plus the entity.
 */
package kd.swc.hpdi.opplugin.validator.basedate;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.swc.hpdi.business.msgreceive.TaskCenterDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 执行任务校验器
 */
public class TaskCenterExecuteTaskValidator extends AbstractValidator {

  /**
   * The lookups are built once for the whole batch so the per-entity loop runs no queries of its
   * own, apart from metadata lookups. Checks add messages rather than stopping, so one entity can
   * collect several errors: a task with enable "0" and two entries in status C gets three
   * messages.
   */
  @Override
  public void validate() {
    ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
    Map<Long, Map<String, List<DynamicObject>>> dependency = getMsgDependencyData(extendedDataEntities);
    Map<Long, Set<DynamicObject>> dependencyBill = getDependencyBillData(extendedDataEntities);
    Map<Long, DynamicObject> relBill = getRelatedBillList(extendedDataEntities);
    Table<String, Long, Set<Long>> usedCollaRuleTable = getUsedCollaRuleTableByOrgId(extendedDataEntities);

    for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
      DynamicObject taskCenterObj = extendedDataEntity.getDataEntity();

      validateDependencyData(extendedDataEntity, dependency);
      validateDependencyBillData(extendedDataEntity, dependencyBill);
      validateRelBill(extendedDataEntity, relBill);

      if ("0".equals(taskCenterObj.getString("enable"))) {
        this.addErrorMessage(extendedDataEntity,
            ResManager.loadKDString("任务已废弃，无法执行。",
                "TaskCenterExecuteTaskValidator_2",
                "swc-hpdi-opplugin",
                new Object[0]));
      }

      DynamicObjectCollection taskDetailMessages = taskCenterObj.getDynamicObjectCollection("entryentity");
      // One message is added per entry in status C, so the same text can appear several times for
      // one task.
      for (DynamicObject taskDetailMessage : taskDetailMessages) {
        if ("C".equals(taskDetailMessage.getString("taskexecutestatusent"))) {
          this.addErrorMessage(extendedDataEntity,
              ResManager.loadKDString("该任务中存在“执行中”的协作规则，请等待执行完成后再试。",
                  "TaskCenterExecuteTaskValidator_1",
                  "swc-hpdi-opplugin",
                  new Object[0]));
        }
      }

      validateUsedPayRollActGrp(extendedDataEntity, usedCollaRuleTable);
    }
  }

  /**
   * Each entry's rule id must appear among the boids that the base-data query returned for the
   * task's org and the entry's class. A missing id raises a fatal error rather than a plain one.
   */
  private void validateUsedPayRollActGrp(ExtendedDataEntity extendedDataEntity,
                                         Table<String, Long, Set<Long>> usedPayRollActGrp) {
    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
    long orgId = dataEntity.getLong("org.id");

    DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("entryentity");
    if (CollectionUtils.isEmpty(entryEntities)) {
      return;
    }

    String exeStatus = dataEntity.getString("taskexecutestatus");
    // skip tasks whose execute status is D
    if ("D".equalsIgnoreCase(exeStatus)) {
      return;
    }

    // cache of collaboration rule class display names
    Map<String, String> className = new HashMap<>(16);
    for (DynamicObject entryEntity : entryEntities) {
      String entryStatus = entryEntity.getString("taskexecutestatusent");
      String crClass = entryEntity.getString("collaruleclass");
      if ("D".equalsIgnoreCase(entryStatus)) {
        continue;
      }

      // The table is keyed by the lowercased class. With no cell for this class and org, the empty
      // set makes every non-D entry of that class fail.
      Set<Long> usedIds = usedPayRollActGrp.get(StringUtils.lowerCase(crClass, Locale.ROOT), orgId);
      if (usedIds == null) {
        usedIds = Collections.emptySet();
      }

      // The display name is cached per class string, so metadata is read once per class for each
      // entity. A class with no metadata falls back to a generic label.
      String collaRuleTypeName = className.computeIfAbsent(crClass, item -> {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(crClass);
        if (dataEntityType == null) {
          return ResManager.loadKDString("协作规则", "TaskCenterExecuteTaskValidator_8", "swc-hpdi-opplugin", new Object[0]);
        }
        return dataEntityType.getDisplayName().getLocaleValue();
      });

      Long crId = entryEntity.getLong("collarule.id");
      // The entry stores a rule id, but the table holds boid values. For example, rule 501 passes
      // only if base data visible in the org has boid 501.
      if (!usedIds.contains(crId)) {
        addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("{0}" +
                "“{1}”的管控策略发生变更，请检查协作任务编排的配置。",
            "TaskCenterExecuteTaskValidator_7", "swc-hpdi-opplugin",
            collaRuleTypeName, entryEntity.getString("collarule.name")));
      }
    }
  }

  /**
   * Two passes. The first gathers rule ids per lowercased class across all entities. The second
   * queries base data for every class under each entity's org. A filled cell is not queried again,
   * but an empty result leaves no cell, so that org and class are queried again for the next
   * entity with the same org.
   */
  private Table<String, Long, Set<Long>> getUsedCollaRuleTableByOrgId(
      ExtendedDataEntity[] extendedDataEntities) {
    // Map<crClass, Set<Long>>
    Map<String, Set<Long>> crIdMap = new HashMap<>(16);
    for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
      DynamicObject dataEntity = extendedDataEntity.getDataEntity();
      DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("entryentity");
      if (CollectionUtils.isEmpty(entryEntities)) {
        continue;
      }

      for (DynamicObject entryEntity : entryEntities) {
        long crId = entryEntity.getLong("collarule.id");
        String crClass = entryEntity.getString("collaruleclass");
        // Entries without a rule or a class add no id to any class set.
        if (crId == 0 || SWCStringUtils.isEmpty(crClass)) {
          continue;
        }

        // Lowercasing here and in the lookup makes classes that differ only by case share one key.
        Set<Long> tempIds = crIdMap.computeIfAbsent(crClass.toLowerCase(Locale.ROOT),
            item -> new HashSet<>(16));
        tempIds.add(crId);
      }
    }

    Table<String, Long, Set<Long>> result = HashBasedTable.create();
    for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
      long tempOrgId = extendedDataEntity.getDataEntity().getLong("org.id");
      crIdMap.forEach((crClass, crIdSet) -> {
        Set<Long> existIds = result.get(crClass, tempOrgId);
        if (!CollectionUtils.isEmpty(existIds)) {
          return;
        }

        // The filter uses every id of this class from the whole batch, not only this entity's, so
        // one query per org and class serves all entities with that org.
        DynamicObjectCollection payRollActGrps = BaseDataServiceHelper.queryBaseData(
            crClass, tempOrgId, new QFilter("id", "in", crIdMap.getOrDefault(crClass,
                Collections.emptySet())), "id,boid");
        if (CollectionUtils.isEmpty(payRollActGrps)) {
          return;
        }

        Set<Long> idSet = payRollActGrps.stream()
            .map(item -> item.getLong("boid"))
            .collect(Collectors.toSet());
        result.put(crClass, tempOrgId, idSet);
      });
    }

    return result;
  }

  private void validateRelBill(ExtendedDataEntity extendedDataEntity, Map<Long, DynamicObject> relBillMap) {
    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
    // A task whose bill id is not in the map passes this check, for example one with no related
    // bill or whose bill was not found.
    long relBillId = dataEntity.getLong("sumverifybillid");
    DynamicObject relBill = relBillMap.get(relBillId);
    if (relBill == null) {
      return;
    }

    // Any status other than C counts as not approved.
    if (!"C".equalsIgnoreCase(relBill.getString("billstatus"))) {
      this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("核定单“{0}”未审批通过。",
          "TaskCenterExecuteTaskValidator_6", "swc-hpdi-opplugin",
          relBill.getString("billno")));
    }
  }

  /**
   * One query covers the distinct bill ids of all entities. If two rows share an id, the first one
   * is kept.
   */
  private Map<Long, DynamicObject> getRelatedBillList(ExtendedDataEntity[] extendedDataEntities) {
    if (extendedDataEntities == null || extendedDataEntities.length == 0) {
      return Collections.emptyMap();
    }

    Set<Long> relBillId = Arrays.stream(extendedDataEntities)
        .map(item -> item.getDataEntity().getLong("sumverifybillid"))
        .collect(Collectors.toSet());
    SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hpdi_summaryvbill");
    DynamicObject[] dynamicObjects
        = swcDataServiceHelper.query("id,billstatus,billno",
        new QFilter[]{new QFilter("id", "in",
            relBillId)});

    if (dynamicObjects == null || dynamicObjects.length == 0) {
      return Collections.emptyMap();
    }

    return Arrays.stream(dynamicObjects)
        .collect(Collectors.toMap(item -> item.getLong("id"),
            Function.identity(),
            (first, second) -> first));
  }

  /**
   * One message is added per outstanding bill tied to this task.
   */
  private void validateDependencyBillData(ExtendedDataEntity extendedDataEntity,
                                          Map<Long, Set<DynamicObject>> dependencyBill) {
    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
    long taskId = dataEntity.getLong("id");
    Set<DynamicObject> bills = dependencyBill.get(taskId);

    if (CollectionUtils.isEmpty(bills)) {
      return;
    }

    for (DynamicObject bill : bills) {
      this.addErrorMessage(extendedDataEntity,
          ResManager.loadKDString("{0}: " +
                  "当前协作任务依赖流动类型为流出的薪酬核定单“{1}”，请先审批该核定单。",
              "TaskCenterExecuteTaskValidator_5",
              "swc-hpdi-opplugin",
              dataEntity.getString("number"),
              bill.getString("billno")));
    }
  }

  /**
   * Only tasks with flowtype 1 and a non-zero receive center take part. Each is indexed under its
   * center id concatenated with each app id; for example, center 12 and app 345 give the key
   * "12345".
   */
  private Map<Long, Set<DynamicObject>> getDependencyBillData(
      ExtendedDataEntity[] extendedDataEntities) {
    Map<String, DynamicObject> msgTaskMap = new HashMap<>(16);
    Set<Long> orgmsgrecvcenterIds = new HashSet<>(16);
    for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
      DynamicObject dataEntity = extendedDataEntity.getDataEntity();
      if ("1".equals(dataEntity.getString("flowtype")) &&
          0 != dataEntity.getLong("orgmsgrecvcenter.id")) {
        DynamicObjectCollection verifyapps = dataEntity.getDynamicObjectCollection("collaapp");
        if (verifyapps != null) {
          for (DynamicObject verifyapp : verifyapps) {
            // A later task with the same center and app overwrites an earlier one in the map.
            msgTaskMap.put(dataEntity.getString("orgmsgrecvcenter.id") + verifyapp.getString("fbasedataid_id"), dataEntity);
            orgmsgrecvcenterIds.add(dataEntity.getLong("orgmsgrecvcenter.id"));
          }
        }
      }
    }

    // Outstanding means an outflow bill (flowtype 2) whose status is neither F nor C, under one of
    // the collected centers.
    QFilter flowTypeQfilter = new QFilter("flowtype", "=", "2");
    QFilter billStatusFilter = new QFilter("billstatus", "not in",
        new String[]{"F", "C"});
    QFilter idFilter = new QFilter("orgmsgrecvcenter.id", "in", orgmsgrecvcenterIds);
    SWCDataServiceHelper billOrm = new SWCDataServiceHelper("hpdi_summaryvbill");
    DynamicObject[] query = billOrm.query(
        "id,flowtype,billno,billstatus,orgmsgrecvcenter.id,verifyapp",
        new QFilter[]{flowTypeQfilter, billStatusFilter, idFilter});

    if (query == null || query.length == 0) {
      return Collections.emptyMap();
    }

    Map<Long, Set<DynamicObject>> result = new HashMap<>(query.length);

    for (DynamicObject bill : query) {
      Long msgId = bill.getLong("orgmsgrecvcenter.id");
      DynamicObjectCollection outApps = bill.getDynamicObjectCollection("verifyapp");
      for (DynamicObject outApp : outApps) {
        // Concatenating the Long center id with the app id string builds the key in the same
        // format as the one stored above.
        DynamicObject task = msgTaskMap.get(msgId + outApp.getString("fbasedataid_id"));
        if (task == null) {
          continue;
        }

        Long taskId = task.getLong("id");
        // A task without a saved id cannot be looked up by validateDependencyBillData, so it is
        // left out.
        if (taskId == null || taskId == 0) {
          continue;
        }

        Set<DynamicObject> bills = result.computeIfAbsent(taskId, key -> new HashSet<>(10));
        bills.add(bill);
      }
    }

    return result;
  }

  /**
   * Applies only to tasks whose flow type is set and is neither 0 nor 2. It reports the first
   * non-D entry whose class has a pending flow-type-2 entry under the same receive center, then
   * returns, so a task gets at most one message from this check.
   */
  private void validateDependencyData(ExtendedDataEntity extendedDataEntity, Map<Long, Map<String, List<DynamicObject>>> dependencyMap) {
    if (CollectionUtils.isEmpty(dependencyMap)) {
      return;
    }

    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
    String flowType = dataEntity.getString("flowtype");
    if (SWCStringUtils.isEmpty(flowType) || "0".equalsIgnoreCase(flowType) || "2".equalsIgnoreCase(flowType)) {
      return;
    }

    long msgId = dataEntity.getLong("orgmsgrecvcenter.id");

    Map<String, List<DynamicObject>> typeAndTaskEntry = dependencyMap.get(msgId);
    if (CollectionUtils.isEmpty(typeAndTaskEntry)) {
      return;
    }

    DynamicObjectCollection taskEntry = dataEntity.getDynamicObjectCollection("entryentity");
    for (DynamicObject entryDyn : taskEntry) {
      String taskExecuteStatusEnt = entryDyn.getString("taskexecutestatusent");
      // 跳过执行状态为 D 的分录
      if (StringUtils.equals(taskExecuteStatusEnt, "D")) {
        continue;
      }

      String collaRuleClass = entryDyn.getString("collaruleclass");
      List<DynamicObject> preTaskEntrys = typeAndTaskEntry.get(collaRuleClass);
      if (CollectionUtils.isEmpty(preTaskEntrys)) {
        continue;
      }

      MainEntityType collaRuleEntityType = EntityMetadataCache.getDataEntityType(collaRuleClass);
      // Only the first pending entry's parent task is named, even when several flow-type-2 tasks
      // qualify.
      DynamicObject preTaskEntry = preTaskEntrys.get(0);
      DynamicObject preTaskDyn = (DynamicObject) preTaskEntry.getParent();

      this.addErrorMessage(extendedDataEntity,
          ResManager.loadKDString("当前协作任务依赖流动类型为流出的协作任务“{0}”，请先执行该任务。",
              "TaskCenterExecuteTaskValidator_4",
              "swc-hpdi-opplugin",
              preTaskDyn.getString("number"),
              collaRuleEntityType.getDisplayName()));
      return;
    }
  }

  /**
   * Builds center id → rule class → pending entries. The pending entries come from tasks sharing
   * the batch's receive centers that are not in status D and have flowtype 2, keeping only their
   * entries not in status D. Centers of 0 are included in the query list.
   */
  private Map<Long, Map<String, List<DynamicObject>>> getMsgDependencyData(ExtendedDataEntity[] extendedDataEntities) {
    if (extendedDataEntities == null || extendedDataEntities.length == 0) {
      return new HashMap<>(0);
    }
    // The helper is created from the first entity's type name, so the whole batch is read as one
    // entity type.
    TaskCenterDataHelper taskCenterDataHelper = new TaskCenterDataHelper(extendedDataEntities[0].getDataEntity().getDataEntityType().getName());
    List<Long> msgRecieveIds = new ArrayList<>(10);
    for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
      DynamicObject dataEntity = extendedDataEntity.getDataEntity();
      msgRecieveIds.add(dataEntity.getLong("orgmsgrecvcenter.id"));
    }
    if (msgRecieveIds.size() == 0) {
      return Collections.emptyMap();
    }
    DynamicObject[] taskCenters = taskCenterDataHelper.getTaskCenterByMsgReceiveIds(msgRecieveIds);
    if (taskCenters != null && taskCenters.length != 0) {
      Map<Long, Map<String, List<DynamicObject>>> result = new HashMap<>(16);
      for (DynamicObject taskCenter : taskCenters) {
        Long msgRecieveId = taskCenter.getLong("orgmsgrecvcenter.id");
        String executeStatus = taskCenter.getString("taskexecutestatus");
        if (!"D".equals(executeStatus)) {
          String flowtype = taskCenter.getString("flowtype");
          if ("2".equalsIgnoreCase(flowtype)) {
            DynamicObjectCollection taskEntry = taskCenter.getDynamicObjectCollection("entryentity");
            if (taskEntry != null && taskEntry.size() != 0) {
              for (DynamicObject entry : taskEntry) {
                String taskExecuteStatusEnt = entry.getString("taskexecutestatusent");
                // 跳过执行状态为 D 的分录
                if (StringUtils.equals(taskExecuteStatusEnt, "D")) {
                  continue;
                }

                // Maps are created only when a non-D entry exists, so a center whose flow-type-2
                // tasks are all skipped has no key, and validateDependencyData returns early for
                // it.
                Map<String, List<DynamicObject>> typeAndTaskEntry =
                    result.computeIfAbsent(msgRecieveId, key -> Maps.newHashMapWithExpectedSize(16));
                List<DynamicObject> preTaskEntry = typeAndTaskEntry.computeIfAbsent(entry.getString("collaruleclass")
                    , k -> Lists.newArrayListWithExpectedSize(10));

                preTaskEntry.add(entry);
              }
            }
          }
        }
      }
      return result;
    } else {
      return Collections.emptyMap();
    }
  }

}
