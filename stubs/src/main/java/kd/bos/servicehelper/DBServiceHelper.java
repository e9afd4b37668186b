/*
 * Stand-in of the platform's id service.
 */
package kd.bos.servicehelper;

import kd.bos.standin.Database;

public class DBServiceHelper {

    public static String genStringId() {
        return String.valueOf(Database.genLongId());
    }
}
