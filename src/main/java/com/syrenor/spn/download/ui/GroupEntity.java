/*
 * Pairs one header value of type H with the list of its child items of type E, forming one group
 * of a grouped list.
 */
package com.syrenor.spn.download.ui;

import java.util.ArrayList;

public class GroupEntity<H, E> {

    private H header;

    private ArrayList<E> children;

    public GroupEntity(H header, ArrayList<E> children) {
        super();
        this.header = header;
        this.children = children;
    }

    public H getHeader() {
        return header;
    }

    public ArrayList<E> getChildren() {
        return children;
    }

}
