/*
 * Stand-in of the listener of search boxes.
 */
package kd.bos.form.control.events;

public interface SearchEnterListener {

    default void search(SearchEnterEvent evt) {
    }
}
