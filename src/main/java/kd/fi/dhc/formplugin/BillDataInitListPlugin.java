/*
 * Starts bill data initialisation from the list of dhc_billdatainit rows, and opens a progress
 * form for a single row. The toolbar click in itemClick stores a map from bill-access id to bill
 * metadata number in the page cache as JSON, then asks for confirmation. Only after the user
 * confirms does confirmCallBack read that map back, so itemClick must run first.
 * cacheDataAndUpdateTable counts the source bills for each entry, updates statuses, builds the
 * initialisation records and saves them in one new transaction. It also writes the per-bill time
 * ranges to the distributed cache before MessagePublisher4Init is handed to a thread pool.
 */
package kd.fi.dhc.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.dhc.constant.EntityField;
import kd.fi.dhc.enums.InitExeStatusEnum;
import kd.fi.dhc.helper.BillSyncServiceHelper;
import kd.fi.dhc.runnable.MessagePublisher4Init;
import kd.fi.dhc.util.DataInitStatusUtil;
import kd.fi.hdc.cache.DhcDistributeCache;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 单据数据初始化列表插件
 */
public class BillDataInitListPlugin extends AbstractListPlugin {

    /**
     * itemClick matches this key ignoring case.
     */
    private static final String BTN_EXECUTE = "btn_execute"; // 执行初始化按钮

    private static final String TOOL_BAR_AP = "toolbarap"; // 工具栏标识

    private static final String BILL_LIST_AP = "billlistap"; // 单据列表标识

    private static final String CALL_BACK_INIT = "call_back_init"; // 初始化操作确认回调标识

    /**
     * Page-cache key that links two requests: itemClick writes the map under it and
     * confirmCallBack reads it after the user answers the dialog.
     */
    private static final String CACHE_BILL_META_NUMBER = "cache_bill_meta_number"; // 界面缓存中单据列表实体元数据编码集

    private static final String THREAD_NAME = "fi_dhc_bill_data_init"; // 单据数据初始化线程池名称

    private static final String DHC_INIT_PROGRESS = "dhc_initprogress"; // 初始化进度界面标识

    private static final String BILLMAINENTITY = "bos_billmainentity"; // 单据元数据实体

    private static final String CALL_BACK_PROGRESS = "call_back_progress"; // 初始化进度界面关闭回调标识

    /**
     * beforeDoOperation lets this Donothing operation pass through unchanged, so the execute
     * button is not handled as a request to view progress.
     */
    private static final String OPT_KEY_EXECUTE = "execute_donothing"; // 执行初始化按钮的隐藏操作

