/*
 * Stand-in of the platform's DynamicObjectType: a named, ordered set of properties. Entries are
 * properties whose entry type holds the row's properties (id, seq, then the fields).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    public void addEntry(DynamicProperty property, DynamicObjectType entryType) {
        addProperty(property);
        entryTypes.put(property.getName(), entryType);
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public List<DynamicProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    public DynamicObjectType getEntryType(String entryName) {
        return entryTypes.get(entryName);
    }

    public Map<String, DynamicObjectType> getEntryTypes() {
        return entryTypes;
    }
}
