/*
 * Builds the display parameters for opening one bill, given its form id and primary key, in a new
 * tab of the main page; one static call does the whole job and keeps no state between calls.
 */
package kd.fi.dhc.util;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 单据展示参数公共方法
 */
public class BillShowParameterUtil {

    /**
     * 获取在主页新页签打开业务单据的展示参数
     * @param formId 单据表单标识
     * @param pkid 单据pkid
     * @return 展示参数，formId或pkid为空时返回null
     */
    @SdkDeprecated
    public static BillShowParameter getBusBillShowParamter(String formId, Object pkid){
        if (!StringUtils.isBlank(formId) && !StringUtils.isBlank(pkid)){
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId(formId);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setPkId(pkid);
            return billShowParameter;
        }
        return null;
    }

}
