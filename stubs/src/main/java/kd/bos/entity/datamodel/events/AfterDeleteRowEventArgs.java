/*
 * Stand-in of the event after an entry row is deleted.
 */
package kd.bos.entity.datamodel.events;

public class AfterDeleteRowEventArgs {
}
