// Stand-in for OkDownload's BreakpointInfo, relocated to com.ok.d: what is known of a task's file on the server.
package com.ok.d.c.breakpoint;

public class BreakpointInfo {
    private final long totalLength;

    public BreakpointInfo(long totalLength) {
        this.totalLength = totalLength;
    }

    /** The whole length of the file on the server, -1 when the server did not say. */
    public long getTotalLength() {
        return totalLength;
    }

    @Override
    public String toString() {
        return "BreakpointInfo{totalLength=" + totalLength + "}";
    }
}
