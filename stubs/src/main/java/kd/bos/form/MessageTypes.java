/*
 * Stand-in of message kinds.
 */
package kd.bos.form;

public enum MessageTypes {
    Default
}
