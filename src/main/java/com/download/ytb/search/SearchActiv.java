/*
 * Runs a search screen made of a text bar, a live suggestion list and a content area that shows
 * either a keyword fragment or a result fragment. Each text change sends one suggestion request.
 * The response is parsed, checked against the current text and posted to the list. Picking a
 * suggestion, pressing the keyboard search action or tapping the search icon all lead to
 * showSearchResult. That method sends URL-like input to video details or the browser, and other
 * input to a new result fragment. Back returns from results to keywords before leaving, and each
 * resume checks the clipboard for a newly copied link.
 */
package com.download.ytb.search;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.syrenor.base.util.InputMethodManagerUtil;
import com.syrenor.spn.BrowserUtil;
import com.syrenor.spn.SpnAnalyseHelper;
import com.syrenor.spn.locationbar.customedittext.CustomEditText;
import com.syrenor.spn.ui.ToastUtil;
import com.common.unit.ALog;
import com.common.unit.FlurryUtil;
import com.common.unit.net.DefaultRequestCallback;
import com.common.unit.util.ResourceUtils;
import com.download.ytb.details.VideoDetailsActiv;
import com.download.ytb.search.adpter.SearchSugAdapter;
import com.download.ytb.search.manager.SearchCopyManager;
import com.download.ytb.search.manager.SearchHistoryManager;
import com.download.ytb.search.manager.SearchSugManager;
import com.download.ytb.start.YtbApplication;
import com.download.ytb.swipefinish.SwipeBackActivity;
import com.download.ytbgp.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.schabi.newpipe.manager.UrlParseUtil;
import org.schabi.newpipe.manager.YtbPageUrlUtil;

import us.zaltemex.common.utils.MMKVUtils;
import us.zaltemex.common.utils.SPUtil;

/**
 * The bar icons send their clicks to this activity's onClick, and the listeners are registered in
 * initView.
 */
public class SearchActiv extends SwipeBackActivity implements View.OnClickListener {

    private static final String TAG = "searchdev";
    private CustomEditText searchText;
    private ImageView backIcon;
    private ImageView searchIcon;
    private ImageView downIcon;
    private ImageView searchClear;
    private SearchKeywordFragment mSearchKeywordFragment;
    private RecyclerView sugList;
    private SearchSugAdapter mSearchSugAdapter;
    private LottieAnimationView mUrlBarLottie;

