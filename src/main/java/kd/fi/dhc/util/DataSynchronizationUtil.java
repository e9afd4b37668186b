/*
 * Re-syncs the business bills behind "my bills" rows: their bill ids are grouped by accessed bill
 * and each group runs one DataSynchronizationExecutor.
 */
package kd.fi.dhc.util;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.dhc.constant.EntityField;
import kd.fi.dhc.enums.DataSynTypeEnum;
import kd.fi.dhc.executor.DataSynchronizationExecutor;

/**
 * 数据同步工具
 */
public class DataSynchronizationUtil {

    /**
     * 按我的报账id重新同步对应的业务单据
     */
    public static void synDataByMyBillListIds(Object[] myBillListIds) {
        // LinkedHashMap keeps the accessed bills in the order their first row came back, so the
        // executors run in that order; the HashSet drops a bill id repeated within a group.
        Map<Object, Set<Object>> billIdsByAccessed = new LinkedHashMap<>();
        for (DynamicObject myBill : QueryServiceHelper.query("dhc_mybilllist", EntityField.buildSelectField("billid", "billaccessed"),
                new QFilter[] {new QFilter("id", "in", myBillListIds)})) {
            // Rows without an accessed bill are skipped, because no executor can be built for
            // them.
            if (myBill.get("billaccessed") != null) {
                billIdsByAccessed.computeIfAbsent(myBill.get("billaccessed"), k -> new HashSet<>()).add(myBill.get("billid"));
            }
        }
        for (Map.Entry<Object, Set<Object>> group : billIdsByAccessed.entrySet()) {
            // One load and one executor per accessed bill: five rows over two accessed bills give
            // two runs. The executor runs inside the loop, so an exception from one group stops
            // the groups after it.
            DynamicObject billAccessed = BusinessDataServiceHelper.loadSingle(group.getKey(), "dhc_billaccessed");
            new DataSynchronizationExecutor(group.getKey(), billAccessed.getString("accessedbillnew.number"),
                    billAccessed.getString("accessedbill.number"), group.getValue(), DataSynTypeEnum.SYN_DATA,
                    billAccessed.getString("isvisualized")).execute();
        }
    }
}
