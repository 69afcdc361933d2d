/*
 * An Android screen that lists download items from DownloadFileFacade's private item stream and
 * acts on them. onCreate asks the facade to load the Private tab, then initData subscribes and
 * copies each emitted list into downloadEntities, which feeds the adapter and the select-all
 * logic. Edit mode, toggled through setEditMode, swaps the toolbar look and menu; while it is on,
 * the adapter's selection callbacks fill selectEntities for bulk actions. Per-item popup actions
 * cover rename, share, opening the source URL and setting an item's private flag to false. Tapping
 * an item opens it in a video player or an external viewer. isShowPassAct decides whether coming
 * back to this screen first routes through PrivacyPassActivity.
 */
package com.download.ytb.myfile.privacy;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.base.util.FormatUtils;
import com.syrenor.base.util.InputMethodManagerUtil;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.spn.BrowserUtil;
import com.syrenor.spn.download.DownloadFileFacade;
import com.syrenor.spn.download.SDCardUtils;
import com.syrenor.spn.download.SdCardStatManager;
import com.syrenor.spn.download.ui.utils.DownloadUtil;
import com.common.unit.Tools;
import com.download.ytb.details.VideoDetailsActiv;
import com.download.ytb.myfile.MyFileUtils;
import com.download.ytb.share.ShareUtils;
import com.download.ytb.start.BaseActivity;
import com.download.ytb.start.YtbApplication;
import com.download.ytb.utils.ResourceUtils;
import com.download.ytb.view.password.NotFileDialog;
import com.download.ytb.view.password.PrivacyNoticeDialog;
import com.download.ytbgp.R;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PrivacyFileActivity extends BaseActivity
    implements View.OnClickListener,
        Toolbar.OnMenuItemClickListener,
        OnPcChildListener {

  private RecyclerView mPrivacyFileRcy;

  private RelativeLayout mPrivacyFileStorageLayout;
  private TextView mPrivacyFileStorage;
  private ImageView mPrivacyFileStorageImg;
  private Toolbar privacyFileToolbar;

  private PrivacyFileAdapter mPrivacyFileAdapter;
  /**
   * Decides what the toolbar navigation button does. In edit mode it leaves edit mode; otherwise
   * it closes the screen.
   */
  private boolean isEditMode;
  /**
   * Read only when entering edit mode, to fill the title. Nothing here changes it from 0;
   * onItemSelectedChange writes the live count from selectEntities instead.
   */
  private int selectedCount = 0;
  private boolean isSelectAll = false;
  /**
   * When true, onRestart relaunches PrivacyPassActivity and finishes this screen. Each action that
   * opens another screen from here clears it first, so the return trip skips that step once.
   */
  private boolean isShowPassAct = true;
  /**
   * Updated with clear and addAll, never reassigned, so the adapter and the select-all size check
   * keep seeing the same list object.
   */
  private List<DownloadItemData> downloadEntities = new ArrayList<>();
  /**
   * Items picked in edit mode. onItemSelectedChange guards against duplicates so its size can be
   * compared with downloadEntities.
   */
  private List<DownloadItemData> selectEntities = new ArrayList<>();

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_privacy_file);
    setStatusBarColor(Color.WHITE, true);
    privacyFileToolbar = findViewById(R.id.privacy_file_toolbar);
    mPrivacyFileRcy = findViewById(R.id.privacy_file_rcy);
    mPrivacyFileStorageLayout = findViewById(R.id.privacy_file_storage_layout);
    mPrivacyFileStorage = findViewById(R.id.privacy_file_storage);
    mPrivacyFileStorageImg = findViewById(R.id.privacy_file_storage_img);
    mPrivacyFileAdapter = new PrivacyFileAdapter(this);

    // Loading the Private tab must be requested before initData observes getPrivateItems, so that
    // the observer receives those rows.
    DownloadFileFacade.Companion.instance().queryData(DownloadFileFacade.TabType.Private.INSTANCE);
    initData();
  }

  private void initData() {
    DownloadFileFacade.Companion.instance()
        .getPrivateItems()
        .observe(
            PrivacyFileActivity.this,
            downloadItemData -> {
              // The observer is bound to this activity's lifecycle. Null emissions are ignored,
              // leaving the previous list on screen.
              if (downloadItemData != null) {
                downloadEntities.clear();
                downloadEntities.addAll(downloadItemData);
                mPrivacyFileAdapter.updateData(downloadEntities);
              }
            });

    // setEditMode calls into the adapter, so the adapter has to exist by now. This call also
    // inflates the normal menu for the first time.
    setEditMode(false);
    mPrivacyFileRcy.setAdapter(mPrivacyFileAdapter);
    setStorage();
    privacyFileToolbar.setNavigationOnClickListener(this);
    privacyFileToolbar.setOnMenuItemClickListener(this);
    mPrivacyFileAdapter.setOnChildChangeListener(this);
    // Hides the storage banner for this activity instance only.
    mPrivacyFileStorageImg.setOnClickListener(v -> mPrivacyFileStorageLayout.setVisibility(View.GONE));
  }

  /** 设置存储信息 */
  public void setStorage() {

    // The callback sums every non-null card stat, counting free space as total minus used per
    // card. For cards of 64/40 and 32/2 GB total/used, it yields total 96 and available 54. A null
    // list gives 0 and 0.
    SdCardStatManager.getInstance().asynGetSDdCardStat((stat) -> {
      long total = 0, available = 0;
      if (stat != null) {
        for (SDCardUtils.SDCardStat sdCardStat : stat) {
          if (sdCardStat != null) {
            total += sdCardStat.totalSize;
            available += sdCardStat.totalSize - sdCardStat.usedSize;
          }
        }
      }

      String totalSize = FormatUtils.getSimpleSizeText(total);
      String availableSize = FormatUtils.getSimpleSizeText(available);

      // The format string gets the available size first and the total size second.
      mPrivacyFileStorage.setText(String.format(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.privacy_file_storage), availableSize, totalSize));
    });

  }

  /**
   * Runs for the toolbar navigation button.
   */
  @Override
  public void onClick(View v) {
    if (isEditMode) {
      // Leaving edit mode is posted 300 ms later. It resets the select-all flag and the selection,
      // then pushes the empty selection to the adapter.
      v.postDelayed(
          () -> {
            isSelectAll = false;
            setEditMode(false);
            selectEntities.clear();
            mPrivacyFileAdapter.updateSelectData(selectEntities);
          },
          300);
    } else {
      finish();
    }
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.privacy_edit_more:
        setEditMode(true);
        break;
      // Sets the private status of every selected item to false through the facade, then drops the
      // selection and returns to the normal toolbar.
      case R.id.privacy_delete_select:
        for (DownloadItemData item1 : selectEntities) {
          DownloadFileFacade.Companion.instance()
              .changeDownloadItemPrivateStatus(item1, false);
        }
        isSelectAll = false;
        setEditMode(false);
        selectEntities.clear();
        mPrivacyFileAdapter.updateSelectData(selectEntities);
        break;
      case R.id.privacy_change:
        // Cleared before launching the password screen so that coming back here does not trigger
        // the onRestart relaunch.
        isShowPassAct = false;
        startActivity(PrivacyPassActivity.newIntent(this, true, true));
        break;
      case R.id.private_notice:
        showForgotPassDialog();
        break;
      case R.id.privacy_select_all:
        // Each press flips the flag. The selection becomes either a full copy of downloadEntities
        // or empty, and the adapter is refreshed either way.
        isSelectAll = !isSelectAll;
        if (downloadEntities != null) {
          if (isSelectAll) {
            selectEntities.clear();
            selectEntities.addAll(downloadEntities);
          } else {
            selectEntities.clear();
          }
          mPrivacyFileAdapter.updateSelectData(selectEntities);
        }
        break;
      default:
        return false;
    }
    return true;
  }

  private void showForgotPassDialog() {
    PrivacyNoticeDialog dialog = new PrivacyNoticeDialog(this);
    dialog.setOnConfirmClickListener(() -> {
    });
    dialog.show();
  }

  /**
   * 进入/退出编辑模式
   */
  private void setEditMode(boolean isEdit) {

    isEditMode = isEdit;

    // inflateMenu adds items to the existing menu, so the old menu is cleared first. Otherwise the
    // normal and edit items would pile up.
    if (privacyFileToolbar.getMenu() != null) {
      privacyFileToolbar.getMenu().clear();
    }

    mPrivacyFileAdapter.updateEditMode(isEdit);
    if (isEdit) {

      // Edit mode switches to a dark toolbar with white tinted icons and title. The else branch
      // restores the white toolbar, back arrow and normal menu.
      setStatusBarColor(getResources().getColor(R.color.bg_black), true);

      privacyFileToolbar.setNavigationIcon(R.drawable.ic_close_white);
      privacyFileToolbar.getNavigationIcon().setTint(getResources().getColor(R.color.white));

      privacyFileToolbar.setTitle(
          String.format(
              ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.my_file_fragment_title_edit), selectedCount));

      privacyFileToolbar.setTitleTextColor(getResources().getColor(R.color.white));
      privacyFileToolbar.inflateMenu(R.menu.privacy_edit_menu);
      // Select-all and delete are looked up by id, so both must exist in privacy_edit_menu.
      privacyFileToolbar.getMenu().findItem(R.id.privacy_select_all).getIcon().setTint(getResources().getColor(R.color.white));
      privacyFileToolbar.getMenu().findItem(R.id.privacy_delete_select).getIcon().setTint(getResources().getColor(R.color.white));
      privacyFileToolbar.setBackgroundColor(getResources().getColor(R.color.bg_black));
    } else {
      setStatusBarColor(Color.WHITE, true);

      privacyFileToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
      privacyFileToolbar.setTitle(com.syrenor.spn.R.string.privacy_file_title);
      privacyFileToolbar.setTitleTextColor(getResources().getColor(com.syrenor.spn.R.color.black_87));
      privacyFileToolbar.inflateMenu(R.menu.privacy_normal_menu);
      privacyFileToolbar.setBackgroundColor(getResources().getColor(R.color.bg_white));
    }
  }

  @Override
  public void onItemMenuClick(@NonNull PopupMenu popupMenu, DownloadItemData data, int position) {

    // The listener is set again on every call, replacing the previous one for this popup.
    // Returning false leaves the menu's default handling in place.
    popupMenu.setOnMenuItemClickListener(menuItem -> {

      switch (menuItem.getItemId()) {
        case R.id.private_item_rename:
          showRenameDialog(data);
          break;
        case R.id.private_item_share:
          ShareUtils.getInstance().shareFile(PrivacyFileActivity.this, data);
          break;
        case R.id.private_item_jump:
          String url = data.getSrcUrl();
          if (!TextUtils.isEmpty(url)) {
            BrowserUtil.INSTANCE.openPageInBrowser(PrivacyFileActivity.this, url);
          }
          break;
        case R.id.private_item_remove:
          // The row is removed from the adapter by position right after the private flag is set to
          // false.
          DownloadFileFacade.Companion.instance()
              .changeDownloadItemPrivateStatus(data, false);
          mPrivacyFileAdapter.removeItemData(position);
          break;
      }
      return false;
    });
  }

  private void showRenameDialog(DownloadItemData data) {
    // A one-element array lets the watcher and click lambdas update the name from inside closures.
    // A null title starts as an empty string.
    final String[] newName = {data.getTitle() != null ? data.getTitle() : ""};
    Dialog dialog = new Dialog(this, R.style.dialog);
    dialog.setCancelable(false);
    View inflate = getLayoutInflater().inflate(R.layout.dialog_rename, null);
    dialog.setContentView(inflate);
    TextInputEditText renameTv = inflate.findViewById(R.id.rename_edit_filed);
    TextView cancelTv = inflate.findViewById(R.id.rename_cancel);
    TextView saveTv = inflate.findViewById(R.id.rename_save);
    ImageView clearTv = inflate.findViewById(R.id.clear_name);

    // The field shows the title without its suffix and preselects it, so typing replaces the whole
    // name.
    String title = MyFileUtils.getFileTitleNoSuffix(newName[0]);
    renameTv.setText(title);
    renameTv.selectAll();
    renameTv.requestFocus();

    renameTv.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Kept in step with every edit; the save handler reads this value, not the field.
            newName[0] = s.toString();
          }

          @Override
          public void afterTextChanged(Editable s) {}
        });

    clearTv.setOnClickListener(view ->
        renameTv.setText(""));
    cancelTv.setOnClickListener(view -> {
      InputMethodManagerUtil.hideKeyboard(renameTv);
      dialog.cancel();
    });

    saveTv.setOnClickListener(view -> {
      String newFileName = newName[0];
      // Checks run in this order: empty name (400), length (403), invalid name (402), then a name
      // clash (401). The first failure shows its toast and keeps the dialog open.
      if (MyFileUtils.isEmptyFileName(newFileName)) {
        Toast.makeText(PrivacyFileActivity.this, com.syrenor.spn.R.string.rename_failed_400, Toast.LENGTH_SHORT)
            .show();
        return;
      }

      if (!MyFileUtils.isValidLength(newFileName)) {
        Toast.makeText(PrivacyFileActivity.this, com.syrenor.spn.R.string.rename_failed_403, Toast.LENGTH_SHORT)
            .show();
        return;
      }

      if (!MyFileUtils.isValidFileName(newFileName)) {
        Toast.makeText(PrivacyFileActivity.this, com.syrenor.spn.R.string.rename_failed_402, Toast.LENGTH_SHORT)
            .show();
        return;
      }

      // Despite its name, suffix ends up holding the full new file name. Any text from the first
      // dot on is dropped, and whatever MyFileUtils.getFileSuffix returns for the current title is
      // appended. For example, "my.clip" keeps only "my" before that suffix.
      String suffix = "";
      if (newFileName.contains(".")) {
        suffix = newFileName.substring(0, newFileName.indexOf("."));
        suffix = suffix + MyFileUtils.getFileSuffix(data.getTitle());
      } else {
        suffix = newFileName + MyFileUtils.getFileSuffix(data.getTitle());
      }
      // The clash check uses the item's parent folder joined with the new full name.
      if (MyFileUtils.isExistsFileName(data.getParentFolder() + File.separator + suffix)) {
        Toast.makeText(PrivacyFileActivity.this, com.syrenor.spn.R.string.rename_failed_401, Toast.LENGTH_SHORT)
            .show();
        return;
      }

      // The facade reports a result code through a callback. view.post moves the toast onto the UI
      // thread; 400 and 401 are shown as failures and any other code as success. The lambda
      // returns null to satisfy the callback's return type.
      DownloadFileFacade.Companion.instance()
          .renameDownloadItem(data, suffix,
              r -> {
                view.post(() -> {
                  Log.d("PrivacyFileActivity", "showRenameDialog: " + r);

                  switch (r) {
                    case 400:
                      Toast.makeText(PrivacyFileActivity.this, com.syrenor.spn.R.string.rename_failed_400,
                          Toast.LENGTH_SHORT).show();
                      break;
                    case 401:
                      Toast.makeText(PrivacyFileActivity.this, com.syrenor.spn.R.string.rename_failed_401,
                          Toast.LENGTH_SHORT).show();
                      break;
                    default:
                      Toast.makeText(PrivacyFileActivity.this, com.syrenor.spn.R.string.rename_success,
                          Toast.LENGTH_SHORT).show();
                      break;
                  }
                });

                return null;
              });


      // The dialog closes as soon as the rename is requested, without waiting for the callback.
      InputMethodManagerUtil.hideKeyboard(renameTv);
      dialog.dismiss();
    });

    Window window = dialog.getWindow();
    if (window != null) {
      // Asks for the soft keyboard to be visible when the dialog opens, matching the requestFocus
      // on the field.
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    dialog.show();
  }

  @Override
  public void onItemSelectedChange(boolean isSelected, DownloadItemData data) {
    if (isSelected) {
      // Keeps selectEntities free of duplicates, so its size stays a true count.
      if (!selectEntities.contains(data)) selectEntities.add(data);
    } else {
      selectEntities.remove(data);
    }

    privacyFileToolbar.setTitle(
        String.format(
            ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.my_file_fragment_title_edit),
            selectEntities.size()));

    // Select-all state is derived by comparing sizes. When both lists are empty it is true.
    isSelectAll = selectEntities.size() == downloadEntities.size();

    // The select-all icon is swapped to match isSelectAll and tinted white again.
    privacyFileToolbar.getMenu().findItem(R.id.privacy_select_all).setIcon(isSelectAll? R.drawable.ic_select_all_normal : R.drawable.ic_select_all_pressed);
    privacyFileToolbar.getMenu().findItem(R.id.privacy_select_all).getIcon().setTint(getResources().getColor(R.color.white));
  }

  @Override
  public void onItemClick(View view, DownloadItemData data, int position) {
    if (view.getId() == R.id.item_privacy_layout) {
      // If the file is gone, a NotFileDialog is shown. Confirming removes the row and deletes the
      // download record.
      File file = new File(data.getFileAbsName());
      if (!file.exists()) {
        NotFileDialog notFileDialog = new NotFileDialog(this);
        notFileDialog.setOnConfirmClickListener(() -> {
          mPrivacyFileAdapter.removeItemData(position);
          DownloadFileFacade.Companion.instance()
              .deleteDownloadItem(data);
        });
        notFileDialog.show();
        return;
      }

      // Cleared before any player or viewer opens, so returning from it does not relaunch the
      // password screen.
      isShowPassAct = false;

      if (DownloadUtil.INSTANCE.isVideo(data.getFileAbsName())) {
        File videoFile = new File(data.getFileAbsName());
        // Starts true and is set false when the displayed picture is portrait. Rotations of 90 or
        // 270 swap width and height before comparing. For example, 1920x1080 tagged 90 and
        // 1080x1920 tagged 0 both give false, while 1920x1080 tagged 0 stays true.
        boolean isShowPort = true;
        try {
          if (videoFile.exists()) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
            mmr.setDataSource(videoFile.getPath());
            String degree = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (degree.equals("90") || degree.equals("270")) {
              if (Integer.parseInt(width) > Integer.parseInt(height)) {
                isShowPort = false;
              }
            } else {
              if (Integer.parseInt(width) < Integer.parseInt(height)) {
                isShowPort = false;
              }
            }
            } finally {
              // The retriever is released even when reading or parsing the metadata throws.
              mmr.release();
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        VideoDetailsActiv.playDownLocalVideo(this, data, isShowPort);
      } else {
        actionPlay(data);
      }
    }
  }

  /**
   * Opens a non-video file in an external app chosen by MIME type.
   */
  private void actionPlay(DownloadItemData data) {
    String filePath = data.getFileAbsName();
    File file = new File(filePath);
    Uri videoUri;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      videoUri = FileProvider.getUriForFile(YtbApplication.getContext(), Tools.getFileProviderId(), file);
    } else {
      videoUri = Uri.fromFile(file);
    }
    Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
    // The read grant lets the receiving app open the content URI. NEW_TASK is needed because the
    // intent is started from the application context rather than this activity.
    mediaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    mediaIntent.setDataAndType(videoUri, MyFileUtils.getMimeType(file.getPath()));
    YtbApplication.getContext().startActivity(mediaIntent);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Coming back to this screen normally sends the user to PrivacyPassActivity and closes this
    // one. After an internal launch, only the flag is reset, so the next restart checks again.
    if (isShowPassAct) {
      startActivity(PrivacyPassActivity.newIntent(this, false, false));
      finish();
    } else {
      isShowPassAct = true;
    }
  }
}
