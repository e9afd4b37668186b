/*
 * One custom field of "my bills": its id (the mapping number), name and order.
 */
package kd.fi.dhc.config.meta;

/**
 * 自定义字段
 */
public class CustomizedField {

    private final String customizedFieldId;
    private final String customizedFieldName;

    public CustomizedField(String customizedFieldId, String customizedFieldName) {
        this.customizedFieldId = customizedFieldId;
        this.customizedFieldName = customizedFieldName;
    }

    public String getCustomizedFieldId() {
        return customizedFieldId;
    }

    public String getCustomizedFieldName() {
        return customizedFieldName;
    }
}
