package com.syrenor.spn.bookmark;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.syrenor.base.util.InputMethodManagerUtil;
import com.syrenor.dao.DaoUtils;
import com.syrenor.dao.gen.BookmarkModel;
import com.syrenor.dao.gen.BookmarkModelDao;
import com.syrenor.dao.gen.BrowserDaoSession;
import com.syrenor.dao.gen.OperationType;
import com.syrenor.spn.BrowserUtil;
import com.syrenor.spn.R;
import com.syrenor.spn.TxActivity;
import com.syrenor.spn.UrlUtils;
import com.syrenor.spn.ui.SpannableEditText;
import com.syrenor.spn.ui.TitleLayout;
import com.syrenor.spn.ui.ToastUtil;
import com.sysatro.busy.Busy;

import java.util.regex.Pattern;

/**
 * Activity for modify bookmark.
 */
public class BookmarkEditorActivity extends TxActivity {
    /**
     * Whole-string match: at least one character, a dot, then at least one more character. So
     * "a.b" passes, while "localhost" and "abc." do not.
     */
    private static final Pattern URL_PATTERN = Pattern.compile(".+\\..+");
    private TextView mSelectLocation;
    private TitleLayout mTitleLayout;
    private SpannableEditText titleEt;
    private SpannableEditText urlEt;
    private BookmarkModel recordInfo;

    /**
     * Random id of the folder picked in the location picker. Null means the bookmark keeps its
     * current parent on save.
     */
    private Long mModifyParentId = null;

