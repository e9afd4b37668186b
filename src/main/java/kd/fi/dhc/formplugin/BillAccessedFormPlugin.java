/*
 * Configures a record that points at a target business object (accessedbillnew), one of its
 * layouts (accessedbill), one of its basedata or combo fields (datasourcefield) and a set of
 * chosen values for that field. Choosing the target object reads its form metadata to fill the
 * field combo and the form's lookup maps, and picking a field copies its type and name into the
 * model and enables the value box. Clicking the value box opens either a multi-select list of the
 * field's basedata entity or the dhc_selectvalue dialog. closedCallBack then writes the chosen
 * names into datasourcefieldvalue and their keys into value, each followed by ";".
 */
package kd.fi.dhc.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;

public class BillAccessedFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener{
    /**
     * Field key to "BasedataProp" or "ComboProp"; replaced by each queryComboItem call and read
     * when datasourcefield changes to set datasourcefieldtype.
     */
    private Map<String,String> fieldPropMap=new HashMap<>(16);
    /**
     * Field key to the base entity id of a basedata field, used in click as the bill form id of
     * the list to open.
     */
    private Map<String,String> baseEntityMap=new HashMap<>(16);
    /**
     * Field key to its display name; setDataSourceField only adds to it, and it is emptied only
     * when the target object is cleared or switched.
     */
    private Map<String, LocaleString> dataSourceFieldMap=new HashMap<>(16);

