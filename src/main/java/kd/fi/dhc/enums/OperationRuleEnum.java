/*
 * Rule types of the op-biz-rule sets this project writes.
 */
package kd.fi.dhc.enums;

/**
 * 操作业务规则类型
 */
public enum OperationRuleEnum {
    /**
     * 数据同步
     */
    Data_Synchronization("dhc_datasynchronization");

    private final String value;

    OperationRuleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
