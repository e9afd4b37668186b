/*
 * Stand-in of a filter container search: fast filter values, filter values by kind (customfilter,
 * schemefilter), the filter built for each field, and the filter parameter.
 */
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class SearchClickEvent {

    private final List<Map<String, List<Object>>> fastFilterValues = new ArrayList<>();
    private final Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();
    private final Map<String, QFilter> qFilters = new HashMap<>();
    private final FilterParameter filterParameter = new FilterParameter();

    public List<Map<String, List<Object>>> getFastFilterValues() {
        return fastFilterValues;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    public QFilter getQFilter(String fieldName) {
        return qFilters.get(fieldName);
    }

    public void putQFilter(String fieldName, QFilter filter) {
        qFilters.put(fieldName, filter);
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }
}
