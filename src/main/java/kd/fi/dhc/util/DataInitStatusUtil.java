/*
 * Marks an accessed bill's initialisation as failed with an exception: its dhc_billdatainit row (a
 * new one when it has none) gets status "C". The row is not saved here.
 */
package kd.fi.dhc.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据初始化状态工具
 */
public class DataInitStatusUtil {

    /**
     * 初始化异常
     */
    private static final String STATUS_EX_FAIL = "C";

    public static DynamicObject setStatusAsExFail(Long billAccessedId) {
        DynamicObject billInitData = BusinessDataServiceHelper.loadSingle("dhc_billdatainit",
                new QFilter[] {new QFilter("billaccessed", "=", billAccessedId)});
        if (billInitData == null) {
            billInitData = BusinessDataServiceHelper.newDynamicObject("dhc_billdatainit");
            billInitData.set("billaccessed", billAccessedId);
        }
        billInitData.set("initstatus", STATUS_EX_FAIL);
        return billInitData;
    }
}