    @Override
    public void registerListener(EventObject e) {
        // Hooks the layout field's F7 so beforeF7Select can filter it, and the value text box's
        // button so clicks reach click().
        super.registerListener(e);

        //获取拟操作对象值
        BasedataEdit accessedBill = (BasedataEdit) this.getControl("accessedbill");
        //注册操作对象值拟操作对象值放开事件
        accessedBill.addBeforeF7SelectListener(this);

        TextEdit dataSourceFieldValue = (TextEdit) this.getControl("datasourcefieldvalue");
        dataSourceFieldValue.addButtonClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        if("accessedbillnew".equalsIgnoreCase(propName)){
            // 拟业务对象被修改
            ComboEdit edit=(ComboEdit)this.getControl("datasourcefield");
            // Only the first change-set entry is read; blank old or new values are treated as
            // null.
            DynamicObject oldValue=StringUtils.isBlank(e.getChangeSet()[0].getOldValue())?null:(DynamicObject)e.getChangeSet()[0].getOldValue();
            DynamicObject newValue=StringUtils.isBlank(e.getChangeSet()[0].getNewValue())?null:(DynamicObject)e.getChangeSet()[0].getNewValue();
            // Resets when the object is cleared or switched between two different primary keys; a
            // first assignment (old null, new X) skips the reset, while X to Y wipes the layout,
            // field, values and combo options.
            if(newValue==null || (oldValue!=null && !oldValue.getPkValue().toString().equals(newValue.getPkValue().toString()))){
                // 原始对象存在  原始对象主键和新对象主键都不一致
                //设置拟操作对象
                getModel().setValue("accessedbill",null);
                //清空源字段
                getModel().setValue("datasourcefield",null);
                getModel().setValue("datasourcefieldvalue",null);
                edit.setComboItems(new ArrayList<>());
                dataSourceFieldMap=new HashMap<>(16);
                //设值框不可用
                this.getView().setEnable(false,"datasourcefieldvalue");
            }
            if(newValue!=null){
                //设置的不为null
                String entityNumber=newValue.getString("number");
                // The first layout returned for the form number becomes the default accessedbill.
                List<Map<String, Object>> layouts=BillTypeServiceHelper.getBillLayoutByFormId(entityNumber);
                getModel().setValue("accessedbill",layouts.get(0).get("id"));
                //设置下拉框
                setDataSourceField(entityNumber,edit);
            }
        }else if("datasourcefield".equalsIgnoreCase(propName)){
            String oldValue=StringUtils.isBlank(e.getChangeSet()[0].getOldValue())?null:(String)e.getChangeSet()[0].getOldValue();
            String newValue=StringUtils.isBlank(e.getChangeSet()[0].getNewValue())?null:(String)e.getChangeSet()[0].getNewValue();
            // Same reset rule as for the target object: clearing or switching the field wipes the
            // display text, stored keys and name, because values chosen for one field mean nothing
            // for another.
            if(newValue==null || (oldValue!=null && !oldValue.equals(newValue))){
                getModel().setValue("datasourcefieldvalue","");
                getModel().setValue("value","");
                getModel().setValue("datasourcefieldname","");
            }
            if(StringUtils.isBlank(newValue)){
                //新值为空,值不可用
                this.getView().setEnable(false,"datasourcefieldvalue");
                getModel().setValue("datasourcefieldtype","");
                getModel().setValue("datasourcefieldvalue","");
                getModel().setValue("value","");
                getModel().setValue("datasourcefieldname","");
            }else{
                this.getView().setEnable(true,"datasourcefieldvalue");
                // Type and name come from the maps filled by setDataSourceField for the current
                // target object; a key missing from them yields null.
                getModel().setValue("datasourcefieldtype",fieldPropMap.get(newValue));
                getModel().setValue("datasourcefieldname",dataSourceFieldMap.get(newValue));
            }
        }else if("accessedbill".equalsIgnoreCase(propName)){
            // The record's name is filled from the layout only while it is still empty, so a name
            // already entered is kept.
            if(StringUtils.isBlank(((OrmLocaleValue)getModel().getValue("name")).getLocaleValue())){
                DynamicObject newValue=StringUtils.isBlank(e.getChangeSet()[0].getNewValue())?null:(DynamicObject)e.getChangeSet()[0].getNewValue();
                if(newValue!=null){
                    getModel().setValue("name",newValue.get("name"));
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {//拟新操作对象
        Object source = beforeF7SelectEvent.getSource();
        if (!(source instanceof BasedataEdit)) {
            return;
        }
        BasedataEdit bd = (BasedataEdit)source;
        String key = bd.getKey();
        // custom filter
        List<QFilter> qFilters = beforeF7SelectEvent.getCustomQFilters();
        if(StringUtils.equals(key,"accessedbill")){
            //取拟新操作对象的值
            Object value=getModel().getValue("accessedbillnew");
            if(value!=null){
                //拟新操作对象存在
                String number=((DynamicObject)value).getString("number");
                // q1 获取此新操作的对象
                QFilter q1 = new QFilter("number","=",number);
                //form metadata info
                DynamicObject formData = BusinessDataServiceHelper.loadSingle("bos_formmeta",
                        "id, number,name, basedatafield", new QFilter[]{q1});
                if(formData!=null){
                    //表单元数据存在
                    String layoutEntityId=formData.getDynamicObject("basedatafield").getString("id");

                    //q2 获取此新操作对象的子页面
                    QFilter q2 = QFilter.of("id <> basedatafield")
                            .and(new QFilter("basedatafield", "=", layoutEntityId))
                            .and(new QFilter("modeltype", "=", "BillFormModel"))
                            .and(new QFilter("type","!=","2"));

                    // q1 or q2 is added to the F7's custom filters, so both the form itself and
                    // its layouts stay selectable.
                    qFilters.add(q1.or(q2));
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Combo options are not kept with the record, so when an existing record is shown they are
        // rebuilt from the stored target object, which also refills the maps that click and
        // propertyChanged read.
        DynamicObject entityNew=(DynamicObject)getModel().getValue("accessedbillnew");
        if(entityNew!=null) {
            //拟新对象存在  取拟新对象
            ComboEdit edit=(ComboEdit)this.getControl("datasourcefield");
            //设置改变字段下拉框
            setDataSourceField(entityNew.getString("number"),edit);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control=(Control)evt.getSource();
        String key=control.getKey();
        if("datasourcefieldvalue".equals(key)){
            // 点击改变值文本
            String typeValue=getModel().getValue("datasourcefieldtype").toString();
            if("BasedataProp".equals(typeValue)){
                String field=getModel().getValue("datasourcefield").toString();
                String baseEntity=baseEntityMap.get(field);
                // Opens the bos_listf7 list of the field's base entity as a 1000x600 modal in
                // lookup, multi-select mode; the result arrives in closedCallBack under
                // "selectBaseEntity".
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setFormId("bos_listf7");
                listShowParameter.setBillFormId(baseEntity);
                listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                StyleCss styleCss = new StyleCss();
                styleCss.setHeight("600px");
                styleCss.setWidth("1000px");
                listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
                listShowParameter.setLookUp(true);//设置查找模式和多选
                listShowParameter.setMultiSelect(true);
                listShowParameter.setCloseCallBack(new CloseCallBack(this, "selectBaseEntity"));

                String value=getModel().getValue("value").toString();
                if(StringUtils.isNotBlank(value)){
                    //值不为空,设置默认选中
                    listShowParameter.setSelectedRows(value.split(";"));
                }
                getView().showForm(listShowParameter);
            }else if("ComboProp".equals(typeValue)){
                //下拉类型
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("dhc_selectvalue");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // Passes the target form number, the field key and the stored keys as custom
                // params; the result arrives under "selectDropDownList".
                formShowParameter.setCustomParam("entityNumber",((DynamicObject)getModel().getValue("accessedbillnew")).getString("number"));
                formShowParameter.setCustomParam("field",getModel().getValue("datasourcefield"));
                formShowParameter.setCustomParam("value",getModel().getValue("value"));
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "selectDropDownList"));
                getView().showForm(formShowParameter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId=event.getActionId();
        if("selectBaseEntity".equals(actionId)){
            //基础资料选择
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)event.getReturnData();
            // A null or empty return leaves the stored values untouched. Rows (101,"A") and
            // (102,"B") give text "A;B;" and value "101;102;", in selection order.
            if(returnData!=null && returnData.size()>0){
                StringBuilder valueList=new StringBuilder();
                StringBuilder textList=new StringBuilder();
                for(int i=0;i<returnData.size();i++){
                    ListSelectedRow listSelectedRow=returnData.get(i);
                    textList.append(listSelectedRow.getName()).append(";");
                    valueList.append(listSelectedRow.getPrimaryKeyValue().toString()).append(";");
                }
                this.getModel().setValue("datasourcefieldvalue",textList.toString());
                this.getModel().setValue("value",valueList.toString());
            }
        }else if("selectDropDownList".equals(actionId)){
            //下拉类型
            HashMap<String,String> returnData = (HashMap<String, String>)event.getReturnData();
            if(returnData!=null){
                this.getModel().setValue("datasourcefieldvalue",returnData.get("text"));
                this.getModel().setValue("value",returnData.get("value"));
            }
        }
    }

    /**
     * 查找下拉项
     * @param entityNumber formNumber
     */
    private Map<String,LocaleString> queryComboItem(String entityNumber){
        Map<String,LocaleString> result=new HashMap<>();
        //初始化全局属性
        fieldPropMap=new HashMap<>(16);
        baseEntityMap=new HashMap<>(16);
        String id = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        EntityMetadata metadata = (EntityMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
        formMeta.bindEntityMetadata(metadata);
        List<ControlAp<?>> items = formMeta.getItems();
        for(ControlAp<?> item:items){
            if(item instanceof FieldAp){
                if(((FieldAp) item).getField() instanceof BasedataField){
                    //基础资料字段
                    result.put(item.getKey(),item.getName());
                    fieldPropMap.put(item.getKey(),"BasedataProp");
                    //获取基础资料的ID
                    String baseEntityId=getBaseEntityId(entityNumber,item.getKey());
                    baseEntityMap.put(item.getKey(),baseEntityId);
                }else if(((FieldAp) item).getField() instanceof ComboField){
                    //下拉类型字段
                    result.put(item.getKey(),item.getName());
                    fieldPropMap.put(item.getKey(),"ComboProp");
                }
            }
        }
        return result;
    }

    /**
     * 设置改变字段
     * @param entityNumber formNumber
     * @param edit comboEdit
     */
    private void setDataSourceField(String entityNumber, ComboEdit edit) {
        //查找出所有下拉项
        Map<String,LocaleString> comboItemMap = queryComboItem(entityNumber);
        List<ComboItem> items=new ArrayList<>(16);
        Iterator<Map.Entry<String,LocaleString>> iterator=comboItemMap.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String,LocaleString> next=iterator.next();
            items.add(new ComboItem(next.getValue() , next.getKey()));
            dataSourceFieldMap.put(next.getKey(),next.getValue());
        }
        edit.setComboItems(items);
    }

    /**
     * 获取基础资料的Id
     * @param entityNumber formNumber
     * @param field field Number
     * @return basedataId
     */
    private String getBaseEntityId(String entityNumber,String field){
        String baseEntityId="";
        MainEntityType dataEntityType= EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String,IDataEntityProperty> allFields=dataEntityType.getAllFields();
        Iterator<Map.Entry<String,IDataEntityProperty>> iterator=allFields.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String,IDataEntityProperty> next=iterator.next();
            IDataEntityProperty value=next.getValue();
            if(value instanceof BasedataProp && field.equals(value.getName())){
                baseEntityId=((BasedataProp)value).getBaseEntityId();
            }
        }
        return baseEntityId;
    }
}
