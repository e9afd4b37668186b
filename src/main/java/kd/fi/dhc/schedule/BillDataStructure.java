/*
 * One my-bill row as StatusUpdateScheduler compares it: its id, bill id, status and evaluation
 * status.
 */
package kd.fi.dhc.schedule;

/**
 * 状态更新定时任务：我的报账一行的数据
 */
public class BillDataStructure {

    /**
     * 我的报账id
     */
    private Long id;
    /**
     * 业务单据id
     */
    private Long billId;
    /**
     * 单据状态
     */
    private String status;
    /**
     * 评价状态
     */
    private String evaluateStatus;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEvaluateStatus() {
        return evaluateStatus;
    }

    public void setEvaluateStatus(String evaluateStatus) {
        this.evaluateStatus = evaluateStatus;
    }
}
