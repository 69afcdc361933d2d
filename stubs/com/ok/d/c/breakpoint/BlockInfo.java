// Stand-in for OkDownload's BlockInfo, relocated to com.ok.d: one block (here always the whole file) of a task.
package com.ok.d.c.breakpoint;

public class BlockInfo {
    private final long startOffset;
    private final long currentOffset;

    public BlockInfo(long startOffset, long currentOffset) {
        this.startOffset = startOffset;
        this.currentOffset = currentOffset;
    }

    @Override
    public String toString() {
        return "BlockInfo{start=" + startOffset + ", current=" + currentOffset + "}";
    }
}
