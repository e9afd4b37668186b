/*
 * Stand-in of a form's data model over one DynamicObject of the form's type. Setting a field fires
 * propertyChanged with the old and new value (not between beginInit and endInit, not when the value
 * stays the same) and marks the data changed; a basedata field set with an id gets the loaded object;
 * an entry field set without a row index goes to the entry's current row.
 */
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.standin.EntityStore;

public abstract class AbstractFormDataModel implements IDataModel {

    private final MainEntityType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean initializing;
    private boolean dataChanged;
    private Consumer<PropertyChangedArgs> changeListener = args -> { };

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.data = new DynamicObject(type);
    }

    public void setChangeListener(Consumer<PropertyChangedArgs> changeListener) {
        this.changeListener = changeListener;
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    /** The entry holding the field, or null for a header field. */
    private String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (Map.Entry<String, DynamicObjectType> entry : type.getEntryTypes().entrySet()) {
            if (entry.getValue().getProperty(key) != null) {
                return entry.getKey();
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no field " + key);
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        return entry == null ? data.get(key) : getEntryRowEntity(entry, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        DynamicObject target = entry == null ? data : getEntryRowEntity(entry, row);
        DynamicProperty property = target.getDataEntityType().getProperty(key);
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)
                && !"".equals(value) && !Long.valueOf(0L).equals(value)) {
            DynamicObject loaded = EntityStore.loadById(((BasedataProp) property).getBaseEntityId(), value);
            value = loaded == null ? value : loaded;
        }
        Object oldId = property instanceof BasedataProp ? target.get(key + "_id") : target.get(key);
        Object oldValue = target.get(key);
        target.set(key, value);
        Object newId = property instanceof BasedataProp ? target.get(key + "_id") : target.get(key);
        if (!initializing && !Objects.equals(oldId, newId)) {
            dataChanged = true;
            changeListener.accept(new PropertyChangedArgs(property,
                    new ChangeData[] {new ChangeData(entry == null ? 0 : row, oldValue, target.get(key))}));
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry argument is ignored here, so this returns the same object as
     * getDataEntity() with whatever entry rows it already holds. In the platform's model, passing
     * true gets the entity with all of its entry rows loaded.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = new DynamicObject(type.getEntryType(entryKey));
        row.set("seq", rows.size() + 1);
        rows.add(row);
        setEntryCurrentRowIndex(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        int[] rows = new int[values.getRows().size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(entryKey);
            for (int f = 0; f < values.getFields().size(); f++) {
                getEntryRowEntity(entryKey, rows[i]).set(values.getFields().get(f), values.getRows().get(i)[f]);
            }
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    /** Removes one entry row and numbers the rest again. */
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.remove(row);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    /**
     * The body is empty in this stub, so nothing is written anywhere. In the platform, updateCache
     * writes the model's data back to the form's page cache, so that edits made directly on the
     * data entity are kept for later requests.
     */
    @Override
    public void updateCache() {
    }
}
