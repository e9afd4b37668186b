/*
 * Syncs one business bill chosen by bill type and bill number. When btnok is clicked it checks
 * that both fields are filled and finds the bill's id through the bill type's accessed entity and
 * bill-number property. It then runs DataSynchronizationExecutor with SYN_DATA on that single id.
 * On success it returns "true" to the parent view, shows the success message there and closes
 * itself. Any failure shows a notification and leaves the form open for correction.
 */
package kd.fi.dhc.formplugin.exception;

import java.util.EventObject;
import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.dhc.enums.DataSynTypeEnum;
import kd.fi.dhc.executor.DataSynchronizationExecutor;
import kd.fi.dhc.helper.BillSyncServiceHelper;
import kd.fi.dhc.util.DynamicObjectUtils;

/**
 * 界面的单据同步数据
 */
public class SynBillDataFormPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(SynBillDataFormPlugin.class);
    private static final String BTN_OK = "btnok";
    private static final String KEY_BILLTYPE = "billtype";
    private static final String KEY_BILLNUMBER = "billnumber";

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        // Without this registration click() is never called for the OK button.
        Button btn_ok = this.getControl(BTN_OK);
        btn_ok.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);

        IFormView view = this.getView();
        IDataModel model = this.getModel();

        Control control = (Control) evt.getSource();
        String key = control.getKey();

        if (BTN_OK.equals(key)) {
            DynamicObject billTypeObj = (DynamicObject) model.getValue(KEY_BILLTYPE);
            // An empty bill type stops here with a tip, so synBillData is reached only with a
            // value.
            if (billTypeObj == null) {
                view.showTipNotification(
                        ResManager.loadKDString("请填写“业务单据”。", "SynBillDataFormPlugin_6", "fi-dhc-formplugin"));
                return;
            }

            String billNo = (String) model.getValue(KEY_BILLNUMBER);
            // StringUtils.isEmpty treats both null and an empty number as missing.
            if (StringUtils.isEmpty(billNo)) {
                view.showTipNotification(
                        ResManager.loadKDString("请填写“单据编码”。", "SynBillDataFormPlugin_7", "fi-dhc-formplugin"));
                return;
            }

            boolean success = synBillData(billTypeObj, billNo);
            if (success) {
                // The return data is set before close so the parent's close callback can receive
                // it, and the success message goes to the parent because this view is about to
                // close.
                view.returnDataToParent("true");

                IFormView parentView = view.getParentView();
                parentView.showSuccessNotification(
                        ResManager.loadKDString("同步数据成功。", "SynBillDataFormPlugin_5", "fi-dhc-formplugin"));
                view.close();
            }
        }
    }

    // 同步单据数据
    private boolean synBillData(DynamicObject billTypeObj, String billNo) {
        IFormView view = this.getView();

        // A blank "accessedbillnew.number" means there is no entity to query, so the sync is
        // refused with an error.
        if (billTypeObj == null || StringUtils.isEmpty(billTypeObj.getString("accessedbillnew.number"))) {
            view.showErrorNotification(
                    ResManager.loadKDString("业务单据元数据不存在。", "SynBillDataFormPlugin_0", "fi-dhc-formplugin"));
            return false;
        }

        String entityNumber = billTypeObj.getString("accessedbillnew.number");
        // A null property means the entity has no bill-number field to filter on, so the lookup
        // cannot be built.
        String numberProperty = DynamicObjectUtils.getNumberProperty(entityNumber);
        if (numberProperty == null) {
            view.showErrorNotification(ResManager.loadKDString("业务单据无单据编号属性。", "SynBillDataFormPlugin_1", "fi-dhc-formplugin"));
            return false;
        }

        String name = billTypeObj.getLocaleString("name").getLocaleValue();
        // Matches the bill whose number field equals the typed value exactly, for example a number
        // property "billno" with input "A001" gives billno = "A001".
        QFilter billNoFilter = new QFilter(numberProperty, "=", billNo);

        // When the access configuration supplies a filter, it is ANDed in, so a bill outside that
        // configuration is reported as not existing.
        QFilter billConfFilter = BillSyncServiceHelper.getFilterListByAccessBillConf(billTypeObj);
        if (billConfFilter != null) {
            billNoFilter.and(billConfFilter);
        }

        // Only "id" is loaded because only the primary key is needed for the executor.
        DynamicObject billData = BusinessDataServiceHelper.loadSingle(entityNumber, "id",
                new QFilter[] {billNoFilter });
        if (billData == null) {
            view.showTipNotification(String.format(ResManager.loadKDString("“%1$s”不存在单据编号为“%2$s”的单据。",
                    "SynBillDataFormPlugin_2", "fi-dhc-formplugin"), name, billNo));
            return false;
        }

        // The object type comes from "accessedbill.number", a different path from the entity
        // number, and is also used in the conversion error message.
        String objectType = billTypeObj.getString("accessedbill.number");
        try {
            // The primary key is cast and unboxed to long, then wrapped in a one-element set
            // because the executor takes a collection of ids.
            long billId = (Long) billData.getPkValue();
            HashSet<Object> pkValues = new HashSet<>();
            pkValues.add(billId);

            // 可视化标识
            String isvisualized = billTypeObj.getString("isvisualized");

            // Runs synchronously; returning true below depends on execute() completing without
            // throwing.
            DataSynchronizationExecutor executor = new DataSynchronizationExecutor(billTypeObj.getPkValue(),
                    entityNumber, objectType, pkValues, DataSynTypeEnum.SYN_DATA, isvisualized);
            executor.execute();
            return true;
        } catch (KDException e) {
            log.error("dhc synchronization bill data error -- 转换映射数据报错", e);
            view.showErrorNotification(String.format(
                    ResManager.loadKDString("“%1$s”的单据%2$s转换为“我的报账”数据出错：%3$s", "SynBillDataFormPlugin_3", "fi-dhc-formplugin"),
                    objectType, billNo, e.getMessage()));
            return false;
        } catch (Exception th) {
            log.error("dhc synchronization bill data error", th);
            view.showErrorNotification(ResManager.loadKDString("同步数据失败，请联系管理员。", "SynBillDataFormPlugin_4", "fi-dhc-formplugin"));
            return false;
        }
    }
}
