/*
 * Stand-in of a text field's edit control; its button clicks reach the click listeners.
 */
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends Control {

    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
