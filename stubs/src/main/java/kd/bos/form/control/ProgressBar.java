/*
 * Stand-in of a progress bar: while started, each tick asks its listeners for the progress.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;
    private int progress;
    private String text;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public int getProgress() {
        return progress;
    }

    public String getText() {
        return text;
    }

    /** One tick of the client's timer; nothing happens while the bar is stopped. */
    public void tick() {
        if (!running) {
            return;
        }
        ProgressEvent event = new ProgressEvent(this);
        for (ProgresssListener listener : listeners) {
            listener.onProgress(event);
        }
        progress = event.getProgress();
        text = event.getText();
    }
}
