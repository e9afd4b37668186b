/*
 * Back-fills the accessed-bill reference on "my bill" list rows when the handledata operation
 * runs. It collects the distinct fbillnew values of the unlinked t_dhc_mybilllist rows and maps
 * them to ids in t_dhc_billaccessed by faccessedbillnew. It then walks the rows whose
 * fbillaccessed is null or 0 and writes the matching id back in batches. Each step logs its start
 * and end time; a failure is logged and shown to the user.
 */
package kd.fi.dhc.formplugin;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description: 我的报账列表操作类测试
 */
public class MyBillListTestPlugin extends AbstractListPlugin {
    private Log logger =  LogFactory.getLog(MyBillListTestPlugin.class);
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        //手动更新我的报账-业务单据字段
        if (operateKey.equals("handledata")) {
            logger.info("手动更新我的报账-业务单据字段开始");
            List<String> fbillnewNumberList=new ArrayList<>();
            String algoKey = this.getClass().getName();
            logger.info("查询数据1开始，时间："+ LocalDateTime.now());
            String sql= "select distinct fbillnew from t_dhc_mybilllist where  fbillnew is not null and (fbillaccessed is null or fbillaccessed = 0)";
            // try-with-resources closes the data set once the numbers have been gathered.
            try(DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql);) {
                for (Row row : dataSet) {
                    fbillnewNumberList.add(row.getString("fbillnew"));
                }
            }
            logger.info("查询数据1结束，时间："+ LocalDateTime.now());

            // With no unlinked rows holding an fbillnew value nothing further runs.
            if(fbillnewNumberList.size()>0){
                Map<String,Long> entityMap = new HashMap<>();
                //查询入口
                logger.info("查询数据2开始，时间："+ LocalDateTime.now());
                String sql2= "select fid, faccessedbillnew from t_dhc_billaccessed where faccessedbillnew in (select fbillnew from t_dhc_mybilllist where fbillaccessed is null or fbillaccessed = 0)";
                try(DataSet dataSets = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql2);) {
                    for (Row row : dataSets) {
                        Long fbillaccessedId = row.getLong("fid");
                        String fbillnewNumber = row.getString("faccessedbillnew");
                        // If several billaccessed rows share a number, the one read last wins.
                        entityMap.put(fbillnewNumber,fbillaccessedId);
                    }
                }
                logger.info("查询数据2结束，时间："+ LocalDateTime.now());
                List<Object[]> updateMyBillDataList=new ArrayList<>();
                // Only unlinked rows are revisited, so rerunning the operation leaves rows that
                // were linked earlier alone.
                String sql3= "select fid,fbillnew,fbillaccessed from t_dhc_mybilllist where fbillaccessed is null or fbillaccessed = 0";
                String sql5= "update t_dhc_mybilllist set fbillaccessed = ? where fid = ?" ;
                //查询入口结束
                //查询我的报账
                try {
                    logger.info("查询数据3开始，时间："+ LocalDateTime.now());
                    try (DataSet dataSet1 = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql3)) {
                        logger.info("查询数据3结束，时间："+ LocalDateTime.now());
                        for (Row row : dataSet1) {
                            Long fid = row.getLong("fid");
                            String fbillnewNumber = row.getString("fbillnew");
                            Long fbillaccessedId = entityMap.get(fbillnewNumber);
                            //更新我的报账业务单据字段
                            Object[] objects = new Object[2];
                            // Rows whose number has no accessed-bill match, or maps to id 0, are left
                            // as they are.
                            if (fbillaccessedId!=null&&fbillaccessedId.longValue()!=0){
                                // Parameter order follows sql5: the new fbillaccessed value first,
                                // then the row's fid.
                                objects[0] = fbillaccessedId;
                                objects[1] = fid;
                                updateMyBillDataList.add(objects);
                            }
                            // Flushing at 1000 bounds the batch size; clear() lets the same list be
                            // reused for the next batch.
                            if (updateMyBillDataList.size()>=1000){
                                logger.info("更新数据1开始，时间："+ LocalDateTime.now());
                                DB.executeBatch(DBRoute.of("fi"), sql5, updateMyBillDataList);
                                logger.info("更新数据1结束，时间："+ LocalDateTime.now());
                                updateMyBillDataList.clear();
                            }
                        }
                    }
                    // Sends the last partial batch; for example, 2,350 matches go out as 1000,
                    // 1000 and then 350.
                    if(updateMyBillDataList.size()>0){
                        DB.executeBatch(DBRoute.of("fi"), sql5, updateMyBillDataList);
                    }

                }catch (Exception e){
                    logger.error("手动更新我的报账-业务单据字段出错！" + e.getMessage(), e);
                    this.getView().showErrorNotification(ResManager.loadKDString("更新我的报账-业务单据字段出错。", "MyBillListTestPlugin_0", "fi-dhc-formplugin", new Object[0]));
                }
            }
        }
    }
}
