/*
 * Stand-in of a property of a DynamicObjectType: its key, its field type from the JSON metadata
 * (text, localetext, integer, long, decimal, date, boolean, combo, billstatus, basedata, entry, or
 * "any" on query rows), and its caption.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String fieldType;
    private final LocaleString displayName;

    public DynamicProperty(String name, String fieldType, LocaleString displayName) {
        this.name = name;
        this.fieldType = fieldType;
        this.displayName = displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getFieldType() {
        return fieldType;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }
}
