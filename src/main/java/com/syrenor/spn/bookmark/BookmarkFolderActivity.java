package com.syrenor.spn.bookmark;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.syrenor.dao.DaoUtils;
import com.syrenor.dao.gen.BookmarkModel;
import com.syrenor.dao.gen.BookmarkModelDao;
import com.syrenor.dao.gen.BrowserDaoSession;
import com.syrenor.dao.gen.OperationType;
import com.syrenor.spn.R;
import com.syrenor.spn.TxActivity;
import com.syrenor.spn.ui.SpannableEditText;
import com.syrenor.spn.ui.TitleLayout;
import com.syrenor.spn.ui.ToastUtil;
import com.sysatro.busy.Busy;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Handle new folder taken from new folder button. modify folder taken from
 * folder entry.
 */
public class BookmarkFolderActivity extends TxActivity implements View.OnClickListener {

    /**
     * Character class of \ / : * ? " < > |. fileNameFilter strips every match.
     */
    private static final Pattern FILE_PATTERN = Pattern.compile("[\\\\/:*?\"<>|]");

    /**
     * Only the "action.edit_folder" action switches this to false. Any other action, or none,
     * keeps add mode.
     */
    private boolean isAdd = true;

    private Context mCxt;

    private TitleLayout mTitlelayout;

    private SpannableEditText mFolderName;

    private TextView mFolderLocation;

    /**
     * Random id of the parent folder picked by the user, null if none was picked.
     */
    private Long mModifyParentId = null;

    private BookmarkModel mRecordInfo;

    private BrowserDaoSession mSession;

    /**
     * Depth of the folder under the picked location, 0 until a location is picked.
     */
    private int mFolderLevel = 0;

