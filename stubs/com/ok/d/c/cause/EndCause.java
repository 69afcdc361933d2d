// Stand-in for OkDownload's EndCause, relocated to com.ok.d.
package com.ok.d.c.cause;

/** Why a task ended. */
public enum EndCause {
    COMPLETED, ERROR, CANCELED, FILE_BUSY, SAME_TASK_BUSY, PRE_ALLOCATE_FAILED
}
