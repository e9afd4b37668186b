/*
 * Stand-in of the platform's EntityType: a DynamicObjectType whose fields can be listed.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    /** Header and entry fields by key, without ids, sequences and the entries themselves. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        addFields(this, fields);
        for (DynamicObjectType entryType : getEntryTypes().values()) {
            addFields(entryType, fields);
        }
        return fields;
    }

    private static void addFields(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (DynamicProperty property : type.getProperties()) {
            String fieldType = property.getFieldType();
            if (!"id".equals(property.getName()) && !"seq".equals(property.getName()) && !"entry".equals(fieldType)) {
                fields.put(property.getName(), property);
            }
        }
    }
}
