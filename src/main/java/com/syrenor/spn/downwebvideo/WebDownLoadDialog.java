/*
 * Shows a bottom-sheet dialog that turns one analysed web page into a list of downloadable items
 * and starts their downloads. onCreate reads the caller's Bundle, picks a per-site init method by
 * the "web_down_key" value, and that method fills dataMusicArray, dataVideoArray and checkedList
 * and fills in the header views. The two CheckAdapter callbacks keep checkedList in step with the
 * user's ticks, either adding freely or holding a single pick, depending on isCanSelectAll. The
 * download button checks storage permission and then hands every entry of checkedList to
 * DownloadFileFacade. If init leaves checkedList empty, the dialog shows an error toast and closes
 * itself.
 */
package com.syrenor.spn.downwebvideo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.spn.R;
import com.syrenor.spn.download.DownloadFileFacade;
import com.syrenor.spn.download.ui.DownloadParam;
import com.syrenor.spn.permission.PermissionUtils;
import com.syrenor.spn.settings.MainPreference;
import com.syrenor.spn.ui.RoundImageView;
import com.syrenor.spn.ui.ToastUtil;
import com.common.unit.FlurryUtil;
import com.common.unit.util.ResourceUtils;
import com.sysatro.vinci.Vinci;
import com.web.commom.CommenUtil;
import com.syravel.down.webdata.bean.VideoOrAudioStream;
import com.syravel.down.webdata.bean.WebDownInfo;
import com.syravel.down.webdata.bean.facebook.UrlFacebookUtil;
import com.syravel.down.webdata.bean.ins.EdgesBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.manager.UrlParseUtil;

/**
 * The Bundle set by setBundleParm must be in place before the dialog is first shown, because
 * onCreate reads it with no null check.
 */
public class WebDownLoadDialog extends Dialog {

    private Context mContext;
    private LinearLayout title_layout, content_layout;
    private LinearLayout video_title_layout, music_title_layout;
    private Bundle mBundle;
    private RoundImageView item_image;
    private TextView item_name, item_dec;
    private Button down_btn;

    private ImageView item_image_photos, item_image_vedio;


    /**
     * Rows shown in music_rcy. Every init path except the YouTube one puts all of its items here,
     * including images and videos, not only audio.
     */
    private List<DownCheckBean> dataMusicArray = new ArrayList<>();
    /**
     * Rows shown in video_rcy. Only initYoutubeDatas fills this list; it holds muxed and
     * video-only streams.
     */
    private List<DownCheckBean> dataVideoArray = new ArrayList<>();
    /**
     * The items the download button acts on. Init methods seed it with the default picks, and the
     * adapter callbacks add to it or remove from it later.
     */
    private List<DownCheckBean> checkedList = new ArrayList<>();
    private String url;

    private DownloadListener downloadListener;

    private CheckAdapter mMusicCheckAdapter, mVideoCheckAdapter;
    private RecyclerView music_rcy, video_rcy;
    private LinearLayout video_layout, music_layout;

    private String fileName;
    private String img;
    /**
     * When true, ticking a row adds to checkedList and unticking removes, so several items can be
     * picked at once. When false, the callbacks keep at most one row ticked across both lists. The
     * Instagram, Facebook and Twitter branches turn it on.
     */
    private boolean isCanSelectAll = false;

    private String key;
    private String from;
    private String srcUrl;
    private String urls;
    private EdgesBean insEdgesBean;
    private String resolution;
    private TextView path;
    private String dur;
    /**
     * Resolution label used when nothing better can be read from a URL or a parsed entry.
     */
    private final String default_res = "1080P";


    public WebDownLoadDialog(Context context) {
        super(context, R.style.dialog);
        mContext = context;
    }

