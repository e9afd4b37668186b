/*
 * Gives the publishers of the project's message queues; the queue settings (mq-queues.properties)
 * bind the bill-init queue to BillDataInitConsumer.
 */
package kd.fi.dhc.factory;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * 消息发布者工厂
 */
public class PublisherFactory {

    /**
     * 报账数据初始化队列
     */
    private static final String BILL_DATA_INIT_QUEUE = "fi.dhc.billdatainit";

    public static MessagePublisher getBillDataInitPub() {
        return MQFactory.createPublisher(BILL_DATA_INIT_QUEUE);
    }
}
