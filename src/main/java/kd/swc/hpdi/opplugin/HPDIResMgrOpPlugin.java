/*
 * Builds the localized prompt texts used by the data-integration operation validators and plugins.
 * Each static method loads one text from the resource store by key and project name. The
 * parameterless methods return that text as loaded, while the row-level methods fill in the row
 * index and names with MessageFormat.
 */
package kd.swc.hpdi.opplugin;

import java.text.MessageFormat;

import kd.bos.dataentity.resource.ResManager;

/**
 * 数据集成操作插件多语言提示
 */
public class HPDIResMgrOpPlugin {

    /**
     * String.format gets no arguments here, so the loaded text comes back unchanged as long as it
     * holds no % sign; the same holds for the parameterless methods below.
     */
    public static String getMsgOfPleaseAddBizData(){
        return String.format(ResManager.loadKDString("请先添加业务数据再提交。", "BizDataBillSaveValidator_0","swc-hpdi-opplugin", new Object[0]));
    }

    public static String getMsgOfCanBeSubmittedForStorage(){
        return String.format(ResManager.loadKDString("只可提交审批状态为“暂存”或“待重新提交”的单据。", "BizDataBillSubmitValidator_0","swc-hpdi-opplugin", new Object[0]));
    }

    public static String getMsgOfCanBeSubmittedAndEffertForStorage(){
        return String.format(ResManager.loadKDString("只可提交并生效审批状态为“暂存”、“待重新提交”的单据。", "BizDataBillSaveValidator_1","swc-hpdi-opplugin", new Object[0]));
    }

    public static String getMsgOfUnlimited(){
        return String.format(ResManager.loadKDString("不限制", "BizDataEntrySaveValidator_01","swc-hpdi-opplugin", new Object[0]));
    }

    /**
     * The {0}, {1} and {2} placeholders are left unfilled, because String.format ignores braces,
     * so the caller has to substitute them, for example with MessageFormat.
     */
    public static String getMsgOfNotInPayNodeTime(){
        return String.format(ResManager.loadKDString("当前时间不在时间窗口范围内 {0}~{1}（{2}），请调整提报类型为“例外提报”。", "BizDataEntrySaveValidator_00", "swc-hpdi-opplugin", new Object[0]));
    }

    /**
     * Unlike the other texts, this key is looked up under the swc-hpdi-formplugin project name.
     */
    public static String getMsgOfTransSalaryProcess(){
        return String.format(ResManager.loadKDString("推送算薪已完成，请点击“刷新”查看业务数据处理状态。", "BizDataCalSalaryOp_0", "swc-hpdi-formplugin", new Object[0]));
    }

    /**
     * 业务项目状态不有效
     */
    public static String getMsgOfBizItemNotValid(Integer rowIndex, String itemName) {
        // MessageFormat renders the Integer row index with the locale's number format, so row 1234
        // shows as 1,234 in an English locale; a null itemName prints as null.
        return MessageFormat.format(ResManager.loadKDString("“业务数据”第{0}行，业务项目“{1}”不是有效状态。", "BizDataEntrySaveValidator_34", "swc-hpdi-opplugin", new Object[0]), rowIndex, itemName);
    }

    /**
     * 业务项目在提报申请单的算发薪管理组织下不可使用
     */
    public static String getMsgOfBizItemNoPerm(Integer rowIndex, String itemName) {
        return MessageFormat.format(ResManager.loadKDString("“业务数据”第{0}行，业务项目“{1}”在提报申请单的算发薪管理组织下不可使用。", "BizDataEntrySaveValidator_42", "swc-hpdi-opplugin", new Object[0]), rowIndex, itemName);
    }

    /**
     * 提报维度为必录
     */
    public static String getMsgOfBizDataDimMustInput(Integer rowIndex) {
        // Only {0} is in this pattern, so only rowIndex is passed; the curly quotation marks are
        // not MessageFormat quote characters and print as they stand.
        return MessageFormat.format(ResManager.loadKDString("“业务数据”第{0}行，提报维度为必录，请按要求填写。", "BizDataEntrySaveValidator_41", "swc-hpdi-opplugin", new Object[0]), rowIndex);
    }

    /**
     * 提报维度不在权限范围内
     */
    public static String getMsgOfBizDataDimNoPerm(Integer rowIndex, String bizDataDimName) {
        // {0} is the row index and {1} the dimension name; the same formatting rules apply to the
        // method below.
        return MessageFormat.format(ResManager.loadKDString("“业务数据”第{0}行，提报维度“{1}”不在您的权限范围内。", "BizDataEntrySaveValidator_43", "swc-hpdi-opplugin", new Object[0]), rowIndex, bizDataDimName);
    }

    /**
     * 提报维度不是有效状态
     */
    public static String getMsgOfBizDataDimInValid(Integer rowIndex, String bizDataDimName) {
        return MessageFormat.format(ResManager.loadKDString("“业务数据”第{0}行，提报维度“{1}”不是有效状态。", "BizDataEntrySaveValidator_44", "swc-hpdi-opplugin", new Object[0]), rowIndex, bizDataDimName);
    }

}
