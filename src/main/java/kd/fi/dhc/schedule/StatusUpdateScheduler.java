/*
 * Keeps the status columns of my-bill rows (reimbursestatus 0 or 1) in step with the current
 * status of their source bills, one page of 100000 rows per run. prepareBillStatusFieldMap must
 * run first: it reads dhc_billmapping into billStatusFieldMap, giving for each bill type the
 * status property, the names of its values and a bill-status-to-reimburse-status mapping.
 * synBillStatus then reads the page whose index is kept in a distributed cache and groups rows by
 * bill type. Each group of up to 5000 goes to buildHandleData, which compares stored and current
 * statuses and fills three shared lists: status updates, ids whose source bill no longer exists,
 * and rows that became due for evaluation. The lists are then written, deleted and, for
 * evaluation, updated in one transaction across the fi and ssc routes.
 */
package kd.fi.dhc.schedule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.dhc.constant.EntityField;
import kd.fi.dhc.enums.EvaluateStatusEnum;
import kd.fi.hdc.cache.DhcDistributeCache;

/**
 * <p> 此定时任务是用于在来源单据状态发生改变时更新我的报账表中状态信息 分批量每页固定个数数据执行
 */
public class StatusUpdateScheduler extends AbstractTask {

    /***日志log对象*/
    private static final Log log = LogFactory.getLog(StatusUpdateScheduler.class);

    /***此定时任务对应的算法键*/
    private static final String ALGO_KEY = "fi.dhc.StatusUpdateScheduler";
    /***页码缓存键*/
    private static final String CK_PAGE_INDEX = "statusUpdateSch";
    /***每次执行一批次数据量（每页） */
    private static final int ONCE_SIZE = 100000;
    /***过滤器限制数据——我的报账报销状态为0、1*/
    private static final QFilter[] FILTERS = {new QFilter("reimbursestatus", "in", new String[]{"0", "1"})};
    /***定时任务数据表-我的报账 查询结果字段*/
    private static final String SELECT_FIELDS = EntityField.buildSelectField(
            new String[]{"id", "billid", "bill.number", "billnew.id", "billstatus", "evaluatestatus"});
    /***更新我的报账数据单据状态、报销状态与业务状态扩展使用*/
    private static final String UPDATE_SQL = "update t_dhc_mybilllist SET fbillstatus = ?," +
            "freimbursestatus = ?," +
            "fbillstatusext = ?  " +
            "where fid = ?";
    /***业务单据对应的状态字段配置*/
    private final Map<String, BillStatusFieldStructure> billStatusFieldMap = new HashMap<>(64);

    /***“已完成”的报销状态值*/
    private static final String FINISH_STATUS = "2";
    /***更新评价状态*/
    private static final String UPDATE_EVALUATE_STATUS_SQL = "update t_dhc_mybilllist SET fevaluatestatus = ? where fid = ? and fevaluatestatus=?";

    /***更新评价中状态*/
    private static final String UPDATE_EVALUATING_STATUS_SQL = "update t_tk_evaluating_data set fstatus =?,fwaitevaluatetime=? where fbillid =? and fstatus =?";

    /**
     * 定时任务执行方法
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        /*准备对应业务单据状态字段*/
        prepareBillStatusFieldMap();

