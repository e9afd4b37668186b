/*
 * Stand-in of one row of a platform DataSet: values by column name or position.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

public class Row {

    private final List<String> names;
    private final Object[] values;

    public Row(List<String> names, Object[] values) {
        this.names = names;
        this.values = values;
    }

    public List<String> getNames() {
        return names;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        int index = names.indexOf(name.trim().toLowerCase());
        if (index < 0) {
            throw new IllegalArgumentException("no column " + name + " in " + names);
        }
        return values[index];
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        Object value = get(name);
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(value.toString().trim()).longValue();
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value == null ? null : new Date(((Date) value).getTime());
    }
}