    /**
     * Used as the hint, and searched as the query when the search action or search icon fires
     * while the field is empty; it may be null.
     */
    private String homeShowHotQuery;
    private boolean isFromGuide;
    private boolean showHotSites;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Has to run before setContentView, because window features cannot be requested once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_search_layout);
        homeShowHotQuery = getIntent().getStringExtra("home_show_hot_query");
        isFromGuide = getIntent().getBooleanExtra("is_from_guide", false);
        showHotSites = getIntent().getBooleanExtra("extra_show_hot_sites", false);
        initViewForBack();
        initView();
        // Opens the keyboard 100 ms later rather than at once, after the focus requests in
        // initView have been issued; initView also posts an identical delayed call.
        searchText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManagerUtil.showKeyboard(searchText);
            }
        }, 100);
    }

    /**
     * The bar controls are looked up inside this container rather than in the whole layout.
     */
    private RelativeLayout urlBarLayout;

    /**
     * Binds the bar and the suggestion list, wires every listener, sets the hint and focus, and
     * installs the first keyword fragment. It must run after setContentView because every view is
     * found by id.
     */
    private void initView() {
        urlBarLayout = findViewById(R.id.url_bar_layout);
        searchText = urlBarLayout.findViewById(R.id.searchText);
        backIcon = urlBarLayout.findViewById(R.id.backIcon);
        searchIcon = urlBarLayout.findViewById(R.id.searchIcon);
        searchClear = urlBarLayout.findViewById(R.id.searchClear);
        downIcon = urlBarLayout.findViewById(R.id.downIcon);
        mUrlBarLottie = urlBarLayout.findViewById(R.id.url_bar_lottie);

        downIcon.setOnClickListener(this);
        searchClear.setOnClickListener(this);
        searchIcon.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        sugList = findViewById(R.id.sugList);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        sugList.setLayoutManager(manager);
        mSearchSugAdapter = new SearchSugAdapter(this);
        // Tapping a suggestion searches it at once with source "sug" and hides the list. onPlace
        // only copies the suggestion into the field, which fires the text watcher and so starts a
        // new suggestion request.
        mSearchSugAdapter.setmOnSearchClickListener(new SearchSugAdapter.OnSearchClickListener() {
            @Override
            public void onSearch(String name, String source) {
                showSearchResult(name,"sug");
                sugList.setVisibility(View.GONE);
            }

            @Override
            public void onPlace(String name, String source) {
                searchText.setText(name);
            }
        });
        sugList.setAdapter(mSearchSugAdapter);
        // On each touch, swaps in a fresh keyword fragment unless one is already visible, and
        // shows the search icon in place of the download icon. Returning false leaves the touch to
        // the field, so cursor placement and keyboard handling still happen.
        searchText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!(getVisibleFragment() instanceof SearchKeywordFragment)) {
                    mSearchKeywordFragment = new SearchKeywordFragment();
                    mSearchKeywordFragment.setmOnSearchClickListener(new SearchKeywordFragment.OnSearchClickListener() {
                        @Override
                        public void onSearch(String name, String source) {
                            showSearchResult(name, source);
                        }
                    });
                    downIcon.setVisibility(View.GONE);
                    searchIcon.setVisibility(View.VISIBLE);
                    getSupportFragmentManager().beginTransaction().replace(R.id.common_content_layout, mSearchKeywordFragment).commitAllowingStateLoss();
                }
                searchText.requestFocus();
                searchText.setCursorVisible(true);
                return false;
            }
        });
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Hides the list when an edit starts from an empty field.
                if (s == null || s.length() == 0) {
                    sugList.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // The clear icon is shown exactly while the field holds any text.
                setClearIconVisible(s.length() > 0);
                if (s == null || s.length() == 0) {
                    sugList.setVisibility(View.GONE);
                } else {
                    String str = s.toString();
                    // Each text change sends its own request. The callback compares the query
                    // echoed in the response with s before showing anything, so a reply whose
                    // query does not contain that text is not shown.
                    SearchSugManager.getInstance().getSug(str, new DefaultRequestCallback() {
                        @Override
                        public void onResponse(String resultSrt) {
                            ALog.d(TAG, "sug response " + resultSrt);
                            try {
                                if (!TextUtils.isEmpty(resultSrt)) {
                                    // The response is read as a bracketed list. Both strings start
                                    // just after the first '['; the part before the first comma is
                                    // taken as the echoed query and unescaped from backslash-u
                                    // form. Trace for [abc,[abcd,abce]]: right is abc, then the
                                    // items between the next '[' and the first ']' are abcd,abce.
                                    String sugstr = resultSrt.substring(resultSrt.indexOf("[") + 1);
                                    String rightfalg = resultSrt.substring(resultSrt.indexOf("[") + 1);
                                    String right = rightfalg.substring(0, rightfalg.indexOf(","));
                                    rightfalg = UicodeBackslashUtil.unicodeToCn(right);

                                    ALog.d(TAG, "sug query " + rightfalg);
                                    ALog.d(TAG, "sug s.toString() " +s.toString());
                                    // Typing ab against the echoed query abc passes. A late reply
                                    // for a, while ab is typed, does not contain ab and falls
                                    // through to hide the list.
                                    if (!TextUtils.isEmpty(rightfalg) && s != null && !TextUtils.isEmpty(s.toString()) && rightfalg.contains(s.toString())) {
                                        ALog.d(TAG, "sug sugstr " + sugstr);
                                        sugstr = sugstr.substring(sugstr.indexOf("[") + 1, sugstr.indexOf("]"));
                                        ALog.d(TAG, "sug sugstr " + sugstr);
                                        sugstr = UicodeBackslashUtil.unicodeToCn(sugstr);
                                        ALog.d(TAG, "sug str " + sugstr);
                                        if (!TextUtils.isEmpty(sugstr)) {
                                            // Each comma-separated item becomes one row of the
                                            // adapter.
                                            List<String> suglist = Arrays.asList(sugstr.split(","));
                                            if (suglist != null && suglist.size() > 0) {
                                                // List changes are posted so they run on the UI
                                                // thread whichever thread delivers the callback.
                                                // Visibility is checked again inside the post
                                                // because the user may have left the keyword
                                                // fragment or cleared the field in the meantime.
                                                sugList.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mSearchSugAdapter.setDataList(suglist);
                                                        if (getVisibleFragment() instanceof SearchKeywordFragment && s != null && s.length() > 0) {
                                                            sugList.setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                });
                                                // Returning here skips the hide below; every other
                                                // path through the try falls through to it.
                                                return;
                                            }
                                        }
                                    }
                                }
                                // Reached for an empty response, a query mismatch or an empty item
                                // string.
                                sugList.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sugList.setVisibility(View.GONE);
                                    }
                                });
                            } catch (Exception e) {
                                // A response with no comma after the first '[' makes substring
                                // throw, and that lands here; the list is hidden in that case too.
                                e.printStackTrace();
                                sugList.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sugList.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(int errCode, String errMsg) {
                            // A failed request hides the list so stale rows are not left on
                            // screen.
                            sugList.post(new Runnable() {
                                @Override
                                public void run() {
                                    sugList.setVisibility(View.GONE);
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The keyboard search action searches the typed text, or the hint when the field is empty,
        // with source "manual input". It returns true only for that action, so other editor
        // actions keep their default handling.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {


            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (searchText.getText() != null && !TextUtils.isEmpty(searchText.getText().toString())) {
                        showSearchResult(searchText.getText().toString(), "manual input");
                    } else if (searchText.getHint() != null) {
                        showSearchResult(searchText.getHint().toString(), "manual input");
                    }
                    return true;
                }
                return false;
            }
        });
        // If the intent gave no hint, this is null, and pressing search with an empty field then
        // does nothing beyond consuming the action.
        searchText.setHint(homeShowHotQuery);
        searchText.setEnabled(true);
        searchText.requestFocusFromTouch();
        searchText.setFocusable(true);
        searchText.setFocusableInTouchMode(true);
        searchText.setCursorVisible(true);
        searchText.requestFocus();
        if (!isFromGuide) {
            if (!showHotSites) {
            }
        }
        // The first keyword fragment comes from newInstance(1); later ones are built with the
        // no-argument constructor.
        mSearchKeywordFragment = SearchKeywordFragment.newInstance(1);
        mSearchKeywordFragment.setmOnSearchClickListener(new SearchKeywordFragment.OnSearchClickListener() {
            @Override
            public void onSearch(String name, String source) {
                showSearchResult(name, source);
            }
        });

        // commitAllowingStateLoss lets the swap go through even after the state has been saved,
        // but the change can then be lost when the activity is restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.common_content_layout, mSearchKeywordFragment).commitAllowingStateLoss();

        searchText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManagerUtil.showKeyboard(searchText);
            }
        }, 100);
    }

    private void setClearIconVisible(boolean visible) {
        if (visible) {
            searchClear.setVisibility(View.VISIBLE);
        } else {
            searchClear.setVisibility(View.GONE);
        }
    }

    /**
     * Blank or whitespace-only input only shows a toast. URL input opens video details when it is
     * a downloadable page with a parsable video id, and otherwise opens the browser. Any other input shows the result
     * fragment and is added to history. The analytics event is not logged on the video-details
     * path, because that path returns early.
     */
    public void showSearchResult(String name, String source) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim())) {
            ToastUtil.show(this, ResourceUtils.readStrResToStr(this, com.syrenor.spn.R.string.search_no_content));
            return;
        }
        // sq_switch mirrors a stored flag that defaults to true. word and source are added next,
        // and type once the input has been classified.
        Map<String, String> map = new HashMap<>();
        if (MMKVUtils.getBoolean("mmkv_key_need_show_ses_content", true)) {
            map.put("sq_switch", "visible");
        } else {
            map.put("sq_switch", "invisible");
        }
        map.put("word", name);
        map.put("source",source);
        searchText.setCursorVisible(false);
        // Cleared before routing. It stays null until a touch, a clear or back creates another
        // keyword fragment.
        mSearchKeywordFragment = null;
        InputMethodManagerUtil.hideKeyboard(searchText);
        if (isSiteUrl(name)) {
            map.put("type", "url");
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(YtbPageUrlUtil.isYoutuCanDownUrl(name))) {
                String url = name;
                // The video id is read first from the v query parameter, then from the second
                // helper if that gives nothing.
                String id = UrlParseUtil.urlSplit(url, "v");
                if (TextUtils.isEmpty(id)) {
                    id = YtbPageUrlUtil.isYoutuIdUrl(name);
                }
                if (!TextUtils.isEmpty(id)) {
                    // Opens details with only the id and the source "search". It returns before
                    // the analytics event, and the current fragment is not replaced.
                    VideoDetailsActiv.startMe(SearchActiv.this, null, id, "", "", "search");
                    return;
                }
            }
            // Reached for every URL that is not a downloadable page or yields no video id.
            BrowserUtil.INSTANCE.openPageInBrowser(YtbApplication.getContext(), name);
            SpnAnalyseHelper.launchBrowser("search");
        } else {
            map.put("type", "word");
            // Writing the word back into the field fires the text watcher and another suggestion
            // request. The list is hidden below, and the posted runnable shows it again only while
            // a keyword fragment is visible.
            searchText.setText(name);

            // The download icon appears only while its stored flag is true, and the flag defaults
            // to true.
            if (MMKVUtils.getBoolean("mmkv_key_need_show_download_button", true)) {
                downIcon.setVisibility(View.VISIBLE);
            }
            searchIcon.setVisibility(View.GONE);
            sugList.setVisibility(View.GONE);
            // History is recorded only for word searches, never for URLs.
            SearchHistoryManager.getInstance().addHistory(name);
            // The result fragment gets the query and the bar's animation view, and reports through
            // AnimListener when the download animation should show or hide.
            SearchResultFragment searchResultFragment = new SearchResultFragment(name, mUrlBarLottie);
            searchResultFragment.setAnimListener(new SearchResultFragment.AnimListener() {
                @Override
                public void onshow() {
                    showLottieDownload();
                }

                @Override
                public void onhide() {
                    hideLottieDownload();
                }
            });
            // The bundle stays empty because the query goes in through the constructor.
            Bundle bundle = new Bundle();
            searchResultFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.common_content_layout, searchResultFragment).commitAllowingStateLoss();
        }
        // Logged for word searches and for URLs sent to the browser.
        FlurryUtil.logEvent("home_native_search_page__click_search", map);
    }

    private void initViewForBack() {
        // swipe back from the left edge
        getSwipeBackLayout().setEdgeTrackingEnabled(1);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.searchText) {
            mSearchKeywordFragment = new SearchKeywordFragment();
            mSearchKeywordFragment.setmOnSearchClickListener(new SearchKeywordFragment.OnSearchClickListener() {
                @Override
                public void onSearch(String name, String source) {
                    showSearchResult(name, source);
                }
            });
            getSupportFragmentManager().beginTransaction().replace(R.id.common_content_layout, mSearchKeywordFragment).commitAllowingStateLoss();
        } else if (view.getId() == R.id.searchClear) {
            if (searchText != null) {
                searchText.setText("");
                if (!(getVisibleFragment() instanceof SearchKeywordFragment)) {
                    mSearchKeywordFragment = new SearchKeywordFragment();
                    mSearchKeywordFragment.setmOnSearchClickListener(new SearchKeywordFragment.OnSearchClickListener() {
                        @Override
                        public void onSearch(String name, String source) {
                            showSearchResult(name, source);
                        }
                    });
                    downIcon.setVisibility(View.GONE);
                    searchIcon.setVisibility(View.VISIBLE);
                    getSupportFragmentManager().beginTransaction().replace(R.id.common_content_layout, mSearchKeywordFragment).commitAllowingStateLoss();
                }
            }
        } else if (view.getId() == R.id.backIcon) {
            // Goes through onBackPressed, so from results this returns to keywords instead of
            // closing the screen.
            InputMethodManagerUtil.hideKeyboard(searchText);
            onBackPressed();
        } else if (view.getId() == R.id.searchIcon) {
            // Follows the same rule as the keyboard search action, typed text first and then the
            // hint, but with source "detection".
            if (searchText != null && searchText.getText() != null && !TextUtils.isEmpty(searchText.getText().toString())) {
                showSearchResult(searchText.getText().toString(), "detection");
            } else if (searchText.getHint() != null) {
                showSearchResult(searchText.getHint().toString(), "detection");
            }
        } else if (view.getId() == R.id.downIcon) {
            Intent intent = new Intent();
            // The files screen is started by class name rather than by a class reference.
            intent.setClassName(this, "com.download.ytb.myfile.MyFileActivity");
            startActivity(intent);
        }
    }


    private boolean isSiteUrl(String url) {
        if (TextUtils.isEmpty(url)) return false;
        if (URLUtil.isNetworkUrl(url)) {
            return true;
        }
        return is3WUrl(url);
    }

    private boolean is3WUrl(String str) {
        // The length check keeps the four-character substring in bounds, so "www" alone returns
        // false instead of throwing.
        if (!TextUtils.isEmpty(str) && str.length() >= 4 && str.substring(0, "www.".length()).equalsIgnoreCase("www.")) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first visible fragment in the manager's list order, or null if none is visible.
     * Every caller here only tests whether it is a keyword fragment.
     */
    public Fragment getVisibleFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isVisible())
                return fragment;
        }
        return null;
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, the first one included, so a link copied while the app was in the
        // background is offered on return.
        checkCopyContent();
    }

    @Override
    protected void onStart() {
        ALog.d(TAG, "  onStart() " + !(getVisibleFragment() instanceof SearchKeywordFragment));
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        ALog.d(TAG, "  onRestart() " + !(getVisibleFragment() instanceof SearchKeywordFragment));
        super.onRestart();
    }

    private void checkCopyContent() {
        // Posted to the decor view so the clipboard is read once the window is ready, not during
        // resume itself.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                String str = SearchCopyManager.getInstance().pasteStringFromSystem(SearchActiv.this);
                // The last link offered is stored in preferences, so the same clipboard text
                // prompts only once, even across launches.
                String sp_str = (String) SPUtil.get(YtbApplication.getApp().getApplicationContext(),
                        "SharedPreferences_copydata", "copydata", "");
                // The dialog appears only for non-empty, URL-like text that differs from the
                // stored value.
                if (!TextUtils.isEmpty(str) && isSiteUrl(str) && !str.equals(sp_str)) {
                    if(searchText != null) {
                        InputMethodManagerUtil.hideKeyboard(searchText);
                    }
                    // The link is saved before the dialog is shown, so dismissing it without
                    // acting still counts as offered.
                    SPUtil.put(YtbApplication.getApp().getApplicationContext(), "SharedPreferences_copydata", "copydata", str);
                    SearchCopyDialog dialog = new SearchCopyDialog(SearchActiv.this, str);
                    dialog.show();
                    // Dismissing the dialog, by any button or an outside tap, gives focus, the
                    // cursor and the keyboard back to the field.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            searchText.requestFocus();
                            searchText.setCursorVisible(true);
                            InputMethodManagerUtil.showKeyboard(searchText);
                        }
                    });
                } else {
                    // With no new link there is no prompt; the field just gets focus again.
                    searchText.requestFocus();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The screen is left only while keywords are visible. Otherwise a new keyword fragment
        // replaces the results, the animation and the download icon are hidden, and the cursor
        // moves to the end of the kept text.
        if (getVisibleFragment() instanceof SearchKeywordFragment) {
            super.onBackPressed();
        } else {
            mSearchKeywordFragment = new SearchKeywordFragment();
            mSearchKeywordFragment.setmOnSearchClickListener(new SearchKeywordFragment.OnSearchClickListener() {
                @Override
                public void onSearch(String name, String source) {
                    showSearchResult(name, source);
                }
            });
            mUrlBarLottie.setVisibility(View.GONE);
            downIcon.setVisibility(View.GONE);
            searchIcon.setVisibility(View.VISIBLE);
            searchText.requestFocus();
            searchText.setCursorVisible(true);
            CharSequence text = searchText.getText();
            // Selection needs a Spannable. An EditText's text is an Editable, which implements
            // Spannable, so the cursor is placed after the last character.
            if (text instanceof Spannable) {
                Spannable spanText = (Spannable) text;
                Selection.setSelection(spanText, text.length());
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.common_content_layout, mSearchKeywordFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Waits 100 ms, then shows the view, loads the animation asset and plays it.
     */
    public void showLottieDownload() {
        mUrlBarLottie.postDelayed(new Runnable() {
            @Override
            public void run() {
                mUrlBarLottie.setVisibility(View.VISIBLE);
                mUrlBarLottie.setAnimation("download_home_face.json");
                mUrlBarLottie.playAnimation();
            }
        }, 100);
    }

    /**
     * Cancels the animation before hiding so it stops playing while it is gone.
     */
    public void hideLottieDownload() {
        if (mUrlBarLottie != null) {
            mUrlBarLottie.cancelAnimation();
            mUrlBarLottie.setVisibility(View.GONE);
        }
    }
}
