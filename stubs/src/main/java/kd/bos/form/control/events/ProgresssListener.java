/*
 * Stand-in of the listener of progress bar ticks.
 */
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent evt);
}
