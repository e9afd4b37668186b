/*
 * DynamicObject helpers: the bill-number property of an entity.
 */
package kd.fi.dhc.util;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 动态对象工具
 */
public class DynamicObjectUtils {

    /**
     * 实体的单据编号属性，实体无单据编号时返回 null
     */
    public static String getNumberProperty(String entityNumber) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        return entityType == null ? null : entityType.getBillNo();
    }
}
