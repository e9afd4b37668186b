/*
 * Stand-in of a confirm's buttons.
 */
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo, OKCancel
}
