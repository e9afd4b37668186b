/*
 * Lets the user pick an accessed bill's form from a list. On creation, the entry grid is filled
 * with every visible, enabled `dhc_billaccessed` record. Each row's form name and id come from
 * `bos_formmeta`. Confirm returns the first selected row's form id and name to the parent and
 * closes the dialog.
 */
package kd.fi.dhc.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.dhc.constant.EntityField;

/**
 * @Description 获取报账单据可控表单列表
 */
public class FormListF7Plugin extends AbstractFormPlugin {
	
	private static final String FORM_ENTRY = "entryentity";
	
	private static final String FORM_NUMBER = "formnumber";
	
	private static final String FORM_NAME = "formname";
	
	private static final String FORM_ID = "formid";
	
	private static final String BTN_CONFIRM = "btn_confirm";
	
	private static final String IS_VISIBLE_TRUE = "1";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTN_CONFIRM);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// Both flags are compared with the text "1".
		QFilter filter = new QFilter("isvisible", "=", IS_VISIBLE_TRUE).and(new QFilter("enable", "=", IS_VISIBLE_TRUE));
		DynamicObjectCollection dyns = QueryServiceHelper.query("dhc_billaccessed", EntityField.buildSelectField("name", "accessedbill.id", "number", "accessedbillnew", "accessedbill", "accessedbill_id"), new QFilter[]{filter});
		// Existing rows are cleared first so refilling does not duplicate them.
		this.getModel().deleteEntryData(FORM_ENTRY);
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Rows are created in one batch between `beginInit` and `endInit`, then `updateView`
        // pushes them to the grid.
        model.beginInit();
        // Field order here must match the value order passed to `addRow`: number, name, id.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField(FORM_NUMBER, new Object[0]);
        vs.addField(FORM_NAME, new Object[0]);
        vs.addField(FORM_ID, new Object[0]);
        for (DynamicObject bill : dyns) {
        	//获取表单id
        	QFilter qFilter = new QFilter("id", "=", bill.getString("accessedbill.id"));
        	DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bos_formmeta", "id,name,number", new QFilter[]{qFilter});
        	String formName = null;
        	String formId = null;
			if (dynamicObject != null){
				formName = dynamicObject.getString("name");
				formId = dynamicObject.getPkValue().toString();
			}
			// Bills whose form metadata is missing or has no name get no row.
			if (StringUtils.isNotEmpty(formName)){
				vs.addRow(new Object[] { bill.getString("number"), formName, formId});
			}
		}
        model.batchCreateNewEntryRow(FORM_ENTRY, vs);
        model.endInit();
        this.getView().updateView(FORM_ENTRY);
	}
	/**
	 * @Description 绑定按钮事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key  = ((Control) evt.getSource()).getKey();
		if (BTN_CONFIRM.equalsIgnoreCase(key)){
			//确认按钮返回数据
			packageDataAndCloseView();
		}
	}
	
	/**
	 * @Description 处理数据都返回数据并关闭界面
	 */
	private void packageDataAndCloseView(){
		EntryGrid  entry = this.getView().getControl(FORM_ENTRY);
		int[] selectRows = entry.getSelectRows();
		// With no selection, the dialog stays open after the tip.
		if (selectRows.length == 0){
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "FormListF7Plugin_0",
	                "fi-dhc-formplugin",new Object[0]));
			return;
		}
		//得到选中行实体
		DynamicObject row = this.getModel().getEntryRowEntity(FORM_ENTRY, selectRows[0]);
		Map<String, String> returnMap = new HashMap<>(4);
		returnMap.put("formId", row.getString(FORM_ID));
		returnMap.put("formName", row.getString(FORM_NAME));
		this.getView().returnDataToParent(returnMap);
		this.getView().close();
	}
}
