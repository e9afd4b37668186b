/*
 * Reads the custom-field rows of dhc_billmapping (cusattribute "C"): the header definitions (tag
 * "1") and the per-bill rows (tag "0"), each in sequence order.
 */
package kd.fi.dhc.formplugin.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.dhc.constant.EntityField;

/**
 * 映射配置工具
 */
public class MappingCfgUtil {

    private static final String ATTRIBUTE_CUS = "C";

    /**
     * 表头自定义字段
     */
    public static DynamicObjectCollection getHeaderCusData() {
        return queryCusData("1", EntityField.buildSelectField("number", "name", "sequence"));
    }

    /**
     * 各单据的自定义字段
     */
    public static DynamicObjectCollection getUnHeaderCusData() {
        return queryCusData("0", EntityField.buildSelectField("number", "name", "sequence", "billnumber", "mappingnumber"));
    }

    private static DynamicObjectCollection queryCusData(String tag, String selectFields) {
        return QueryServiceHelper.query("dhc_billmapping", selectFields, new QFilter[] {
                new QFilter("cusattribute", "=", ATTRIBUTE_CUS), new QFilter("tag", "=", tag)}, "sequence");
    }
}
