/*
 * Stand-in of the platform's metadata cache: entity and form descriptions are read once from the
 * class path files metadata/<number>.json (see DESIGN.md) and kept by number.
 */
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ComboProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static MainEntityType getDataEntityType(String number) {
        if (number == null) {
            return null;
        }
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            type = read(number);
            if (type != null) {
                TYPES.put(number, type);
            }
        }
        return type;
    }

    /** The entity's operations: maps with key, name and type. */
    public static List<Map<String, Object>> getDataEntityOperate(String number) {
        MainEntityType type = getDataEntityType(number);
        return type == null ? new ArrayList<>() : new ArrayList<>(type.getOperations());
    }

    /** Numbers of every metadata file on the class path. */
    public static List<String> getAllNumbers() {
        TreeSet<String> numbers = new TreeSet<>();
        try {
            Enumeration<URL> roots = EntityMetadataCache.class.getClassLoader().getResources("metadata");
            while (roots.hasMoreElements()) {
                File[] files = new File(roots.nextElement().toURI()).listFiles((dir, name) -> name.endsWith(".json"));
                if (files != null) {
                    for (File file : files) {
                        numbers.add(file.getName().substring(0, file.getName().length() - 5));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(numbers);
    }

    @SuppressWarnings("unchecked")
    private static MainEntityType read(String number) {
        Map<String, Object> json;
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                return null;
            }
            json = MAPPER.readValue(in, Map.class);
        } catch (IOException e) {
            throw new IllegalStateException("metadata/" + number + ".json", e);
        }
        MainEntityType type = new MainEntityType(number, new LocaleString((String) json.get("name")));
        type.setTable((String) json.get("table"));
        type.setStringPk("string".equals(json.get("pkType")));
        type.setBillNo((String) json.get("billNo"));
        type.setReportPlugin((String) json.get("reportPlugin"));
        type.addProperty(new DynamicProperty("id", type.isStringPk() ? "text" : "long", new LocaleString("id")));
        addFields(type, (List<Map<String, Object>>) json.get("fields"));
        for (Map<String, Object> entry : (List<Map<String, Object>>) json.getOrDefault("entries", new ArrayList<>())) {
            String key = (String) entry.get("key");
            DynamicObjectType entryType = new DynamicObjectType(key);
            entryType.addProperty(new DynamicProperty("id", "long", new LocaleString("id")));
            entryType.addProperty(new DynamicProperty("seq", "integer", new LocaleString("seq")));
            addFields(entryType, (List<Map<String, Object>>) entry.get("fields"));
            type.addEntry(new DynamicProperty(key, "entry", new LocaleString(key)), entryType);
            type.getEntryTables().put(key, (String) entry.get("table"));
        }
        type.getOperations().addAll((List<Map<String, Object>>) json.getOrDefault("operations", new ArrayList<>()));
        type.getPlugins().addAll((List<String>) json.getOrDefault("plugins", new ArrayList<>()));
        type.getListPlugins().addAll((List<String>) json.getOrDefault("listPlugins", new ArrayList<>()));
        type.getColumns().putAll((Map<String, String>) json.getOrDefault("columns", Map.of()));
        type.getControls().putAll((Map<String, String>) json.getOrDefault("controls", Map.of()));
        type.getFilterColumns().addAll((List<String>) json.getOrDefault("filterColumns", new ArrayList<>()));
        return type;
    }

    @SuppressWarnings("unchecked")
    private static void addFields(DynamicObjectType type, List<Map<String, Object>> fields) {
        if (fields == null) {
            return;
        }
        for (Map<String, Object> field : fields) {
            String key = (String) field.get("key");
            String fieldType = (String) field.get("type");
            LocaleString caption = new LocaleString((String) field.getOrDefault("name", key));
            List<ValueMapItem> items = new ArrayList<>();
            for (Map<String, String> item : (List<Map<String, String>>) field.getOrDefault("items", new ArrayList<>())) {
                items.add(new ValueMapItem(item.get("value"), new LocaleString(item.get("name"))));
            }
            if ("basedata".equals(fieldType)) {
                type.addProperty(new BasedataProp(key, caption, (String) field.get("entity")));
            } else if ("combo".equals(fieldType)) {
                type.addProperty(new ComboProp(key, fieldType, caption, items));
            } else if ("billstatus".equals(fieldType)) {
                type.addProperty(new BillStatusProp(key, caption, items));
            } else {
                type.addProperty(new DynamicProperty(key, fieldType, caption));
            }
        }
    }
}
