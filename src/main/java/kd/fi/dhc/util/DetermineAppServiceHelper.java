/*
 * Reads a form view's context and adjusts its layout: it tells whether the parent form is a task
 * page or som_billevaluate, tells whether the custom params mark an AUDITFLOW scene, and collapses
 * or expands the right pane of the split container. Each static method reads the view on its own
 * and nothing is shared.
 */
package kd.fi.dhc.util;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;

public class DetermineAppServiceHelper {

    public static boolean isSSC(IFormView view){
        if (view != null) {
            FormShowParameter parameter = view.getFormShowParameter();
            String fromId = parameter.getParentFormId();
            // Any parent id containing task_ anywhere matches, not only as a prefix; a null parent
            // id gives false.
            if (fromId != null && (fromId.contains("task_") || fromId.equals("som_billevaluate"))) {
                return true;
            }
        }
        return false;
    }
    public static boolean isSCENE(IFormView mainView){
        if (mainView == null) {
            return false;
        }
        FormShowParameter formShowParameter = mainView.getFormShowParameter();
        if (formShowParameter == null) {
            return false;
        }
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String sceneSign = "SCENE";
        // The SCENE value is compared via toString ignoring case, so auditflow also returns true;
        // a missing key gives false.
        if(customParams != null && customParams.size() >= 1 && customParams.get(sceneSign) != null) {
            return StringUtils.equalsIgnoreCase("AUDITFLOW", customParams.get(sceneSign).toString());
        }
        return false;
    }
    public static void isHiddenApprovalFlex(IFormView view,Boolean hidden){
        // If the view has no splitcontainerap control, the method does nothing.
        SplitContainer splitContainer = (SplitContainer)view.getControl("splitcontainerap");
        if(null!=splitContainer){
            splitContainer.changeFlexStatus(SplitDirection.right, hidden);
        }
    }
}
