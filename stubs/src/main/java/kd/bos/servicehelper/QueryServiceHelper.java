/*
 * Stand-in of the platform's query service: flat rows of the selected properties (named as
 * selected; a basedata field gives its id), read through the stand-in's ORM.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.EntityStore;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return EntityStore.query(entityName, selectFields, filters, null, 0, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return EntityStore.query(entityName, selectFields, filters, orderBys, 0, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                                String orderBys) {
        return EntityStore.query(entityName, selectFields, filters, orderBys, 0, -1);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = EntityStore.query(entityName, selectFields, filters, null, 0, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !EntityStore.load(entityName, filters, null, 0, 1).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : EntityStore.load(entityName, filters, orderBys, 0, top)) {
            ids.add(row.getPkValue());
        }
        return ids;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        // The platform's query DataSet streams rows and must be closed by the caller; this stub
        // fetches every row into memory before it returns.
        return toDataSet(EntityStore.query(entityName, selectFields, filters, orderBys, 0, -1));
    }

    /** Query rows as a DataSet with the selected names as columns. */
    public static DataSet toDataSet(DynamicObjectCollection rows) {
        List<Row> dataRows = new ArrayList<>();
        for (DynamicObject row : rows) {
            List<String> names = new ArrayList<>();
            List<DynamicProperty> properties = row.getDataEntityType().getProperties();
            Object[] values = new Object[properties.size()];
            for (int i = 0; i < values.length; i++) {
                names.add(properties.get(i).getName().toLowerCase());
                values[i] = row.get(i);
            }
            dataRows.add(new Row(names, values));
        }
        return new DataSet(dataRows);
    }
}
