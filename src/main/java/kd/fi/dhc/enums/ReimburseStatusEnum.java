/*
 * Reimburse statuses of "my bills" (reimbursestatus): 2 is finished; 0 and 1 are open.
 */
package kd.fi.dhc.enums;

/**
 * 报账状态：我的报账 reimbursestatus 的取值
 */
public enum ReimburseStatusEnum {
    /**
     * 已报账完成
     */
    HAVE_BEEN_REIMBURSED(2);

    private final int value;

    ReimburseStatusEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
