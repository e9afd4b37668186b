/*
 * Stand-in of a confirm's answer; OK answers Yes.
 */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
