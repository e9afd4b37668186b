/*
 * Stand-in of the event before a form closes.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    /** Whether closing asks about unsaved changes; the host never asks. */
    public void setCheckDataChange(boolean checkDataChange) {
    }
}
