/*
 * Supplies rows for a list of path names, each a text label followed by an arrow. getView reuses
 * rows through a ViewHolder and styles the last row apart from the rest, with a different text
 * colour, 16 dp side margins and no arrow.
 */
package com.syrenor.spn.download.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrenor.base.util.DensityUtil;
import com.syrenor.spn.R;

import java.util.List;

public class PathSelectorAdapter extends BaseAdapter {
    private List<String> paths;
    private Context mActivity;

    public PathSelectorAdapter(Context ctx, List<String> paths) {
        this.mActivity = ctx;
        this.paths = paths;
    }

    @Override
    public int getCount() {
        // A null list behaves as an empty one.
        return paths == null ? 0 : paths.size();
    }

    @Override
    public String getItem(int arg0) {
        return paths == null ? "" : paths.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int pos, View v, ViewGroup arg2) {
        ViewHolder vh = null;
        if (null == v) {
            vh = new ViewHolder();
            v = View.inflate(mActivity, R.layout.download_move_path_item, null);
            vh.name = (TextView) v.findViewById(R.id.file_name);
            vh.arror = v.findViewById(R.id.move_path_arrow);
            // The label's original layout params are saved so that a recycled row once used as the
            // last row can be restored.
            vh.nameLp = vh.name.getLayoutParams();
            v.setTag(vh);
        } else {
            vh = (ViewHolder) v.getTag();
        }

        String text = null;
        // The last row gets fresh wrap-content params with 16 dp margins and hides its arrow.
        // Every other row reapplies the saved params and shows the arrow, since a recycled view
        // keeps whatever its previous position set.
        if (pos == getCount() - 1) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            lp.rightMargin = DensityUtil.dip2px(mActivity, 16);
            lp.leftMargin = DensityUtil.dip2px(mActivity, 16);
            vh.name.setTextColor(mActivity.getResources().getColor(R.color.tips_text_color));
            vh.name.setLayoutParams(lp);
            vh.arror.setVisibility(View.GONE);
        } else {
            vh.name.setTextColor(mActivity.getResources().getColor(R.color.setting_text_color_ff));
            vh.name.setLayoutParams(vh.nameLp);
            vh.arror.setVisibility(View.VISIBLE);
        }
        vh.arror.setBackgroundResource(R.drawable.abc_common_crumb_arrow_d);

        text = getItem(pos);
        vh.name.setText(text);
        return v;
    }

    class ViewHolder {
        TextView name;
        View arror;
        ViewGroup.LayoutParams nameLp;
    }
}
