/*
 * Shows a bottom sheet with three share options for one short video in a three-column grid.
 * initData builds the option list and initView wires it to a ShareItemAdapter. The click handler
 * maps the tapped position to an action: share through ShareUtils, share by message using the
 * video id, or copy a link to the clipboard. The caller must hand over the video with
 * setCurVideoEntity before the user taps. Every action ends by dismissing the sheet.
 */
package com.download.ytb.shorts;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.common.unit.Tools;
import com.download.ytb.shorts.adapter.ShareItemAdapter;
import com.download.ytb.shorts.entity.VideoEntity;
import com.download.ytb.shorts.model.ShareItem;
import com.download.ytb.shorts.utils.ShareUtils;
import com.download.ytb.start.YtbApplication;
import com.download.ytbgp.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class ShareFragment extends BottomSheetDialogFragment {
    private List<ShareItem> mShareList;
    private Context mContext;
    /**
     * nameList and iconList are parallel arrays: index i of each builds item i. The click switch
     * relies on this order, where 0 is share2WhatsApp, 1 is share2Message and 2 is copy link.
     */
    private static final String[] nameList = {"WhatsApp", "Message", "Copy Link"};
    private static final int iconList[] = {R.drawable.icon_whatsapp, R.drawable.icon_message, R.drawable.icon_copy_link};
    private VideoEntity mCurVideoEntity;

    public static ShareFragment newInstance() {
        return new ShareFragment();
    }

    public ShareFragment() {
    }

    /**
     * Must be called before the user taps an option, because while this is null any tap only
     * closes the sheet.
     */
    public void setCurVideoEntity(VideoEntity videoEntity) {
        this.mCurVideoEntity = videoEntity;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept in a field because the click handlers use it after this method has returned.
        mContext = getContext();
        View rootView = inflater.inflate(R.layout.fragment_shorts_share, container, false);
        initData();
        initView(rootView);

        return rootView;
    }

    private void initView(View rootView) {
        RecyclerView mShareRc = rootView.findViewById(R.id.share_rc);
        mShareRc.setLayoutManager(new GridLayoutManager(mContext, 3));
        ShareItemAdapter mShareItemAdapter = new ShareItemAdapter(mShareList);

        mShareItemAdapter.setOnItemClickListener(position -> {
            if (mCurVideoEntity == null) {
                dismiss();
                return;
            }
            switch (position) {
                case 0:
                    ShareUtils.getInstance().share2WhatsApp(mContext, mCurVideoEntity);
                    dismiss();
                    break;
                case 1:
                    ShareUtils.getInstance().share2Message(mContext, mCurVideoEntity.getVideoId());
                    dismiss();
                    break;
                case 2:
                    ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The copied text carries the video id and gets an extra query parameter only
                    // when Tools.isGoogleVersion() returns true.
                    ClipData clip = ClipData.newPlainText("simple text", "https://www.share-host.example/sv/v-share.html?vid="+mCurVideoEntity.getVideoId() + (Tools.isGoogleVersion() ? "&cl=gp":""));
                    clipboard.setPrimaryClip(clip);
                    dismiss();
                    // Shown after dismiss() and built on the application object, so the toast does
                    // not depend on the sheet that just closed.
                    Toast.makeText(YtbApplication.getApp(), com.syrenor.spn.R.string.copy_success, Toast.LENGTH_SHORT).show();
                    break;
            }
        });

        mShareRc.setAdapter(mShareItemAdapter);

    }

    /**
     * Runs on every onCreateView, so a recreated view starts with a fresh three-item list. Adding
     * at index i keeps the list order equal to the array order that the click switch expects.
     */
    private void initData() {
        mShareList = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            mShareList.add(i, new ShareItem(iconList[i], nameList[i]));
        }
    }
}
