/*
 * Stand-in of the platform's DynamicObject: values by property of its DynamicObjectType, converted
 * to the field's type on set (DESIGN.md). A basedata field x holds the referenced object, loaded
 * from the database when first read, and x_id holds the referenced id. Text fields hold "" rather
 * than null, numbers 0, multi-language fields an OrmLocaleValue. A dotted name is first looked up
 * as a property of its own, then walked through nested objects.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.standin.EntityStore;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Object> refIds = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.getProperties()) {
            if ("entry".equals(property.getFieldType())) {
                values.put(property.getName(), new DynamicObjectCollection());
            } else if (!"id".equals(property.getName())) {
                values.put(property.getName(), convert(property, null));
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            if (property instanceof BasedataProp && values.get(name) == null && refIds.get(name) != null) {
                values.put(name, EntityStore.loadById(((BasedataProp) property).getBaseEntityId(), refIds.get(name)));
            }
            return values.get(name);
        }
        if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            return refIds.get(name.substring(0, name.length() - 3));
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
            String first = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            if ("id".equals(rest) && type.getProperty(first) instanceof BasedataProp) {
                return refIds.get(first);
            }
            Object nested = get(first);
            return nested instanceof DynamicObject ? ((DynamicObject) nested).get(rest) : null;
        }
        throw new IllegalArgumentException(type.getName() + " has no property " + name);
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null && name.endsWith("_id")
                && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            property = type.getProperty(name.substring(0, name.length() - 3));
        }
        if (property == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        if (property instanceof BasedataProp) {
            if (value instanceof DynamicObject) {
                values.put(property.getName(), value);
                refIds.put(property.getName(), ((DynamicObject) value).getPkValue());
            } else {
                values.put(property.getName(), null);
                refIds.put(property.getName(), isEmptyId(value) ? null : value);
            }
        } else if ("entry".equals(property.getFieldType())) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(name);
            List<?> newRows = value == null ? List.of() : (List<?>) value;
            if (rows != newRows) {
                rows.clear();
                for (Object row : newRows) {
                    rows.add((DynamicObject) row);
                }
            }
        } else {
            values.put(name, convert(property, value));
        }
    }

    private static boolean isEmptyId(Object id) {
        return id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0L);
    }

    private static Object convert(DynamicProperty property, Object value) {
        String fieldType = property.getFieldType();
        if ("id".equals(property.getName()) && !"any".equals(fieldType)) {
            if (value == null || "text".equals(fieldType)) {
                return value == null ? null : value.toString();
            }
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
        }
        switch (fieldType) {
            case "text":
            case "combo":
            case "billstatus":
                return value == null ? "" : value.toString();
            case "localetext":
                if (value instanceof Map) {
                    OrmLocaleValue locale = new OrmLocaleValue();
                    ((Map<?, ?>) value).forEach((k, v) -> locale.put(String.valueOf(k), v == null ? null : v.toString()));
                    return locale;
                }
                return new OrmLocaleValue(value == null ? "" : value.toString());
            case "integer":
                return toNumber(value).intValue();
            case "long":
                return toNumber(value).longValue();
            case "decimal":
                return toNumber(value);
            case "boolean":
                return value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
            case "date":
                return toDate(value);
            default:
                return value;
        }
    }

    private static BigDecimal toNumber(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }

    private static Date toDate(Object value) {
        if (value == null || value instanceof Date && !(value instanceof java.sql.Timestamp)) {
            return (Date) value;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return numberOf(get(name)).longValue();
    }

    public int getInt(String name) {
        return numberOf(get(name)).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return numberOf(get(name));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    private static BigDecimal numberOf(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number && !(value instanceof BigDecimal)) {
            return new BigDecimal(value.toString());
        }
        return toNumber(value);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        return value instanceof ILocaleString ? (ILocaleString) value : new LocaleString(value == null ? "" : value.toString());
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(type.getName()).append('{');
        for (DynamicProperty property : type.getProperties()) {
            Object value = property instanceof BasedataProp ? refIds.get(property.getName()) : values.get(property.getName());
            text.append(property.getName()).append('=').append(value).append(", ");
        }
        return text.append('}').toString();
    }
}
