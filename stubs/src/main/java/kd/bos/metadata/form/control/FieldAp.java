/*
 * Stand-in of a field control's design metadata and its field.
 */
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldAp> {

    private final Field field;

    public FieldAp(String key, LocaleString name, Field field) {
        super(key, name);
        this.field = field;
    }

    public Field getField() {
        return field;
    }
}
