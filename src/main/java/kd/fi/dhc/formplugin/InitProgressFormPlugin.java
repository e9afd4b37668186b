/*
 * Shows the counts and live progress of a data initialization run for one accessed-bill id passed
 * in by the opener. afterCreateNewData copies the form meta number and the id into the page cache,
 * fills the three labels from the newest dhc_datainitrecord row, and starts the progress bar. Each
 * onProgress tick then re-reads that newest row, sets the bar from initamount against billtotal,
 * and refreshes the labels. The bar keeps ticking until the row's exestatus reaches success or
 * failure; at that point the fail count is filled in and the bar is stopped.
 */
package kd.fi.dhc.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.dhc.constant.EntityField;
import kd.fi.dhc.enums.InitExeStatusEnum;

/**
 * @Description 初始化结果显示界面
 */
public class InitProgressFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Control keys of the progress bar and of the labels for the total, initialized and failed
     * counts.
     */
    private static final String KEY_PROGRESSBAR = "progressbarap";
    private static final String TOTAL_VALUE = "totalvalue";
    private static final String INIT_AMOUNT_VALUE = "initamountvalue";
    private static final String FAIL_AMOUNT_VALUE = "failamountvalue";

    /**
     * Page cache keys. onProgress rebuilds its query filter from the cached id rather than from
     * the show parameter.
     */
    private static final String CACHE_FORM_META_NUMBER = "formMetaNumber";
    private static final String CACHE_BILL_ACCESSED_ID = "billAccessedId";

    @Override
    public void initialize() {
        super.initialize();
        ProgressBar progressBar = getView().getControl(KEY_PROGRESSBAR);
        // Registering the listener here is what makes onProgress run on each tick once
        // startProgress has been called.
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        FormShowParameter param = getView().getFormShowParameter();
        String formMetaNumber = (String)param.getCustomParam("fromMetaNumber");
        Object billAccessedId = param.getCustomParam("billAccessedId");
        getPageCache().put(CACHE_FORM_META_NUMBER, formMetaNumber);
        // Cached as a string; onProgress parses it back with Long.valueOf, so the id must be
        // numeric.
        getPageCache().put(CACHE_BILL_ACCESSED_ID, billAccessedId.toString());
        // Sorting by createtime descending makes index 0 the newest record when the same accessed
        // bill has been initialized more than once.
        QFilter q = new QFilter("billaccessed", "=", billAccessedId);
        //查询数据
        DynamicObjectCollection recordList = QueryServiceHelper.query("dhc_datainitrecord", EntityField.buildSelectField(new String[]{"billtotal","saveamount","initamount"}), new QFilter[]{q},"createtime desc");
        Label totalValue = getView().getControl(TOTAL_VALUE);
        Label initAmountValue = getView().getControl(INIT_AMOUNT_VALUE);
        Label failAmountValue = getView().getControl(FAIL_AMOUNT_VALUE);
        // With no record yet, the labels show #N/A and the bar is still started so that later
        // ticks can pick the record up once it appears.
        if (recordList.isEmpty()) {
            totalValue.setText("#N/A");
            initAmountValue.setText("#N/A");
            failAmountValue.setText("#N/A");
            getView().showTipNotification(ResManager.loadKDString("暂无数据，请稍候。","InitProgressFormPlugin_0","fi-dhc-formplugin"));
        } else {
            DynamicObject record = recordList.get(0);
            // Here the counts are cast straight to Integer, whereas onProgress reads the same
            // fields as BigDecimal. The fail count starts at 0 and is computed only when the run
            // finishes.
            int billTotal = (Integer) record.get("billtotal");
            int initAmount = (Integer) record.get("saveamount");
            int failAmount = 0;
            totalValue.setText(billTotal + "");
            initAmountValue.setText(initAmount + "");
            failAmountValue.setText(failAmount + "");
        }
        this.startProgress();
    }

    @Override
    public void onProgress(ProgressEvent evt) {
       Long billAccessedId = Long.valueOf(getPageCache().get(CACHE_BILL_ACCESSED_ID));
       QFilter q = new QFilter("billaccessed", "=", billAccessedId);
       //查询数据
        DynamicObjectCollection recordList = QueryServiceHelper.query("dhc_datainitrecord", EntityField.buildSelectField(new String[]{"billtotal","saveamount","initamount","exestatus"}), new QFilter[]{q},"createtime desc");
        // An empty result leaves the bar's previous progress and the labels unchanged for this
        // tick.
        if (recordList.isEmpty()) {
            return;
        }
        DynamicObject record = recordList.get(0);
        BigDecimal billTotal = record.getBigDecimal("billtotal");
        BigDecimal initAmount = record.getBigDecimal("initamount");
        BigDecimal saveAmount = record.getBigDecimal("saveamount");
        if (billTotal.compareTo(BigDecimal.ZERO) > 0) {
            // The percentage is initamount × 100 ÷ billtotal, rounded down at the dividend's scale.
            // For example, 37 of 120 gives 3700.0 ÷ 120 = 30.8, and the bar shows 30.
            BigDecimal progress = initAmount.multiply(BigDecimal.valueOf(100.0)).divide(billTotal, RoundingMode.DOWN);
            evt.setProgress(progress.intValue());
        } else {
            // A zero billtotal skips the division and shows the bar as full.
            evt.setProgress(100);
        }
        String exeStatus = record.getString("exestatus");

        // Any other status leaves the bar running, so the next tick queries again.
        if (InitExeStatusEnum.EXE_SUCCESS.getValue().equals(exeStatus)) {
            evt.setText(ResManager.loadKDString("初始化完成","InitProgressFormPlugin_1","fi-dhc-formplugin"));
            Label failValue = getView().getControl(FAIL_AMOUNT_VALUE);
            // Failures are the bills not saved: a billtotal of 120 with a saveamount of 115 shows
            // 5.
            failValue.setText(billTotal.subtract(saveAmount).intValue()+"");
            this.stopProgress();
        }else if (InitExeStatusEnum.EXE_FAILURE.getValue().equals(exeStatus)) {
            evt.setText(ResManager.loadKDString("初始化出现异常。","InitProgressFormPlugin_2","fi-dhc-formplugin"));
            Label failValue = getView().getControl(FAIL_AMOUNT_VALUE);
            failValue.setText(billTotal.subtract(saveAmount).intValue()+"");
            this.stopProgress();
        }
        // Runs on every tick, including the final one, so the totals follow the record as it is
        // updated. The initialized label shows saveamount, not the initamount used for the bar.
        Label totalValue = getView().getControl(TOTAL_VALUE);
        totalValue.setText(billTotal.intValue()+"");
        Label initAmountValue = getView().getControl(INIT_AMOUNT_VALUE);
        initAmountValue.setText(saveAmount.intValue()+"");
    }

    private void startProgress() {
        ProgressBar progressBar = getView().getControl(KEY_PROGRESSBAR);
        progressBar.start();
    }

    private void stopProgress() {
        ProgressBar progressBar = getView().getControl(KEY_PROGRESSBAR);
        progressBar.stop();
    }
}
