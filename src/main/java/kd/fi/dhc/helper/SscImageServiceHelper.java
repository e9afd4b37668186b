/*
 * Opens the image viewer for one bill's image.
 */
package kd.fi.dhc.helper;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 共享影像服务
 */
public class SscImageServiceHelper {

    private static final String IMAGE_VIEWER = "ssc_imageviewer";

    /**
     * 查看影像
     */
    public static void viewphoto(String imageNo, String billId, String billType, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(IMAGE_VIEWER);
        // Modal, so the viewer opens as a dialog over view.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The viewer form gets the image number, bill id and bill type through these custom
        // parameter keys, with the values passed as given.
        parameter.setCustomParam("imageNo", imageNo);
        parameter.setCustomParam("billId", billId);
        parameter.setCustomParam("billType", billType);
        view.showForm(parameter);
    }
}
