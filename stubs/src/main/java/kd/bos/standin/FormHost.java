/*
 * Part of the platform stand-in: the host. It opens a form, a list or a report by id with its
 * registered plug-ins (metadata/<id>.json) and keeps the open views by page id; the current user is
 * set here. See FormView for the user's actions on an open view.
 */
package kd.bos.standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.form.control.Toolbar;
import kd.bos.report.ReportList;

public final class FormHost {

    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();

    private FormHost() {
    }

    public static void setUser(long userId) {
        RequestContext.get().setCurrUserId(userId);
    }

    public static FormView getView(String pageId) {
        return VIEWS.get(pageId);
    }

    public static FormView openForm(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return openForm(parameter, null);
    }

    /** Opens a form with its show parameters (custom params, pk, status), under a parent view or none. */
    public static FormView openForm(FormShowParameter parameter, FormView parent) {
        return open(parameter, metadata(parameter.getFormId()), parent, false);
    }

    /** Opens the list of an entity with the entity's list plug-ins. */
    public static FormView openList(String entityNumber) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(entityNumber);
        return open(parameter, metadata(entityNumber), null, true);
    }

    /** Opens a report form with its form plug-ins and its data plug-in. */
    public static FormView openReport(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return open(parameter, metadata(formId), null, false);
    }

    static FormView open(FormShowParameter parameter, MainEntityType type, FormView parent, boolean list) {
        FormView view = new FormView(parameter, type, parent);
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
            parameter.setParentFormId(parent.getFormShowParameter().getFormId());
        }
        if (list) {
            view.addControl("billlistap", new BillList());
            view.addControl("toolbarap", new Toolbar());
        }
        if (type.getReportPlugin() != null) {
            view.addControl("reportlistap", new ReportList());
        }
        VIEWS.put(view.getPageId(), view);
        view.open(list ? type.getListPlugins() : type.getPlugins(), type.getReportPlugin(), list);
        return view;
    }

    private static MainEntityType metadata(String formId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        if (type == null) {
            throw new IllegalArgumentException("no metadata/" + formId + ".json");
        }
        return type;
    }
}
