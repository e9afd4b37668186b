/*
 * Part of the platform stand-in: the ORM over the H2 tables. It reads an entity's rows (with their
 * entry rows) into DynamicObjects and evaluates filters, order and paging in Java, as DESIGN.md
 * allows for small data. Dotted paths go through basedata (loaded on demand) and entries: a filter
 * on an entry field keeps a header when any entry row matches, and a query that selects entry
 * fields gives one row per matching entry row.
 */
package kd.bos.standin;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public final class EntityStore {

    private EntityStore() {
    }

    public static MainEntityType type(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type == null || type.getTable() == null) {
            throw new IllegalArgumentException("no stored entity " + entity);
        }
        return type;
    }

    public static DynamicObject loadById(String entity, Object pk) {
        MainEntityType type = type(entity);
        List<DynamicObject> rows = read(type, " WHERE fid = ?", pk.toString());
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Whole objects that pass every filter (null filters are skipped), ordered and paged. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int start, int limit) {
        MainEntityType type = type(entity);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : read(type, "")) {
            if (passes(row, filters, null, null)) {
                rows.add(row);
            }
        }
        sort(rows, orderBy);
        return page(rows, start, limit);
    }

    /** Flat rows with one property per selected name, named as selected. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy,
                                                int start, int limit) {
        MainEntityType type = type(entity);
        List<String> names = new ArrayList<>();
        for (String name : selectFields.split("[,，]")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        String entry = null;
        for (String name : names) {
            if (type.getEntryType(name.split("\\.")[0]) != null) {
                entry = name.split("\\.")[0];
            }
        }
        List<DynamicObject> headers = new ArrayList<>();
        for (DynamicObject header : read(type, "")) {
            headers.add(header);
        }
        sort(headers, orderBy);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String name : names) {
            rowType.addProperty(new DynamicProperty(name, "any", new LocaleString(name)));
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject header : headers) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry == null) {
                entryRows.add(null);
            } else {
                entryRows.addAll(header.getDynamicObjectCollection(entry));
            }
            for (DynamicObject entryRow : entryRows) {
                if (passes(header, filters, entry, entryRow)) {
                    DynamicObject row = new DynamicObject(rowType);
                    for (String name : names) {
                        List<Object> values = values(header, name, entry, entryRow);
                        row.set(name, values.isEmpty() ? null : values.get(0));
                    }
                    rows.add(row);
                }
            }
        }
        return new DynamicObjectCollection(page(rows, start, limit));
    }

    private static boolean passes(DynamicObject header, QFilter[] filters, String entry, DynamicObject entryRow) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(path -> values(header, path, entry, entryRow))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Every value the path has on the object; an entry bound to one row gives only that row's. */
    public static List<Object> values(DynamicObject object, String path, String entry, DynamicObject entryRow) {
        List<Object> values = new ArrayList<>();
        collect(object, path.split("\\."), 0, entry, entryRow, values);
        return values;
    }

    private static void collect(DynamicObject current, String[] segments, int index, String entry, DynamicObject entryRow,
                                List<Object> values) {
        if (current == null) {
            values.add(null);
            return;
        }
        String segment = segments[index];
        boolean last = index == segments.length - 1;
        DynamicProperty property = current.getDataEntityType().getProperty(segment);
        if (property == null && last && segment.endsWith("_id")) {
            values.add(current.get(segment));
            return;
        }
        if (property == null) {
            throw new IllegalArgumentException(current.getDataEntityType().getName() + " has no property " + segment);
        }
        if ("entry".equals(property.getFieldType())) {
            List<DynamicObject> rows = segment.equals(entry) ? List.of(entryRow) : current.getDynamicObjectCollection(segment);
            for (DynamicObject row : rows) {
                if (!last) {
                    collect(row, segments, index + 1, null, null, values);
                }
            }
        } else if (property instanceof BasedataProp) {
            if (last || (index == segments.length - 2 && "id".equals(segments[index + 1]))) {
                values.add(current.get(segment + "_id"));
            } else {
                collect(current.getDynamicObject(segment), segments, index + 1, null, null, values);
            }
        } else {
            values.add(last ? current.get(segment) : null);
        }
    }

    private static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        String[] parts = orderBy.split(",");
        for (int i = parts.length - 1; i >= 0; i--) {
            String[] words = parts[i].trim().split("\\s+");
            Comparator<DynamicObject> order = Comparator.comparing(row -> sortKey(row, words[0]),
                    Comparator.nullsFirst(EntityStore::compareKeys));
            rows.sort(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? order.reversed() : order);
        }
    }

    private static Object sortKey(DynamicObject row, String path) {
        List<Object> values = values(row, path, null, null);
        return values.isEmpty() ? null : values.get(0);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareKeys(Object left, Object right) {
        if (left instanceof Comparable && left.getClass() == right.getClass()) {
            return ((Comparable) left).compareTo(right);
        }
        return String.valueOf(left).compareTo(String.valueOf(right));
    }

    private static <T> List<T> page(List<T> rows, int start, int limit) {
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = limit <= 0 ? rows.size() : Math.min(rows.size(), from + limit);
        return new ArrayList<>(rows.subList(from, to));
    }

    private static List<DynamicObject> read(MainEntityType type, String where, Object... params) {
        Map<Object, DynamicObject> headers = new LinkedHashMap<>();
        for (Map<String, Object> record : select("SELECT * FROM " + type.getTable() + where + " ORDER BY fid", params)) {
            DynamicObject header = new DynamicObject(type);
            fill(header, type, record);
            headers.put(record.get("fid"), header);
        }
        for (Map.Entry<String, String> entry : type.getEntryTables().entrySet()) {
            if (headers.isEmpty()) {
                break;
            }
            DynamicObjectType entryType = type.getEntryType(entry.getKey());
            for (Map<String, Object> record : select("SELECT * FROM " + entry.getValue() + where + " ORDER BY fid, fseq", params)) {
                DynamicObject header = headers.get(record.get("fid"));
                if (header != null) {
                    DynamicObject row = new DynamicObject(entryType);
                    record.put("fid", record.get("fentryid"));
                    fill(row, entryType, record);
                    header.getDynamicObjectCollection(entry.getKey()).add(row);
                }
            }
        }
        return new ArrayList<>(headers.values());
    }

    private static void fill(DynamicObject object, DynamicObjectType type, Map<String, Object> record) {
        for (DynamicProperty property : type.getProperties()) {
            if (!"entry".equals(property.getFieldType())) {
                object.set(property.getName(), record.get("id".equals(property.getName()) ? "fid" : "f" + property.getName()));
            }
        }
    }

    private static List<Map<String, Object>> select(String sql, Object... params) {
        List<Map<String, Object>> records = new ArrayList<>();
        try (PreparedStatement statement = Database.connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData meta = resultSet.getMetaData();
                while (resultSet.next()) {
                    Map<String, Object> record = new HashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        record.put(meta.getColumnLabel(i).toLowerCase(), resultSet.getObject(i));
                    }
                    records.add(record);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
        return records;
    }

    /** Inserts a new object (giving it an id) or updates a stored one, its entry rows included. */
    public static void save(DynamicObject object) {
        MainEntityType type = (MainEntityType) object.getDataEntityType();
        Object pk = object.getPkValue();
        if (pk == null || "".equals(pk) || Long.valueOf(0L).equals(pk)) {
            long id = Database.genLongId();
            object.set("id", type.isStringPk() ? String.valueOf(id) : id);
            pk = object.getPkValue();
        }
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        addColumns(object, type, columns, params);
        boolean exists = !select("SELECT fid FROM " + type.getTable() + " WHERE fid = ?", pk).isEmpty();
        if (exists) {
            params.add(pk);
            Database.execute("UPDATE " + type.getTable() + " SET " + String.join(" = ?, ", columns) + " = ? WHERE fid = ?",
                    params.toArray());
        } else {
            columns.add(0, "fid");
            params.add(0, pk);
            insert(type.getTable(), columns, params);
        }
        for (Map.Entry<String, String> entry : type.getEntryTables().entrySet()) {
            Database.execute("DELETE FROM " + entry.getValue() + " WHERE fid = ?", pk);
            int seq = 1;
            for (DynamicObject row : object.getDynamicObjectCollection(entry.getKey())) {
                if (row.getPkValue() == null || Long.valueOf(0L).equals(row.getPkValue())) {
                    row.set("id", Database.genLongId());
                }
                row.set("seq", seq++);
                List<String> rowColumns = new ArrayList<>(List.of("fentryid", "fid", "fseq"));
                List<Object> rowParams = new ArrayList<>(List.of(row.getPkValue(), pk, row.get("seq")));
                addColumns(row, type.getEntryType(entry.getKey()), rowColumns, rowParams);
                insert(entry.getValue(), rowColumns, rowParams);
            }
        }
    }

    private static void insert(String table, List<String> columns, List<Object> params) {
        Database.execute("INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
                + "?, ".repeat(columns.size() - 1) + "?)", params.toArray());
    }

    private static void addColumns(DynamicObject object, DynamicObjectType type, List<String> columns, List<Object> params) {
        for (DynamicProperty property : type.getProperties()) {
            String name = property.getName();
            if ("id".equals(name) || "seq".equals(name) || "entry".equals(property.getFieldType())) {
                continue;
            }
            Object value = property instanceof BasedataProp ? object.get(name + "_id") : object.get(name);
            if (value instanceof ILocaleString) {
                value = ((ILocaleString) value).getLocaleValue();
            } else if (value instanceof Date) {
                value = new Timestamp(((Date) value).getTime());
            }
            columns.add("f" + name);
            params.add(value);
        }
    }

    public static void delete(String entity, Collection<Object> pks) {
        MainEntityType type = type(entity);
        for (Object pk : pks) {
            Database.execute("DELETE FROM " + type.getTable() + " WHERE fid = ?", pk);
            for (String entryTable : type.getEntryTables().values()) {
                Database.execute("DELETE FROM " + entryTable + " WHERE fid = ?", pk);
            }
        }
    }

    public static boolean exists(String entity, Object pk) {
        return !select("SELECT fid FROM " + type(entity).getTable() + " WHERE fid = ?", pk).isEmpty();
    }
}
