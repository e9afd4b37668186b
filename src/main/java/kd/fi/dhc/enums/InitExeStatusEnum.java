/*
 * Execution statuses of an initialisation run, the values of dhc_datainitrecord.exestatus.
 */
package kd.fi.dhc.enums;

/**
 * 初始化记录执行状态：dhc_datainitrecord exestatus 的取值
 */
public enum InitExeStatusEnum {
    /**
     * 执行中
     */
    IN_EXECUTION("A"),
    /**
     * 执行成功
     */
    EXE_SUCCESS("B"),
    /**
     * 执行失败
     */
    EXE_FAILURE("C");

    private final String value;

    InitExeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
