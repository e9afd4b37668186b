/*
 * Query helpers for "my bills" rows that have no accessed bill yet. A filter on billaccessed.id or
 * billaccessed.name is widened in place so that such rows also match when their bill is the layout
 * of a matching accessed bill. Report rows without an accessed bill get it from their bill.
 */
package kd.fi.dhc.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 我的报账查询服务
 */
public class BillQueryServiceHelper {

    public static void setFilterByBillAccessedId(QFilter filter) {
        widen(filter, "id");
    }

    public static void setFilterByBillAccessedName(QFilter filter) {
        widen(filter, "name");
    }

    /**
     * 过滤条件追加：未关联单据准入、且业务单据为条件中单据准入所接入单据的数据
     */
    private static void widen(QFilter filter, String accessedProperty) {
        DynamicObjectCollection accessedBills = QueryServiceHelper.query("dhc_billaccessed", "accessedbill",
                new QFilter[] {new QFilter(accessedProperty, filter.getCP(), filter.getValue())});
        List<Object> bills = new ArrayList<>();
        for (DynamicObject accessedBill : accessedBills) {
            bills.add(accessedBill.get("accessedbill"));
        }
        filter.or(new QFilter("bill", "in", bills).and(new QFilter("billaccessed", "is null", null)));
    }

    /**
     * 报表行未关联单据准入时，按业务单据补充单据准入
     */
    public static void setBillAccessed(DynamicObjectCollection rows) {
        for (DynamicObject row : rows) {
            Object accessedId = row.get("billaccessed.id");
            if (StringUtils.isNotBlank(accessedId) && !"0".equals(accessedId.toString())) {
                continue;
            }
            DynamicObject accessedBill = QueryServiceHelper.queryOne("dhc_billaccessed", "id,name",
                    new QFilter[] {new QFilter("accessedbill", "=", row.get("bill.id"))});
            if (accessedBill != null) {
                row.set("billaccessed.id", accessedBill.get("id"));
                row.set("billaccessed.name", accessedBill.get("name"));
            }
        }
    }
}
