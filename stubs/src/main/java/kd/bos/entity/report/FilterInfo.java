/*
 * Stand-in of a report's filter: filter items, fast filter and scheme filters.
 */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterInfo {

    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private FastFilter fastFilter;
    private final List<QFilter> qFilters = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public FastFilter getFastFilter() {
        return fastFilter;
    }

    public void setFastFilter(FastFilter fastFilter) {
        this.fastFilter = fastFilter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
