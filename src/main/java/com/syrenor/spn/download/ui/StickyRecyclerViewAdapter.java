/*
 * Flattens a list of groups into one RecyclerView list, where each group contributes an optional
 * header, chosen by showHeader, followed by its children. Subclasses supply the group and child
 * counts, the holders and the binding. The base class maps a flat position to a group and child
 * index by walking the groups from the start, so each lookup grows with the group count.
 * getItemViewType stores the position it was asked about, and onCreateViewHolder uses that
 * position to choose between a header and a child holder.
 */
package com.syrenor.spn.download.ui;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.Adapter;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

public abstract class StickyRecyclerViewAdapter<H extends ViewHolder, E extends ViewHolder> extends Adapter<ViewHolder> {

    private enum TypeStructure {
        Header, Child
    }

    protected Context context;

    /**
     * Position from the latest getItemViewType call; RecyclerView asks for a type before creating
     * a holder, and onCreateViewHolder reads this value.
     */
    private int mTempPosition;

    public StickyRecyclerViewAdapter(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup arg0, int arg1) {
        // The header/child choice comes from mTempPosition, not from the view type, which is only
        // passed through to the subclass.
        TypeStructure typeStructure = getTypeStructure(mTempPosition);
        ViewHolder vh = null;
        switch (typeStructure) {
        case Header:
            vh = onCreateHeaderViewHolder(arg0, arg1);
            break;
        case Child:
            vh = onCreateChildViewHolder(arg0, arg1);
            break;
        default:
            break;
        }
        return vh;
    }

    public abstract H onCreateHeaderViewHolder(ViewGroup parent, int viewType);

    public abstract E onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindHeaderViewHolder(H holder, int groupPosition);

    public abstract void onBindChildViewHolder(E holder, int groupPosition, int childPosition);

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TypeStructure typeStructure = getTypeStructure(position);
        int groupPosition = getGroupPositionFromPosition(position);

        if (typeStructure == TypeStructure.Header) {
            onBindHeaderViewHolder((H) holder, groupPosition);
        } else if (typeStructure == TypeStructure.Child) {
            // Child index within the group, not counting the header slot.
            int childPosition = getChildPositionFromPosition(groupPosition, position);
            onBindChildViewHolder((E) holder, groupPosition, childPosition);
        }
    }

    public abstract int getChildrenCount(int groupPosition);

    public abstract int getGroupCount();

    @Override
    public int getItemCount() {
        // Total of shown headers plus children across all groups.
        return countGroupRangeItem(0, getGroupCount());
    }

    /**
     * @return 0..n
     */
    public int getHeaderViewType(int groupPosition) {
        return 0;
    }

    /**
     * @return 0..n
     */
    public int getChildViewType(int groupPosition, int childPosition) {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        mTempPosition = position;
        int groupPosition = getGroupPositionFromPosition(position);
        int type = 0;
        switch (getTypeStructure(position)) {
        case Header:
            type = getHeaderViewType(groupPosition);
            break;
        case Child:
            int childPosition = getChildPositionFromPosition(groupPosition, position);
            type = getChildViewType(groupPosition, childPosition);
            break;
        default:
            type = super.getItemViewType(position);
            break;
        }
        return type;
    }

    public abstract boolean showHeader(int groupPosition);

    /**
     * Walks the groups, counting a header slot only when it is shown. With both headers shown and
     * child counts 2 and 3, positions run H0, c, c, H1, c, c, c, so position 3 is a header and 4
     * is a child. A position at or beyond the total throws.
     */
    protected TypeStructure getTypeStructure(int position) {
        int count = 0;
        int groupCount = getGroupCount();
        for (int g = 0; g < groupCount; g++) {
            if (showHeader(g) && position < ++count) {
                return TypeStructure.Header;
            }

            count += getChildrenCount(g);
            if (position < count) {
                return TypeStructure.Child;
            }
        }
        throw new IndexOutOfBoundsException("can't determine the item type of the position." + "position = " + position
                + ",item count = " + getItemCount());
    }

    // 算出item属于header
    protected int getGroupPositionFromPosition(int currentPosition) {
        // Returns the first group whose running item total exceeds the position; position 4 in
        // that example sees totals 3 then 7, giving group 1. Returns -1 past the end.
        int itemCount = 0;
        int groupCount = getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            itemCount += countGroupItem(i);
            if (currentPosition < itemCount) {
                return i;
            }
        }
        return -1;
    }

    // 满足当前headerpostion下的childposition
    protected int getChildPositionFromPosition(int headerPosition, int currentPos) {
        int hp = -1;
        if (headerPosition < getGroupCount()) {
            // Counts back from the end of the group: position 4 gives 3 - (7 - 4) = 0, while the
            // header at 3 gives -1, which stays -1.
            int itemCount = countGroupRangeItem(0, headerPosition + 1);
            // 算出posion在当前headerpostion下的childpostion
            hp = getChildrenCount(headerPosition) - (itemCount - currentPos);
            hp = hp >= 0 ? hp : -1;
        }
        return hp;
    }

    // 根据header postion 和child position 计算出当前的item position
    public int getPositionForChild(int headerPosition, int childPosition) {
        int p = -1;
        if (headerPosition < getGroupCount() && getChildrenCount(headerPosition) > childPosition) {
            // Inverse of the lookups above: group 1, child 2 gives 3 items before the group, plus
            // 2, plus 1 for the header, so position 6. A group or child index past its count gives
            // -1.
            p = countGroupRangeItem(0, headerPosition) + childPosition + (showHeader(headerPosition) ? 1 : 0);
        }
        return p;
    }

    // 当前header下 header 和 child 总个数
    protected int countGroupItem(int headerPosition) {
        int itemCount = 0;
        if (headerPosition < getGroupCount()) {
            itemCount = showHeader(headerPosition) ? 1 : 0;
            itemCount += getChildrenCount(headerPosition);
        }
        return itemCount;
    }

    // [headerRangeLeft, headerRangeLeft + count)
    protected int countGroupRangeItem(int headerRangeLeft, int count) {
        int itemCount = 0;
        // Stops at the group count, so a range running past the last group counts only the groups
        // that exist.
        for (int i = headerRangeLeft; i < getGroupCount() && i < headerRangeLeft + count; i++) {
            itemCount += this.countGroupItem(i);
        }

        return itemCount;
    }
}
