/*
 * Stand-in of a grid: its selection state and hyperlink listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class AbstractGrid extends Control {

    private final EntryState entryState = new EntryState();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public EntryState getEntryState() {
        return entryState;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** The user clicks a hyperlink cell. */
    public void clickHyperLink(String fieldName, int rowIndex) {
        for (HyperLinkClickListener listener : hyperLinkListeners) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, rowIndex));
        }
    }
}
