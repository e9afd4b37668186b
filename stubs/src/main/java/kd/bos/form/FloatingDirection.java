/*
 * Stand-in of where a drawer floats.
 */
package kd.bos.form;

public enum FloatingDirection {
    RightCenter
}