    public void setBundleParm(Bundle bundle) {
        mBundle = bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews below calls findViewById, so the layout has to be set first.
        setContentView(R.layout.dialog_webdown);

        setCanceledOnTouchOutside(true);

        // Bottom gravity, full width and zero decor padding let the sheet span the screen edge to
        // edge. The height wraps the content, so it grows with the lists.
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setWindowAnimations(R.style.AnimaDialogAdd);
        window.setAttributes(wl);

        // The adapters and views must exist before the init methods below, because those methods
        // call addData and set view text.
        initViews();

        url = mBundle.getString("web_down_url");
        key = mBundle.getString("web_down_key");
        from = mBundle.getString("down_from_key");
        srcUrl = mBundle.getString("down_src_url");

        img = mBundle.getString("web_down_icon");
        fileName = mBundle.getString("web_down_title");
        if (TextUtils.isEmpty(fileName)) {
            // With no title, the name falls back to "<key>_<current millis>". The download code
            // later appends ".<format>" to it.
            fileName = key + "_" + System.currentTimeMillis();
        }

        dur = mBundle.getString("web_down_dur");

        Serializable serializable = mBundle.getSerializable("web_down_bean");

        // Each known key selects one init method. An unknown key fills nothing, so the empty check
        // below closes the dialog.
        if ("Instagram".equals(key)) {
            urls = mBundle.getString("web_down_ins_urls");
            isCanSelectAll = true;
            if (serializable != null) {
                insEdgesBean = (EdgesBean) serializable;
            }
            initInsDatas();
        }
        else if ("Pornhub".equals(key)) {
            initPDatas();
        }
        else if ("Facebook".equals(key)) {
            isCanSelectAll = true;
            initFacebookDatas();
        }
        else if ("Twitter".equals(key)) {
            isCanSelectAll = true;
            initTwittwerDatas();
        }
        else if ("SQ_SITE".equals(key)) {
            initSqData();
        }
        else if ("Youtube".equals(key)) {
            if (serializable != null) {
                initYoutubeDatas((WebDownInfo) serializable);
            }
        }

        // Runs after every branch, including the one taken when the YouTube bean is null, so every
        // failed or empty parse ends in a toast and dismiss rather than an empty sheet.
        if (checkedList.size() == 0) {
            ToastUtil.show(mContext, ResourceUtils.readStrResToStr(mContext, R.string.youtube_analy_other_error));
            dismiss();
        }

    }

    private void initTwittwerDatas() {
        // A "|" in the URL means several media URLs joined together. Each non-empty piece becomes
        // a pre-checked row, and the first piece also serves as the cover. Example: "a.jpg|b.jpg|"
        // gives two rows and shows the photos badge.
        if (!TextUtils.isEmpty(url) && url.contains("|")) {
            String[] dataArray = url.split("[|]");
            if (dataArray != null && dataArray.length > 0) {
                img = dataArray[0];
                for (int i = 0; i < dataArray.length; i++) {
                    if (!TextUtils.isEmpty(dataArray[i])) {
                        DownCheckBean checkBean = new DownCheckBean();
                        checkBean.downloadurl = dataArray[i];
                        checkBean.resolution = default_res;
                        // The file extension comes from the URL's "format" query value, not from
                        // the path.
                        checkBean.format = UrlParseUtil.urlSplit(dataArray[i], "format");
                        checkBean.checked = true;
                        checkedList.add(checkBean);

                        if (dataMusicArray == null) {
                            dataMusicArray = new ArrayList<>();
                        }

                        dataMusicArray.add(checkBean);

                    }
                }
                if (dataMusicArray != null && dataMusicArray.size() > 1) {
                    item_image_photos.setVisibility(View.VISIBLE);

                }
            }

        } else if (!TextUtils.isEmpty(url)) {
            DownCheckBean checkBean = new DownCheckBean();
            checkBean.checked = true;
            checkBean.downloadurl = url;
            checkBean.format = UrlParseUtil.urlSplit(checkBean.downloadurl, "format");
            checkBean.resolution = default_res;
            dataMusicArray = new ArrayList<>();
            dataMusicArray.add(checkBean);
            checkedList = dataMusicArray;

            img = url;

        }

        // More than one pre-checked row switches the adapter into its multi mode.
        if (checkedList.size() > 1) {
            mMusicCheckAdapter.setmMutType(true);
        }
        content_layout.setVisibility(View.VISIBLE);
        mMusicCheckAdapter.addData(dataMusicArray);
        music_layout.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(dur)) {
            item_dec.setText(dur);
        }

