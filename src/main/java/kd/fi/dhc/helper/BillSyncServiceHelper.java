/*
 * Builds the data-source restriction of an accessed bill: its datasourcefield must hold one of the
 * ";"-joined keys in value. A basedata field is matched on its id, a combo field on its key.
 */
package kd.fi.dhc.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;

/**
 * 单据同步服务
 */
public class BillSyncServiceHelper {

    private static final String BASEDATA_PROP = "BasedataProp";

    /**
     * 单据准入配置的数据源过滤条件，未配置字段或值时返回 null
     */
    public static QFilter getFilterListByAccessBillConf(DynamicObject billAccessed) {
        String field = billAccessed.getString("datasourcefield");
        String value = billAccessed.getString("value");
        if (StringUtils.isBlank(field) || StringUtils.isBlank(value)) {
            return null;
        }
        List<String> keys = new ArrayList<>();
        for (String key : value.split(";")) {
            if (StringUtils.isNotBlank(key)) {
                keys.add(key.trim());
            }
        }
        if (BASEDATA_PROP.equals(billAccessed.getString("datasourcefieldtype"))) {
            List<Long> ids = new ArrayList<>();
            for (String key : keys) {
                ids.add(Long.valueOf(key));
            }
            return new QFilter(field + ".id", "in", ids);
        }
        return new QFilter(field, "in", keys);
    }
}
