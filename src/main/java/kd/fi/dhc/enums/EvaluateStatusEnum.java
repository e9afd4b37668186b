/*
 * Evaluation statuses, the values of dhc_mybilllist.evaluatestatus and
 * som_evaluating_data.status.
 */
package kd.fi.dhc.enums;

/**
 * 评价状态：我的报账 evaluatestatus 与 som_evaluating_data status 的取值
 */
public enum EvaluateStatusEnum {
    /**
     * 初始状态
     */
    INIT_STATE("0"),
    /**
     * 待评价
     */
    EVALUATING_STATE("1");

    private final String status;

    EvaluateStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
