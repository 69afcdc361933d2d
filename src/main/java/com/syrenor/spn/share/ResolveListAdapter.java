/*
 * Builds and displays the chooser list behind the "more" share popup: the activities that can
 * handle a share intent, with one header row on top. The constructor does all the preparation. It
 * keeps only the leading run of query results, sorts them by label, puts any explicit initial
 * intents first and merges same-labelled entries through processGroup and isExistTheSameName. It
 * then filters the result by package name. getView binds header and item rows. Each item row
 * carries the intent from intentForPosition in its tag and launches it on click, then hides the
 * owning ShareMorePop.
 */
package com.syrenor.spn.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syrenor.base.BLog;
import com.syrenor.base.util.ColorUtil;
import com.syrenor.spn.R;
import com.common.unit.util.ScreenUtils;
import com.google.android.exoplayer3.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * List adapter whose position 0 is a fixed header and whose position n maps to mList entry n-1.
 */
public class ResolveListAdapter extends BaseAdapter {
    private final Context mContext;
    private final Intent mIntent;
    private final LayoutInflater mInflater;
    private final PackageManager mPm;
    /**
     * Owning popup; supplies the browser and APK flags at construction and is hidden after a
     * target is launched.
     */
    private ShareMorePop morePop;
    /**
     * Rebuilt by the constructor; after the final filter it is never null, only possibly empty.
     */
    private List<DisplayResolveInfo> mList;
    private boolean isBrowser;
    private boolean isShareAPK;
    private Fragment fragment;
    private boolean isHorShow;
    /**
     * 60dp converted to pixels, used as left padding for rows in landscape.
     */
    private int paddingLeftH;

