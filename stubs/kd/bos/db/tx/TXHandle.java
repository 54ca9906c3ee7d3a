/*
 * Stand-in for the host platform's transaction: it keeps a copy of the stand-in store from its
 * start, and puts it back on close when it was marked for rollback.
 */
package kd.bos.db.tx;

import standin.Store;

public class TXHandle implements AutoCloseable {

    private final Object snapshot = Store.snapshot();

    private boolean rollback;

    public void commit() {
        rollback = false;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(snapshot);
        }
    }
}
