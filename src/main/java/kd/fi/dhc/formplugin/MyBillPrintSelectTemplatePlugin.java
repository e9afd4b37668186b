/*
 * Template picker for printing a single bill. afterCreateNewData shows the caption passed in and
 * fills the selecttemplate combo with the templates cached for the given formId. The confirm
 * button then builds a print preview of that bill with the chosen template. On success it notifies
 * and refreshes the parent view, opens the generated PDF, and closes itself. On a blank selection
 * or a blank preview URL it stays open and shows a tip.
 */
package kd.fi.dhc.formplugin;

import java.util.Collections;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.fi.dhc.helper.BillPrintServiceHelper;
import kd.fi.dhc.mircoservice.pojo.dto.mybillprint.PrintSettingInfo;
import kd.fi.dhc.mircoservice.pojo.dto.mybillprint.PrintTplInfo;

/**
 * @Description 选择单据模板
 */
public class MyBillPrintSelectTemplatePlugin extends AbstractFormPlugin {

    /**
     * Prefix passed to the helper as the cache key for the form's templates.
     */
    private static final String TEMPLATE_CACHE_KEY = "TEMPLATE_CACHE_KEY_";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnconfilm is registered, and click matches it by the same key.
        this.addClickListeners("btnconfilm");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = getView();
        String formId = (String)view.getFormShowParameter().getCustomParam("formId");
        String text = (String)view.getFormShowParameter().getCustomParam("text");

        // Without a formId the combo is left empty and only a message is shown.
        if (StringUtils.isBlank(formId)) {
            this.getView().showMessage(ResManager.loadKDString("单据标识为空","MyBillPrintSelectTemplatePlugin_0","fi-dhc-formplugin"));
        } else {
            Label label = this.getControl("labelap");
            label.setText(text);
            //获取表单可用模板
            Map<String, String> cacheTemplates = BillPrintServiceHelper.getCacheTemplates(view, TEMPLATE_CACHE_KEY, formId);
            //设置下拉框初始化值
            BillPrintServiceHelper.initDefaultCombo(view,"selecttemplate",cacheTemplates);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button btn = (Button) evt.getSource();
        IFormView view = this.getView();
        IFormView parentView = view.getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        String formId = (String)view.getFormShowParameter().getCustomParam("formId");
        // formId and billId come from the custom params set by the opener; billId must be a Long.
        long billId = (Long) view.getFormShowParameter().getCustomParam("billId");

        if ("btnconfilm".equals(btn.getKey())) {
            Object selecttemplate = getModel().getValue("selecttemplate");
            // Concatenating with "" turns null into the text "null", hence the separate isNull
            // check.
            String templateId = selecttemplate +"";
            if (Objects.isNull(selecttemplate) || StringUtils.isBlank(templateId)) {
                view.showTipNotification(ResManager.loadKDString("请选择模板","MyBillPrintSelectTemplatePlugin_1", "bos-noteprint"));
                return;
            }
            //打印预览
            PrintSettingInfo printSettingInfo = BillPrintServiceHelper.getTplSettingInfo(formId);
            // Print settings come from the form, while the template number is looked up from the
            // chosen id and decides whether the new template kind applies.
            String tplNum = BillPrintServiceHelper.getTplNumById(templateId);
            //获得模板类型
            Boolean newTpl = BosPrintServiceHelper.isNewTpl(tplNum);
            PrintTplInfo printTplInfo = new PrintTplInfo(templateId,tplNum,newTpl);

            // The single bill id is wrapped in a list for the helper.
            String pdfURL = BillPrintServiceHelper.getPrintPreviewURL(printSettingInfo, printTplInfo, formId, Collections.singletonList(billId), view);
            if (StringUtils.isBlank(pdfURL)) {
                view.showTipNotification(ResManager.loadKDString("打印预览失败","MyBillPrintSelectTemplatePlugin_2","fi-dhc-formplugin"));
                return;
            }
            //前端弹框提醒
            parentView.showSuccessNotification(ResManager.loadKDString("打印成功","MyBillPrintSelectTemplatePlugin_3","fi-dhc-formplugin"));
            //更新列表查询
            view.sendFormAction(parentView);
            //打开生成的PDF
            BillPrintServiceHelper.openForm(view,view.getParentView(),pdfURL);
            // Closes only after the parent has been notified and refreshed and the PDF form has
            // been opened.
            view.close();
        }
    }

}