    private BrowserDaoSession mSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark_edit);

        mTitleLayout = findViewById(R.id.title_bar);
        mTitleLayout.setTitle(R.string.bookmark_modify);
        mTitleLayout.setTitleConfirm(R.drawable.abc_common_del_d);
        mTitleLayout.setConfirmMoreClickListener(onClickListener);
        mTitleLayout.setTitleConfirmMore(R.drawable.abc_common_finish_d);
        mTitleLayout.setConfirmClickListener(onClickListener);
        mTitleLayout.setBackClickListener(onClickListener);

        titleEt = findViewById(R.id.add_fav_title);
        titleEt.setHint(R.string.bookmark_empty_hint);
        urlEt = findViewById(R.id.add_fav_url);
        urlEt.setHint(R.string.bookmark_empty_hint);

        Intent intent = getIntent();
        // A missing extra gives -1. Any id that yields no bookmark closes the screen at once.
        long recordId = intent.getLongExtra("record_id", -1);
        mSession = DaoUtils.INSTANCE.getSpnSession();
        recordInfo = BookmarkManager.INSTANCE.getBookmarkById(mSession, recordId);
        // Invalid record id.
        if (recordInfo == null) {
            finish();
            // Returning here keeps the code below from using a null recordInfo.
            return;
        }

        recordInfo.setParentTitle(getIntent().getStringExtra("record_parent_title"));
        titleEt.setText(recordInfo.getTitle());
        titleEt.setSelection(recordInfo.getTitle().length());
        urlEt.setText(recordInfo.getUrl());
        urlEt.setSelection(recordInfo.getUrl().length());
        titleEt.setEnabled(true);
        urlEt.setEnabled(true);

        // Focus and the soft keyboard are requested 300 ms later on the UI thread, not during
        // onCreate.
        Busy.INSTANCE.postUi(new Runnable() {
            @Override
            public void run() {
                titleEt.requestFocus();
                InputMethodManagerUtil.showSoftInput(titleEt.getContext(),
                        titleEt);
            }
        }, 300);

        mSelectLocation = findViewById(R.id.fav_location);
        BookmarkModel parentFolderInfo = BookmarkManager.INSTANCE.getBookmarkParentFolderById(mSession, recordInfo.getParentId());
        if (parentFolderInfo != null && !TextUtils.isEmpty(parentFolderInfo.getTitle())) {
            mSelectLocation.setText(parentFolderInfo.getTitle());
        } else {
            mSelectLocation.setText(getResources().getString(R.string.bookmark_empty_folder));
        }
        mSelectLocation.setOnClickListener(onClickListener);

        // Each field's touch listener takes focus from the other field and returns false. The
        // EditText therefore still handles the touch itself, such as placing the cursor.
        urlEt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleEt.clearFocus();
                urlEt.setFocusable(true);
                urlEt.setFocusableInTouchMode(true);
                urlEt.requestFocus();
                urlEt.requestFocusFromTouch();
                InputMethodManagerUtil.showSoftInput(urlEt.getContext(), urlEt);
                return false;
            }
        });

        titleEt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                urlEt.clearFocus();
                titleEt.setFocusable(true);
                titleEt.setFocusableInTouchMode(true);
                titleEt.requestFocus();
                titleEt.requestFocusFromTouch();
                InputMethodManagerUtil.showSoftInput(titleEt.getContext(), titleEt);
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 101 is the request code used when BookmarkMoveActivity is opened from the location row.
        if (requestCode == 101) { // select new folder
            if (data == null) {
                return;
            }
            // A missing result_key reads as 0, which is treated as the root. The parent is then
            // reset rather than left unchanged.
            long selectId = data.getLongExtra("result_key", 0);

            BookmarkModel selectedFolder = null;
            if (selectId != 0) {
                // Only a folder with this random id that is not marked Delete qualifies. unique()
                // gives null when nothing matches.
                selectedFolder = mSession.getBookmarkModelDao().queryBuilder().where(BookmarkModelDao.Properties.INSTANCE.getRandomId().eq(selectId)).where(BookmarkModelDao.Properties.INSTANCE.getIsFolder().eq(true)).where(BookmarkModelDao.Properties.INSTANCE.getOperation().notEq(OperationType.Delete.INSTANCE.getId())).unique();
            }
            if (selectedFolder == null) {
                // The root choice is written straight to recordInfo and the pending pick is
                // cleared, so the save uses parent 0.
                recordInfo.setParentId(0L);
                mModifyParentId = null;
                recordInfo.setParentTitle(getString(R.string.bookmark_empty_folder));
                mSelectLocation.setText(getString(R.string.bookmark_empty_folder));

            } else {
                recordInfo.setParentTitle(selectedFolder.getTitle());
                // A picked folder is held only in mModifyParentId. recordInfo's parent id stays as
                // it was until updateBookmarksItem passes the pick on.
                mModifyParentId = selectedFolder.getRandomId();
                mSelectLocation
                        .setText(!TextUtils.isEmpty(recordInfo.getParentTitle()) ? recordInfo.getParentTitle()
                                : getResources().getString(R.string.bookmark_empty_folder));
            }
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.title_layout_back_bg) {
                finish();
            } else if (id == R.id.title_layout_confirm_icon_more_bg) {
                updateBookmarksItem();
            } else if (id == R.id.title_layout_confirm_icon_bg) {
                // Deleting only marks the row with the Delete operation and updates it. RESULT_OK
                // is set and the screen closes even when no row was updated.
                recordInfo.setOperation(OperationType.Delete.INSTANCE);
                if (mSession.getBookmarkModelDao().update(recordInfo) != 0) {
                    ToastUtil.show(BookmarkEditorActivity.this, "删除成功");
                }
                setResult(RESULT_OK);
                finish();
            } else if (id == R.id.fav_location) {
                Intent intent = new Intent(BookmarkEditorActivity.this, BookmarkMoveActivity.class);
                intent.setAction("action.type_select");
                // The current parent is sent, cast to int, as the picker's preselected entry.
                intent.putExtra("default_checked", (int) recordInfo.getParentId());
                startActivityForResult(intent, 101);
            }
        }
    };

    private boolean isValidAddedUrl(String url) {
        return UrlUtils.isValidUrl(url) || UrlUtils.isFtpUrl(url);
    }

    private void updateBookmarksItem() {
        String rawTitle = titleEt.getText().toString().trim();
        if (TextUtils.isEmpty(rawTitle)) {
            // Empty title is not allowed.
            ToastUtil.show(this, R.string.bookmark_title_can_not_null);
            return;
        }

        String rawUrl = urlEt.getText().toString().trim();
        if (TextUtils.isEmpty(rawUrl)) {
            // Empty url is not allowed.
            ToastUtil.show(this, R.string.bookmark_url_can_not_null);
            return;
        }
        // Check add defaultUrl or not.
        if (BrowserUtil.INSTANCE.isDefaultHomeUrl(rawUrl)) {
            // The default home url can't be saved as a bookmark.
            ToastUtil.show(this, R.string.bookmark_can_not_save);
            return;
        }
        // It's tricky for user to type url, so check it before add to database.
        final boolean patternIsTrue = URL_PATTERN.matcher(rawUrl).matches();
        if (!patternIsTrue) {
            ToastUtil.show(this, R.string.bookmark_url_not_true);
            return;
        }
        if (!isValidAddedUrl(rawUrl)) {
            rawUrl = "http://" + rawUrl;
            if (!isValidAddedUrl(rawUrl)) {
                ToastUtil.show(this, R.string.bookmark_url_not_true);
                return;
            }
        }
        // Normal case
        long goalParentRandomId = mModifyParentId == null ? recordInfo.getParentId() : mModifyParentId;
        int dbEditResult = BookmarkManager.INSTANCE.updateBookmark(mSession, recordInfo, rawUrl, rawTitle, goalParentRandomId);
        int toastId;
        // Only a result of 0 counts as failure.
        if (0 == dbEditResult) {
            toastId = R.string.bookmark_edit_fail;
        } else {
            toastId = R.string.bookmark_edit_success;
        }
        ToastUtil.show(this, toastId);
        setEditTextUnEnable();
        // RESULT_OK is returned whether the update succeeded or failed.
        setResult(RESULT_OK);
        finish();
    }

    public void setEditTextUnEnable() {
        titleEt.setEnabled(false);
        urlEt.setEnabled(false);
    }
}
