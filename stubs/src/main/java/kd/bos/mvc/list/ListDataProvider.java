/*
 * Stand-in of a list's data provider: one page of whole objects of the list's entity that pass the
 * list's filters.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.EntityStore;

public class ListDataProvider {

    private String entityNumber;
    private List<QFilter> filters = new ArrayList<>();

    public void setQuery(String entityNumber, List<QFilter> filters) {
        this.entityNumber = entityNumber;
        this.filters = filters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        return new DynamicObjectCollection(EntityStore.load(entityNumber, filters.toArray(new QFilter[0]), "id", start, limit));
    }
}
