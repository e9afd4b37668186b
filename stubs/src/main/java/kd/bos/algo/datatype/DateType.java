/*
 * Stand-in of the platform's date column type.
 */
package kd.bos.algo.datatype;

public class DateType {

    public static final DateType DateType = new DateType();
}
