/*
 * The kinds of sync DataSynchronizationExecutor runs.
 */
package kd.fi.dhc.enums;

/**
 * 数据同步类型
 */
public enum DataSynTypeEnum {
    /**
     * 同步单据数据到我的报账
     */
    SYN_DATA
}
