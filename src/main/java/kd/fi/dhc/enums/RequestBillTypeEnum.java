/*
 * The request-bill type of a bill: the caption of its requestbilltype option, read from the bill
 * type's metadata; a value that is no option keeps the value as its name.
 */
package kd.fi.dhc.enums;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

/**
 * 申请单类型：单据 requestbilltype 下拉项的值与名称
 */
public final class RequestBillTypeEnum {

    private static final String FIELD = "requestbilltype";

    private final String name;

    private RequestBillTypeEnum(String name) {
        this.name = name;
    }

    /**
     * 取单据类型下申请单类型值对应的类型；值不在下拉项中时名称即为值本身
     */
    public static RequestBillTypeEnum getTypeByValAndBillType(String value, String billType) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billType);
        if (entityType != null && entityType.getProperty(FIELD) instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) entityType.getProperty(FIELD)).getComboItems()) {
                if (item.getValue().equals(value)) {
                    return new RequestBillTypeEnum(item.getName().getLocaleValue());
                }
            }
        }
        return new RequestBillTypeEnum(value);
    }

    public String getName() {
        return name;
    }
}
