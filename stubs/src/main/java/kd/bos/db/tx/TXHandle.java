/*
 * Stand-in of a transaction handle: markRollback then close rolls back, close alone commits.
 */
package kd.bos.db.tx;

import kd.bos.standin.Database;

public class TXHandle implements AutoCloseable {

    private final Database.Frame frame;

    TXHandle(Database.Frame frame) {
        this.frame = frame;
    }

    public void markRollback() {
        frame.markRollback();
    }

    @Override
    public void close() {
        Database.end(frame);
    }
}
