/*
 * Checks a list's selection before a row action: none selected, or more than one where only one
 * may be, shows a tip and counts as invalid.
 */
package kd.fi.dhc.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/**
 * 界面校验工具
 */
public class FormValidationUtil {

    /**
     * 选中行是否无效：未选中，或不允许多选时选中了多行，无效时提示
     */
    public static boolean isSelectRowsInvalid(IFormView view, ListSelectedRowCollection selectedRows, boolean multiSelect) {
        return isSelectRowsInvalid(view, selectedRows == null ? 0 : selectedRows.size(), multiSelect);
    }

    public static boolean isSelectRowsInvalid(IFormView view, int selectedCount, boolean multiSelect) {
        if (selectedCount == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择一条数据。", "FormValidationUtil_0", "fi-dhc-formplugin"));
            return true;
        }
        if (selectedCount > 1 && !multiSelect) {
            view.showTipNotification(ResManager.loadKDString("只能选择一条数据。", "FormValidationUtil_1", "fi-dhc-formplugin"));
            return true;
        }
        return false;
    }
}
