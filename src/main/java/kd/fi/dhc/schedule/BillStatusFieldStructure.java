/*
 * The status configuration of one bill type for StatusUpdateScheduler: the status field, the
 * names of its values and the bill-status-to-reimburse-status mapping.
 */
package kd.fi.dhc.schedule;

import java.util.Map;

/**
 * 状态更新定时任务：一种业务单据的状态字段配置
 */
public class BillStatusFieldStructure {

    /**
     * 单据状态字段
     */
    private String statusFieldKey;
    /**
     * 状态值 -> 状态名称
     */
    private Map<String, String> statusValueNameMap;
    /**
     * 单据状态值 -> 报账状态值
     */
    private Map<String, String> statusValueMappingMap;

    public String getStatusFieldKey() {
        return statusFieldKey;
    }

    public void setStatusFieldKey(String statusFieldKey) {
        this.statusFieldKey = statusFieldKey;
    }

    public Map<String, String> getStatusValueNameMap() {
        return statusValueNameMap;
    }

    public void setStatusValueNameMap(Map<String, String> statusValueNameMap) {
        this.statusValueNameMap = statusValueNameMap;
    }

    public Map<String, String> getStatusValueMappingMap() {
        return statusValueMappingMap;
    }

    public void setStatusValueMappingMap(Map<String, String> statusValueMappingMap) {
        this.statusValueMappingMap = statusValueMappingMap;
    }
}
