// Stand-in for SmartRefreshLayout 1.1.x (com.scwang.smartrefresh): a layout that hosts one content view with a header above and
// a footer below. Pulling down at the top of the content past the header's height refreshes (the refresh listener
// is called); pulling up at its end past the footer's height, or scrolling the content to its end, loads more (the
// load-more listener is called). finishRefresh/finishLoadMore end them.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayDeque;

public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {

    private RefreshHeader header;
    private RefreshFooter footer;
    private View content;
    private boolean enableRefresh = true;
    /**
     * Load more starts enabled in this stub. In the library it starts disabled, and
     * setOnLoadMoreListener turns it on unless it was set by hand.
     */
    private boolean enableLoadMore = true;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private RefreshState state = RefreshState.None;
    /** How far the content is moved down (positive) or up (negative), in pixels. */
    private int spinner;
    private final int touchSlop;
    private float downY;
    private boolean dragging;
    private View scrollListened;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Children from XML or code: a header, a footer, and the first other view is the content. */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof RefreshHeader) {
            if (header == null) header = (RefreshHeader) child;
        } else if (child instanceof RefreshFooter) {
            if (footer == null) footer = (RefreshFooter) child;
        } else if (content == null) {
            content = child;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The library creates a default header and footer on attach when none was given. This stub
        // adds none, so with no header or footer a pull moves only the content.
        listenToScroll();
    }

    // ---- settings ----

    @Override
    public RefreshLayout setRefreshHeader(RefreshHeader header) {
        if (this.header != null) removeView(this.header.getView());
        this.header = header;
        addView(header.getView(), 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return this;
    }

    @Override
    public RefreshLayout setRefreshFooter(RefreshFooter footer) {
        if (this.footer != null) removeView(this.footer.getView());
        this.footer = footer;
        addView(footer.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return this;
    }

    @Override
    public RefreshLayout setEnableRefresh(boolean enabled) {
        enableRefresh = enabled;
        return this;
    }

    @Override
    public RefreshLayout setEnableLoadMore(boolean enabled) {
        enableLoadMore = enabled;
        return this;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        return this;
    }

    @Override
    public RefreshState getState() {
        return state;
    }

    // ---- refresh and load ----

    private void startRefresh() {
        setState(RefreshState.RefreshReleased);
        // The library animates the content to this offset. This stub jumps there at once with a
        // single layout pass.
        spinner = headerHeight();
        requestLayout();
        setState(RefreshState.Refreshing);
        if (header != null) header.onStartAnimator(this, headerHeight(), headerHeight() * 2);
        if (refreshListener != null) refreshListener.onRefresh(this);
    }

    private void startLoadMore() {
        setState(RefreshState.LoadReleased);
        spinner = -footerHeight();
        requestLayout();
        setState(RefreshState.Loading);
        if (footer != null) footer.onStartAnimator(this, footerHeight(), footerHeight() * 2);
        if (loadMoreListener != null) loadMoreListener.onLoadMore(this);
    }

    @Override
    public RefreshLayout finishRefresh() {
        if (state != RefreshState.Refreshing) return this;
        setState(RefreshState.RefreshFinish);
        int keep = header != null ? header.onFinish(this, true) : 0;
        postDelayed(this::reset, keep);
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        return finishLoadMore(true);
    }

    @Override
    public RefreshLayout finishLoadMore(boolean success) {
        if (state != RefreshState.Loading) return this;
        setState(RefreshState.LoadFinish);
        int keep = footer != null ? footer.onFinish(this, success) : 0;
        postDelayed(this::reset, keep);
        return this;
    }

    private void reset() {
        // The content snaps back to rest here, where the library slides it back with an animation.
        spinner = 0;
        requestLayout();
        setState(RefreshState.None);
    }

    private void setState(RefreshState newState) {
        if (state == newState) return;
        RefreshState old = state;
        state = newState;
        if (header != null) header.onStateChanged(this, old, newState);
        if (footer != null) footer.onStateChanged(this, old, newState);
    }

    // ---- dragging ----

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (state == RefreshState.None && dy > touchSlop && enableRefresh && !scrollTarget().canScrollVertically(-1)) {
                    dragging = true;
                } else if (state == RefreshState.None && dy < -touchSlop && enableLoadMore && !scrollTarget().canScrollVertically(1)) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                int pulled = (int) ((ev.getY() - downY) / 2);
                if (!dragging) {
                    // A drag starts only from rest, towards an end the content has reached.
                    if (state != RefreshState.None) return true;
                    if (pulled > 0 && scrollTarget().canScrollVertically(-1)) return true;
                    if (pulled < 0 && scrollTarget().canScrollVertically(1)) return true;
                    dragging = true;
                }
                if (pulled > 0 && enableRefresh) {
                    spinner = pulled;
                    setState(pulled >= headerHeight() ? RefreshState.ReleaseToRefresh : RefreshState.PullDownToRefresh);
                } else if (pulled < 0 && enableLoadMore) {
                    spinner = pulled;
                    setState(-pulled >= footerHeight() ? RefreshState.ReleaseToLoad : RefreshState.PullUpToLoad);
                }
                requestLayout();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (state == RefreshState.ReleaseToRefresh) startRefresh();
                else if (state == RefreshState.ReleaseToLoad) startLoadMore();
                else if (state == RefreshState.PullDownToRefresh || state == RefreshState.PullUpToLoad) reset();
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    /** Scrolled to the end of the content: load more, as if pulled up. */
    private void onContentScrolled() {
        View target = scrollTarget();
        if (enableLoadMore && state == RefreshState.None && target.canScrollVertically(-1) && !target.canScrollVertically(1)) {
            startLoadMore();
        }
    }

    private void listenToScroll() {
        View target = scrollTarget();
        if (target == scrollListened || target == null) return;
        scrollListened = target;
        if (target instanceof RecyclerView) {
            ((RecyclerView) target).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (dy > 0) onContentScrolled();
                }
            });
        } else {
            target.setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
                if (y > oldY) onContentScrolled();
            });
        }
    }

    /** The view that scrolls: the content, or the first list or scroll view inside it. */
    private View scrollTarget() {
        if (content == null) return this;
        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add(content);
        while (!queue.isEmpty()) {
            View v = queue.poll();
            if (v instanceof RecyclerView || v instanceof AbsListView || v instanceof ScrollView
                    || v instanceof NestedScrollView || v instanceof android.webkit.WebView) {
                return v;
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) queue.add(g.getChildAt(i));
            }
        }
        return content;
    }

    // ---- measuring and layout ----

    private int headerHeight() {
        return header != null ? header.getView().getMeasuredHeight() : 0;
    }

    private int footerHeight() {
        return footer != null ? footer.getView().getMeasuredHeight() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int innerW = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int innerH = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childW = MeasureSpec.makeMeasureSpec(innerW, MeasureSpec.EXACTLY);
            if (child == content) {
                child.measure(childW, MeasureSpec.makeMeasureSpec(innerH, MeasureSpec.EXACTLY));
            } else {
                child.measure(childW, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int contentH = 0;
        if (content != null) {
            contentH = content.getMeasuredHeight();
            content.layout(left, top + spinner, left + content.getMeasuredWidth(), top + spinner + contentH);
        }
        if (header != null) {
            View v = header.getView();
            v.layout(left, top + spinner - v.getMeasuredHeight(), left + v.getMeasuredWidth(), top + spinner);
        }
        if (footer != null) {
            View v = footer.getView();
            int y = top + contentH + spinner;
            v.layout(left, y, left + v.getMeasuredWidth(), y + v.getMeasuredHeight());
        }
        listenToScroll();
    }
}
