/*
 * Stand-in of a basedata field's edit control: opening its F7 lets listeners add filters; the
 * lookup then offers the base entity's rows that pass them.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.EntityStore;

public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();
    private BasedataProp property;

    public void setProperty(BasedataProp property) {
        this.property = property;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** The user opens the F7: the rows it offers. */
    public List<DynamicObject> openF7() {
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this);
        for (BeforeF7SelectListener listener : listeners) {
            listener.beforeF7Select(event);
        }
        return EntityStore.load(property.getBaseEntityId(), event.getCustomQFilters().toArray(new QFilter[0]), null, 0, -1);
    }
}
