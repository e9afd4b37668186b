/*
 * Consumes bill-initialization messages from a message queue and syncs every bill of one metadata
 * type created on a given day into the reimbursement data. onMessage checks the message and builds
 * a key from the bill number, the day and the access id. It records that key in a JSON set in the
 * distributed cache, and a key already present is acked without work. It then calls initBillData,
 * which queries the matching ids, runs DataSynchronizationExecutor and updates the latest
 * dhc_datainitrecord; once totals are reached it also updates dhc_billdatainit, and at the end it
 * drops its key from the cached set. The cacheKey field carries the key from onMessage to
 * clearCache, so onMessage must set it first.
 */
package kd.fi.dhc.consumer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.dhc.constant.EntityField;
import kd.fi.dhc.dto.BillDataInitMessage;
import kd.fi.dhc.enums.DataSynTypeEnum;
import kd.fi.dhc.enums.InitExeStatusEnum;
import kd.fi.dhc.executor.DataSynchronizationExecutor;
import kd.fi.dhc.helper.BillSyncServiceHelper;
import kd.fi.dhc.service.InitDataExceptionService;
import kd.fi.hdc.cache.DhcDistributeCache;

import org.apache.commons.lang3.time.DateUtils;

/**
 * @Title: kd.fi.dhc.consumer
 * @Description: 初始化我的报账单据数据
 */
public class BillDataInitConsumer implements MessageConsumer {

    private static final Log log = LogFactory.getLog(BillDataInitConsumer.class);

    /**
     * Algorithm key passed to queryDataSet when reading the day's bill ids.
     */
    private static final String ALGO_KEY = "fi.dhc.BillDataInitConsumer";

    /**
     * 缓存Key，用于检测单据编号和初始化日期
     **/
    private String cacheKey;

    @Override
    public void onMessage(Object msg, String msgId, boolean isResend, MessageAcker messageAcker) {
        log.debug("成功进入报账数据初始化消费者实现类:" + this.getClass().getName() + "，mq传入消息: " + msg + ", msgId: " + msgId + ", is resend: " + isResend);
        // An empty message is acknowledged and dropped; nothing else runs for it.
        if (StringUtils.isEmpty(msg.toString())) {
            // message 为空, 不用消费
            log.debug("消息队列中 message 为空,不用消费");
            messageAcker.ack(msgId);
            return;
        }
        // message 类型不匹配, 不用消费
        if (!(msg instanceof BillDataInitMessage)) {
            // A message of any other type is also acknowledged and dropped, with an error logged.
            log.error("消息队列中 message 类型不匹配: " + BillDataInitMessage.class.getName());
            messageAcker.ack(msgId);
            return;
        }

        BillDataInitMessage message = (BillDataInitMessage) msg;
        String billMetaNumber = message.getBillMetaNumber();
        Date initDate = message.getInitDate();
        Long billAccessedId = message.getBillAccessId();

        /**
         *  构建CacheKey
         */

        String initDateStr = getSdf().format(initDate);
        // Example: bill number X, the day formatted as yyyy-MM-dd and access id 42 give
        // X_<day>_42, so one key stands for one day of one bill type under one access
        // configuration.
        this.cacheKey = billMetaNumber + "_" + initDateStr + "_" + billAccessedId;

        // All in-flight keys share one cache entry holding a JSON-serialized set; every update
        // reads the whole set, changes it and writes it back.
        String cacheJson = DhcDistributeCache.get("cache_init_bill_and_date");
        Set<String> cacheSet;
        // 缓存没有，直接放入，然后进行同步数据
        if (cacheJson == null) {
            log.debug("缓存中不存在单据编码和初始化日期构成的集合，创建新数据：[" + this.cacheKey + "]");
            cacheSet = new HashSet<>(16);
            cacheSet.add(this.cacheKey);
            cacheJson = SerializationUtils.toJsonString(cacheSet);
            DhcDistributeCache.put("cache_init_bill_and_date", cacheJson);
        } else {
            // 缓存有，判断是否存在，存在不再处理，不存在，更新缓存
            cacheSet = (Set<String>) SerializationUtils.fromJsonString(cacheJson, Set.class);
            // A key already in the set means this day and configuration is being handled, so the
            // message is acked and skipped.
            if (cacheSet.contains(this.cacheKey)) {
                log.debug("缓存中存在数据：[" + this.cacheKey + "]，不再处理");
                messageAcker.ack(msgId);
                return;
            }
            log.debug("缓存中存在单据编码和初始化日期构成的集合，但是不存在该cacheKey[" + this.cacheKey + "]，更新数据");
            cacheSet.add(this.cacheKey);
            DhcDistributeCache.remove("cache_init_bill_and_date");

            cacheJson = SerializationUtils.toJsonString(cacheSet);
            DhcDistributeCache.put("cache_init_bill_and_date", cacheJson);
        }


        /** 进行初始化当天单据的ID 全量查询 **/
        initBillData(billMetaNumber, initDate, billAccessedId);

        /* 手动确认 */
        messageAcker.ack(msgId);
    }