        Vinci.INSTANCE.load(img).preResourceId(R.color.webdia_img_defaut).store().into(item_image);
        item_name.setText(fileName);
    }

    /**
     * The URL text can come in four shapes, tested in this order: JSON with "imgsrc" (a photo),
     * JSON with "videoID" whose "src" is the video, CSS text holding "background-image", or
     * several URLs joined by "|". Text matching none of them adds no rows, so onCreate closes the
     * dialog.
     */
    private void initFacebookDatas() {
        if (!TextUtils.isEmpty(url) && url.contains("imgsrc")) {
            String imgSrc;
            try {
                // If the JSON fails to parse, url keeps the raw text and that text becomes the
                // download URL.
                imgSrc = new JSONObject(url).optString("imgsrc");
                url = imgSrc;
                img = imgSrc;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            DownCheckBean checkBean = new DownCheckBean();
            checkBean.checked = true;
            checkBean.downloadurl = url;
            checkBean.format = CommenUtil.isFormat(checkBean.downloadurl);
            // A resolution read from the URL wins over default_res. The same rule is applied in
            // each branch below.
            if (!TextUtils.isEmpty(CommenUtil.getResolutionFromUrl(checkBean.downloadurl))) {
                checkBean.resolution = CommenUtil.getResolutionFromUrl(checkBean.downloadurl);
            } else {
                checkBean.resolution = default_res;
            }
            dataMusicArray = new ArrayList<>();
            dataMusicArray.add(checkBean);
            checkedList = dataMusicArray;

        } else if (!TextUtils.isEmpty(url) && url.contains("videoID")) {
            img = mBundle.getString("web_down_icon");

            if (!TextUtils.isEmpty(img)) {
                // Cuts the URL out of "background: url('…')". The +2 skips the "(" and the quote,
                // and the end is the "')" pair. Example: "background: url('x.jpg')" gives "x.jpg".
                if (img.contains("background: url")) {
                    img = img.substring(img.indexOf("(") + 2, img.indexOf("')"));
                    img = UrlFacebookUtil.facebookImgURL(img);
                }
            }

            String videoSrc;
            try {
                videoSrc = new JSONObject(url).optString("src");
                url = videoSrc;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            DownCheckBean checkBean = new DownCheckBean();
            checkBean.checked = true;
            checkBean.downloadurl = url;
            checkBean.format = CommenUtil.isFormat(checkBean.downloadurl);

            if (!TextUtils.isEmpty(CommenUtil.getResolutionFromUrl(checkBean.downloadurl))) {
                checkBean.resolution = CommenUtil.getResolutionFromUrl(checkBean.downloadurl);
            } else {
                checkBean.resolution = default_res;
            }


            dataMusicArray = new ArrayList<>();
            dataMusicArray.add(checkBean);
            checkedList = dataMusicArray;

        } else if (!TextUtils.isEmpty(url) && url.contains("background-image")) {

            // Takes the text between the first "(" and the first ")". Example: "background-image:
            // url(x.jpg)" gives "x.jpg".
            url = url.substring(url.indexOf("(") + 1, url.indexOf(")"));
            img = url;


            DownCheckBean checkBean = new DownCheckBean();
            checkBean.checked = true;
            checkBean.downloadurl = url;
            checkBean.format = CommenUtil.isFormat(checkBean.downloadurl);

            if (!TextUtils.isEmpty(CommenUtil.getResolutionFromUrl(checkBean.downloadurl))) {
                checkBean.resolution = CommenUtil.getResolutionFromUrl(checkBean.downloadurl);
            } else {
                checkBean.resolution = default_res;
            }
            dataMusicArray = new ArrayList<>();
            dataMusicArray.add(checkBean);
            checkedList = dataMusicArray;

        } else if (!TextUtils.isEmpty(url) && url.contains("|")) {   //多张图片
            String[] dataArray = url.split("[|]");
            if (dataArray != null && dataArray.length > 0) {
                img = dataArray[0];
                for (int i = 0; i < dataArray.length; i++) {
                    if (!TextUtils.isEmpty(dataArray[i])) {

                        DownCheckBean checkBean = new DownCheckBean();
                        checkBean.downloadurl = dataArray[i];
                        if (!TextUtils.isEmpty(CommenUtil.getResolutionFromUrl(checkBean.downloadurl))) {
                            checkBean.resolution = CommenUtil.getResolutionFromUrl(checkBean.downloadurl);
                        } else {
                            checkBean.resolution = default_res;
                        }
                        checkBean.format = CommenUtil.isFormat(dataArray[i]);
                        checkBean.checked = true;
                        checkedList.add(checkBean);
                        if (dataMusicArray == null) {
                            dataMusicArray = new ArrayList<>();
                        }
                        dataMusicArray.add(checkBean);
                    }
                }
                if (dataMusicArray != null && dataMusicArray.size() > 1) {
                    item_image_photos.setVisibility(View.VISIBLE);

                }
            }

        }

        content_layout.setVisibility(View.VISIBLE);

        // Every branch above except the joined-URL one replaces dataMusicArray with a one-item
        // list. So multi mode and the photos badge can only appear for joined URLs.
        if (checkedList.size() > 1) {
            mMusicCheckAdapter.setmMutType(true);
        }
        mMusicCheckAdapter.addData(dataMusicArray);
        music_layout.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(dur)) {
            item_dec.setText(dur);
        }
        Vinci.INSTANCE.load(img).preResourceId(R.color.webdia_img_defaut).store().into(item_image);
        item_name.setText(fileName);

    }

    private void initPDatas() {
        // The rows come from a JSON string in the Bundle. setDefaultSelectItem then picks exactly
        // one row and adds it to checkedList. Cover and duration come straight from the Bundle
        // here.
        dataMusicArray = DownCheckBean.parsePornJSON(mBundle.getString("web_down_porn"));
        if (dataMusicArray != null && dataMusicArray.size() > 0) {
            setDefaultSelectItem(dataMusicArray);
        }

        content_layout.setVisibility(View.VISIBLE);
        mMusicCheckAdapter.addData(dataMusicArray);
        music_layout.setVisibility(View.VISIBLE);
        Vinci.INSTANCE.load(img).preResourceId(R.color.webdia_img_defaut).store().into(item_image);
        item_name.setText(fileName);
        item_dec.setText(dur);
        item_image_vedio.setVisibility(View.VISIBLE);

    }

    /**
     * Same pattern as initPDatas. The JSON here also carries "duration" and "thumb", which replace
     * the Bundle's dur and icon.
     */
    private void initSqData() {
        String sq = mBundle.getString("web_down_sq_site");
        dataMusicArray = DownCheckBean.parseSqJSON(sq);
        if (dataMusicArray != null && dataMusicArray.size() > 0) {
            setDefaultSelectItem(dataMusicArray);
        }

        content_layout.setVisibility(View.VISIBLE);
        mMusicCheckAdapter.addData(dataMusicArray);
        music_layout.setVisibility(View.VISIBLE);
        item_name.setText(fileName);
        item_image_vedio.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(sq)) {
            try {
                // Removes every occurrence of that literal token before parsing; the row parser
                // receives the string as it was. optString returns "" for a missing key, so
                // item_dec may be set to empty text.
                sq = sq.replace("v2mate", "");
                JSONObject jsonObject = new JSONObject(sq);
                dur = jsonObject.optString("duration");
                img = jsonObject.optString("thumb");
                item_dec.setText(dur);
                Vinci.INSTANCE.load(img).preResourceId(R.color.webdia_img_defaut).store().into(item_image);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One item a stream of the analysed video: muxed and video-only streams in the video list (a
     * video-only one with the audio track it is merged with), audio tracks in the audio list. The
     * sizes are the ones the page gives; one item is selectable, a video picked by default.
     */
    private void initYoutubeDatas(WebDownInfo info) {
        // Title, cover and duration from the analysed info replace whatever the Bundle gave.
        fileName = info.title;
        img = info.coverUrl;
        dur = info.durationStr;
        for (VideoOrAudioStream stream : info.videos) {
            dataVideoArray.add(getYoutubeCheckBean(stream, null));
        }
        for (VideoOrAudioStream stream : info.videoOnlyStreams) {
            // A video-only stream carries the audio URL it will be merged with. The download
            // button then starts the pair as a group download.
            dataVideoArray.add(getYoutubeCheckBean(stream, getYoutubeAudio(stream, info.audios)));
        }
        for (VideoOrAudioStream stream : info.audios) {
            dataMusicArray.add(getYoutubeCheckBean(stream, null));
        }
        // The default pick is made among the video rows only, so nothing in the audio list starts
        // checked.
        setDefaultSelectItem(dataVideoArray);

        content_layout.setVisibility(View.VISIBLE);
        mVideoCheckAdapter.addData(dataVideoArray);
        mMusicCheckAdapter.addData(dataMusicArray);
        item_dec.setText(dur);
        Vinci.INSTANCE.load(img).preResourceId(R.color.webdia_img_defaut).store().into(item_image);
        item_name.setText(fileName);
        item_image_vedio.setVisibility(View.VISIBLE);
    }

    /** The audio track a video-only stream is merged with: one in the same container, else the first. */
    private static VideoOrAudioStream getYoutubeAudio(VideoOrAudioStream video, List<VideoOrAudioStream> audios) {
        for (VideoOrAudioStream audio : audios) {
            if (audio.format.equals(video.format)) return audio;
        }
        return audios.isEmpty() ? null : audios.get(0);
    }

    /**
     * Copies one stream into a row. size and videosize both take the stream total. When an audio
     * stream is given, its URL, format and size are stored alongside, so one row stands for a
     * video-plus-audio pair.
     */
    private static DownCheckBean getYoutubeCheckBean(VideoOrAudioStream stream, VideoOrAudioStream audio) {
        DownCheckBean checkBean = new DownCheckBean();
        checkBean.resolution = stream.resolution;
        checkBean.format = stream.format;
        checkBean.downloadurl = stream.url;
        checkBean.name = stream.name;
        checkBean.durationStr = stream.durationStr;
        checkBean.size = checkBean.videosize = stream.total;
        if (audio != null) {
            checkBean.downloadaudiourl = audio.url;
            checkBean.audioformat = audio.format;
            checkBean.audiosize = audio.total;
        }
        return checkBean;
    }

    /**
     * Fallback for Instagram when no EdgesBean is usable. It builds a single checked row from urls
     * or url and returns without adding anything when both are empty.
     */
    private void getInsDatasFormUrl() {
        if (TextUtils.isEmpty(urls) && TextUtils.isEmpty(url)) {
            return;
        }

        if (!TextUtils.isEmpty(urls)) {
            String[] data;
            // urls is read as a comma list whose last entry is kept. An entry of the form "<url>
            // <width>" is split at the space. Example: "a.jpg 640w,b.jpg 1080w" gives url "b.jpg"
            // and resolution "1080w". Without a comma, url is left as the Bundle gave it.
            if (urls.contains(",")) {
                data = urls.split("[,]");
                if (data.length > 0) {
                    url = data[data.length - 1];
                    if (url.contains(" ")) {
                        String[] array = url.split("[ ]", -1);
                        url = array[0];
                        resolution = array[1];
                    }
                    img = url;
                }
            }

        } else {
            img = url;
            // "<media url>|<cover url>": the part before "|" is downloaded and the part after it
            // is the cover. The -1 limit keeps an empty cover part, and an empty img later makes
            // the download use the media URL as its cover.
            if (url.contains("|")) {
                String[] dataArray = url.split("[|]", -1);
                url = dataArray[0];
                img = dataArray[1];
            }
        }

        content_layout.setVisibility(View.VISIBLE);
        dataMusicArray = new ArrayList<>();
        DownCheckBean checkBean = new DownCheckBean();
        checkBean.name = "Instagram_";
        checkBean.downloadurl = url;
        if (!TextUtils.isEmpty(resolution)) {
            // Turns a width label into the "p" style used elsewhere. Example: "1080w" becomes
            // "1080p".
            checkBean.resolution = resolution.replace("w", "p");
        } else {
            if (!TextUtils.isEmpty(CommenUtil.getResolutionFromUrl(checkBean.downloadurl))) {
                checkBean.resolution = CommenUtil.getResolutionFromUrl(checkBean.downloadurl);
            } else {
                checkBean.resolution = default_res;
            }
        }

        checkBean.checked = true;
        checkBean.format = CommenUtil.isFormat(url);
        checkedList.add(checkBean);
        dataMusicArray.add(checkBean);
        mMusicCheckAdapter.addData(dataMusicArray);
        music_layout.setVisibility(View.VISIBLE);
        item_name.setText(fileName);
        Vinci.INSTANCE.load(img).preResourceId(R.color.webdia_img_defaut).store().into(item_image);

        if (!TextUtils.isEmpty(dur)) {
            item_dec.setText(dur);
        }

    }

    /**
     * Every item from the EdgesBean starts checked. If the bean is missing or yields no items, the
     * URL-based path is used instead.
     */
    private void initInsDatas() {
        if (insEdgesBean == null) {
            getInsDatasFormUrl();
            return;
        }

        content_layout.setVisibility(View.VISIBLE);
        dataMusicArray = new ArrayList<>();
        dataMusicArray = DownCheckBean.getInsCheckBean(insEdgesBean);
        if (dataMusicArray != null && dataMusicArray.size() > 0) {
            //设置默认选中
            for (int i = 0; i < dataMusicArray.size(); i++) {
                dataMusicArray.get(i).checked = true;
                checkedList.add(dataMusicArray.get(i));
            }
            music_layout.setVisibility(View.VISIBLE);
            if (checkedList.size() > 1) {
                mMusicCheckAdapter.setmMutType(true);
            }
            mMusicCheckAdapter.addData(dataMusicArray);

            if (dataMusicArray.size() > 1) {
                item_image_photos.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(dur)) {
                item_dec.setText(dur);
            }


            // The node's display URL replaces the Bundle icon as cover. A non-zero video_duration
            // is cast to long seconds and formatted by secToTime, overriding the Bundle duration
            // set just above.
            if (insEdgesBean.node != null) {
                img = insEdgesBean.node.display_url;

                if (insEdgesBean.node.video_duration != 0) {
                    dur = CommenUtil.secToTime((long) insEdgesBean.node.video_duration);
                    item_dec.setText(dur);
                }

                Vinci.INSTANCE.load(img).preResourceId(R.color.webdia_img_defaut).store().into(item_image);
                item_name.setText(fileName);
            }

        } else {
            getInsDatasFormUrl();
        }


    }

    /**
     * Checks one row by preference: the first "360p", else "480p", else "240p", else "720p", else
     * the first row. The match ignores case. Example: resolutions ["1080p", "720p", "480P"] pick
     * "480P". The pick is appended to checkedList without clearing it first.
     */
    private void setDefaultSelectItem(List<DownCheckBean> datas) {
        if (datas == null || datas.size() <= 0) return;
        //默认选中360p or 480p or 240p or 720p
        boolean isClearSearch = false;
        DownCheckBean mChecked = new DownCheckBean();
        for (int i = 0; i < datas.size(); i++) {
            if ("360p".equalsIgnoreCase(datas.get(i).resolution)) {
                datas.get(i).checked = true;
                isClearSearch = true;
                mChecked = datas.get(i);
                break;
            }
        }
        if (!isClearSearch) {
            for (int i = 0; i < datas.size(); i++) {
                if ("480p".equalsIgnoreCase(datas.get(i).resolution)) {
                    datas.get(i).checked = true;
                    isClearSearch = true;
                    mChecked = datas.get(i);
                    break;
                }
            }
        }
        if (!isClearSearch) {
            for (int i = 0; i < datas.size(); i++) {
                if ("240p".equalsIgnoreCase(datas.get(i).resolution)) {
                    datas.get(i).checked = true;
                    isClearSearch = true;
                    mChecked = datas.get(i);
                    break;
                }
            }
        }

        if (!isClearSearch) {
            for (int i = 0; i < datas.size(); i++) {
                if ("720p".equalsIgnoreCase(datas.get(i).resolution)) {
                    datas.get(i).checked = true;
                    isClearSearch = true;
                    mChecked = datas.get(i);
                    break;
                }
            }
        }

        if (!isClearSearch) {
            datas.get(0).checked = true;
            mChecked = datas.get(0);
        }
        checkedList.add(mChecked);

    }

    private void initViews() {
        // A tap on the dimmed area outside the inner panel closes the dialog.
        findViewById(R.id.rootview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The top padding leaves a fifth of the screen height plus 10 px empty above the sheet.
        // Example: a 2000 px screen gives 410 px.
        findViewById(R.id.rootview).setPadding(0, UiUtil.getScreenHeight(mContext) / 5 + 10, 0, 0);

        // The empty listener makes the inner panel clickable, so taps inside it are consumed there
        // and do not reach rootview's dismiss listener.
        findViewById(R.id.inner_rootview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        title_layout = (LinearLayout) findViewById(R.id.content_layout);
        content_layout = (LinearLayout) findViewById(R.id.content_layout);
        video_title_layout = (LinearLayout) findViewById(R.id.video_title_layout);
        music_title_layout = (LinearLayout) findViewById(R.id.music_title_layout);
        item_image = (RoundImageView) findViewById(R.id.item_image);
        item_name = (TextView) findViewById(R.id.item_name);
        item_dec = (TextView) findViewById(R.id.item_dec);
        down_btn = (Button) findViewById(R.id.down_btn);

        item_image_photos = (ImageView) findViewById(R.id.item_image_photos);
        item_image_vedio = (ImageView) findViewById(R.id.item_image_vedio);

        path = (TextView) findViewById(R.id.path);
        // Shows the current default download folder. This text is not used when the downloads
        // start.
        path.setText(MainPreference.INSTANCE.getDefaultDownloadDir());

        //音频
        music_rcy = (RecyclerView) findViewById(R.id.music_rcy);
        LinearLayoutManager manager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        music_rcy.setLayoutManager(manager);
        music_rcy.setFocusable(false);
        music_rcy.setHasFixedSize(true);
        // Callback for the music list. In single mode a tick clears checkedList before adding the
        // row. It then sets only position i in the music list to the new state and clears every
        // video row, so at most one row across both lists stays ticked. Position i is used as an
        // index into dataMusicArray.
        mMusicCheckAdapter = new CheckAdapter(mContext, dataMusicArray, new CheckAdapter.CheckItemListener() {
            @Override
            public void itemChecked(DownCheckBean itemEntity, boolean b, int i) {
                if (checkedList == null) {
                    checkedList = new ArrayList<>();
                }
                if (isCanSelectAll) {
                    //选中
                    if (b) {
                        checkedList.add(itemEntity);
                    } else {
                        checkedList.remove(itemEntity);
                    }

                } else {

                    if (b) {
                        checkedList.clear();
                        checkedList.add(itemEntity);
                    } else {
                        checkedList.remove(itemEntity);
                    }

                    //音频
                    if (dataMusicArray != null && dataMusicArray.size() > 0) {
                        for (int j = 0; j < dataMusicArray.size(); j++) {
                            if (j == i) {
                                dataMusicArray.get(j).checked = b;
                            } else {
                                dataMusicArray.get(j).checked = false;
                            }
                        }
                        // addData is called again with the same list so the ticks just changed in
                        // the beans are redrawn.
                        mMusicCheckAdapter.addData(dataMusicArray);
                    }

                    //视频
                    if (dataVideoArray != null && dataVideoArray.size() > 0) {
                        for (int k = 0; k < dataVideoArray.size(); k++) {
                            dataVideoArray.get(k).checked = false;
                        }
                        mVideoCheckAdapter.addData(dataVideoArray);
                    }


                }
            }
        }, 0);
        music_rcy.setAdapter(mMusicCheckAdapter);

        //视频
        video_rcy = (RecyclerView) findViewById(R.id.video_rcy);
        LinearLayoutManager videoM = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        video_rcy.setLayoutManager(videoM);
        video_rcy.setFocusable(false);
        video_rcy.setHasFixedSize(true);
        // Mirror of the music callback: a tick here keeps only position i in the video list ticked
        // and clears every music row.
        mVideoCheckAdapter = new CheckAdapter(mContext, dataVideoArray, new CheckAdapter.CheckItemListener() {
            @Override
            public void itemChecked(DownCheckBean itemEntity, boolean b, int i) {
                if (checkedList == null) {
                    checkedList = new ArrayList<>();
                }
                if (isCanSelectAll) {
                    //选中
                    if (b) {
                        checkedList.add(itemEntity);
                    } else {
                        checkedList.remove(itemEntity);
                    }

                } else {

                    if (b) {
                        checkedList.clear();
                        checkedList.add(itemEntity);
                    } else {
                        checkedList.remove(itemEntity);
                    }

                    //视频
                    if (dataVideoArray != null && dataVideoArray.size() > 0) {
                        for (int j = 0; j < dataVideoArray.size(); j++) {
                            if (j == i) {
                                dataVideoArray.get(j).checked = b;
                            } else {
                                dataVideoArray.get(j).checked = false;
                            }
                        }
                        mVideoCheckAdapter.addData(dataVideoArray);
                    }

                    //音频
                    if (dataMusicArray != null && dataMusicArray.size() > 0) {
                        for (int k = 0; k < dataMusicArray.size(); k++) {
                            dataMusicArray.get(k).checked = false;
                        }
                        mMusicCheckAdapter.addData(dataMusicArray);
                    }

                }
            }
        }, 0);
        video_rcy.setAdapter(mVideoCheckAdapter);
        video_layout = (LinearLayout) findViewById(R.id.video_layout);
        music_layout = (LinearLayout) findViewById(R.id.music_layout);

        down_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Downloads start only inside onGranted. A denial does nothing, and checkedList is
                // kept for another tap.
                PermissionUtils.getInstance().checkExternalStoragePermission(
                        down_btn.getContext(),
                        new PermissionUtils.PermissionResult() {
                            @Override
                            public void onGranted() {
                                //开始下载 downloadurl
                                if (checkedList != null && checkedList.size() > 0) {
                                    int i = 0;
                                    for (int k = 0; k < checkedList.size(); k++) {
                                        DownCheckBean checkBean = checkedList.get(k);
                                        String name = String.format("%s.%s", fileName, checkBean.format);
                                        String cover = TextUtils.isEmpty(img) ? checkBean.downloadurl : img;
                                        DownloadParam param = new DownloadParam()
                                                .setUrl(checkBean.downloadurl)
                                                .setCover(cover)
                                                .setFileName(name)
                                                .setShowConfirmDialog(true)
                                                .setSource(from)
                                                .setResolution(checkBean.resolution)
                                                .setFileSize(checkBean.size)
                                                .setMimeType(checkBean.format + "/*");

                                        // The page URL is passed both as source and as referer,
                                        // and only when it is present.
                                        if(!TextUtils.isEmpty(srcUrl)) {
                                            param.setSrcUrl(srcUrl);
                                            param.setReferer(srcUrl);
                                        }
                                        if(!TextUtils.isEmpty(dur)) {
                                            param.setDurationStr(dur);
                                        }
                                        // A row with a separate audio URL starts its video and
                                        // audio params together as one group download. Both use
                                        // the same file name, and only the video param carries the
                                        // file size and duration.
                                        if (!TextUtils.isEmpty(checkBean.downloadaudiourl)) {
                                            DownloadParam audioParam = new DownloadParam()
                                                    .setUrl(checkBean.downloadaudiourl)
                                                    .setCover(cover)
                                                    .setFileName(name)
                                                    .setShowConfirmDialog(true)
                                                    .setSource(from)
                                                    .setResolution(checkBean.resolution)
                                                    .setMimeType(checkBean.audioformat + "/*");
                                            if(!TextUtils.isEmpty(srcUrl)) {
                                                audioParam.setSrcUrl(srcUrl);
                                                audioParam.setReferer(srcUrl);
                                            }

                                            List<DownloadParam> list = new ArrayList<>();
                                            list.add(param);
                                            list.add(audioParam);

                                            DownloadFileFacade.Companion.instance().startGroupDownload(list);
                                        } else {
                                            // The counter goes up only for single downloads. Its
                                            // first value passed is 1.
                                            DownloadFileFacade.Companion.instance().startDownload(param, ++i);
                                        }
                                        //event
                                        Map<String, String> map = new HashMap<>();
                                        map.put("source", from);
                                        map.put("website", srcUrl);

                                        map.put("type", checkBean.format);

                                        FlurryUtil.logEvent(" dl_download_start",map);

                                        // Called once per row with that row's download URL, before
                                        // the group or single start above returns to the loop.
                                        if (mOnStartDownLoadListener != null) {
                                            mOnStartDownLoadListener.start(checkBean.downloadurl);
                                        }

                                    }

                                    // Called once after all rows have been started, just before
                                    // the dialog closes.
                                    if (downloadListener != null) {
                                        downloadListener.downloadCallBack();
                                    }
                                    dismiss();

                                } else {
                                    // Shown when nothing is ticked. The dialog stays open so the
                                    // user can pick a row.
                                    ToastUtil.show(mContext, ResourceUtils.readStrResToStr(mContext, R.string.down_select_tip));
                                }
                            }

                            @Override
                            public void onDenied() {

                            }
                        },
                        "download files"
                );
            }
        });
    }

    public void setDownloadListener(DownloadListener listener) {
        downloadListener = listener;
    }

    /**
     * Notified once per button press that started at least one download.
     */
    public interface DownloadListener {
        public void downloadCallBack();
    }

    private OnStartDownLoadListener mOnStartDownLoadListener;

    public void setOnStartDownLoadListener(OnStartDownLoadListener onStartDownLoadListener) {
        this.mOnStartDownLoadListener = onStartDownLoadListener;
    }

    /**
     * Notified once for each download started, with that item's URL.
     */
    public interface OnStartDownLoadListener {
        public void start(String url);
    }


}
