/*
 * Handles the list's "synbilldata" operation once it has succeeded. With no rows selected it opens
 * the dhc_synbilldata form non-modally. With 1 to 1000 rows it passes their primary keys to
 * DataSynchronizationUtil.synDataByMyBillListIds and reports the result as a notification; above
 * 1000 it shows only a tip. When the opened form closes and returns the string "true",
 * closedCallBack clears the bill list's selection and refreshes it.
 */
package kd.fi.dhc.formplugin.exception;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.dhc.util.DataSynchronizationUtil;

/**
 * 异常数据--我的单据--同步我的单据数据
 */
public class MyBillListSynDataPlugin extends AbstractListPlugin {

    /**
     * Serves both as the form id to open and as the close callback action id, which is how
     * closedCallBack recognises that form's return.
     */
    private static final String KEY_OPEN_SYNDATAFORM = "dhc_synbilldata";
    private static final Log log = LogFactory.getLog(MyBillListSynDataPlugin.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        IFormView view = this.getView();

        // A missing or failed operation result ends here, so nothing is synced or refreshed.
        if (args.getOperationResult() == null) {
            return;
        }

        if (!args.getOperationResult().isSuccess()) {
            return;
        }

        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // Whichever branch runs, the list refresh below follows it, even while the opened form is
        // still showing.
        if ("synbilldata".equals(operateKey)) {
                IListView list = (IListView) view;
                ListSelectedRowCollection selectedRows = list.getSelectedRows();
                // With no selection the user instead enters the bill in the opened form, and the
                // list reacts later through closedCallBack.
                if (selectedRows.size() < 1) {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId(KEY_OPEN_SYNDATAFORM);
                    showParameter.getOpenStyle().setShowType(ShowType.NonModal);
                    CloseCallBack closeCallBack = new CloseCallBack(this, KEY_OPEN_SYNDATAFORM);
                    showParameter.setCloseCallBack(closeCallBack);

                    view.showForm(showParameter);
                } else if (selectedRows.size() <= 1000) {
                    Object[] pkValues = selectedRows.getPrimaryKeyValues();
                    try {
                        log.info("开始同步数据");
                        DataSynchronizationUtil.synDataByMyBillListIds(pkValues);
                        log.info("同步数据成功");
                        String successMsg = ResManager.loadKDString("同步数据成功。", "MyBillListSynDataPlugin_1",
                                "fi-dhc-formplugin");
                        view.showSuccessNotification(successMsg);
                    } catch (Exception ex) {
                        log.error(Arrays.toString(ex.getStackTrace()));
                        log.error(ex.getMessage());
                        view.showErrorNotification(ex.getMessage());
                    } catch (NoClassDefFoundError error) {
                        String errorMsg = ResManager.loadKDString("请联系管理员，配置ssc容器节点的sdk-fi依赖。",
                                "MyBillListSynDataPlugin_2", "fi-dhc-formplugin");
                        log.error(errorMsg);
                        view.showErrorNotification(errorMsg);
                    }
                } else {
                    view.showTipNotification(
                            ResManager.loadKDString("选择的数据超过1000条，请减少数据量。", "MyBillListSynDataPlugin_0",
                                    "fi-dhc-formplugin"));
                }
                //回显执行结果
                this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        if (KEY_OPEN_SYNDATAFORM.equals(actionId)) {
                // Only the exact string "true" triggers the reset; null or any other string leaves
                // the list's selection as it is.
                String success = (String) returnData;
                if (success != null && success.equals("true")) {
                    // The list control is looked up by the key "billlistap", so that key must
                    // exist on this list form.
                    BillList list = (BillList) this.getControl("billlistap");
                    list.clearSelection();
                    list.refresh();
                }
        }
    }

}
