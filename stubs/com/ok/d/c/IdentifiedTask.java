// Stand-in for OkDownload's IdentifiedTask (com.liulishuo.okdownload.core.IdentifiedTask), relocated to com.ok.d.
package com.ok.d.c;

/** A task known by its id; the dispatcher cancels by this id. */
public abstract class IdentifiedTask {
    public abstract int getId();
}
