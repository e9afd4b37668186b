/*
 * Shows the status values of one bill as a pick list and returns the user's choice to the form
 * that opened it. When the page's data is created, the caller's custom parameters name a bill type
 * and a status field. The bill type is resolved to an entity number through dhc_billaccessed
 * records, that entity's status items are read from metadata, and statuses already mapped
 * elsewhere are dropped before the entry rows are filled. After binding, the statuses already
 * mapped for this caller are preselected, and that list is kept in a field of this page for the OK
 * click to compare against. Clicking OK returns key-to-name pairs plus change and completeness
 * flags, then closes the page.
 */
package kd.fi.dhc.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class BillMappingStatusPlugin extends AbstractFormPlugin implements ClickListener {

    private static final String billTypeKey = "billtype";
    private static final String paramNumberKey = "paramNumber";
    private static final String otherMappedBillStatusKey = "otherMappedBillStatus";
    private static final String btnOkKey = "btnok";
    private static final String entryEntityKey = "entryentity";
    private static final String statusKeyKey = "statuskey";
    private static final String statusNameKey = "statusname";
    private static final String currentMappedBillStatusKey = "currentMappedBillStatus";

    /**
     * The statuses mapped before this page opened; afterBindData sets it and click sorts it in
     * place.
     */
    private List<String> currentMappedBillStatus;

    @Override
    public void initialize() {
        // Registers this plugin on the OK button so that click receives its events.
        Button btn = this.getView().getControl(btnOkKey);
        btn.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        //获取页面参数
        IDataModel mainModel = this.getModel();
        FormShowParameter param = this.getView().getFormShowParameter();
        // The filtering loop below calls contains on this list, so the caller must pass it, even
        // when it is empty.
        List<String> otherMappedBillStatus = (List<String>) param.getCustomParam(otherMappedBillStatusKey);
        String billType = (String) param.getCustomParam(billTypeKey);
        String paramNumber = (String) param.getCustomParam(paramNumberKey);

        //获取并筛选状态值
        List<BillStatusProp.StatusItemPro> billAllStatusItems = getBillAllStatusItems(billType, paramNumber);
        // A null result means either the entity has no metadata or the field is not a status
        // property; in the second case a confirm dialog is already showing. Either way the entry
        // stays empty.
        if (billAllStatusItems == null || billAllStatusItems.size() == 0) {
            return;
        }
        // Keeps metadata order. For example, statuses A, B, C with B mapped elsewhere give rows A
        // and C.
        List<BillStatusProp.StatusItemPro> notUsedStatusItems = new ArrayList<>();
        for (BillStatusProp.StatusItemPro statusItemPro : billAllStatusItems) {
            if (!otherMappedBillStatus.contains(statusItemPro.getStatusKey())) {
                notUsedStatusItems.add(statusItemPro);
            }
        }

        //赋值
        int notUsedStatusItemsSize = notUsedStatusItems.size();
        if (notUsedStatusItemsSize > 0) {
            // All rows are created in one batch first, so row i can then be filled from
            // notUsedStatusItems[i].
            mainModel.batchCreateNewEntryRow(entryEntityKey, notUsedStatusItemsSize);
            for (int i = 0; i < notUsedStatusItemsSize; i++) {
                mainModel.setValue(statusKeyKey, notUsedStatusItems.get(i).getStatusKey(), i);
                mainModel.setValue(statusNameKey, notUsedStatusItems.get(i).getStatusName(), i);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //获取页面与赋值
        FormShowParameter param = this.getView().getFormShowParameter();
        EntryGrid entryGrid = (EntryGrid) this.getControl(entryEntityKey);
        currentMappedBillStatus = (List<String>) param.getCustomParam(currentMappedBillStatusKey);

        //勾选赋值
        Set<String> billStatusSet = currentMappedBillStatus == null ? new HashSet<>() : new HashSet<>(currentMappedBillStatus);
        List<Integer> selectRows = new ArrayList<>();
        if (currentMappedBillStatus != null && currentMappedBillStatus.size() > 0) {
            // Reads entry property index 3 as the status key and property index 1 as a one-based
            // row number. A row numbered 2 therefore maps to grid index 1.
            DynamicObjectCollection billStatusCollection = (DynamicObjectCollection) entryGrid.getModel().getDataEntity().get(entryEntityKey);
            for (DynamicObject status : billStatusCollection) {
                String statusKey = status.get(3).toString();
                int index = Integer.parseInt(status.get(1).toString()) - 1;
                if (billStatusSet.contains(statusKey)) {
                    selectRows.add(index);
                    entryGrid.selectRows(index, false);
                }
            }
            // Each matching row is first selected on its own, then the whole collected set is
            // selected in one call.
            entryGrid.selectRows(selectRows.stream().mapToInt(Integer::valueOf).toArray(), 0);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        //获取按钮
        String clickKey = ((Control) evt.getSource()).getKey();

        //确认并返回选择结果
        if (btnOkKey.equals(clickKey)) {
            EntryGrid entryGrid = this.getControl(entryEntityKey);
            IDataModel entryModel = entryGrid.getModel();
            // Counts every offered row, that is, every status not mapped elsewhere. isWholeMapped
            // is derived from this count.
            int remainingRowsCount = this.getModel().getEntryRowCount(entryEntityKey);
            int[] selectedRows = entryGrid.getSelectRows();

            Map<String, String> returnData = new HashMap<>(16);
            List<String> newMappedBillStatus = new ArrayList<>();
            for (int i = 0; i < selectedRows.length; i++) {
                // Rows with an empty key or name are left out of both the returned map and the
                // comparison list.
                String statusKey = entryModel.getValue(statusKeyKey, selectedRows[i]).toString();
                String statusName = entryModel.getValue(statusNameKey, selectedRows[i]).toString();
                if (StringUtils.isNotEmpty(statusKey) && StringUtils.isNotEmpty(statusName)) {
                    returnData.put(statusKey, statusName);
                    newMappedBillStatus.add(statusKey);
                }
            }

            //判断是否有改动
            boolean mappingChanged = false;
            // Sorting both lists makes selection order irrelevant: a previous list [B, A] and a
            // new list [A, B] compare equal, giving isUpdateMapped "false". With no previous list,
            // any selection counts as a change.
            if (currentMappedBillStatus != null) {
                Collections.sort(currentMappedBillStatus);
                Collections.sort(newMappedBillStatus);
                mappingChanged = !currentMappedBillStatus.equals(newMappedBillStatus);
            } else {
                if (newMappedBillStatus.size() > 0) {
                    mappingChanged = true;
                }
            }
            String isUpdateMapped = mappingChanged + "";
            returnData.put("isUpdateMapped", isUpdateMapped);
            // "true" only when every offered row is selected; for example, 3 rows with 3 selected.
            // Both flags travel as strings in the same map as the status pairs.
            returnData.put("isWholeMapped", (remainingRowsCount == selectedRows.length) ? "true" : "false");

            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        // Answers the confirm raised in getBillAllStatusItems. The result is not checked, so the
        // page closes whichever button was pressed.
        if ("exit".equals(callBackId)) {
            this.getView().close();
        }
    }

    private List<BillStatusProp.StatusItemPro> getBillAllStatusItems(String billType, String paramNumber) {
        String entityNumber = getEntityNumber(billType);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (dataEntityType == null) {
            return null;
        }
        DynamicProperty billStatusPropDynamicProperty = dataEntityType.getProperty(paramNumber);
        // Fires when paramNumber names no property, or names one that is not a BillStatusProp. A
        // Yes/No confirm tied to the "exit" callback is shown and null is returned.
        if (billStatusPropDynamicProperty == null || !(billStatusPropDynamicProperty instanceof BillStatusProp)) {
            ConfirmCallBackListener exitConfirm = new ConfirmCallBackListener("exit");
            this.getView().showConfirm(ResManager.loadKDString("单据状态映射值错误，请返回重新配置\"单据状态\"映射值。", "BillMappingStatusPlugin_1",
                    "fi-dhc-formplugin", new Object[]{}), MessageBoxOptions.YesNo, exitConfirm);
            return null;
        }
        BillStatusProp billStatusProp = (BillStatusProp) billStatusPropDynamicProperty;
        return billStatusProp.getStatusItems();
    }

    private String getEntityNumber(String billType) {
        // Takes the first dhc_billaccessed record whose number equals billType and returns its
        // accessedbillnew.number. When no record exists, billType itself is used as the entity
        // number.
        QFilter qFilter = new QFilter("number", "=", billType);
        DynamicObjectCollection query = QueryServiceHelper.query("dhc_billaccessed", "accessedbillnew.number",
                new QFilter[] {
                        qFilter
                });
        if (query.size() > 0) {
            return query.get(0).getString("accessedbillnew.number");
        }
        return billType;
    }
}
