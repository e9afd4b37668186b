/*
 * Stand-in of a form's design metadata: its name and, once bound to its entity, one field control
 * per field (basedata fields as BasedataField, combo and bill status fields as ComboField).
 */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.FieldAp;

public class FormMetadata {

    private final MainEntityType type;
    private final List<ControlAp<?>> items = new ArrayList<>();

    public FormMetadata(MainEntityType type) {
        this.type = type;
    }

    public LocaleString getName() {
        return type.getDisplayName();
    }

    public void bindEntityMetadata(EntityMetadata metadata) {
        items.clear();
        for (IDataEntityProperty field : metadata.getType().getAllFields().values()) {
            Field kind = field instanceof BasedataProp ? new BasedataField()
                    : field instanceof ComboProp ? new ComboField() : new Field();
            items.add(new FieldAp(field.getName(), ((DynamicProperty) field).getDisplayName(), kind));
        }
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