    /**
     * used to count edited(modified location) folder total depth
     */
    private int mEditedFolderDepth = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark_folder);
        // The session must be set before getFolderRecordInfo queries through it.
        mSession = DaoUtils.INSTANCE.getSpnSession();
        mCxt = this;
        initView();
        // Must run after initView, because the fallback below writes to mFolderLocation. It must
        // also run before the isAdd test, because this call sets isAdd from the intent action.
        mRecordInfo = getFolderRecordInfo(getIntent());
        if (mRecordInfo == null) {
            // With no stored record, a fresh folder model is built at the root, parent 0.
            mRecordInfo = new BookmarkModel();
            mRecordInfo.setParentId(0l);
            mRecordInfo.setFolder(true);
            mRecordInfo.setCreatedDate(System.currentTimeMillis());
            mRecordInfo.setParentTitle(getResources().getString(R.string.bookmark_empty_folder));
            mFolderLocation.setText(getResources().getString(R.string.bookmark_empty_folder));

        } else {
            BookmarkModel parentFolderModel = BookmarkManager.INSTANCE.getBookmarkParentFolderById(mSession, mRecordInfo.getParentId());
            // In add mode the name field starts empty even when a record was loaded.
            if (isAdd) {
                mFolderName.setText("");
            } else {
                mFolderName.setText(!TextUtils.isEmpty(mRecordInfo.getTitle()) ? mRecordInfo.getTitle() : "");
                mFolderName.setSelection(mFolderName.getText().length());
                mTitlelayout.setTitle(R.string.bookmark_edit_folder);
            }

            // Folder location
            if (parentFolderModel != null && !TextUtils.isEmpty(parentFolderModel.getTitle())) {
                mFolderLocation.setText(parentFolderModel.getTitle());
            } else {
                mFolderLocation.setText(getResources().getString(R.string.bookmark_empty_folder));
            }
        }

        Busy.INSTANCE.postUi(new Runnable() {

            @Override
            public void run() {
                showSoftKeyboard();
            }
        }, 300);
    }

    /**
     * Besides looking up the record, this sets isAdd from the action as a side effect. A missing
     * "folder_record" extra gives -1.
     */
    private BookmarkModel getFolderRecordInfo(Intent intent) {
        BookmarkModel bean = null;
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action) && "action.new_folder".equals(action)) {

                isAdd = true;

            } else if ("action.edit_folder".equals(action)) {

                isAdd = false;
            }
            long randomId = intent.getLongExtra("folder_record", -1);
            bean = BookmarkManager.INSTANCE.getBookmarkById(mSession, randomId);
            if (bean != null) {
                bean.setParentTitle(intent.getStringExtra("record_parent_title"));
            }
        }
        return bean;
    }

    private void initView() {
        mTitlelayout = findViewById(R.id.title_bar);
        mTitlelayout.setTitle(R.string.new_favorites_folder);
        mTitlelayout.setTitleConfirm(R.drawable.abc_fav_save_d);
        mTitlelayout.setConfirmClickListener(this);
        mTitlelayout.setBackClickListener(this);

        mFolderName = findViewById(R.id.fav_folder_name);
        mFolderName.setHint(R.string.bookmark_empty_hint);
        mFolderLocation = (TextView) findViewById(R.id.fav_location);
        mFolderLocation.setOnClickListener(this);
    }

    private boolean containIllegalChar(String fileName) {
        return isContainsNotCreateDirChar(fileName);
    }

    /**
     * Each character is tested against the literal string with contains(). The string holds the
     * same characters as FILE_PATTERN.
     */
    public static boolean isContainsNotCreateDirChar(String strPath) {
        final String NOT_CREATE_DIR_STR = "\\/:*?\"<>|";
        for (int i = 0; i < strPath.length(); i++) {
            if (NOT_CREATE_DIR_STR.contains(Character.toString(strPath.charAt(i)))) {
                return true;
            }
        }
        return false;
    }

    private void selectFolder() {
        hideSoftKeyboard();
        Intent intent = new Intent(this, BookmarkMoveActivity.class);
        intent.setAction("action.type_select");
        // Unlike in the bookmark editor, the parent id is sent as a long.
        intent.putExtra("default_checked", mRecordInfo.getParentId());
        ArrayList<Long> mIgnoreFolderId = new ArrayList<Long>();
        // The folder's own database id goes under "extra_ignore_folder". A folder not yet saved
        // has a null id, so an empty list is sent.
        if (mRecordInfo.getId() != null) {
            mIgnoreFolderId.add(mRecordInfo.getId());
        }
        intent.putExtra("extra_ignore_folder", mIgnoreFolderId);
        startActivityForResult(intent, 100);
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) mCxt.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mFolderName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        mFolderName.clearFocus();
    }

    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) mCxt.getSystemService(Context.INPUT_METHOD_SERVICE);
        mFolderName.requestFocus();
        // toggleSoftInput flips the keyboard state, so calling it while the keyboard is shown
        // hides it.
        imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_layout_confirm_icon_bg) {
            createNewFolder();
        } else if (id == R.id.fav_location) {
            selectFolder();
        } else if (id == R.id.title_layout_back_bg) {
            finish();
        }
    }

    // the file should not contain "\, /, \", :, *, ?, <,>,|"
    public static String fileNameFilter(final String str) {
        if (str == null) {
            return null;
        }
        return FILE_PATTERN.matcher(str).replaceAll("");
    }

    /**
     * Checks run in order, each showing a toast and returning on failure: non-blank trimmed name,
     * no illegal characters, at most 64 characters, non-empty after filtering, then depth within
     * the limit.
     */
    private void createNewFolder() {
        try {
            String folderName = mFolderName.getText().toString().trim();
            if (TextUtils.isEmpty(folderName)) {
                // not allow to create folder named blank
                ToastUtil.show(mCxt, R.string.bookmark_empty_hint);
                return;
            }

            if (containIllegalChar(folderName)) {
                ToastUtil.show(mCxt, R.string.bookmark_folder_name_illegal);
                return;
            }

            // Length counts the trimmed name: 64 characters pass and 65 fail.
            if (folderName != null && folderName.length() > 64) {
                ToastUtil.show(mCxt, R.string.bookmark_folder_name_to_long);
                return;
            }
            // A name made only of illegal characters is rejected.
            if (TextUtils.isEmpty(fileNameFilter(folderName))) {
                ToastUtil.show(mCxt, R.string.bookmark_folder_name_illegal);
                return;
            }

            if (checkFolderLevel(mRecordInfo)) {
                if (isAdd) {
                    ToastUtil.show(mCxt, R.string.bookmark_folder_level_limit);
                } else {
                    ToastUtil.show(mCxt, R.string.bookmark_folder_edit_or_move_level_limit);
                }
                return;
            }

            final long goalParentRandomId = mModifyParentId == null ? mRecordInfo.getParentId() : mModifyParentId;
            final int result;
            if (isAdd) {
                result = BookmarkManager.INSTANCE.createNewFolder(mSession, mRecordInfo, folderName, goalParentRandomId);
            } else {
                result = BookmarkManager.INSTANCE.updateFolder(mSession, mRecordInfo, folderName, goalParentRandomId);
            }
            int resStrId = 0;

            // 1 means saved, so result code 103 is set and the screen closes. 2 means a folder of
            // that name exists, and 0 means the save failed. Any other value shows no toast.
            switch (result) {
                case 1:
                    resStrId = isAdd ? R.string.bookmark_fav_create_success : R.string.bookmark_edit_fav_folder_success;
                    setResult(103);
                    finish();
                    break;
                case 2:
                    resStrId = R.string.bookmark_folder_has_exist;
                    break;
                case 0:
                    resStrId = R.string.bookmark_folder_save_failture;
                    break;
                default:
                    break;
            }

            if (resStrId != 0) {
                ToastUtil.show(mCxt, resStrId);
            }
            // Reached on every outcome of the switch, including after finish() on success.
            hideSoftKeyboard();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the folder would end up deeper than the limit. A picked location (non-zero
     * mFolderLevel) takes precedence over the stored parent.
     */
    private boolean checkFolderLevel(BookmarkModel bean) {
        if (isAdd) {
            if (mFolderLevel != 0) {
                return isLevelOverflow(mFolderLevel);
            }
            return isLevelOverflow(getParentLevel((int) bean.getParentId()) + 1);
        }
        // modify folder
        if (mEditedFolderDepth != -1 && mFolderLevel != 0) {
            // In edit mode the moved folder's own depth is added to the target level. Example: a
            // target at level 3 gives mFolderLevel 4, and with edited depth 7 this checks 7 + 4 -
            // 1 + 1 = 11, which overflows.
            return isLevelOverflow(mEditedFolderDepth + mFolderLevel - 1 + 1);
        }
        // Without a picked location, only the parent's level plus one is checked, whatever lies
        // below the folder.
        return isLevelOverflow(getParentLevel((int) bean.getParentId()) + 1);
    }

    /**
     * @return int level of the parentID
     */
    private int getParentLevel(int id) {
        // Id 0 is the root, at level 0, so no query is run.
        if (id == 0) {
            return 0;
        }
        return BookmarkManager.INSTANCE.queryInfoParentLevel(mSession, id);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if (data == null) {
                return;
            }
            // A missing result_key reads as -1 here, not 0 as in the bookmark editor. It is looked
            // up like any other id rather than reset to the root.
            long selectId = data.getLongExtra("result_key", -1L);
            BookmarkModel selectedFolder = mSession.getBookmarkModelDao().queryBuilder().where(BookmarkModelDao.Properties.INSTANCE.getRandomId().eq(selectId)).where(BookmarkModelDao.Properties.INSTANCE.getIsFolder().eq(true)).where(BookmarkModelDao.Properties.INSTANCE.getOperation().notEq(OperationType.Delete.INSTANCE.getId())).unique();
            if (selectedFolder == null) {
                // No such folder; keep the current location.
                return;
            } else {
                mRecordInfo.setParentTitle(selectedFolder.getTitle());
                mModifyParentId = selectedFolder.getRandomId();
                mFolderLocation.setText(!TextUtils.isEmpty(mRecordInfo.getParentTitle()) ? mRecordInfo.getParentTitle()
                        : getResources().getString(R.string.bookmark_empty_folder));
                // update one global mBookmarkDepth count
                mFolderLevel = data.getIntExtra("selected_folder_level", 0) + 1;
                // mFolderLevel is the picked folder's level plus one. For example, a picked folder
                // at level 2 puts this folder at level 3.
                if (!isAdd) { // edit
                    // get edited folder depth
                    mEditedFolderDepth = data.getIntExtra("edited_folder_level", 0);
                    // These toasts only warn. The pick is kept, and checkFolderLevel blocks the
                    // save later.
                    if (isLevelOverflow(mEditedFolderDepth + mFolderLevel - 1 + 1)) {
                        ToastUtil.show(mCxt, R.string.bookmark_folder_edit_or_move_level_limit);
                    }
                } else { // create
                    if (isLevelOverflow(mFolderLevel)) {
                        ToastUtil.show(mCxt, R.string.bookmark_folder_level_limit);
                    }
                }
            }

        }
    }

    // current level parameter 0 means root folder
    private boolean isLevelOverflow(int currentLevel) {
        // Levels up to 10 are allowed, and 11 or more overflow.
        if (currentLevel > 10) {
            return true;
        }
        return false;
    }
}
