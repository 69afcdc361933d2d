/*
 * Adapts a FileData listing to a list: the count and items come straight from its fileInfos list.
 * Each row is a padded TextView with the entry's name and a slash after folder names. onDestroy
 * drops the held activity and list view references.
 */
package com.syrenor.spn.utils.file;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

/** Rows of a {@link FileData} listing, one name a row. */
public class FileListAdapter extends BaseAdapter {

    private Activity mActivity;
    private final FileData mData;
    private final int mMode;
    private ListView mListView;
    private String mCurrentPath;

    public FileListAdapter(Activity activity, FileData data, int mode) {
        mActivity = activity;
        mData = data;
        mMode = mode;
    }

    /** An icon over a plain square of {@code color}. */
    public Drawable getLayerDrawable(int color, Drawable icon) {
        LayerDrawable layer = new LayerDrawable(new Drawable[]{new ColorDrawable(color), icon});
        // Layer 1 is the icon; centering keeps it at its own size over the color square, which
        // fills the bounds.
        layer.setLayerGravity(1, Gravity.CENTER);
        return layer;
    }

    public void setListView(ListView listView) {
        mListView = listView;
    }

    public void setCurrenPath(String path) {
        mCurrentPath = path;
    }

    /**
     * Clears the activity and list view references so the adapter stops holding them.
     */
    public void onDestroy() {
        mListView = null;
        mActivity = null;
    }

    @Override
    public int getCount() {
        // A missing FileData or list counts as empty, so the list shows no rows instead of
        // failing.
        return mData == null || mData.fileInfos == null ? 0 : mData.fileInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.fileInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with an entry across data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when it is a TextView; otherwise a new one is made.
        TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        // 16 dp in pixels using the screen density, for example 48 px at density 3.
        int pad = (int) (16 * parent.getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        FileInfo info = mData.fileInfos.get(position);
        // A folder named docs shows as docs/.
        tv.setText(info.directory() ? info.name() + "/" : info.name());
        return tv;
    }
}
