/*
 * The custom fields of "my bills" and their mapping to each bill's fields.
 */
package kd.fi.dhc.service;

import java.util.List;

import kd.fi.dhc.config.meta.CustomizedField;

/**
 * 字段映射服务
 */
public interface FieldMapService {

    /**
     * 全部自定义字段，按顺序
     */
    List<CustomizedField> getAllCustomizedField();

    /**
     * 单据映射到各自定义字段的源字段，与 fields 顺序一致，未映射时为空
     */
    List<String> getAllCusFieldByBillType(String billType, List<CustomizedField> fields);
}