    private static Log log = LogFactory.getLog(BillDataInitListPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration itemClick would never be called for toolbar buttons.
        this.addItemClickListeners(TOOL_BAR_AP);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Only rows whose bill-access record has enable set to "1" are listed.
        e.getQFilters().add(new QFilter("billaccessed.enable", "=", "1"));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();

        // 点击【执行初始化】按钮
        if (BTN_EXECUTE.equalsIgnoreCase(itemKey)) {
            BillList billList = this.getControl(BILL_LIST_AP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();

            // With nothing selected the method returns without caching anything or showing a
            // dialog.
            if (selectedRows.isEmpty()) {
                return;
            }

            List<Object> rowIds = new ArrayList<>();
            for (ListSelectedRow row : selectedRows) {
                Object pkValue = row.getPrimaryKeyValue();
                rowIds.add(pkValue);
            }

            // 单据元数据编码和对应单据准入的 id 缓存到界面
            cacheSelectedBillMetaNumber(rowIds);
            // Both confirm branches use the same callback id, so the status check only decides the
            // message text: the warning that existing history will be overwritten appears if any
            // selected row is running or done.
            boolean initFlag = isIncludeInitializedBill(rowIds);

            // 判断选中单据中是否有已经初始化的单据
            if (initFlag) {
                this.getView().showConfirm(
                        ResManager.loadKDString("选中单据中有正在执行或完成初始化的单据，请确认是否再次执行初始化。再次执行将覆盖原有的历史数据，请谨慎操作。",
                                "BillDataInitListPlugin_1", "fi-dhc-formplugin"), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(CALL_BACK_INIT));
            } else {
                this.getView().showConfirm(
                        ResManager.loadKDString("请确认是否执行选中单据的数据初始化操作。", "BillDataInitListPlugin_2",
                                "fi-dhc-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALL_BACK_INIT));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();

        // Any Donothing operation other than the execute key is handled as "view progress" for the
        // focused row, not for the checked rows.
        if (source instanceof Donothing) {
            String optKey = ((Donothing)source).getOperateKey();

            // 【执行初始化】按钮的操作不做处理
            if (OPT_KEY_EXECUTE.equals(optKey)) {
                return;
            }

            // 获取当前所选行的数据
            BillList billList = this.getView().getControl(BILL_LIST_AP);
            Object rowPkId = billList.getFocusRowPkId();

            QFilter idFilter = new QFilter("id", "=", rowPkId);

            DynamicObject dyn = QueryServiceHelper.queryOne("dhc_billdatainit",
                    EntityField.buildSelectField("bill.number", "initstatus", "billaccessed.id"), new QFilter[] {idFilter});
            // With no focused row there is nothing to show, so the user is told to pick one.
            if (dyn == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择一行数据。", "BillDataInitListPlugin_9", "fi-dhc-formplugin"));
                args.setCancel(true);
                return;
            }

            // 未初始化 initstatus = "A"
            String initStatus = dyn.getString("initstatus");
            // Status "A" means not initialised, so there is no progress to show and the operation
            // is cancelled.
            if (initStatus.equals("A")) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("单据未初始化，无法查看进度。", "BillDataInitListPlugin_4", "fi-dhc-formplugin"));
                args.setCancel(true);
                return;
            }
            String formMetaNumber = dyn.getString("bill.number"); // 获取当前所选行的单据元数据表单形态标识数据
            Long billAccessedId = dyn.getLong("billaccessed.id");

            // 打开查看初始化进度界面
            FormShowParameter param = new FormShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal); // 打开方式：模态
            param.setCaption(
                    ResManager.loadKDString("初始化进度展示", "BillDataInitListPlugin_5", "fi-dhc-formplugin")); // 标题
            param.setFormId(DHC_INIT_PROGRESS); // 标识
            param.setCustomParam("fromMetaNumber", formMetaNumber); // 参数
            param.setCustomParam("billAccessedId", billAccessedId);
            // 进度界面关闭后刷新列表
            CloseCallBack closeCallBack = new CloseCallBack(this, CALL_BACK_PROGRESS);
            param.setCloseCallBack(closeCallBack);
            this.getView().showForm(param);

            // The operation is cancelled even after the form opens, so the Donothing operation
            // itself does nothing more.
            args.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

        String callBackId = evt.getCallBackId();

        // Cancel, or a different callback id, does nothing.
        if (CALL_BACK_INIT.equalsIgnoreCase(callBackId) && MessageBoxResult.Yes.equals(evt.getResult())) {
            // 从界面缓存中读取正在或已经执行数据初始化操作的单据元数据编码集
            String billMetaNumberJson = this.getPageCache().get(CACHE_BILL_META_NUMBER);
            // The map is read back as a raw HashMap, so cacheDataAndUpdateTable reads each key as
            // an Object and converts it through toString before using it as a Long.
            HashMap<Long, String> billMetaNumberList =
                    SerializationUtils.fromJsonString(billMetaNumberJson, HashMap.class);

            // 缓存单据数据到集合，更新单据初始化表
            String res = cacheDataAndUpdateTable(billMetaNumberList);

            // 初始化数据和记录保存异常特殊处理
            if (res.equals("saveError")) {
                this.getView().showMessage(
                        ResManager.loadKDString("初始化出现异常，请查看详情。", "BillDataInitListPlugin_6", "fi-dhc-formplugin"),
                        ResManager.loadKDString("初始化记录保存异常，请重试或联系管理员查看日志分析。",
                                "BillDataInitListPlugin_8", "fi-dhc-formplugin"), MessageTypes.Default);
                return;
            }

            // 提交初始化线程任务
            ThreadPools.executeOnce(THREAD_NAME, new MessagePublisher4Init());

            // 单据初始化异常
            if (StringUtils.isNotBlank(res)) {
                this.getView().showMessage(
                        ResManager.loadKDString("初始化出现异常，请查看详情。", "BillDataInitListPlugin_6", "fi-dhc-formplugin"),
                        String.format(ResManager.loadKDString(
                                "“%s”初始化异常，请联系管理员查看日志。其他单据正常初始化，你可以关闭窗口，初始化进程将持续执行。",
                                "BillDataInitListPlugin_7", "fi-dhc-formplugin"), res),
                        MessageTypes.Default);
            } else { // 单据正常
                this.getView().showTipNotification(
                        ResManager.loadKDString("初始化进程已开始，你可关闭窗口，进程将持续执行。",
                                "BillDataInitListPlugin_3", "fi-dhc-formplugin"));
            }

            this.getView().updateView(BILL_LIST_AP);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Only the progress form's close refreshes the list; other close callbacks pass through.
        if (CALL_BACK_PROGRESS.equals(evt.getActionId())) {
            this.getView().updateView(BILL_LIST_AP);
        }
    }

    /**
     *  将正在或已经执行数据初始化操作的单据元数据编码、单据准入id缓存下来
     *
     * @param rowIds
     */
    private void cacheSelectedBillMetaNumber(List<Object> rowIds) {
        QFilter idFilter = new QFilter("id", "in", rowIds);
        DynamicObjectCollection selectDynList = QueryServiceHelper.query("dhc_billdatainit",
                "billaccessed.id,billaccessed.accessedbillnew.number", new QFilter[] {idFilter}); // 单据数据序时簿中单据标识多选数据

        Map<Long, String> map = new HashMap<Long, String>();
        for (DynamicObject dyn : selectDynList) {
            // Rows that share a bill-access id fold into one map entry, and the last row read
            // wins.
            map.put(dyn.getLong("billaccessed.id"), dyn.getString("billaccessed.accessedbillnew.number"));
        }

        String billMetaNumberJson = SerializationUtils.toJsonString(map);
        // Stored as JSON because the page cache holds strings.
        this.getPageCache().put(CACHE_BILL_META_NUMBER, billMetaNumberJson);// 缓存到界面上，为后一个回调获取数据
    }

    /**
     *  判断勾选行中是否有正在或已经执行数据初始化操作的单据
     *
     * @param rowIds
     * @return
     */
    private boolean isIncludeInitializedBill(List<Object> rowIds) {
        QFilter idFilter = new QFilter("id", "in", rowIds);
        DynamicObjectCollection selectedDynList = QueryServiceHelper.query("dhc_billdatainit", "initstatus",
                new QFilter[] {idFilter});

        for (DynamicObject dyn : selectedDynList) {
            String initStatus = dyn.getString("initstatus");

            // initstatus = "D" 已初始化   initstatus = "B" 执行初始化中
            if (initStatus.equals("B") || initStatus.equals("D")) {
                return true;
            }
        }

        return false;
    }

    /*
     *  将billData缓存到集合，更新单据初始化表
     *  billData 每项包含 cache_bill_meta_number、cache_start_time、
     *  cache_finish_time、cache_bill_accessed_id
     */
    private String cacheDataAndUpdateTable(HashMap<Long, String> billMetaNumberList) {

        // Gets one entry only for bills that have source data; a bill with zero rows is finished
        // here and needs no worker.
        List<Map<String, Object>> billData = new ArrayList<Map<String, Object>>(); // 缓存所有单据的元数据编码、数据初始化开始时间、完成时间
        List<DynamicObject> billInitDataArr = new ArrayList<>(); // 更新单据初始化表集合
        List<DynamicObject> initRecordArr = new ArrayList<>(); // 保存初始化操作记录
        // Stays empty when every bill is prepared without a recorded failure.
        StringBuilder res = new StringBuilder(); // 存放执行出错的单据名称或元数据编码

        // Each bill is handled in its own try block, so an exception marks only that bill as
        // failed and the loop goes on.
        for (Map.Entry<Long, String> entry : billMetaNumberList.entrySet()) {
            int preparedRows = billInitDataArr.size();
            Object keys = entry.getKey();
            // For example, a key that comes back from JSON as "1001" becomes 1001L.
            Long key = Long.valueOf(keys.toString());
            String value = entry.getValue();

            try {
                // 设置排序字段及其规则
                String selectField = "createtime";

                // 若无创建时间则说明未保存，为无效数据，需要过滤创建时间为空的数据
                QFilter qFilter1 = new QFilter("createtime", "is not null", null);
                QFilter qFilter2 = null;

                // Only for fa_dispatch_in are rows limited to bill status C or D; for other bills
                // qFilter2 stays null inside the filter array.
                if ("fa_dispatch_in".equals(value)) {
                    // 调入单只取单据状态为 C、D 的数据
                    String[] billStatus = new String[] {"C", "D"};
                    qFilter2 = new QFilter("billstatus", "in", billStatus);
                }

                // 获取单据准入中设置的过滤条件
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(key, "dhc_billaccessed");
                // The extra filter comes from the bill-access configuration and is combined with
                // the create-time filter only when one is returned.
                QFilter filter = BillSyncServiceHelper.getFilterListByAccessBillConf(dynamicObject);
                if (filter != null) {
                    qFilter1.and(filter);
                }

                // 获取当前单据数据总数和创建时间最早的一条单据数据
                DynamicObjectCollection billList = QueryServiceHelper
                        .query("kd.fi.dhc.formplugin.BillDataInitListPlugin", value, selectField,
                                new QFilter[] {qFilter1, qFilter2}, selectField + " asc");

                // The count decides the path: above zero means run the initialisation, zero means
                // finish it at once.
                int billTotal = billList.size();

                // 获取单据数据初始化表中当前单据对应的数据，且数量唯一
                DynamicObject billInitData = updateAndGetBillInitData(key, billTotal);

                // 保存到更新集合
                if (null == billInitData) {
                    if (res.length() > 0) {
                        res.append(", ");
                    }

                    res.append(dynamicObject.getString("name"));
                    log.error("报账数据初始化发生异常，报账数据初始化表中不存在名称为【" + dynamicObject.getString("name") + "】的单据！");
                    billInitData = DataInitStatusUtil.setStatusAsExFail(key);
                    billInitDataArr.add(billInitData);
                } else {
                    billInitDataArr.add(billInitData);
                }

                // 新建初始化记录
                DynamicObject initRecord = createAndGetInitRecord(value, billTotal, key);
                // A metadata number that matches no bos_billmainentity row adds the raw number to
                // the result, and no record is created for it.
                if (null == initRecord) {
                    if (res.length() > 0) {
                        res.append(", ");
                    }

                    res.append(value);
                    log.error("报账数据初始化发生异常，根据单据元数据编码【" + value + "】查不到对应的单据元数据！");
                } else {
                    initRecordArr.add(initRecord);
                }

                // Dates are cut to midnight. For example, if the earliest bill was created at
                // 14:30 on some day, the start becomes 00:00 of that day and the finish becomes
                // 00:00 today.
                if (!billList.isEmpty()) {
                    DynamicObject dyn = billList.get(0);
                    Date createTime = dyn.getDate(selectField);

                    Map<String, Object> map = new HashMap<>(4);
                    map.put("cache_bill_meta_number", value);
                    map.put("cache_start_time", DateUtils.truncate(createTime, Calendar.DATE));
                    map.put("cache_finish_time", DateUtils.truncate(new Date(), Calendar.DATE));
                    map.put("cache_bill_accessed_id", key);
                    billData.add(map);
                }

            } catch (Exception e) {
                log.error("缓存单据" + key + "初始化所需要的数据异常，下一类单据的初始化将继续进行 " + e.getMessage(), e);
                // The failed bill is named in the result, and a row it already queued is replaced.
                if (res.length() > 0) {
                    res.append(", ");
                }
                res.append(value);
                billInitDataArr.subList(preparedRows, billInitDataArr.size()).clear();
                // 将单据数据初始化状态置为异常
                DynamicObject billInitData = DataInitStatusUtil.setStatusAsExFail(key);
                billInitDataArr.add(billInitData);
            }

        }

        // A new transaction keeps the status updates and the records all-or-nothing, apart from
        // any outer transaction.
        try (TXHandle txHandle = TX.requiresNew()) { // 开启事务
            try {
                // 保存初始化数据和记录到数据库
                SaveServiceHelper.save(billInitDataArr.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(initRecordArr.toArray(new DynamicObject[0]));

                // 覆盖单据初始化数据到缓存
                String billDataJson = SerializationUtils.toJsonString(billData);
                // Replaces the whole value under this key, so only the bills prepared in this run
                // stay in that cache entry.
                DhcDistributeCache.put("cache_bill_data_4_init", billDataJson);

                // 更新单据初始化页面
                this.getView().updateView(BILL_LIST_AP);

                return res.toString();
            } catch (Exception e) {
                // Rollback discards both saves; the cache write in the same try block is only
                // reached after both saves succeed.
                txHandle.markRollback();
                log.error("BillDataInitListPlugin init data save error：" + e.getMessage() + "。billInitDataArr："
                        + Arrays.toString(billInitDataArr.toArray(new DynamicObject[0])) + ",initRecordArr:"
                        + Arrays.toString(initRecordArr.toArray(new DynamicObject[0])), e);
                return "saveError";
            }
        }

    }

    /**
     * 获取并更新单据初始化数据
     *
     * @param billAccessedId 单据准入id
     * @param billCount      查询总数
     * @return
     */
    private DynamicObject updateAndGetBillInitData(Long billAccessedId, int billCount) {
        QFilter billFilter = new QFilter("billaccessed", "=", billAccessedId);
        // Returns null when no init row refers to this bill-access id, and the caller then creates
        // a failed status instead.
        DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("dhc_billdatainit", new QFilter[] {billFilter});

        if (null == dyn) {
            return null;
        }

        // Example: 120 bills found gives status "B" (running) for the worker; 0 bills gives status
        // "D" with begin and finish times both set to now.
        if (billCount > 0) {
            dyn.set("initstatus", "B");
        } else {
            dyn.set("initbegintime", new Date());
            dyn.set("initfinishtime", new Date());
            dyn.set("initstatus", "D");
        }

        return dyn;
    }

    /**
     * 新建一条初始化记录，更新初始化记录信息
     *
     * @param billMetaNumber 单据元数据编码
     * @param billCount      单据数据总数
     * @param billAccessId   单据准入id
     * @return
     */
    private DynamicObject createAndGetInitRecord(String billMetaNumber, int billCount, Long billAccessId) {
        // 获取单据数据序时簿中【单据内码】
        QFilter numberFilter = new QFilter("number", "=", billMetaNumber);
        // At most one primary key is fetched, and only the first match is used as the record's
        // bill reference.
        List<Object> idList =
                QueryServiceHelper.queryPrimaryKeys(BILLMAINENTITY, new QFilter[] {numberFilter}, null, 1);

        if (idList.isEmpty()) {
            return null;
        }

        // 新建一条初始化记录，更新初始化记录信息
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("dhc_datainitrecord");
        dyn.set("bill", idList.get(0)); // 单据内码
        dyn.set("billtotal", billCount); // 单据总数
        dyn.set("createtime", new Date()); // 创建时间
        dyn.set("billaccessed", billAccessId); // 单据准入

        // Matches the init-row status: in execution when there are bills to process, otherwise
        // success with a finish time.
        if (billCount > 0) {
            dyn.set("exestatus", InitExeStatusEnum.IN_EXECUTION.getValue()); // 执行状态
        } else {
            dyn.set("exestatus", InitExeStatusEnum.EXE_SUCCESS.getValue()); // 执行状态
            dyn.set("finishtime", new Date()); // 完成时间
        }

        return dyn;
    }
}
