/*
 * Prints the bills behind a list of "my bills" ids in the background, form by form, each with its
 * form's first template. Per task id it keeps, for the progress dialog to poll, the percentage of
 * forms done, the output URLs and the numbers of bills whose form has no template (both published
 * when the task ends), and whether the task was interrupted by a failure or by a cancel, which
 * stops it before its next form.
 */
package kd.fi.dhc.runnable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.dhc.helper.BillPrintServiceHelper;
import kd.fi.dhc.mircoservice.pojo.dto.mybillprint.PrintSettingInfo;
import kd.fi.dhc.mircoservice.pojo.dto.mybillprint.PrintTplInfo;

/**
 * 我的报账批量打印任务
 */
public class MyBillPrintingProcess implements Runnable {

    private static final Log log = LogFactory.getLog(MyBillPrintingProcess.class);

    /**
     * State shared by every task and thread in this JVM and keyed by task id, so the progress
     * dialog can read it through the static getters while run writes it; hence ConcurrentHashMap.
     */
    private static final Map<String, Integer> PROGRESS = new ConcurrentHashMap<>();
    /**
     * Filled only when run reaches its end without interruption; until then getPDFURL returns
     * null.
     */
    private static final Map<String, Set<String>> PDF_URL = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> NO_TPL = new ConcurrentHashMap<>();
    /**
     * Set to true by a failure inside run or by any caller of setInterruption.
     */
    private static final Map<String, Boolean> INTERRUPTION = new ConcurrentHashMap<>();

    private final String taskId;
    private final List<Object> myBillIds;
    private final IFormView view;

    public MyBillPrintingProcess(String taskId, List<Object> myBillIds, IFormView parentView, IFormView view) {
        this.taskId = taskId;
        this.myBillIds = myBillIds;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            // 按单据表单分组
            Map<String, List<DynamicObject>> billsByForm = new LinkedHashMap<>();
            for (DynamicObject myBill : QueryServiceHelper.query("dhc_mybilllist", "billid,billno,bill.number",
                    new QFilter[] {new QFilter("id", "in", myBillIds)})) {
                // Groups by the business form's number in first-seen order; each group is printed
                // with one template in one call.
                billsByForm.computeIfAbsent(myBill.getString("bill.number"), k -> new ArrayList<>()).add(myBill);
            }
            Set<String> urls = new LinkedHashSet<>();
            List<String> noTpl = new ArrayList<>();
            int done = 0;
            for (Map.Entry<String, List<DynamicObject>> form : billsByForm.entrySet()) {
                // Checked only between forms: a form already being printed finishes, and a stopped
                // task publishes neither its URLs nor its no-template list.
                if (isInterruption(taskId)) {
                    return;
                }
                PrintSettingInfo setting = BillPrintServiceHelper.getTplSettingInfo(form.getKey());
                if (setting.getDefaultTplId() == null) {
                    // Without a template the form's bills are only listed by bill number, and the
                    // form still counts toward progress.
                    form.getValue().forEach(bill -> noTpl.add(bill.getString("billno")));
                } else {
                    String tplNum = BillPrintServiceHelper.getTplNumById(setting.getDefaultTplId());
                    PrintTplInfo tpl = new PrintTplInfo(setting.getDefaultTplId(), tplNum, BosPrintServiceHelper.isNewTpl(tplNum));
                    List<Object> billIds = new ArrayList<>();
                    form.getValue().forEach(bill -> billIds.add(bill.getLong("billid")));
                    String url = BillPrintServiceHelper.getPrintPreviewURL(setting, tpl, form.getKey(), billIds, view);
                    if (StringUtils.isBlank(url)) {
                        // An empty output aborts the whole task through the catch below, so the
                        // URLs of forms already printed are not published.
                        throw new IllegalStateException("print of " + form.getKey() + " gave no output");
                    }
                    urls.add(url);
                }
                // Percentage of forms done, by integer division: with 3 forms it reads 33, 66,
                // then 100; with no forms the loop never runs and progress stays 0.
                PROGRESS.put(taskId, ++done * 100 / billsByForm.size());
            }
            // The no-template list is stored before the URLs, so a poller that finds URLs can
            // already read it.
            setNoTpl(taskId, noTpl);
            setPDFURL(taskId, urls);
        } catch (RuntimeException e) {
            log.error("MyBillPrintingProcess print error", e);
            // To pollers a failure looks the same as a cancel.
            setInterruption(taskId);
        }
    }

    public static int getProgress(String taskId) {
        // 0 for a task that has not finished a form yet or is unknown.
        return PROGRESS.getOrDefault(taskId, 0);
    }

    public static boolean isInterruption(String taskId) {
        return INTERRUPTION.getOrDefault(taskId, Boolean.FALSE);
    }

    public static void setInterruption(String taskId) {
        INTERRUPTION.put(taskId, Boolean.TRUE);
    }

    public static Set<String> getPDFURL(String taskId) {
        return PDF_URL.get(taskId);
    }

    public static void setPDFURL(String taskId, Set<String> urls) {
        // Null removes the entry, since ConcurrentHashMap does not accept null values.
        if (urls == null) {
            PDF_URL.remove(taskId);
        } else {
            PDF_URL.put(taskId, urls);
        }
    }

    public static List<String> getNoTpl(String taskId) {
        return NO_TPL.get(taskId);
    }

    public static void setNoTpl(String taskId, List<String> noTpl) {
        if (noTpl == null) {
            NO_TPL.remove(taskId);
        } else {
            NO_TPL.put(taskId, noTpl);
        }
    }
}
