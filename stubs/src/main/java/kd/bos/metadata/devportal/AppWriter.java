/*
 * Stand-in of the platform's app metadata writer: the app's menus are stored as they now stand.
 */
package kd.bos.metadata.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AppWriter {

    /**
     * Only the menus are written in this stub, while the platform's writer saves the app's whole
     * metadata.
     */
    public void save(AppMetadata metadata) {
        DeleteServiceHelper.delete("bos_devportal_appmenu", new QFilter[] {new QFilter("app", "=", metadata.getId())});
        int seq = 0;
        for (AppMenuElement element : metadata.getAppMenus()) {
            DynamicObject menu = BusinessDataServiceHelper.newDynamicObject("bos_devportal_appmenu");
            menu.set("app", metadata.getId());
            menu.set("menuid", element.getId());
            menu.set("number", element.getNumber());
            menu.set("name", element.getName() == null ? null : element.getName().getLocaleValue());
            menu.set("parentid", element.getParentId());
            menu.set("formnumber", element.getFormNumber());
            menu.set("visible", element.getVisible());
            menu.set("parameter", element.getParameter());
            menu.set("seq", seq++);
            SaveServiceHelper.save(new DynamicObject[] {menu});
        }
    }
}