    /***
     * 初始化初始化日期当天的单据数据
     * @param billMetaNumber
     * @param initDate
     * @param billAccessedId
     */
    private void initBillData(String billMetaNumber, Date initDate, Long billAccessedId) {

        /* 查询初始化日期内的所有单据ID */
        Date nextDay = DateUtils.addDays(initDate, 1);
        // Four slots: the creation window in 0 and 1, an optional status filter in 2 and an
        // optional access-configuration filter in 3; unused slots stay null.
        QFilter[] filters = new QFilter[4];
        filters[0] = new QFilter("createtime", ">=", initDate);
        // The window is [initDate, initDate + 1 day). With initDate at midnight of day D, bills
        // created from D 00:00 up to but not including D+1 00:00 match.
        filters[1] = new QFilter("createtime", "<", nextDay);
        // Only fa_dispatch_in bills are narrowed further, to status C or D.
        if ("fa_dispatch_in".equals(billMetaNumber)) {
            String[] billStatus = new String[]{"C", "D"};
            filters[2] = new QFilter("billstatus", "in", billStatus);
        }
        // The access configuration supplies the extra filter here and, later, the object type and
        // visualization flag for the executor.
        DynamicObject billAccessed = BusinessDataServiceHelper.loadSingle(billAccessedId, "dhc_billaccessed");
        // 判断"我的报账"中，中间表内置条件
        QFilter billConfFilter = BillSyncServiceHelper.getFilterListByAccessBillConf(billAccessed);
        if (billConfFilter != null) {
            filters[3] = billConfFilter;
        }
        // Ids are collected in a set, so duplicate rows count once in initDataSize.
        HashSet<Object> idSet = new HashSet<>();
        try(DataSet ds = ORM.create().queryDataSet(ALGO_KEY, billMetaNumber, "id", filters)) {
            ds.forEach(row -> idSet.add(row.get(0)));
        }
        int initDataSize = idSet.size();
        try {
            // With no bills, nothing is synced and no record is updated, but the finally block
            // still removes the cache key.
            if (initDataSize < 1) {
                return;
            }

            String objectType = billAccessed.getString("accessedbill.number");
            String isvisualized = billAccessed.getString("isvisualized");
            DataSynchronizationExecutor executor = new DataSynchronizationExecutor(billAccessedId, billMetaNumber, objectType, idSet, DataSynTypeEnum.SYN_DATA, isvisualized);
            // Only KDException is handled here. Any other exception leaves the method after
            // clearCache runs, so onMessage never reaches its ack for that message.
            executor.execute();
            /* 更新初始化记录表单数据 */
            updateTableAfterInit(billMetaNumber, initDataSize, true, initDate, billAccessedId);
        } catch (KDException th) {
            // On failure the same count is still added to initamount, so a failed day counts
            // toward completion. The day is also logged as failed and an exception record is
            // saved.
            updateTableAfterInit(billMetaNumber, initDataSize, false, initDate, billAccessedId);
            recordErrorException(billMetaNumber, initDate, th, billAccessedId);
            log.error(billMetaNumber + "->" + getSdf().format(initDate) + initDataSize + "，保存我的报账数据时发生异常，初始化将继续进行", th);
        } finally {
            clearCache();
        }

    }

