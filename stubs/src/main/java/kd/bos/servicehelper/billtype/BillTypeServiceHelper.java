/*
 * Stand-in of the platform's bill layout service over bos_formmeta: the form itself, then the
 * layouts whose base form it is.
 */
package kd.bos.servicehelper.billtype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillTypeServiceHelper {

    public static List<Map<String, Object>> getBillLayoutByFormId(String formId) {
        List<Map<String, Object>> layouts = new ArrayList<>();
        QFilter self = new QFilter("id", "=", formId);
        QFilter others = new QFilter("basedatafield", "=", formId).and(new QFilter("id", "<>", formId));
        for (QFilter filter : new QFilter[] {self, others}) {
            for (DynamicObject row : QueryServiceHelper.query("bos_formmeta", "id,number,name", new QFilter[] {filter}, "id")) {
                Map<String, Object> layout = new HashMap<>();
                layout.put("id", row.get("id"));
                layout.put("number", row.get("number"));
                layout.put("name", row.getString("name"));
                layouts.add(layout);
            }
        }
        return layouts;
    }
}
