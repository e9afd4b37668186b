/*
 * Stand-in of the platform's delete service.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.EntityStore;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject object : EntityStore.load(entityName, filters, null, 0, -1)) {
            ids.add(object.getPkValue());
        }
        EntityStore.delete(entityName, ids);
        return ids.size();
    }

    public static int delete(IDataEntityType entityType, Object[] pks) {
        EntityStore.delete(entityType.getName(), Arrays.asList(pks));
        return pks.length;
    }
}
