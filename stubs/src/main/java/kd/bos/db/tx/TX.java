/*
 * Stand-in of the platform's transaction entry on the thread's connection.
 */
package kd.bos.db.tx;

import kd.bos.standin.Database;

public class TX {

    public static TXHandle required(String name) {
        return new TXHandle(Database.begin(false));
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle(Database.begin(true));
    }

    public static TXHandle requiresNew() {
        return requiresNew(null);
    }
}
