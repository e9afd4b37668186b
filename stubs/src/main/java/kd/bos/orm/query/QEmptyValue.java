/*
 * Stand-in of the platform's marker for a filter value left empty; it matches null or blank.
 */
package kd.bos.orm.query;

public class QEmptyValue {
}
