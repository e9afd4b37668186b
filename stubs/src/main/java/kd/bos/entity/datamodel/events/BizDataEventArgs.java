/*
 * Stand-in of the event that creates a form's new data.
 */
package kd.bos.entity.datamodel.events;

public class BizDataEventArgs {
}
