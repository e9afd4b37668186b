/*
 * Builds the select-field text of a query: the field names joined by ",".
 */
package kd.fi.dhc.constant;

/**
 * 实体字段工具
 */
public class EntityField {

    /**
     * 拼接查询字段，例如 ("id", "name") 得到 "id,name"
     */
    public static String buildSelectField(String... fields) {
        return String.join(",", fields);
    }
}
