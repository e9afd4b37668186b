/*
 * Progress dialog that prints a set of bills in the background. afterBindData reads the primary
 * key ids from the pkIds JSON param and starts the bar. The first onProgress tick creates a task
 * id, hands the ids and views to a MyBillPrintingProcess on a shared pool, and caches the id in
 * the page cache. Later ticks poll the process's static state for that id in this order: generated
 * PDF URLs, bills lacking a template, an interruption flag, then the current percentage. Every
 * outcome other than plain progress stops the bar, reports to the parent view and closes the
 * dialog.
 */
package kd.fi.dhc.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.dhc.helper.BillPrintServiceHelper;
import kd.fi.dhc.runnable.MyBillPrintingProcess;

/**
 * @Description 单据打印
 */
public class MyBillPrintingPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * A single fixed pool of two threads is shared by every instance, so at most two print tasks
     * run at once and any further ones wait in the pool.
     */
    private static final ThreadPool threadPool;

    /**
     * Filled from the show parameter; it is an empty list when pkIds is blank.
     */
    private List<Object> pkIds;
    /**
     * 初始化线程池
     */
    static {
        threadPool = ThreadPools.newFixedThreadPool("MyBillPrintPool", 2);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();

        iniFormParameter(parameter);

        start();


    }

    private void iniFormParameter(FormShowParameter parameter) {
        pkIds = getPkIds(parameter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.addProgressListener(this);
        // Cancel asks for confirmation; the answer arrives in confirmCallBack under the id CANCEL.
        this.addClickListeners("btncancel");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();

        if ("btncancel".equals(c.getKey())) {
            this.getView().showConfirm(ResManager.loadKDString("请确认是否终止打印任务？","MyBillPrintingPlugin_1","fi-dhc-formplugin")
                    , MessageBoxOptions.YesNo, new ConfirmCallBackListener("CANCEL"));
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        // Only a Yes on the CANCEL prompt stops the bar, stops a started print task before its next
        // form and closes the dialog; No leaves printing running.
        if ("CANCEL".equalsIgnoreCase(callBackId) && MessageBoxResult.Yes.equals(evt.getResult())) {
            String taskId = getTaskId();
            if (StringUtils.isNotBlank(taskId)) {
                MyBillPrintingProcess.setInterruption(taskId);
            }
            ProgressBar bar = this.getControl("progressbarap");
            bar.stop();
            this.getView().close();
        }

    }

    @Override
    public void onProgress(ProgressEvent event) {
        IFormView view = this.getView();
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        ProgressBar bar = view.getControl("progressbarap");

        try{
            // The task id lives in the page cache, so its presence tells the first tick apart from
            // later ones.
            String taskId = getTaskId();

            if (StringUtils.isBlank(taskId)) {
                //任务id为空，先初始化数据
                taskId = DBServiceHelper.genStringId();
                FormShowParameter parameter = view.getFormShowParameter();
                // pkIds is read again from the parameter before the task is built, instead of
                // relying on the value set in afterBindData.
                iniFormParameter(parameter);
                MyBillPrintingProcess process = new MyBillPrintingProcess(taskId,pkIds,parentView,view);
                threadPool.execute(process);
                // Cached after the task is queued; this tick returns without setting any progress.
                setTaskId(taskId);
                return;
            }
            List<String> noTpl = MyBillPrintingProcess.getNoTpl(taskId);
            Set<String> pdfurl = MyBillPrintingProcess.getPDFURL(taskId);

            // PDF URLs take priority. Once any exist, the bar is set to 100, each URL is opened in
            // turn, and the URL entry for the task is reset to null before closing.
            if (!CollectionUtils.isEmpty(pdfurl)) {
                event.setProgress(100);
                bar.stop();
                //前端弹框提醒，关闭弹框
                parentView.showSuccessNotification(ResManager.loadKDString("打印成功","MyBillPrintSelectTemplatePlugin_3","fi-dhc-formplugin"));
                //更新列表查询
                view.sendFormAction(parentView);
                //打开生成的PDF
                for (String pdfURL : pdfurl) {
                    BillPrintServiceHelper.openForm(view,parentView,pdfURL);
                }
                //重置缓存
                MyBillPrintingProcess.setPDFURL(taskId,null);
                view.close();
                return;
            }

            // Bills without a template are reported to the parent through the helper, and then
            // that entry is reset.
            if (!CollectionUtils.isEmpty(noTpl)) {
                bar.stop();
                BillPrintServiceHelper.showPrintResult(noTpl,view,parentView);
                //重置缓存
                MyBillPrintingProcess.setNoTpl(taskId,null);
                view.close();
                return;
            }

            int progress = MyBillPrintingProcess.getProgress(taskId);
            boolean interruption = MyBillPrintingProcess.isInterruption(taskId);

            // Checked only after the result lists, so a finished task's output is shown even if
            // the flag is also set.
            if (interruption) {
                //任务中断，提醒并关闭
                parentView.showTipNotification(ResManager.loadKDString("打印失败","MyBillPrintingPlugin_0","fi-dhc-formplugin"));
                view.sendFormAction(parentView);
                bar.stop();
                view.close();
                return;
            }

            // Plain progress: the bar keeps ticking and polls again on the next tick.
            event.setProgress(progress);

        }catch (Exception ex){
            // Any exception is shown on the parent together with the exception message; the parent
            // is then refreshed and the dialog stops and closes.
            parentView.showErrMessage(String.format(ResManager.loadKDString("报错信息:下列单据打印模板不存在，是否跳转至打印设置页面？","MyBillPrintingPlugin_3","fi-dhc-formplugin")),ex.getMessage());
            //刷新父页面
            view.sendFormAction(parentView);
            bar.stop();
            view.close();
        }
    }

    private String getTaskId() {
        return this.getPageCache().get("taskid");
    }

    private void setTaskId(String taskId) {
        this.getPageCache().put("taskid", taskId);
    }

    /**
     * 获取参数：主键Id
     */
    private List<Object> getPkIds(FormShowParameter parameter) {
        String pkIdsJson = (String)parameter.getCustomParam("pkIds");
        List<Object> pkids = new ArrayList<>();
        if (StringUtils.isNotBlank(pkIdsJson)) {
            // The JSON is deserialized as a raw List, so the element types are whatever the parser
            // produced.
            pkids = (List<Object>) SerializationUtils.fromJsonString(pkIdsJson, List.class);
        }
        return pkids;
    }

    private void start() {
        ProgressBar bar = this.getView().getControl("progressbarap");
        // Starting the bar is what triggers the onProgress ticks, through the listener added in
        // registerListener.
        bar.start();
    }
}
