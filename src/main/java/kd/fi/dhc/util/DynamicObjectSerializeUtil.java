/*
 * Turns a whole DynamicObject, entry rows included, into JSON and back into an object of the given
 * type; basedata fields travel as their ids.
 */
package kd.fi.dhc.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.BasedataProp;

/**
 * 动态对象序列化：整个对象（含分录行）与 JSON 互转，基础资料保存为 id
 */
public class DynamicObjectSerializeUtil {

    public static String serializeAll(DynamicObject dataEntity) {
        // toMap first flattens the object into nested maps, which are then written as one JSON
        // string; deserializeAll with the same type reverses this.
        return SerializationUtils.toJsonString(toMap(dataEntity));
    }

    @SuppressWarnings("unchecked")
    public static DynamicObject deserializeAll(String json, DynamicObjectType type) {
        // The JSON is read as a plain Map and rebuilt against type, whose property names must
        // match the serialized ones for their values to be set.
        return fromMap(SerializationUtils.fromJsonString(json, Map.class), type);
    }

    private static Map<String, Object> toMap(DynamicObject dataEntity) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (DynamicProperty property : dataEntity.getDataEntityType().getProperties()) {
            String name = property.getName();
            // Entry properties become lists of row maps built by recursion, so entries nested
            // inside entry rows are kept at any depth.
            if ("entry".equals(property.getFieldType())) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : dataEntity.getDynamicObjectCollection(name)) {
                    rows.add(toMap(row));
                }
                values.put(name, rows);
            } else {
                // A basedata field stores only its name + "_id" value, so the referenced record is
                // not embedded; reading sets that id back under the field name.
                values.put(name, property instanceof BasedataProp ? dataEntity.get(name + "_id") : dataEntity.get(name));
            }
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject fromMap(Map<String, Object> values, DynamicObjectType type) {
        DynamicObject dataEntity = new DynamicObject(type);
        for (DynamicProperty property : type.getProperties()) {
            String name = property.getName();
            // A property missing from the JSON is skipped and keeps the default of the new object,
            // so JSON lacking some fields still loads.
            if (!values.containsKey(name)) {
                continue;
            }
            if ("entry".equals(property.getFieldType())) {
                for (Map<String, Object> row : (List<Map<String, Object>>) values.get(name)) {
                    dataEntity.getDynamicObjectCollection(name).add(fromMap(row, type.getEntryType(name)));
                }
            } else {
                // Values are set as the JSON parser returned them.
                dataEntity.set(name, values.get(name));
            }
        }
        return dataEntity;
    }
}
