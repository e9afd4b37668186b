/*
 * Stand-in of the number formats of an export.
 */
package kd.bos.entity;

public class NumberFormatProvider {
}
