/*
 * Serializable message describing one bill migration: the bill metadata number, the date to
 * initialise from, and the id of the migration-table record. The constructor sets the fields, and
 * there are no setters, so they keep the values they were built with.
 */
package kd.fi.dhc.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * 说明：单据迁移消息
 */
public class BillDataInitMessage implements Serializable {

    /**
     * Fixed serialization id; keeping it unchanged lets serialized messages still be read by this
     * class after edits.
     */
    private static final long serialVersionUID = 6242760494617149547L;
    /**
     * 单据元数据编号
     */
    private String billMetaNumber;
    private Date initDate;
    /**
     * 单据迁移表Id
     */
    private Long billAccessId;

    public BillDataInitMessage(String billMetaNumber, Date initDate, Long billAccessId) {
        this.billMetaNumber = billMetaNumber;
        this.initDate = initDate;
        this.billAccessId = billAccessId;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getBillMetaNumber() {
        return billMetaNumber;
    }

    public Date getInitDate() {
        return initDate;
    }

    public Long getBillAccessId() {
        return billAccessId;
    }

    @Override
    public String toString() {
        // Every value is wrapped in single quotes, including the Date text and the Long id, so a
        // null field prints as 'null' inside quotes.
        return "BillDataInitMessage{" +
                "billMetaNumber='" + billMetaNumber + '\'' +
                ", initDate='" + initDate + '\'' +
                ", billAccessId='" + billAccessId + '\'' +
                '}';
    }
}
