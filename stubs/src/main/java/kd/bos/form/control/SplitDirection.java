/*
 * Stand-in of a split container's sides.
 */
package kd.bos.form.control;

public enum SplitDirection {
    left, right
}
