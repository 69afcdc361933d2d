/*
 * A plain ViewHolder with no added state, so adapters can share one holder type for any item view.
 */
package com.download.ytb.shorts.adapter;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class BaseRvViewHolder extends RecyclerView.ViewHolder {

    public BaseRvViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