    /**
     * rList may be null, in which case the matching activities are queried here; the list passed
     * in is trimmed in place, so the caller's list is modified.
     */
    public ResolveListAdapter(Context context , Intent intent,
                            Intent[] initialIntents, List<ResolveInfo> rList, ShareMorePop pop,Fragment fragment) {
        this.fragment = fragment;
        this.mContext = context;
        mPm = context.getPackageManager();
        morePop = pop;
        mIntent = new Intent(intent);

        // The component is cleared on the copy so that each row can set its own package or
        // component in intentForPosition.
        mIntent.setComponent(null);
        mInflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        isBrowser = pop.isBrowser();
        isShareAPK = pop.isShareAPK();

        // Orientation is sampled once, as width greater than height; a later rotation does not
        // change row padding for this adapter.
        isHorShow = ScreenUtils.getScreenWidth(mContext) > ScreenUtils.getScreenHeight(mContext);
        paddingLeftH = ScreenUtils.dipConvertPx(context, 60);

        if (rList == null) {
            rList = mPm.queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY
                            | PackageManager.GET_RESOLVED_FILTER);
        }
        if (rList != null) {
            int N = rList.size();

            // Everything after the first entry whose priority or isDefault differs from entry 0 is
            // removed. Example: priorities 5,5,3,5 leave only the first two, because the inner
            // loop deletes index i until N reaches i.
            if (N > 0) {
                ResolveInfo leadingResoleInfo = rList.get(0);
                for (int i = 1; i < N; i++) {
                    ResolveInfo tmp = rList.get(i);
                    if (leadingResoleInfo.priority != tmp.priority
                            || leadingResoleInfo.isDefault != tmp.isDefault) {
                        while (i < N) {
                            rList.remove(i);
                            N--;
                        }
                    }
                }
                if (N > 1) {
                    ResolveInfo.DisplayNameComparator rComparator =
                            new ResolveInfo.DisplayNameComparator(mPm);
                    Collections.sort(rList, rComparator);
                }
                // First put the initial items at the top.
                mList = new ArrayList<DisplayResolveInfo>();
                // Explicit initial intents are resolved and added before the queried results, so
                // on equal labels they take precedence; null or unresolvable ones are skipped.
                if (initialIntents != null) {
                    for (int i=0; i< initialIntents.length; i++) {
                        Intent ii = initialIntents[i];
                        if (ii == null) {
                            continue;
                        }
                        ActivityInfo ai = ii.resolveActivityInfo(mPm, 0);
                        if (ai == null) {
                            BLog.w("ResolverActivity", "No activity found for "
                                    + ii);
                            continue;
                        }
                        ResolveInfo ri = new ResolveInfo();
                        ri.activityInfo = ai;
                        // A LabeledIntent overrides the source package, label and icon, so
                        // loadLabel below returns its own label rather than the activity's.
                        if (ii instanceof LabeledIntent) {
                            LabeledIntent li = (LabeledIntent)ii;
                            ri.resolvePackageName = li.getSourcePackage();
                            ri.labelRes = li.getLabelResource();
                            ri.nonLocalizedLabel = li.getNonLocalizedLabel();
                            ri.icon = li.getIconResource();
                        }
                        CharSequence displayName = ri.loadLabel(mPm);
                        // Skips activities that are not exported and labels already in mList.
                        if (isExistTheSameName(new DisplayResolveInfo(ri, displayName, null, ii), mList)){
                            continue;
                        }

                        mList.add(new DisplayResolveInfo(ri, displayName, null, ii));
                    }
                }

                // Walks the sorted list and cuts it into runs of equal labels, falling back to the
                // package name when a label is null. Example: labels A,A,B make processGroup(0,1)
                // and then processGroup(2,2) for the final run.
                ResolveInfo r0 = rList.get(0);
                CharSequence r0Label =  r0.loadLabel(mPm);

                int start = 0;
                for (int i = 1; i < N; i++) {
                    if (r0Label == null) {
                        r0Label = r0.activityInfo.packageName;
                    }
                    ResolveInfo ri = rList.get(i);
                    CharSequence riLabel = ri.loadLabel(mPm);
                    if (riLabel == null) {
                        riLabel = ri.activityInfo.packageName;
                    }
                    if (riLabel.equals(r0Label)) {
                        continue;
                    }
                    // The run that just ended covers start..i-1; the current entry starts the next
                    // run.
                    processGroup(rList, start, (i-1), r0, r0Label);
                    r0 = ri;
                    r0Label = riLabel;
                    start = i;
                }
                // Process last group
                processGroup(rList, start, (N-1), r0, r0Label);
            }
        }
        // 过滤分享列表
        ArrayList<DisplayResolveInfo> mt = new ArrayList();
        // An item stays only if the inner loop never sets have to false. If the filter array is
        // empty the inner loop does not run and every item is kept.
        for (int i = 0; mList != null && i < mList.size(); i++) {
            boolean have = true;
            // The loop counter j is not used: every pass computes the same result from the package
            // name, so the item is kept exactly when its package is one of the thirteen listed
            // names.
            for (int j = 0; j < ShareConfig.Companion.getMfilter().length; j++) {
                int index ;
                switch (mList.get(i).ri.activityInfo.packageName) {
                    case "com.whatsapp":
                        index = 0;
                        break;
                    case "org.telegram.messenger":
                        index = 1;
                        break;
                    case "com.instagram.android":
                        index = 2;
                        break;
                    case "com.facebook.orca":
                        index = 3;
                        break;
                    case "com.snapchat.android":
                        index = 4;
                        break;
                    case "com.lenovo.anyshare.gps":
                        index = 5;
                        break;
                    case "cn.xender":
                        index = 6;
                        break;
                    case "com.google.android.youtube":
                        index = 7;
                        break;
                    case "com.loku.parralel.share.data.filetransfer.sharing.free":
                        index = 8;
                        break;
                    case "in.mohalla.sharechat":
                        index = 9;
                        break;
                    case "shareit.lite":
                        index = 10;
                        break;
                    case "com.michatapp.im":
                        index = 11;
                        break;
                    case "com.android.bluetooth":
                        index = 12;
                        break;
                    default:
                        index = -1;
                }
                have = index != -1;

                // When sharing an APK, four of the listed packages are excluded as well.
                if (index != -1 && isShareAPK) {
                    int id;
                    switch (mList.get(i).ri.activityInfo.packageName) {
                        case "com.instagram.android":
                            id = 0;
                            break;
                        case "com.snapchat.android":
                            id = 1;
                            break;
                        case "com.google.android.youtube":
                            id = 2;
                            break;
                        case "in.mohalla.sharechat":
                            id = 3;
                            break;
                        default:
                            id = -1;
                    }
                    if (id != -1){
                        have = false;
                    }
                }
                if (!have) {
                    break;
                }
            }

            if (have) {
                mt.add(mList.get(i));
            }
        }
        // The filtered copy replaces mList, so an empty result still gives getCount a value of 1
        // (the header only).
        mList = mt;
    }

    /**
     * Returns true, meaning "do not add", for an activity that is not exported or whose display
     * label equals one already in glist. Display labels are compared with equals.
     */
    private boolean isExistTheSameName(DisplayResolveInfo displayResolveInfo, List<DisplayResolveInfo> glist) {
        if (!displayResolveInfo.ri.activityInfo.exported) {
            return true;
        }
        Iterator<DisplayResolveInfo> it = glist.iterator();
        while (it.hasNext()) {
            DisplayResolveInfo sa = it.next();
            if (sa.displayLabel.equals(displayResolveInfo.displayLabel)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds one run of equally labelled entries start..end to mList. A single entry is added with
     * no extended info. A larger run gets the application label as extended info when those labels
     * are all non-null and distinct, and the package name otherwise.
     */
    private void processGroup(List<ResolveInfo> rList, int start, int end, ResolveInfo ro,
                              CharSequence roLabel) {
        if ((end - start + 1) == 1) {
            if (!isExistTheSameName(new DisplayResolveInfo(ro, roLabel, null, null), mList))
                mList.add(new DisplayResolveInfo(ro, roLabel, null, null));
        } else {
            CharSequence xenIDLabel = ro.activityInfo.applicationInfo.loadLabel(mPm);
            // True when the first app label is null, or when the loop below finds a null or
            // repeated label; both cases switch the extended info to package names.
            boolean hasUnique = xenIDLabel == null;
            if (!hasUnique) {
                HashSet<CharSequence> duplicates = new HashSet<CharSequence>();
                duplicates.add(xenIDLabel);
                for (int i = start + 1; i <= end ; i++) {
                    ResolveInfo ri = rList.get(i);
                    CharSequence addLabel = ri.activityInfo.applicationInfo.loadLabel(mPm);
                    if (addLabel == null || duplicates.contains(addLabel)) {
                        hasUnique = true;
                        break;
                    }
                    duplicates.add(addLabel);
                }
                duplicates.clear();
            }
            // Every entry in the run has the same display label roLabel. Once the first exported
            // one is added, the later ones fail isExistTheSameName and are dropped.
            for (int i = start; i <= end ; i++) {
                ResolveInfo ri = rList.get(i);
                if (hasUnique) {
                    if (!isExistTheSameName(new DisplayResolveInfo(ri, roLabel, ri.activityInfo.packageName, null), mList))
                        mList.add(new DisplayResolveInfo(ri, roLabel, ri.activityInfo.packageName, null));
                } else {
                    if (!isExistTheSameName(new DisplayResolveInfo(ri, roLabel,
                                    ri.activityInfo.applicationInfo.loadLabel(mPm), null), mList))
                        mList.add(new DisplayResolveInfo(ri, roLabel,
                                ri.activityInfo.applicationInfo.loadLabel(mPm), null));
                }
            }
        }
    }


    /**
     * Position is an adapter position, so entry position-1 is used; position 0 would index -1.
     */
    public Intent intentForPosition(int position) {
        if (mList == null) {
            return null;
        }
        DisplayResolveInfo dri = mList.get(position -1);
        // A stored initial intent is reused as-is; otherwise the adapter's shared intent is
        // copied, so rows never modify each other's intents.
        Intent intent = new Intent(dri.origIntent != null
                ? dri.origIntent : mIntent);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ActivityInfo ai = dri.ri.activityInfo;
        // For this one package only the package is set and the system chooses the activity within
        // it; every other row gets an explicit component.
        if ("com.whatsapp".equals(ai.applicationInfo.packageName)){
            intent.setPackage(ai.applicationInfo.packageName);
        }else {
            intent.setComponent(new ComponentName(
                    ai.applicationInfo.packageName, ai.name));
        }
        return intent;
    }

    public int getCount() {
        // One extra row for the header; 0 only if mList were null.
        return mList != null ? mList.size() +1 : 0;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Rows are recycled through the ViewHolder tag, so every property changed on the header must
     * be reset on item rows and the other way round.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = mInflater.inflate(R.layout.resolve_list_item, parent, false);
            vh.linear_layout = convertView.findViewById(R.id.item_root_layout);
            vh.icon = convertView.findViewById(R.id.item_icon_iv);
            vh.text = convertView.findViewById(R.id.item_name_tv);
            convertView.setTag(vh);

        } else {
            vh = (ViewHolder)convertView.getTag();
        }

        // Padding is set only in landscape and never reset, which holds because the orientation is
        // fixed for the adapter's lifetime.
        if (isHorShow) {
            convertView.setPadding(paddingLeftH,0,convertView.getPaddingRight(),0);
        }

        // The header row drops any listener and tag left from a recycled item row, so tapping it
        // launches nothing.
        if (position == 0) {
            vh.linear_layout.setOnClickListener(null);
            vh.linear_layout.setTag(null);
            vh.icon.setVisibility(View.GONE);
            if (isBrowser) {
                vh.text.setText(vh.linear_layout.getContext().getString(R.string.more_ways_to_share));
                vh.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            } else {
                vh.text.setText(vh.linear_layout.getContext().getString(R.string.share_file_title));
                vh.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }
            vh.text.setTextColor(ColorUtil.G3[0]);
            return convertView;
        }

        // Restores the icon visibility and text size that a recycled header row may have changed.
        vh.icon.setVisibility(View.VISIBLE);
        vh.text.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);

        // The intent is built when the row is bound and read back from the tag when it is clicked.
        vh.linear_layout.setTag(intentForPosition(position));
        vh.linear_layout.setOnClickListener((t -> {
            Intent intent = (Intent) t.getTag();
            // The action is forced to SEND, and setFlags replaces the flags from intentForPosition
            // with NEW_TASK alone.
            intent.setAction("android.intent.action.SEND");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Prefers an attached fragment, then the Activity, so the result is delivered to the
            // caller; a plain context can only start the activity without a result.
            if (fragment != null && !fragment.isDetached()){
                Log.d("mtest","shareMore share");
                fragment.startActivityForResult(intent,111);
            } else if(mContext instanceof Activity) {
                ((Activity)mContext).startActivityForResult(intent, 111);
            } else {
                mContext.startActivity(intent);
            }
            if (morePop != null) {
                morePop.hide(true);
            }
        }));

        vh.text.setTextColor(ColorUtil.G1[0]);
        vh.icon.setAlpha(1f);

        DisplayResolveInfo dri = mList.get(position -1);
        bindView (vh, dri);
        return convertView;
    }

    /**
     * The icon is loaded once and cached on the entry, so later binds of the same row skip
     * loadIcon.
     */
    private void bindView(ViewHolder vh, DisplayResolveInfo info) {
        if (vh == null) return;
        vh.text.setText(info.displayLabel);
        if (info.displayIcon == null) {
            info.displayIcon = info.ri.loadIcon(mPm);
        }
        vh.icon.setImageDrawable(info.displayIcon);

    }

    /**
     * One chooser row: the resolved activity, its label, optional extended info, the initial
     * intent it came from (null for queried entries) and a lazily loaded icon.
     */
    private final class DisplayResolveInfo {
        Drawable displayIcon;
        CharSequence displayLabel;
        CharSequence extendedInfo;
        Intent origIntent;
        ResolveInfo ri;

        DisplayResolveInfo(ResolveInfo pri, CharSequence pInfo, CharSequence pInfoDesc,
                           Intent pOrigIntent) {
            ri = pri;
            displayLabel = pInfo;
            extendedInfo = pInfoDesc;
            origIntent = pOrigIntent;
        }
    }




    private class ViewHolder {
        private LinearLayout linear_layout;
        private ImageView icon;
        private TextView text;
    }
}
