/*
 * Stand-in of the platform's app metadata reader: the app record of bos_devportal_bizapp (by id or
 * number) and its menus of bos_devportal_appmenu, in their order.
 */
package kd.bos.metadata.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppReader {

    public static AppMetadata loadMeta(String appIdOrNumber, boolean withReference) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp",
                new QFilter[] {new QFilter("id", "=", appIdOrNumber).or(new QFilter("number", "=", appIdOrNumber))});
        if (app == null) {
            return null;
        }
        AppMetadata metadata = new AppMetadata(app);
        for (DynamicObject menu : BusinessDataServiceHelper.load("bos_devportal_appmenu", "id",
                new QFilter[] {new QFilter("app", "=", app.getPkValue())}, "seq")) {
            AppMenuElement element = new AppMenuElement();
            element.setId(menu.getString("menuid"));
            element.setNumber(menu.getString("number"));
            element.setName(new LocaleString(menu.getString("name")));
            element.setParentId(menu.getString("parentid"));
            element.setFormNumber(menu.getString("formnumber"));
            element.setVisible(menu.getString("visible"));
            element.setParameter(menu.getString("parameter"));
            metadata.getAppMenus().add(element);
        }
        return metadata;
    }
}
