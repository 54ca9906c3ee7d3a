/*
 * Runs the pay-node acceptance-window check for business-data bills in the workflow; it is the
 * same test the submit validator runs, without that validator's status and count checks. A bill is
 * checked only if its item group, calculation period and handle type are all set, its bill type is
 * not "2" and its handle type is "A". For such a bill, HPDIServiceUtils.queryPayNodeTime supplies
 * the node's start and end times, and a fatal error is added when the current time lies outside
 * them.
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

/**
 * 业务数据 单据流程 服务端提交校验插件
 *
 */
public class BizDataBillWFCommValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(BizDataBillWFCommValidator.class);

    /**
     * Validate the data entities.
     */
    @Override
    public void validate() {
        // The end log line repeats this value instead of taking a new reading, so both lines of
        // one run carry the same number.
        long currTime = System.currentTimeMillis();
        logger.info("BizDataBillWFCommValidator...begin...{}", currTime);
        //推送算薪非受理时间内，不允许推送
        this.validatePayNodeTime();
        logger.info("BizDataBillWFCommValidator...end.....{}", currTime);
    }

    /**
     * 推送算薪非受理时间内，不允许推送
     */
    private void validatePayNodeTime() {
        // One reference time for the whole batch, so every bill is judged against the same
        // instant.
        Date currentDate = new Date();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity dataEntity = dataEntities[i];
            DynamicObject entityDO = dataEntity.getDataEntity();
            DynamicObject bizItemGroup = entityDO.getDynamicObject("bizitemgroup");
            DynamicObject calPeriod = entityDO.getDynamicObject("calperiod");
            String handleType = entityDO.getString("handletype");
            // A bill missing any of these three values is skipped silently rather than reported.
            if (!SWCObjectUtils.isEmpty(bizItemGroup) && !SWCObjectUtils.isEmpty(calPeriod)
                    && !SWCObjectUtils.isEmpty(handleType)) {
                String billType = entityDO.getString("billtype");
                // 单据类型为2或处理类型不为A的不需要校验
                if ("2".equals(billType) || !"A".equals(handleType)) {
                    continue;
                }
                // The keys are the item group id, the period number, the period type id and the
                // creating organization id of the item group.
                Map<String, Object> parameterMap = Maps.newHashMapWithExpectedSize(3);
                parameterMap.put("bizitemgroupid", bizItemGroup.getLong("id"));
                parameterMap.put("periodnumber", calPeriod.getString("number"));
                parameterMap.put("calperiodtype", calPeriod.getLong("periodtypeid"));
                parameterMap.put("org", entityDO.getLong("bizitemgroup.createorg.id"));
                Map<String, Object> queryPayNodeTime = HPDIServiceUtils.queryPayNodeTime(parameterMap);
                Object endTimeObj = queryPayNodeTime.get("endtime");
                Object startTimeObj = queryPayNodeTime.get("starttime");
                // No start and no end means no window is configured, so the bill passes.
                if (endTimeObj == null && startTimeObj == null) {
                    continue;
                }
                // A null bound leaves that side open. For example, with starttime tomorrow and
                // endtime null, only the before-start test is true and an error is added. Strict
                // comparisons let a time exactly equal to a bound pass.
                boolean isCurrentDateAfterNodeEndTime = endTimeObj != null && currentDate.after((Date) endTimeObj);
                boolean isCurrentDateBeforeNodeStartTime = startTimeObj != null && currentDate.before((Date) startTimeObj);
                if (isCurrentDateAfterNodeEndTime || isCurrentDateBeforeNodeStartTime) {
                    String msgNoLimit = HPDIResMgrOpPlugin.getMsgOfUnlimited();
                    // Missing bounds appear in the message as the localized unlimited text.
                    String startTimeStr = startTimeObj == null ? msgNoLimit :
                            SWCInteDateTimeUtil.formatTimeWithSystemZone((Date) startTimeObj);
                    String endTimeStr = endTimeObj == null ? msgNoLimit :
                            SWCInteDateTimeUtil.formatTimeWithSystemZone((Date) endTimeObj);
                    // The time zone number fills the third message argument, after the formatted
                    // start and end times.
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
