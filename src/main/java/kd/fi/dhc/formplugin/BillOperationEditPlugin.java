/*
 * Configures, for one chosen entity, which operations trigger data synchronization and which
 * dhc_billaccessed records belong to it. Choosing the entity field resets dependent fields, stores
 * the entity object id in innerid, and fills in the default operations. It also binds the matching
 * dhc_billaccessed record and lists all such records in the entry. Clicking the operation name
 * field opens dhc_operationlist, and that form's return replaces the comma-joined operation names
 * and numbers. After a successful save, a data-synchronization rule set is written from the
 * operation numbers, and a dhc_billdatainit record is added for each entry row that has none. F7
 * lookups are narrowed with filters built from dhc_billaccessed and the current entry rows.
 */
package kd.fi.dhc.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.dhc.enums.OperationRuleEnum;
import kd.fi.dhc.formplugin.util.MetaDataUtil;

/**
 * @desc: 接入单据管理单据编辑界面插件
 */
public class BillOperationEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Form id of the operation picker opened by openOperationList.
     */
    private static final String DHC_OPERATION_LIST = "dhc_operationlist";

    private static final String FIELD_ENTITY = "entity";

    private static final String FIELD_OPERATION_NAME = "operationname";

    private static final String FIELD_OPERATION_NUMBER = "operationnumber";

    /**
     * Action id of the picker's close callback; closedCallBack uses it to recognise the picker's
     * return.
     */
    private static final String CALL_BACK_OPERATION_LIST = "callBackOperationList";

    /**
     * These five operation numbers are the defaults spliceOpNameAndNumber keeps, compared
     * case-insensitively.
     */
    private static final String OP_DELETE = "delete";

    private static final String OP_SAVE = "save";

    private static final String OP_SUBMIT = "submit";

    private static final String OP_SUBMIT_AND_NEW = "submitandnew";

    private static final String OP_UNSUBMIT = "unsubmit";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // A click on the operationname field opens the operation picker. Both F7 fields send their
        // lookups through beforeF7Select below.
        addClickListeners(new String[]{FIELD_OPERATION_NAME});
        BasedataEdit billaccessed = (BasedataEdit)this.getControl("billaccessed");
        billaccessed.addBeforeF7SelectListener(this);
        BasedataEdit entity = (BasedataEdit)this.getControl("entity");
        entity.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        //操作
        if (FIELD_OPERATION_NAME.equals(key)) {
            // The picker lists the operations of the chosen entity, so an entity must be chosen
            // first; otherwise only a tip is shown.
            DynamicObject bindBill = (DynamicObject) this.getModel().getValue(FIELD_ENTITY);
            if (bindBill == null) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("请先选择接入单据。", "BillOperationEditPlugin_0",
                                "fi-dhc-formplugin", new Object[]{}));
            } else {
                openOperationList(bindBill.getString("number"));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (CALL_BACK_OPERATION_LIST.equals(actionId)) {
            // Each map carries operationName and operationNumber. A null or empty return, for
            // example when the picker is closed without a choice, leaves the fields unchanged.
            List<Map<String, String>> returnData = (List<Map<String, String>>) event.getReturnData();
            if (returnData == null || returnData.isEmpty()) {
                return;
            }
            StringBuilder operationName = new StringBuilder();
            StringBuilder operationNumber = new StringBuilder();
            for (Map<String, String> dataMap : returnData) {
                // The separator goes into both builders at once, so names and numbers stay
                // aligned. For example, the pairs (Save, save) and (Submit, submit) give "Save,
                // Submit" and "save, submit".
                if (operationName.length() > 0) {
                    operationName.append(", ");
                    operationNumber.append(", ");
                }
                operationName.append(dataMap.get("operationName"));
                operationNumber.append(dataMap.get("operationNumber"));
            }
            this.getModel().setValue(FIELD_OPERATION_NAME, operationName.toString());
            this.getModel().setValue(FIELD_OPERATION_NUMBER, operationNumber.toString());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        Object source = event.getSource();

        // Runs only after a successful Save. The rule set is written before the init records.
        if (source instanceof Save && event.getOperationResult().isSuccess()) {
            saveOpBizRule();
            addDataInitRecord();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        if (FIELD_ENTITY.equalsIgnoreCase(propName)) {
            DynamicObject billEntity = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject billEntityOld = (DynamicObject) e.getChangeSet()[0].getOldValue();
            // Resets when either value is empty or the primary keys differ, so picking the same
            // entity again keeps the existing fields. The cache is updated and the grid refreshed
            // so the cleared entry shows before it is refilled.
            if (billEntity == null || billEntityOld == null || !billEntity.getPkValue().toString().equals(billEntityOld.getPkValue().toString())) {
                this.getModel().setValue(FIELD_OPERATION_NAME, null);
                this.getModel().setValue(FIELD_OPERATION_NUMBER, null);
                this.getModel().setValue("bindbill", null);
                this.getModel().deleteEntryData("entryentity");
                this.getModel().updateCache();
                this.getView().updateView("entryentity");
            }
            if (billEntity != null) {
                String entityNumber = billEntity.getString("number");
                // The result is dereferenced directly, so the chosen entity needs a
                // bos_entityobject record. Its primary key goes into innerid, which
                // addDataInitRecord later writes as the bill.
                DynamicObject formDyo = BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject",
                        new QFilter[]{new QFilter("number", "=", entityNumber)});
                this.getModel().setValue("innerid", formDyo.getPkValue());
                // Overwrites the operation fields with the defaults the entity supports. If the
                // entity has no operations at all, the fields keep whatever they held.
                spliceOpNameAndNumber(entityNumber);
                DynamicObject single = BusinessDataServiceHelper.loadSingle("dhc_billaccessed",
                        new QFilter[]{new QFilter("number", "=", entityNumber)});
                this.getModel().setValue("bindbill", single);
                // Appends one entry row for each dhc_billaccessed record linked to this entity
                // number.
                setEntry(entityNumber);
            }
        }
    }

    private void openOperationList(String entityNumber) {
        // If the entity has no operations, a tip is shown and no picker opens.
        List<Map<String, Object>> opList = EntityMetadataCache.getDataEntityOperate(entityNumber);
        if (opList.isEmpty()) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("此单据未绑定操作。", "BillOperationEditPlugin_1",
                            "fi-dhc-formplugin", new Object[]{}));
        } else {
            FormShowParameter param = new FormShowParameter();
            param.setFormId(DHC_OPERATION_LIST);
            //设置弹窗方式
            param.getOpenStyle().setShowType(ShowType.NonModal);
            //传递参数
            param.setCustomParam("entityNumber", entityNumber);
            // The current comma-joined numbers are passed so the picker can show the existing
            // choice.
            String selectedOperation = (String) this.getModel().getValue(FIELD_OPERATION_NUMBER);
            param.setCustomParam("selectedOperation", selectedOperation);
            CloseCallBack closeCallBack = new CloseCallBack(this, CALL_BACK_OPERATION_LIST);
            param.setCloseCallBack(closeCallBack);
            //打开页面
            this.getView().showForm(param);
        }
    }

    private void spliceOpNameAndNumber(String entityNumber) {
        // Keeps only the five default numbers, in metadata order. An entity with save, submit and
        // audit yields "save, submit" and the matching captions; audit is dropped. If none match,
        // both fields become empty strings.
        List<ComboItem> operationList = MetaDataUtil.getEntityOperationList(entityNumber);
        if (operationList.isEmpty()) {
            return;
        }
        StringBuilder operationName = new StringBuilder();
        StringBuilder operationNumber = new StringBuilder();
        for (ComboItem operation : operationList) {
            String number = operation.getValue();
            if (OP_DELETE.equalsIgnoreCase(number) || OP_SAVE.equalsIgnoreCase(number)
                    || OP_SUBMIT.equalsIgnoreCase(number) || OP_SUBMIT_AND_NEW.equalsIgnoreCase(number)
                    || OP_UNSUBMIT.equalsIgnoreCase(number)) {
                if (operationName.length() > 0) {
                    operationName.append(", ");
                }
                operationName.append(operation.getCaption());
                if (operationNumber.length() > 0) {
                    operationNumber.append(", ");
                }
                operationNumber.append(number);
            }
        }
        this.getModel().setValue(FIELD_OPERATION_NAME, operationName.toString());
        this.getModel().setValue(FIELD_OPERATION_NUMBER, operationNumber.toString());
    }

    /**
     * 保存同步规则
     */
    private void saveOpBizRule() {
        // The rule set is written only if at least one entry row's billaccessed record has enable
        // "1". That record is dereferenced directly, so every row must have one.
        DynamicObject bindBill = (DynamicObject) this.getModel().getValue("entity");
        String operationNumber = (String) this.getModel().getValue(FIELD_OPERATION_NUMBER);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        boolean insert = false;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++){
            DynamicObject dynamicObject = entryEntity.get(i).getDynamicObject("billaccessed");
            String enable = dynamicObject.getString("enable");
            if ("1".equals(enable)) {
                 insert = true;
                 break;
            }
        }

        // For ADDNEW, the rule set is saved only when enabled. For EDIT, the entity's existing
        // Data_Synchronization rule set is always deleted and the cache cleared before the
        // optional re-save, so having no enabled row removes the rule. Any other status does
        // nothing.
        if (status.equals(OperationStatus.ADDNEW)) {
            // 新增
            if (insert) {
                // transformStringToList turns "save, submit" into [save, submit] for the rule set.
                OpBizRuleSetServiceHelper.saveOpBizRuleSet(bindBill.getString("number"),
                        OperationRuleEnum.Data_Synchronization.getValue(), transformStringToList(operationNumber));
            }

        } else if (status.equals(OperationStatus.EDIT)) {
            // 编辑
            OpBizRuleSetServiceHelper.deleteOpBizRuleSet(bindBill.getString("number"),
                    OperationRuleEnum.Data_Synchronization.getValue());
            OpBizRuleSetServiceHelper.clearCache();
            if (insert) {
                OpBizRuleSetServiceHelper.saveOpBizRuleSet(bindBill.getString("number"),
                        OperationRuleEnum.Data_Synchronization.getValue(), transformStringToList(operationNumber));
            }
        }
    }

    private void addDataInitRecord() {
        Object innerId = this.getModel().getValue("innerid");
        List<DynamicObject> dynamicObjectList = new ArrayList<>();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Checks each entry row separately, using the row's billaccessed record as the
        // billaccessed value. Only rows without a dhc_billdatainit record get a new one.
        for (int i = 0; i < entryEntity.size(); i++){
            DynamicObject dynamicObject = entryEntity.get(i);
            Object billAccessedId = dynamicObject.getDynamicObject("billaccessed").getPkValue();
            QFilter idFilter=new QFilter("billaccessed", "=", billAccessedId);
            boolean exists=QueryServiceHelper.exists("dhc_billdatainit", new QFilter[]{idFilter});
            if(!exists){
                DynamicObject newInit = BusinessDataServiceHelper.newDynamicObject("dhc_billdatainit");
                newInit.set("bill", innerId);
                // New records start in status A, with both times empty.
                newInit.set("initstatus", "A");
                newInit.set("initfinishtime",null);
                newInit.set("initbegintime",null);
                newInit.set("billaccessed",billAccessedId);
                dynamicObjectList.add(newInit);
            }
        }
        // All new records are saved in one batch; nothing is saved when every row already has a
        // record.
        if (dynamicObjectList.size()>0) {
            SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
        }
    }


    private List<String> transformStringToList(String operationNumbers) {
        // Expects a non-null string. Each comma-separated part is trimmed, and an empty string
        // yields a single empty element.
        String[] split = operationNumbers.split(",");
        List<String> res = new ArrayList<>(16);
        for (String s:split) {
            res.add(s.trim());
        }
        return res;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Object source = beforeF7SelectEvent.getSource();
        if (!(source instanceof BasedataEdit)){
            return;
        }
        BasedataEdit bd=(BasedataEdit) source;
        String key = bd.getKey();
        // Filters added to this list are applied to the lookup that is about to open.
        List<QFilter> qFilters = beforeF7SelectEvent.getCustomQFilters();
        if (StringUtils.equals(key, "billaccessed")) {
            Object value = this.getModel().getValue("entity");
            if (value != null) {
                String number=((DynamicObject) value).getString("number");
                // When an entity is chosen, only records linked to it are offered; without one, no
                // entity filter is added.
                QFilter q1=new QFilter("accessedbillnew.number","=",number);
                qFilters.add(q1);
            }
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // Excludes records already present in the entry by their billaccessed.id, so the same
            // record cannot be added twice.
            List<Long> longList = entryentity.stream().map(p -> p.getLong("billaccessed.id")).collect(Collectors.toList());
            if (longList.size() > 0){
                QFilter q1=new QFilter("id","not in",longList);
                qFilters.add(q1);
            }
        }else if (StringUtils.equals(key,"entity")){
            // The entity lookup offers only entries whose number is among the accessedbillnew.id
            // values of enabled dhc_billaccessed records.
            QFilter qFilter=new QFilter("enable","=","1");
            DynamicObjectCollection collection = QueryServiceHelper.query("dhc_billaccessed", "accessedbillnew.id", new QFilter[]{qFilter});
            List<String> collect = collection.stream().map(p -> p.getString("accessedbillnew.id")).collect(Collectors.toList());
            QFilter q1=new QFilter("number","in",collect);
            qFilters.add(q1);
        }
    }
    private void setEntry(String entityNumber){
        // Loads every dhc_billaccessed record whose accessedbillnew.number matches the entity. It
        // creates one new row per record, after any existing rows, and then refreshes the grid
        // once.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("dhc_billaccessed", "id,number", new QFilter[]{new QFilter("accessedbillnew.number", "=", entityNumber)});
        for (int i=0;i<dynamicObjects.length;i++){
            int row=this.getModel().createNewEntryRow("entryentity");
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity",row);
            entryRowEntity.set("billaccessed",dynamicObjects[i]);

        }
        this.getView().updateView("entryentity");
    }

}
