/*
 * Flush policy for repository bulk updates: shouldFlush asks the repository whether it is bulk
 * updating and how many commands are batched, then decides whether to flush now.
 */
package com.ec.revn.frmw.entity;

public class FlushOption {

    public static final FlushOption AutoFlushPer100Command = new FlushOption(true, 100);
    public static final FlushOption Manual = new FlushOption(false, 100);

    private boolean autoFlush = false;
    private int flushSize = 100;

    public FlushOption(boolean autoFlush, int flushSize) {
        this.autoFlush = autoFlush;
        this.flushSize = flushSize;
        // Checked after the fields are set; a manual option may carry any size, since shouldFlush
        // ignores the size when autoFlush is false.
        if (autoFlush && flushSize <= 0) {
            throw new IllegalArgumentException("flushSize should be greater than 0 when autoFlush is set to true.");
        }
    }

    public boolean isAutoFlush() {
        return this.autoFlush;
    }

    public int getFlushSize() {
        return this.flushSize;
    }

    public boolean shouldFlush(IEntityRepository provider) {
        // Outside bulk mode it answers true whatever the option says.
        if (!provider.isBulkUpdating()) {
            return true;
        }

        if (this.autoFlush == false) {
            return false;
        }

        // With a size of 100, the 100th batched command triggers a flush, and so does any count
        // above it.
        return this.flushSize <= provider.batchedCommandCount();
    }

}
