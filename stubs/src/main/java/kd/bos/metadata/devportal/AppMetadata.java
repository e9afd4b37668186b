/*
 * Stand-in of an app's metadata: the bos_devportal_bizapp record (id, number, name, dev type,
 * parent app, inherit path) and its menus.
 */
package kd.bos.metadata.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppMenuElement;

public class AppMetadata {

    private final DynamicObject app;
    private final List<AppMenuElement> appMenus = new ArrayList<>();

    public AppMetadata(DynamicObject app) {
        this.app = app;
    }

    public String getId() {
        return (String) app.getPkValue();
    }

    public LocaleString getName() {
        return new LocaleString(app.getString("name"));
    }

    public AppElement getAppElement() {
        return new AppElement(app.getString("number"));
    }

    public String getDevType() {
        return app.getString("devtype");
    }

    public String getParentId() {
        return app.getString("parent");
    }

    public String getInheritPath() {
        return app.getString("inheritpath");
    }

    public List<AppMenuElement> getAppMenus() {
        return appMenus;
    }
}
