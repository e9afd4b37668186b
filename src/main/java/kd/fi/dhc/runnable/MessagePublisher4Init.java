/*
 * Publishes bill-initialization messages from a job list held in the distributed cache under
 * "cache_bill_data_4_init". For each entry it sends one BillDataInitMessage per calendar day from
 * the start time to the finish time inclusive, pausing 300 ms between messages. Entries with
 * unparseable times are logged and skipped. An interruption marks that entry's init status as
 * exception-failed and records an exception naming the day being sent. The cache key is removed
 * after all entries are processed.
 */
package kd.fi.dhc.runnable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.dhc.dto.BillDataInitMessage;
import kd.fi.dhc.factory.PublisherFactory;
import kd.fi.dhc.service.InitDataExceptionService;
import kd.fi.dhc.util.DataInitStatusUtil;
import kd.fi.hdc.cache.DhcDistributeCache;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 发送初始化消息
 */
public class MessagePublisher4Init implements Runnable {

    private static Log log = LogFactory.getLog(MessagePublisher4Init.class);

    @Override
    public void run() {

        // 获取缓存中的报账数据
        List<Map<String, Object>> billDataList = getBillDataFromCache();
        // One publisher instance carries every message for all entries.
        MessagePublisher dataInitPublisher = PublisherFactory.getBillDataInitPub();

        // 发送初始化单元消息
        for (Map<String, Object> billData : billDataList) {
            String billMetaNumber = (String) billData.get("cache_bill_meta_number");
            Date initDate;
            Date finishTime;
            Long billAccessId;
            // 获取初始化参数
            try {
                billAccessId = (Long) billData.get("cache_bill_accessed_id");
                String pattern = "yyyy-MM-dd HH:mm:ss";
                String startTimeStr = (String) billData.get("cache_start_time");
                // Both times must match "yyyy-MM-dd HH:mm:ss"; a mismatch skips the whole entry
                // without changing its status.
                initDate = DateUtils.parseDate(startTimeStr, pattern);
                String finishTimeStr = (String) billData.get("cache_finish_time");
                finishTime = DateUtils.parseDate(finishTimeStr, pattern);
            } catch (ParseException e) {
                log.error("报账数据初始化发生异常，格式化起止时间出错！", e);
                continue;
            }
            try {
                // The comparison ignores time of day: a start at 23:00 on day D and a finish at
                // 01:00 on day D+2 give three messages, for D, D+1 and D+2. A start after the
                // finish sends none.
                while (DateUtils.truncatedCompareTo(initDate, finishTime, Calendar.DATE)
                        <= 0) {
                    // Each message carries the current day's date, which keeps the start time's
                    // time of day.
                    BillDataInitMessage msg = new BillDataInitMessage(billMetaNumber, initDate, billAccessId);
                    dataInitPublisher.publish(msg);
                    // 天数加1
                    initDate = DateUtils.addDays(initDate, 1);
                    // The pause spaces out publishing, and an interruption during it lands in the
                    // catch below.
                    Thread.sleep(300L);
                }
            } catch (InterruptedException e) {
                // The remaining days of this entry are not sent, but the loop continues with the
                // next entry.
                // 设置初始化状态为初始化异常，保存异常记录
                DynamicObject dym = DataInitStatusUtil.setStatusAsExFail(billAccessId);
                SaveServiceHelper.update(dym);
                // initDate here is the day that was being processed, so the record names where
                // sending stopped.
                recordErrorException(billMetaNumber, initDate, e, billAccessId);
                log.error("报账数据初始化发生异常，消息发送队列出错！", e);
            }

        }
        // Reached only when the loop finishes; an uncaught exception, such as a failed publish,
        // leaves the cache entry in place.
        clearCache();
    }

    // 获取缓存中的报账数据
    private List<Map<String, Object>> getBillDataFromCache() {
        String billDataJson = DhcDistributeCache.get("cache_bill_data_4_init");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> billDataList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(billDataJson,
                List.class);
        return billDataList;
    }

    // 清除缓存
    private void clearCache() {
        DhcDistributeCache.remove("cache_bill_data_4_init");
    }

    // 记录发送队列消息时异常
    private void recordErrorException(String entityNumber, Date errorDate, Exception e, Long billAccessId) {
        // The message shows only the day part of the failing date.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String errorMsg = String.format(
                ResManager.loadKDString("初始化%1s单创建时间为%2s的数据，发送mq消息异常。", "MessagePublisher4Init_0", "fi-dhc-formplugin"),
                entityNumber, sdf.format(errorDate));

        // The failing date is stored as JSON under "startDate" alongside the exception record.
        Map<String, Date> args = new HashMap<String, Date>(1);
        args.put("startDate", errorDate);
        String argsString = SerializationUtils.toJsonString(args);

        InitDataExceptionService exService = new InitDataExceptionService();
        // The exception is recorded under the consumer name "BillDataInitConsumer" and method
        // "onMessage", together with the bill access id.
        exService.saveException(entityNumber, "BillDataInitConsumer", "onMessage", e, errorMsg, argsString, true,
                billAccessId);

    }
}