        /*开始同步业务单据状态*/
        synBillStatus();

    }

    /**
     * 定时任务同步业务单据状态
     * 分页查询我的报账，对比业务单据状态，有变更则更新状态，业务单据已不存在则删除对应数据
     * 更新字段：freimbursestatus、fbillstatus、fbillstatusext （报销状态、单据状态、单据状态扩展）
     */
    private void synBillStatus() {

        // The page index lives in DhcDistributeCache, so successive runs continue from the page
        // where the last one stopped; a missing value on the first run starts at page 0.
        Integer pageIndex = DhcDistributeCache.get(CK_PAGE_INDEX, Integer.class);
        if (pageIndex == null) {
            pageIndex = 0;
            DhcDistributeCache.put(CK_PAGE_INDEX, 0);
        }

        // size counts the rows read in this page and decides below whether the next run moves on
        // or wraps to page 0.
        int size = 0;
        Map<String, List<BillDataStructure>> billDataMap = new HashMap<>(32);
        List<Object[]> updateDataList = new ArrayList<>(5000);
        List<Object> deleteDataIds = new ArrayList<>(500);

        List<Object[]> needEvDataList = new ArrayList<>(2048);

        // The page starts at row pageIndex * ONCE_SIZE of the filtered list in id order; for
        // example, page 2 covers rows 200000 to 299999.
        try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY, "dhc_mybilllist",
                SELECT_FIELDS, FILTERS, "id", pageIndex * ONCE_SIZE, ONCE_SIZE)) {
            for (Row row : ds) {
                size++;

                // The billnew.id string is the key later looked up in billStatusFieldMap, so it
                // must match billnumber values from dhc_billmapping.
                String billType = row.getString("billnew.id");
                BillDataStructure dataStructure = new BillDataStructure();
                dataStructure.setId(row.getLong("id"));
                dataStructure.setBillId(row.getLong("billid"));
                dataStructure.setStatus(row.getString("billstatus"));
                dataStructure.setEvaluateStatus(row.getString("evaluatestatus"));

                List<BillDataStructure> list = billDataMap.computeIfAbsent(billType, k -> new ArrayList<>(5000));
                list.add(dataStructure);

                // A group reaching 5000 rows is processed at once and removed, so the next row of
                // that type starts a fresh list and each id IN filter holds at most 5000 ids.
                if (list.size() >= 5000) {
                    buildHandleData(billType, list, updateDataList, deleteDataIds, needEvDataList);
                    billDataMap.remove(billType);

                }
            }
        }

        // Groups that never reached 5000 rows are processed here, after the page has been fully
        // read.
        for (Map.Entry<String, List<BillDataStructure>> bill : billDataMap.entrySet()) {
            buildHandleData(bill.getKey(), bill.getValue(), updateDataList, deleteDataIds, needEvDataList);
        }

        // All status updates of the page go out as one batch, before the deletes and before the
        // evaluation transaction is opened.
        if (updateDataList.size() > 0) {
            DB.executeBatch(DBRoute.of("fi"), UPDATE_SQL, updateDataList);
        }

        if (deleteDataIds.size() > 0) {
            IDataEntityType dt = EntityMetadataCache.getDataEntityType("dhc_mybilllist");
            // Deletion goes through the entity delete service for dhc_mybilllist rather than a raw
            // SQL statement.
            DeleteServiceHelper.delete(dt, deleteDataIds.toArray());
        }

        if (needEvDataList.size() > 0) {

            List<Object[]> reimbursementParams = new ArrayList<>(1024);
            List<Object[]> params = new ArrayList<>(1024);
            Date date = new Date();
            for (Object[] objects : needEvDataList) {
                // Matches UPDATE_EVALUATE_STATUS_SQL: objects[1] is the my-bill fid, and the
                // trailing INIT_STATE makes the update apply only while the row is still in its
                // initial evaluate status.
                Object[] reimbursementParam = {EvaluateStatusEnum.EVALUATING_STATE.getStatus(), objects[1], EvaluateStatusEnum.INIT_STATE.getStatus()};
                // Matches UPDATE_EVALUATING_STATUS_SQL: sets evaluating status and the current
                // time as the wait start for the source bill id objects[0], again only where the
                // status is still INIT_STATE.
                Object[] param = {EvaluateStatusEnum.EVALUATING_STATE.getStatus(), date, objects[0], EvaluateStatusEnum.INIT_STATE.getStatus()};
                reimbursementParams.add(reimbursementParam);
                params.add(param);
            }

            // Both batches run under one transaction handle; on any Throwable it is marked for
            // rollback, closed in finally, and a KDException is thrown, which also skips the
            // page-index update below.
            TXHandle tx = TX.required("kd.fi.dhc.schedule.StatusUpdateScheduler.synBillStatus.updateEvaluate");
            try {

                DB.executeBatch(DBRoute.of("fi"), UPDATE_EVALUATE_STATUS_SQL, reimbursementParams);
                DB.executeBatch(DBRoute.of("ssc"), UPDATE_EVALUATING_STATUS_SQL, params);

            } catch (Throwable e) {
                tx.markRollback();
                log.error("updateEvaluate,e:", e);
                throw new KDException(BosErrorCode.systemError, ResManager.loadKDString("更新评价状态异常。", "StatusUpdateScheduler_0", "fi-dhc-formplugin", new Object[0]));
            } finally {
                tx.close();
            }
        }


        // A short page means the end of the filtered rows was reached, so the next run starts
        // again at 0; for example, 100000 rows advance the index, while 73000 reset it.
        if (size < ONCE_SIZE) {
            DhcDistributeCache.put(CK_PAGE_INDEX, 0);
        } else {
            DhcDistributeCache.put(CK_PAGE_INDEX, pageIndex + 1);
        }
    }

    /**
     * 处理每一次指定批次量的数据
     */
    private void buildHandleData(String entityNumber, List<BillDataStructure> billDataList,
                                 List<Object[]> updateDataList, List<Object> deleteDataIds, List<Object[]> needEvDataList) {

        /*按业务单据id构建对比集合，重复id保留第一条*/
        Map<Long, BillDataStructure> billIdDataMap =
                billDataList.stream().collect(Collectors.toMap(
                        BillDataStructure::getBillId,
                        d -> d,
                        (d1, d2) -> d1));

        /*查询对比*/
        QFilter filter = new QFilter("id", "in", billIdDataMap.keySet());
        // Bill types without a configured status field are left alone: their rows are neither
        // updated nor queued for deletion.
        BillStatusFieldStructure statusField = billStatusFieldMap.get(entityNumber);
        if (statusField == null || statusField.getStatusFieldKey() == null) {
            // 未配置状态字段映射的单据类型不处理
            return;
        }
        String statusFieldKey = statusField.getStatusFieldKey();

        Map<String, String> statusValueNameMap = statusField.getStatusValueNameMap();
        // A bill type with no usable reimburse-status mapping maps no status.
        Map<String, String> statusValueMappingMap = statusField.getStatusValueMappingMap() == null
                ? Collections.emptyMap() : statusField.getStatusValueMappingMap();


        // Only the id and the configured status field are read from the source entity named by the
        // bill type.
        String selectFields = "id," + statusFieldKey;
        try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY, entityNumber, selectFields, filter.toArray())) {
            for (Row row : ds) {
                Long billId = row.getLong("id");
                String newStatusValue = row.getString(statusFieldKey);
                // Removing each found bill leaves in billIdDataMap only those whose source bill
                // was not returned by the query.
                BillDataStructure dataStructure = billIdDataMap.remove(billId);
                // Rows whose stored billstatus equals the current value produce no update and no
                // evaluation entry.
                if (!dataStructure.getStatus().equals(newStatusValue)) {

                    /* 更新我的报账状态  1.单据状态、2.报销状态、3.单据状态扩展 4、Id*/
                    Object[] updateStatus = new Object[4];
                    // 单据状态
                    updateStatus[0] = newStatusValue;
                    //状态映射
                    updateStatus[1] = statusValueMappingMap.get(newStatusValue) != null ? statusValueMappingMap.get(newStatusValue) : " ";
                    // 单据状态扩展（单据状态名称）
                    updateStatus[2] = statusValueNameMap.get(newStatusValue) != null ? statusValueNameMap.get(newStatusValue) : " ";
                    // 待修改的id
                    updateStatus[3] = dataStructure.getId();
                    // The array order follows UPDATE_SQL: bill status, mapped reimburse status,
                    // status name, then my-bill id; an unmapped status or name, or a bill type
                    // with no usable reimburse-status mapping, is written as a single space.
                    updateDataList.add(updateStatus);

                    // 如果报销状态为已完成，单据满足待评价条件，则需要评价
                    if (FINISH_STATUS.equals(updateStatus[1]) && EvaluateStatusEnum.INIT_STATE.getStatus().equals(dataStructure.getEvaluateStatus())) {

                        // Each entry is {source bill id, my-bill id}; the first element is used by
                        // the filter below and as fbillid, the second as fid.
                        Object[] evData = new Object[2];
                        evData[0] = dataStructure.getBillId();
                        evData[1] = dataStructure.getId();

                        needEvDataList.add(evData);
                    }

                }

            }
        }

        /*获取未更新单号数据，则代表在对应数据库查询不存，此时认为是从业务单据界面删除的数据，则直接删除对应数据*/
        if (!billIdDataMap.isEmpty()) {
            // The my-bill ids whose source bill was not found are added to the shared delete list,
            // which is executed after the whole page has been processed.
            List<Long> thisDeleteIds = billIdDataMap.values().stream().map(BillDataStructure::getId).collect(Collectors.toList());
            deleteDataIds.addAll(thisDeleteIds);
        }


        // needEvDataList is shared across calls, so this filter also re-checks entries from
        // earlier groups. It keeps only bills that have a som_evaluating_data row in INIT_STATE.
        if (CollectionUtils.isNotEmpty(needEvDataList)) {
            Set<Object> billIds = needEvDataList.stream().map(objects -> objects[0]).collect(Collectors.toSet());
            QFilter billIdFilter = new QFilter("billid", "in", billIds);
            QFilter statusFilter = new QFilter("status", "=", EvaluateStatusEnum.INIT_STATE.getStatus());
            Set<Object> ids = new HashSet<>();
            try {
                DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.dhc.schedule.StatusUpdateScheduler.buildHandleData.query", "som_evaluating_data",
                        "billid", new QFilter[]{billIdFilter, statusFilter}, null);
                try {
                    for (Row row : dataSet) {
                        ids.add(row.getLong("billid"));
                    }
                } finally {
                    if (dataSet != null) {
                        dataSet.close();
                    }

                }
            } catch (Exception e) {
                // A failed query aborts the run before any status is written, so these bills stay
                // due and the next run tries them again.
                log.error("buildHandleData query exception:", e);
                throw new KDException(BosErrorCode.systemError, ResManager.loadKDString("查询待评价数据异常。", "StatusUpdateScheduler_1", "fi-dhc-formplugin", new Object[0]));
            }
            needEvDataList.removeIf(objects -> !ids.contains(objects[0]));
        }


    }

    /**
     * 构建每个业务单据的状态字段配置
     */
    private void prepareBillStatusFieldMap() {
        // Each dhc_billmapping row gives a bill type (billnumber), which status it maps (number)
        // and the mapping text (mappingnumber).
        String selectField = EntityField.buildSelectField(new String[]{"billnumber", "number", "mappingnumber"});
        QFilter filter = new QFilter("number", "in", new String[]{"reimbursestatus", "billstatus"});
        try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY, "dhc_billmapping", selectField, filter.toArray())) {
            for (Row row : ds) {

                /* 业务单据类型 */
                String billNumber = row.getString("billnumber");
                /* 映射字段 */
                String mappingValue = row.getString("mappingnumber");
                // Rows missing the bill type or mapping text are skipped before any entry is
                // created in billStatusFieldMap.
                if (StringUtils.isEmpty(billNumber) || StringUtils.isEmpty(mappingValue)) {
                    continue;
                }
                /* 业务单据状态字段对象 */
                BillStatusFieldStructure billStatusField = billStatusFieldMap.computeIfAbsent(billNumber, k -> new BillStatusFieldStructure());

                /* 映射字段代表类型 */
                String fieldNumber = row.getString("number");

                /*  billstatus 业务单据主状态字段 */
                if ("billstatus".equals(fieldNumber)) {
                    // Only the first billstatus row that sets a field key counts for a bill type;
                    // later ones are ignored once the key is set.
                    if (billStatusField.getStatusFieldKey() == null) {

                        // The entity whose metadata holds the status property is resolved through
                        // dhc_billaccessed, falling back to the bill type itself.
                        String entityNumber = getEntityNumber(billNumber);
                        if (StringUtils.isNotEmpty(entityNumber)) {
                            // The property named by mappingnumber is read as a BillStatusProp; if
                            // it is absent or of another type, no key or name map is set for this
                            // bill type.
                            DynamicProperty property = EntityMetadataCache.getDataEntityType(entityNumber).getProperty(mappingValue);
                            if (property instanceof BillStatusProp) {
                                BillStatusProp statusProp = (BillStatusProp) property;
                                billStatusField.setStatusFieldKey(mappingValue);
                                //状态名称值集合
                                Map<String, String> statusValueNameMap = statusProp.getStatusItems().stream().collect(Collectors.toMap(BillStatusProp.StatusItemPro::getStatusKey, s -> s.getStatusName().getLocaleValue()));
                                // This map gives each status key its localized name, which becomes
                                // fbillstatusext in updates.
                                billStatusField.setStatusValueNameMap(statusValueNameMap);
                            }

                        }
                    }
                } else {
                    //状态集合
                    if (billStatusField.getStatusValueMappingMap() == null) {
                        // Rows other than billstatus (that is, reimbursestatus) are parsed once
                        // per bill type; a null result leaves the map unset, so a later row can
                        // try again.
                        billStatusField.setStatusValueMappingMap(buildStatusMapping(mappingValue));
                    }
                }
            }
        }
    }

    /**
     * 通过单据类型的名字获取对应的实体名字
     * @param billType 单据类型
     * @return entityNumber
     */
    private String getEntityNumber(String billType) {
        /*根据单据获取对应的单据实体*/
        QFilter qFilter = new QFilter("number", "=", billType);
        // Only the first dhc_billaccessed row with this number is used.
        DynamicObjectCollection query = QueryServiceHelper.query("dhc_billaccessed", "accessedbillnew.number", new QFilter[]{qFilter});
        if (query.size() > 0) {
            return query.get(0).getString("accessedbillnew.number");
        }

        // With no matching row the input is returned unchanged and used as the entity name.
        return billType;
    }


    /**
     * 构建业务单据与报销字段映射关系
     * @param mappingJson JSON字符串
     * @return 业务单据状态值对应报销状态值集合
     */
    private Map<String, String> buildStatusMapping(final String mappingJson) {
        // Empty text yields null, the same result as unparsable JSON, so callers see a null
        // mapping in both cases.
        if (StringUtils.isEmpty(mappingJson)) {
            return null;
        }

        Map<String, String> statusMap;

        try {
            // The JSON object maps each reimburse status to a comma-separated list of bill
            // statuses.
            statusMap = SerializationUtils.fromJsonString(mappingJson, Map.class);
        } catch (Exception e) {
            log.error("StatusUpdateScheduler.buildStatusMapping JSON 解析出错:" + e.getMessage(), e);
            return null;
        }

        Map<String, String> statusMappingMap = new HashMap<>(4);
        for (Map.Entry<String, String> entry : statusMap.entrySet()) {
            String reimburseStatus = entry.getKey();
            String value = entry.getValue();

            if (StringUtils.isEmpty(value)) {
                continue;
            }

            // Each list element may carry a suffix after an underscore, which is dropped; for
            // example, {"2":"C_a,D"} becomes C→2 and D→2.
            String[] billStatusArr = value.split(",");
            for (String str : billStatusArr) {
                if (StringUtils.isEmpty(str)){
                    continue;
                }

                String[] childValue = str.split("_");

                String billStatus = childValue[0];
                if (StringUtils.isNotEmpty(billStatus)) {
                    // A bill status listed under two reimburse statuses keeps whichever key the
                    // map iteration reaches last.
                    statusMappingMap.put(billStatus, reimburseStatus);
                }

            }

        }

        return statusMappingMap;
    }

}
