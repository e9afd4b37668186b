/*
 * Stand-in of a filter container's column: the field it filters.
 */
package kd.bos.filter;

public class FilterColumn {

    private final String fieldName;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The value the column shows first; the host shows nothing. */
    public void setDefaultValue(String defaultValue) {
    }
}