    /***
     * 初始化后更新初始化记录及"我的报账"配置的初始化状态
     *
     * @param billMetaNumber
     */
    private void updateTableAfterInit(String billMetaNumber, int billAmount, boolean isSuccess, Date initDate, Long billAccessId) {
        QFilter billNumberFilter = new QFilter("billaccessed", "=", billAccessId);
        // Loads every record of this access configuration, newest first by createtime; only
        // recordArr[0] is updated.
        DynamicObject[] recordArr = BusinessDataServiceHelper.load("dhc_datainitrecord",
                EntityField.buildSelectField(new String[]{"exestatus", "finishtime", "billtotal", "initamount", "saveamount", "failuretime_tag", "createtime"}),
                new QFilter[]{billNumberFilter},
                "createtime desc");

        if (recordArr.length == 0) {
            log.error("更新[dhc_datainitrecord]发生异常：未查到单据元数据编码为【" + billMetaNumber + "】的记录！");
            return;
        }
        DynamicObject record = recordArr[0];
        int billTotal = record.getInt("billtotal");
        int initAmount = record.getInt("initamount");
        int successAmount = record.getInt("saveamount");
        // 更新初始化条目数
        record.set("initamount", initAmount + billAmount);
        if (isSuccess) {
            // 更新成功条目数
            record.set("saveamount", successAmount + billAmount);
        } else {
            // 记录失败时间标注
            String initDateStr = getSdf().format(initDate);
            String failureTimeTag = record.getString("failuretime_tag");
            // Failed days are kept as a comma-separated list of yyyy-MM-dd strings; one earlier
            // failed day plus this one yields "day1, day2".
            if (failureTimeTag.length() > 0) {
                failureTimeTag = failureTimeTag + ", " + initDateStr;
            } else {
                failureTimeTag = initDateStr;
            }
            record.set("failuretime_tag", failureTimeTag);
        }

        boolean isInitFinish = false;
        // The completion test uses the old initamount plus this batch. With billtotal 100,
        // initamount 90 and a batch of 15, the sum is 105 >= 100, so the run finishes and
        // billtotal is overwritten with 105.
        if (billTotal <= (initAmount + billAmount)) {
            isInitFinish = true;
            // 记录失败时间标注
            String failureTimeTag = record.getString("failuretime_tag");
            // Any recorded failure day marks the whole run as failed.
            if (failureTimeTag.length() > 0) {
                // 将执行状态设置为初始化失败
                record.set("exestatus", InitExeStatusEnum.EXE_FAILURE.getValue());
            } else {
                // 将执行状态设置为初始化成功
                record.set("exestatus", InitExeStatusEnum.EXE_SUCCESS.getValue());
            }
            record.set("finishtime", new Date());
            record.set("billtotal", initAmount + billAmount);
        }

        SaveServiceHelper.save(new DynamicObject[]{record});

        if (isInitFinish) {
            // The record's createtime is taken as the start of initialization.
            Date beginTime = record.getDate("createtime");
            Date finishTime = record.getDate("finishtime");
            // The configuration row is found with the same billaccessed filter used for the
            // record.
            DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("dhc_billdatainit", new QFilter[]{billNumberFilter});
            dyn.set("initbegintime", beginTime);
            dyn.set("initfinishtime", finishTime);
            // 更新"我的报账"配置表的初始化状态
            String failureTimeTag = record.getString("failuretime_tag");
            // Re-read so that the count includes this batch when it succeeded.
            successAmount = record.getInt("saveamount");
            // D means no day failed; C means some days failed but at least one bill was saved; E
            // means failures and no bill saved.
            if (failureTimeTag.isEmpty()) {
                // 初始化成功
                dyn.set("initstatus", "D");
            } else if (successAmount > 0) {
                // 初始化异常
                dyn.set("initstatus", "C");
            } else {
                // 初始化失败
                dyn.set("initstatus", "E");
            }
            SaveServiceHelper.save(new DynamicObject[]{dyn});
        }


    }

    private void clearCache() {
        // Removes only this consumer's key from the shared set and writes the rest back; a missing
        // entry or missing key leaves the cache untouched.
        String cacheJson = DhcDistributeCache.get("cache_init_bill_and_date");
        if (cacheJson == null) {
            return;
        }
        Set<String> cacheSet = (Set<String>) SerializationUtils.fromJsonString(cacheJson, Set.class);
        if (!cacheSet.contains(this.cacheKey)) {
            return;
        }
        cacheSet.remove(this.cacheKey);
        cacheJson = SerializationUtils.toJsonString(cacheSet);
        DhcDistributeCache.remove("cache_init_bill_and_date");
        DhcDistributeCache.put("cache_init_bill_and_date", cacheJson);
    }

    /***
     * 记录初始化异常
     *
     * @param entityNumber
     * @param errorDate
     * @param th
     */
    private void recordErrorException(String entityNumber, Date errorDate, Throwable th, Long billAccessedId) {
        String errorDateStr = getSdf().format(errorDate);
        // The format uses positional arguments, so the date (%2$s) appears before the bill number
        // (%1$s) in the text even though it is passed second.
        String errorMsg = String.format(ResManager.loadKDString("初始化创建时间为%2$s的%1$s单，同步数据异常。", "BillDataInitConsumer_0", "fi-dhc-formplugin", new Object[0]), entityNumber, errorDateStr);

        HashMap<String, String> args = new HashMap<>(1);
        args.put("errorDate", errorDateStr);
        String argsString = SerializationUtils.toJsonString(args);
        InitDataExceptionService exService = new InitDataExceptionService();
        // The exception is stored with this class and onMessage as its source, and the failed day
        // as JSON arguments.
        exService.saveException(entityNumber, "BillDataInitConsumer", "onMessage",
                th, errorMsg, argsString, true, billAccessedId);
    }

    private SimpleDateFormat getSdf() {
        // A new formatter is built on each call, since SimpleDateFormat keeps mutable state and is
        // not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd");
    }
}
