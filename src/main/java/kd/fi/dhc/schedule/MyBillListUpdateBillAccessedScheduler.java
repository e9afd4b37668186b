/*
 * Fills the fbillaccessed column of t_dhc_mybilllist rows that have none yet. The value is the fid
 * of the t_dhc_billaccessed row whose faccessedbill equals the row's fbill. The distinct fbill
 * values of unfilled rows are collected, and one query with a sub-select turns those numbers into
 * a number-to-fid map. Unfilled rows are then scanned and matches are written back in parameter
 * batches, all on the fi route; any exception is logged rather than rethrown.
 */
package kd.fi.dhc.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

/**
 * @desc：定时任务：更新我的报账的  -> 业务单据字段
 */
public class MyBillListUpdateBillAccessedScheduler extends AbstractTask {

    private static final Log logger = LogFactory.getLog(MyBillListUpdateBillAccessedScheduler.class);


    //定时器任务入口
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            logger.info("更新我的报账-业务单据字段开始");
            // 所有的业务单据编号集合
            List<String> fbillNumberList = new ArrayList<>();
            // 从我的报账拿出来所有的业务单据编号集合
            String algoKey = this.getClass().getName();
            // Only rows still unfilled are read, so rows filled on earlier runs add nothing here.
            String sql = "select distinct fbill from t_dhc_mybilllist where fbill is not null and (fbillaccessed is null or fbillaccessed = 0)";
            try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql)) {
                for (Row row : dataSet) {
                    fbillNumberList.add(row.getString("fbill"));
                }
            }


            // With no numbers the lookup and update are skipped.
            if (fbillNumberList.size() > 0) {
                // 从单据关联数据集对象存储所有的业务单据id、单据编号
                Map<String, Long> entityMap = new HashMap<>();
                // 从单据，编号，从单据关联里面查出，所有的对应的业务单据id
                String sql1 = "select fid, faccessedbill from t_dhc_billaccessed where faccessedbill in (select fbill from t_dhc_mybilllist where fbillaccessed is null or fbillaccessed = 0)";
                try (DataSet dataSets = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql1)) {
                    for (Row row : dataSets) {
                        // If several rows share one faccessedbill, put keeps the fid of the last
                        // row read.
                        entityMap.put(row.getString("faccessedbill"), row.getLong("fid"));
                    }
                }

                // 遍历我的报账，把每一条数据的业务单据字段更新上
                List<Object[]> updateMyBillDataList = new ArrayList<>();
                // 查出两个的id，当业务单据字段为0 的时候，会把对应关联的业务单据id更新上
                String sql2 = "select fid,fbillnew,fbill from t_dhc_mybilllist where fbillaccessed is null or fbillaccessed = 0";
                // Each batch entry is {fbillaccessed value, fid}, in the order of the two
                // placeholders.
                String updateSql = "update t_dhc_mybilllist set fbillaccessed = ? where fid = ?";
                try {
                    // Only rows still null or 0 are read, so rows filled on an earlier run are
                    // left untouched.
                    try (DataSet dataSet1 = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql2)) {
                        for (Row row : dataSet1) {
                            // 我的报账id
                            Long fid = row.getLong("fid");
                            // 我的报账的业务单据编号
                            String fbillNumber = row.getString("fbill");
                            // 通过业务单据编号，拿出来对应的业务单据id
                            Long fbillaccessedId = entityMap.get(fbillNumber);
                            // 被更新/更新到哪条数据上
                            Object[] objects = new Object[2];
                            // Rows with no match are skipped and stay null or 0, so they are read
                            // again on the next run.
                            if (fbillaccessedId != null && fbillaccessedId != 0) {
                                objects[0] = fbillaccessedId;
                                objects[1] = fid;
                                updateMyBillDataList.add(objects);
                            }

                            // 批量更新
                            if (updateMyBillDataList.size() >= 10000){
                                // Flushing at 10000 and clearing bounds the pending parameter
                                // arrays; for example, 25000 matches give two flushes here and
                                // 5000 at the end.
                                DB.executeBatch(DBRoute.of("fi"), updateSql, updateMyBillDataList);
                                updateMyBillDataList.clear();
                            }
                        }
                    }
                    if (updateMyBillDataList.size() > 0) {
                        // 批量更新
                        DB.executeBatch(DBRoute.of("fi"), updateSql, updateMyBillDataList);
                    }
                } catch (Exception e) {
                    // The failure is logged with its stack trace, and batches already flushed are
                    // not undone by this method.
                    logger.error("更新我的报账-业务单据字段出错！" + e.getMessage(), e);
                }
            }
            logger.info("更新我的报账-业务单据字段完成");
        } catch (Exception e) {
            // Nothing is rethrown, so the scheduler run ends normally even when the update fails.
            logger.error("更新我的报账-业务单据字段出错！" + e.getMessage());
        }
    }
}
