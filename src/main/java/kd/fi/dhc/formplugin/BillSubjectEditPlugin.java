/*
 * Edits a reporting subject whose number is built from its entry rows. The parent form passes
 * `entryName` and `entryNumber`, and may also pass serialized subject data. The real entity number
 * is resolved once through `dhc_billaccessed` and kept in the page cache under "entityNumber".
 * That value drives the property-tree popup and the display names shown for stored field marks.
 * Any edit to `pretext`, `posttext` or `rulefieldid`, or any row deletion, rebuilds `remark` by
 * joining the rows with "_". OK returns the id, the remark and the serialized entity to the
 * parent.
 */
package kd.fi.dhc.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.dhc.util.DynamicObjectSerializeUtil;

/**
 * @Description 报账主题编辑插件
 */
public class BillSubjectEditPlugin extends AbstractFormPlugin implements ItemClickListener {
    private static Log logger = LogFactory.getLog(BillSubjectEditPlugin.class);
    //报账主题分录
    private static final String T_DHC_SUBJECTENTRY_L = "t_dhc_subjectentry_l";
    /**
     * Separator placed between the pieces contributed by consecutive entry rows in `remark`.
     */
    private static final String SPLIT_CHAR = "_";

    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners("tbmain");
        //属性点击事件
        TextEdit rulefieldid = this.getControl("rulefieldid");
        // A button click on this text field reaches `click` with key "rulefieldid" and opens the
        // property tree.
        rulefieldid.addButtonClickListener(this);
        //取消
        Button cancel = this.getControl("cancel");
        cancel.addClickListener(this);
        //确定
        Button ok = this.getControl("ok");
        ok.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //父页面传参：1-报账单据名称，2-报账单据编码
        IDataModel model = getModel();
        String entryName = (String) this.getView().getFormShowParameter().getCustomParam("entryName");
        String entryNumber = (String) this.getView().getFormShowParameter().getCustomParam("entryNumber");
        // Without both parameters the form shows a tip and leaves `billname` and `billnumber`
        // unset.
        if (StringUtils.isBlank(entryName)||StringUtils.isBlank(entryNumber)){
            this.getView().showTipNotification( ResManager.loadKDString("未指定报账绑定单据。", "BillSubjectEditPlugin_0",
                    "fi-dhc-formplugin",new Object[0]));
            return;
        }
        model.setValue("billname", entryName);
        model.setValue("billnumber", entryNumber);
        //获取单据真实实体
        if(StringUtils.isBlank(this.getPageCache().get("entityNumber"))) {
            String entityNumber = getEntityNumber(entryNumber);
            this.getPageCache().put("entityNumber", entityNumber);
        }
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //字段变更
        IDataModel model = getModel();
        String propName  = e.getProperty().getName();
		// These are the three fields that make up `remark`, so any change to them rebuilds it.
		if ("pretext".equalsIgnoreCase(propName)||
				"posttext".equalsIgnoreCase(propName)||
				"rulefieldid".equalsIgnoreCase(propName)) {
			//设置主题
			setNumber(model);
		}
    }

    @Override
    public void click(EventObject evt) {
        Control c  = (Control)evt.getSource();
        IDataModel model = getModel();
        String key  = c.getKey();
        //父页面传参：1-报账单据名称，2-报账单据编码
        String entryName = (String) this.getView().getFormShowParameter().getCustomParam("entryName");
        String entryNumber = (String) this.getView().getFormShowParameter().getCustomParam("entryNumber");
        // When a parameter is missing, every button, cancel included, only shows the tip.
        if (StringUtils.isBlank(entryName)||StringUtils.isBlank(entryNumber)){
            this.getView().showTipNotification( ResManager.loadKDString("未指定报账绑定单据。", "BillSubjectEditPlugin_0",
                    "fi-dhc-formplugin",new Object[0]));
        }else {
            if ("rulefieldid".equals(key)){
                //弹出属性单
                getRuleShow(this.getPageCache().get("entityNumber"),entryName);
            }else if("cancel".equals(key)){
                this.getView().close();
            }else if("ok".equals(key)){
            	//保存-需要增加判断并赋值主键
                Long id = (Long) ((BillModel) model).getPKValue();
				if (id == null || id == 0L) {
					//生成主键
					id = DB.genLongId("dhc_billsubject");
					model.setValue("id", id);
				}
				// A remark never built is returned as empty text.
				String remark = Objects.toString(model.getValue("remark"), "");
				// Passing `true` includes the entry rows, so `subjectData` holds the whole
				// subject.
				DynamicObject subjectDo = model.getDataEntity(true);
				String subjectData = DynamicObjectSerializeUtil.serializeAll(subjectDo);
				Map<String, String> retMap = new HashMap<>(16);
				retMap.put("id", String.valueOf(id));
				retMap.put("number", remark);
				retMap.put("subjectData", subjectData);
				this.getView().returnDataToParent(retMap);
				this.getView().close();
            }
        }
    }

    /**
     * @Description 弹出单据属性单
     *
     */
    private void getRuleShow(String entryNumber,String entryName) {
        Map<String, Object> para = new HashMap<>(16);
        para.put("formId","dhc_proptree");
        FormShowParameter showParameter  = FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("entityKey", entryNumber);
        showParameter.setCustomParam("entityName", entryName);
        // The "propertyTree" action id sends the popup's result to `closedCallBack`.
        CloseCallBack closeCallBack  = new CloseCallBack(this, "propertyTree");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }
    
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        IDataModel model  = getModel();
        // Rebuilds the remark so the deleted row's piece no longer appears.
        setNumber(model);
    }
    
    /**
     * Builds each row's piece as pretext, then rule field, then posttext, skipping blanks, and
     * joins rows with "_". `remark` is set on every pass, so the last pass decides it. Example:
     * row 0 ("A", "amount", "") and row 1 (all blank) produce "Aamount_", which the trailing trim
     * turns into "Aamount". Only one trailing "_" is removed.
     */
    private void setNumber(IDataModel model) {
        StringBuilder appendnumber  = new StringBuilder();
        int size  = model.getEntryRowCount("entryentity");
        // With no rows the loop never runs, so `remark` is cleared here.
        if (size==0) {
            model.setValue("remark", null);
        }
        for (int i=0;i<size;i++) {
            if (i!=0) {
                appendnumber.append(SPLIT_CHAR);
            }
            ILocaleString pretext  = (ILocaleString)model.getValue("pretext", i);
            ILocaleString posttext  = (ILocaleString) model.getValue("posttext",i);
            // Assumes `pretext` and `posttext` hold locale-string objects for every row.
            if (StringUtils.isNotBlank(pretext.getLocaleValue())) {
                appendnumber.append(pretext.getLocaleValue());
            }
            String rulefieldid  = (String) model.getValue("rulefieldid",i);
            if (StringUtils.isNotBlank(rulefieldid)) {
                appendnumber.append(rulefieldid);
            }
            if (StringUtils.isNotBlank(posttext.getLocaleValue())) {
                appendnumber.append(posttext.getLocaleValue());
            }
            String oldappendnumber  = appendnumber+"";
            String newappendnumber;
            if (oldappendnumber.endsWith(SPLIT_CHAR)) {
                newappendnumber  = oldappendnumber.substring(0,oldappendnumber.length()-1);
            }else {
                newappendnumber  = oldappendnumber;
            }
            model.setValue("remark", newappendnumber);
        }
    }
    
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing skips the unsaved-changes check; data leaves the form only through OK's returned
        // map.
        e.setCheckDataChange(false);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        IDataModel model = getModel();
        // Return data is null when the popup closes without a choice, and the row is then left as
        // it was.
        if ("propertyTree".equalsIgnoreCase(e.getActionId())&&e.getReturnData()!=null) {
            Map<String, String> ret  = (Map<String, String>)e.getReturnData();
            // The chosen alias goes to the current entry row, and the property key is kept in
            // `mark` for later display-name lookup.
            int index  = model.getEntryCurrentRowIndex("entryentity");
            model.setValue("rulefieldid", ret.get("alias"),index);
            //标记mark
            model.setValue("mark", ret.get("mark"), index);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        IDataModel model = getModel();
        String entryNumber = (String) this.getView().getFormShowParameter().getCustomParam("entryNumber");
        if (StringUtils.isBlank(this.getPageCache().get("entityNumber"))){
            String entityNumber = getEntityNumber(entryNumber);
            this.getPageCache().put("entityNumber", entityNumber);
        }
        //主题数据不为空，更新单据数据
        String subjectStr  = (String) this.getView().getFormShowParameter().getCustomParam("cacheSubjectData");
        // `cacheSubjectData` is what OK returned earlier, so reopening restores the entry rows and
        // remark.
        if (StringUtils.isNotBlank(subjectStr)) {
            DynamicObjectType dt=EntityMetadataCache.getDataEntityType("dhc_billsubject");
            DynamicObject subjectDo  = DynamicObjectSerializeUtil.deserializeAll(subjectStr, dt);
            if (subjectDo!=null) {
				model.getDataEntity(true).set("entryentity", subjectDo.get("entryentity"));
				model.setValue("remark", subjectDo.get("remark"));
            }
        }
        //将标记中文赋值字段
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        // For each row, replaces the shown `rulefieldid` with the display name derived from its
        // stored `mark`; rows whose name cannot be resolved keep their value.
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject dynamicObject = entryentity.get(i);
            String displayName = getMarkDisplayName(this.getPageCache().get("entityNumber"),dynamicObject.getString("mark"));
            if (StringUtils.isNotEmpty(displayName)){
                model.setValue("rulefieldid", displayName, i);
            }

        }
    }
    /**
     * @Description 获取标记的中文值
     *
     */
    private String getMarkDisplayName(String billType, String paramNumber) {
    	// Runs the entity lookup again on the given number; when no `dhc_billaccessed` row
    	// matches, the number comes back unchanged. A mark with "." is split. The first part's
    	// display name is always used, and the second part's display name from the base entity is
    	// appended only when the first part is a basedata property. For example, "currency.name"
    	// gives "Currency.Name". A missing property, or a row with no mark, returns null.
    	logger.info("getMarkDisplayName billType={},paramNumber={}", billType,paramNumber);
        String entityNumber = getEntityNumber(billType);
        if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(paramNumber)){
            return null;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        if(null==entityType){
            return null;
        }
        if (paramNumber.contains(".")) {
            String[] split  = StringUtils.split(paramNumber, ".");
            StringBuilder stringBuilder = new StringBuilder();
            DynamicProperty propDynamicProperty  = entityType.getProperty(split[0]);
            if (propDynamicProperty == null||propDynamicProperty.getDisplayName()==null) {
                return null;
            }
            stringBuilder.append(propDynamicProperty.getDisplayName().getLocaleValue());
            if (propDynamicProperty instanceof BasedataProp) {
                stringBuilder.append(".");
                BasedataProp basedataProp = (BasedataProp) propDynamicProperty;
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(basedataProp.getBaseEntityId());
                stringBuilder.append(dataEntityType.getProperty(split[1]).getDisplayName().getLocaleValue());
            }
            return stringBuilder.toString();
        }
        DynamicProperty propDynamicProperty  = entityType.getProperty(paramNumber);
        if (propDynamicProperty==null) {
            return null;
        }
        return propDynamicProperty.getDisplayName().getLocaleValue();
    }
    /**
     * @Description 获取报账单据真实实体
     *
     */
    private String getEntityNumber(String billType) {
        // Takes `accessedbillnew.number` from the first matching `dhc_billaccessed` row, or falls
        // back to the given number when none match.
        QFilter qFilter = new QFilter("number", "=",billType);
        DynamicObjectCollection query = QueryServiceHelper.query("dhc_billaccessed", "accessedbillnew.number", new QFilter[]{qFilter});
        if (query.size()>0){
            return query.get(0).getString("accessedbillnew.number");
        }else {
            return billType;
        }
    }
}
