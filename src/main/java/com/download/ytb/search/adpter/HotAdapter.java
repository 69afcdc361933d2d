/*
 * Binds a list of HotBean items to fixed-height grid cells in one of two modes chosen at
 * construction. Type 1 shows a plain text label with one gradient overlay. Any other type shows a
 * title, a logo and a colour gradient built from the bean's hex colour. Callers build the adapter
 * with a context and a listener, then pass rows through setData, which replaces the list and
 * redraws every cell. A tap on a cell hands the bean's text or its url, depending on the mode, to
 * the shared search listener along with a source tag.
 */
package com.download.ytb.search.adpter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.spn.downwebvideo.UiUtil;
import com.syrenor.spn.ui.RoundImageView;
import com.download.ytb.search.SearchKeywordFragment;
import com.download.ytb.search.bean.HotBean;
import com.download.ytbgp.R;

import java.util.List;

public class HotAdapter extends RecyclerView.Adapter<HotAdapter.MyHolder> {
    /**
     * Held by reference, not copied; it stays null until setData is called, and getItemCount
     * treats null as zero rows.
     */
    private List<HotBean> data;
    /**
     * Cell height in pixels, equal to 0.36 of half the screen width; it is cast to int when
     * applied.
     */
    private float height;
    /**
     * A value of 1 selects the text layout and text search; any other value selects the website
     * layout and url search.
     */
    private int mType=1;
    private int width;
    public SearchKeywordFragment.OnSearchClickListener mOnSearchClickListener;

    public HotAdapter(Context context,int type,SearchKeywordFragment.OnSearchClickListener listener) {
        mType=type;
        width = UiUtil.getScreenWidth(context)/2;
        // Example: a screen 1080 pixels wide gives width 540 and height 194.4, which is applied as
        // 194.
        height = width * 0.36f;
        mOnSearchClickListener=listener;
    }

    /**
     * Replaces the rows wholesale and redraws all cells; passing null empties the grid.
     */
    public void setData(List<HotBean> list) {
        this.data = list;
        notifyDataSetChanged();
    }

    @NonNull
    public MyHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new MyHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_search_hot, viewGroup, false));
    }

    public void onBindViewHolder(@NonNull MyHolder myHolder, int position) {
        final HotBean hotBean = (HotBean) this.data.get(position);
        // A null entry returns early, so none of the binding below runs for it.
        if (hotBean == null) {
            return;
        }
        // The item view's own layout params receive the computed height and are then assigned to
        // the inner item layout, so every bound cell gets the same fixed height.
        ViewGroup.LayoutParams layoutParams = myHolder.itemView.getLayoutParams();
        layoutParams.height = (int) this.height;
        myHolder.item.setLayoutParams(layoutParams);
        if(mType==1){
            myHolder.textView.setText(hotBean.text);
            myHolder.textView.setVisibility(View.VISIBLE);
            myHolder.itemWebSite.setVisibility(View.GONE);
            myHolder.image_gradient_q.setVisibility(View.VISIBLE);
            myHolder.image_gradient_web.setVisibility(View.GONE);
        }else {
            myHolder.itemTitle.setText(hotBean.title);
            myHolder.textView.setVisibility(View.GONE);
            // Only positive resource ids are set; a zero or negative logo leaves the image view as
            // it was.
            if (hotBean.logo > 0) {
                myHolder.itemLogo.setImageResource(hotBean.logo);
            }
            myHolder.itemWebSite.setVisibility(View.VISIBLE);
            myHolder.image_gradient_q.setVisibility(View.GONE);
            myHolder.image_gradient_web.setVisibility(View.VISIBLE);

            // Color.parseColor throws IllegalArgumentException on a malformed hex string; the
            // catch keeps binding from crashing and leaves both gradients as they were.
            try {
                if (!TextUtils.isEmpty(hotBean.color)) {
                    int[] gradientColors = new int[2];
                    // The bean colour is stored without the leading '#', so "FF0000" becomes
                    // "#FF0000"; the second stop is fully transparent, so the fade runs from that
                    // colour on the left to nothing on the right.
                    gradientColors[0] = Color.parseColor("#" + hotBean.color);
                    gradientColors[1] = Color.parseColor("#00000000");
                    GradientDrawable mDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
                    mDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                    mDrawable.setColors(gradientColors);

                    myHolder.image_gradient2.setImageDrawable(mDrawable);
                }

                if (!TextUtils.isEmpty(hotBean.color)) {
                    // Recolours the drawable already set as this view's background, so that
                    // background must be a GradientDrawable; otherwise the cast throws and the
                    // catch absorbs it.
                    GradientDrawable circularBackground = (GradientDrawable) myHolder.image_gradient1.getBackground();
                    circularBackground.setColor(Color.parseColor("#" + hotBean.color));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // A zero bg skips the call and keeps the image already in the view.
        if (this.data.get(position).bg != 0) {
            myHolder.imgeview.setImageResource(hotBean.bg);
        }
        // The position is captured at bind time, and the data is re-read at that index when the
        // cell is tapped.
        myHolder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(mOnSearchClickListener!=null){
                    if(mType==1) {
                        mOnSearchClickListener.onSearch(data.get(position).text, "hot_stie");
                    }else {
                        mOnSearchClickListener.onSearch(data.get(position).url, "hot_search");
                    }
                }
            }
        });
    }

    public int getItemCount() {
        List<HotBean> list = this.data;
        return list != null ? list.size() : 0;
    }

    /**
     * Looks up every child once per inflated cell; the views for both modes live in the same item
     * layout and are toggled by visibility during binding.
     */
    class MyHolder extends RecyclerView.ViewHolder {
        RelativeLayout item;
        TextView textView;
        RoundImageView imgeview;

        TextView itemTitle;
        ImageView itemLogo;
        LinearLayout itemWebSite;

        ImageView image_gradient1, image_gradient2,image_gradient3,image_gradient_q;
        LinearLayout image_gradient_web;

        public MyHolder(View view) {
            super(view);
            this.item = (RelativeLayout) view.findViewById(R.id.item);
            this.textView = (TextView) view.findViewById(R.id.item_text);
            this.imgeview = (RoundImageView) view.findViewById(R.id.item_image);

            itemTitle = view.findViewById(R.id.itemTitle);
            itemLogo = view.findViewById(R.id.itemLogo);
            itemWebSite = view.findViewById(R.id.itemWebSite);

            image_gradient1=view.findViewById(R.id.image_gradient1);
            image_gradient2=view.findViewById(R.id.image_gradient2);
            image_gradient3=view.findViewById(R.id.image_gradient3);
            image_gradient_q=view.findViewById(R.id.image_gradient_q);
            image_gradient_web = view.findViewById(R.id.image_gradient_web);

        }
    }
}
