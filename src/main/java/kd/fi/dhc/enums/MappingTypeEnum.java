/*
 * Mapping types of a dhc_billmapping row (mappingtype): a copied field, the subject, or the
 * reimburse-status value mapping ("D").
 */
package kd.fi.dhc.enums;

/**
 * 映射类型：dhc_billmapping mappingtype 的取值
 */
public enum MappingTypeEnum {
    /**
     * 单据字段映射
     */
    MAPPING("A"),
    /**
     * 报账主题
     */
    BILL_SUBJECT("B"),
    /**
     * 映射值（报账状态与单据状态的对应）
     */
    MAPPINGAVALUE("D");

    private final String value;

    MappingTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
