/*
 * Runs three submit-time checks over the same batch of bills, in order. First, bill status for the
 * submit and submitandeffect operations; second, a non-zero business-data count; third, whether
 * the current time falls inside the pay node's acceptance window, which is fetched through
 * HPDIServiceUtils.queryPayNodeTime. Each check loops over all data entities on its own, so one
 * bill can collect errors from several checks and no check stops the others from running. Status
 * problems are added as ordinary errors, while the count and window checks add fatal errors.
 */
package kd.swc.hpdi.opplugin.validator.bizdata;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hpdi.opplugin.HPDIResMgrOpPlugin;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 业务数据单据提交 服务端提交校验插件
 */
public class BizDataBillSubmitValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(BizDataBillSubmitValidator.class);

    /**
     * Validate the data entities.
     */
    @Override
    public void validate() {
        // Read once here; the end log line repeats this value rather than taking a new reading, so
        // both lines of one run carry the same number.
        long currTime = System.currentTimeMillis();
        logger.info("BizDataBillSubmitValidator...begin...{}", currTime);
        this.validateBillStatus();
        // 业务数据不能为空
        this.isExistEntry();
        //推送算薪非受理时间内，不允许推送
        this.validatePayNodeTime();
        logger.info("BizDataBillSubmitValidator...end.....{}", currTime);
    }

    /**
     * 校验单据状态，非暂存、待重新提交的单据，不能提交
     */
    private void validateBillStatus() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operateKey = getOperateKey();
        // Only these two operations are status-checked; for any other operate key this method adds
        // nothing.
        if (SWCStringUtils.equals(operateKey, "submitandeffect")
                || SWCStringUtils.equals(operateKey, "submit")) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject entityDO = dataEntity.getDataEntity();
                String billStatus = entityDO.getString("billstatus");
                // Both branches accept the same statuses, "A" or "G", and differ only in which
                // message is shown; a null status is rejected in either case.
                if (SWCStringUtils.equals(operateKey, "submit") && !"A".equals(billStatus)
                        && !"G".equals(billStatus)) {
                    this.addErrorMessage(dataEntity,
                            HPDIResMgrOpPlugin.getMsgOfCanBeSubmittedForStorage());
                } else if (SWCStringUtils.equals(operateKey, "submitandeffect")
                        && !"A".equals(billStatus) && !"G".equals(billStatus)) {
                    this.addErrorMessage(dataEntity,
                            HPDIResMgrOpPlugin.getMsgOfCanBeSubmittedAndEffertForStorage());
                }
            }
        }
    }

    /**
     * 是否存在业务数据
     */
    private void isExistEntry() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity dataEntity = dataEntities[i];
            DynamicObject entityDO = dataEntity.getDataEntity();
            // The count is read from a bill field rather than by counting entry rows, and only an
            // exact zero fails.
            int bizDataCount = entityDO.getInt("bizdatacount");
            if (bizDataCount == 0) {
                String msg = HPDIResMgrOpPlugin.getMsgOfPleaseAddBizData();
                this.addFatalErrorMessage(dataEntity, msg);
            }
        }
    }

    /**
     * 推送算薪非受理时间内，不允许推送
     */
    private void validatePayNodeTime() {
        // Taken once before the loop, so every bill in the batch is compared against the same
        // instant.
        Date currentDate = new Date();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity dataEntity = dataEntities[i];
            DynamicObject entityDO = dataEntity.getDataEntity();
            DynamicObject bizItemGroup = entityDO.getDynamicObject("bizitemgroup");
            DynamicObject calPeriod = entityDO.getDynamicObject("calperiod");
            String handleType = entityDO.getString("handletype");
            // A bill missing its item group, calculation period or handle type is skipped without
            // any error.
            if (!SWCObjectUtils.isEmpty(bizItemGroup) && !SWCObjectUtils.isEmpty(calPeriod)
                    && !SWCObjectUtils.isEmpty(handleType)) {
                String billType = entityDO.getString("billtype");
                // 单据类型为2或处理类型不为A的不需要校验
                if ("2".equals(billType) || !"A".equals(handleType)) {
                    continue;
                }
                // The lookup keys are the item group id, the period number, the period type id and
                // the item group's creating organization id, read through a dotted property path.
                Map<String, Object> parameterMap = Maps.newHashMapWithExpectedSize(3);
                parameterMap.put("bizitemgroupid", bizItemGroup.getLong("id"));
                parameterMap.put("periodnumber", calPeriod.getString("number"));
                parameterMap.put("calperiodtype", calPeriod.getLong("periodtypeid"));
                parameterMap.put("org", entityDO.getLong("bizitemgroup.createorg.id"));
                Map<String, Object> queryPayNodeTime = HPDIServiceUtils.queryPayNodeTime(parameterMap);
                Object endTimeObj = queryPayNodeTime.get("endtime");
                Object startTimeObj = queryPayNodeTime.get("starttime");
                // With neither bound configured, the window is treated as open and the bill
                // passes.
                if (endTimeObj == null && startTimeObj == null) {
                    continue;
                }
                // A missing bound is open on that side. With starttime null and endtime an hour
                // ago, only the after-end test is true and the bill fails. With endtime null and
                // starttime in the past, both tests are false and it passes. Both comparisons are
                // strict, so a time exactly equal to a bound passes.
                boolean isCurrentDateAfterNodeEndTime = endTimeObj != null && currentDate.after((Date) endTimeObj);
                boolean isCurrentDateBeforeNodeStartTime = startTimeObj != null && currentDate.before((Date) startTimeObj);
                if (isCurrentDateAfterNodeEndTime || isCurrentDateBeforeNodeStartTime) {
                    String msgNoLimit = HPDIResMgrOpPlugin.getMsgOfUnlimited();
                    // An absent bound is shown with the localized unlimited text instead of a
                    // formatted date.
                    String startTimeStr = startTimeObj == null ? msgNoLimit :
                            SWCInteDateTimeUtil.formatTimeWithSystemZone((Date) startTimeObj);
                    String endTimeStr = endTimeObj == null ? msgNoLimit :
                            SWCInteDateTimeUtil.formatTimeWithSystemZone((Date) endTimeObj);
                    // The system time zone number is passed as the third message argument, after
                    // start and end, so the user can read both formatted times against it.
                    IInteService service = ServiceFactory.getService(IInteService.class);
                    DynamicObject timeZone = service.getSysTimezone();
                    String msg = MessageFormat.format(HPDIResMgrOpPlugin.getMsgOfNotInPayNodeTime(),
                            startTimeStr,
                            endTimeStr,
                            timeZone.getString("number"));
                    this.addFatalErrorMessage(dataEntity, msg);
                }
            }
        }
    }

}
