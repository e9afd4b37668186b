/*
 * Stand-in of the platform's organisation service over bos_org: the root is the first organisation
 * without a parent.
 */
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    public static Map<String, Object> getTreeRootNodeMapById(OrgTreeParam param) {
        DynamicObject root = QueryServiceHelper.queryOne("bos_org", "id,name",
                new QFilter[] {new QFilter("parent", "is null", null)});
        if (root == null) {
            return null;
        }
        Map<String, Object> node = new HashMap<>();
        node.put("id", root.getLong("id"));
        node.put("name", root.getString("name"));
        return node;
    }
}
