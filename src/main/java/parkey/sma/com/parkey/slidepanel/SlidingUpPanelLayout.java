package parkey.sma.com.parkey.slidepanel;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import parkey.sma.com.parkey.R;

/**
 * A layout of two children: the main content, and a panel that slides up over it from the bottom.
 * Collapsed, only the panel's top panelHeight shows, under the content; anchored, the panel covers
 * anchorPoint of its range; expanded, it covers the whole layout; hidden, it is out of sight and
 * the content takes the whole height. The slide offset is 0 collapsed and 1 expanded.
 * The user drags the panel by its drag view (the whole panel when none is set), or by the
 * scrollable view while the panel is not expanded or that view is scrolled to its top; on release
 * the panel settles on the nearest of collapsed, anchored and expanded (a fling goes on to the next
 * one in its direction). Every change of state tells the PanelSlideListener at once.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    private static final int DEFAULT_PANEL_HEIGHT_DP = 68;
    private static final int MIN_FLING_VELOCITY_DP = 400;

    private enum State {COLLAPSED, ANCHORED, EXPANDED, HIDDEN, DRAGGING}

    /**
     * Told of every move of the panel and of the state it comes to rest in.
     */
    public interface PanelSlideListener {
        public void onPanelSlide(View panel, float slideOffset);

        public void onPanelCollapsed(View panel);

        public void onPanelExpanded(View panel);

        public void onPanelAnchored(View panel);

        public void onPanelHidden(View panel);
    }

    private final int mPanelHeight;
    private final int mTouchSlop;
    private final float mMinFlingVelocity;

    private State mState = State.COLLAPSED;
    private float mSlideOffset = 0f;
    private float mAnchorPoint = 1f;

    private PanelSlideListener mPanelSlideListener;
    private View mDragView;
    private View mScrollableView;
    private int mScrollableViewTopScroll;
    private boolean mDragViewTouchEvents = false;

    // touch tracking
    private float mDownY;
    private float mLastY;
    private boolean mDownInDragView;
    private boolean mDownInScrollableView;
    private boolean mIsDragging;
    private VelocityTracker mVelocityTracker;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingUpPanelLayout);
        mPanelHeight = a.getDimensionPixelSize(R.styleable.SlidingUpPanelLayout_panelHeight,
                (int) (DEFAULT_PANEL_HEIGHT_DP * density + 0.5f));
        a.recycle();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mMinFlingVelocity = MIN_FLING_VELOCITY_DP * density;
    }

    //#PUBLIC CALLS

    public void setPanelSlideListener(PanelSlideListener listener) {
        mPanelSlideListener = listener;
    }

    /**
     * The view the panel is dragged by; touches elsewhere on the panel go to its children only.
     */
    public void setDragView(View dragView) {
        mDragView = dragView;
    }

    /**
     * A scrolling view inside the panel. While the panel is not expanded, dragging on it moves the
     * panel; when expanded, a downward drag moves the panel only while the view's scroll position
     * is at most topScroll, otherwise the view scrolls.
     */
    public void setScrollableView(View scrollableView, int topScroll) {
        mScrollableView = scrollableView;
        mScrollableViewTopScroll = topScroll;
    }

    /**
     * Offset (0 collapsed, 1 expanded) at which the panel stops when anchored.
     */
    public void setAnchorPoint(float anchorPoint) {
        if (anchorPoint > 0 && anchorPoint <= 1) {
            mAnchorPoint = anchorPoint;
        }
    }

    /**
     * True: the drag view's children still get taps, and a drag starts only once the finger has
     * moved. False: the drag view takes every touch itself.
     */
    public void setEnableDragViewTouchEvents(boolean enabled) {
        mDragViewTouchEvents = enabled;
    }

    public float getSlideOffset() {
        return mSlideOffset;
    }

    public boolean isPanelExpanded() {
        return mState == State.EXPANDED;
    }

    public boolean isPanelAnchored() {
        return mState == State.ANCHORED;
    }

    public boolean isPanelHidden() {
        return mState == State.HIDDEN;
    }

    /**
     * Brings a hidden panel back, collapsed; a panel already showing stays as it is.
     */
    public void showPanel() {
        if (mState == State.HIDDEN) {
            setState(State.COLLAPSED, 0f);
        }
    }

    /**
     * Slides the panel out of sight; its offset reads 0 until it shows again.
     */
    public void hidePanel() {
        if (mState != State.HIDDEN) {
            setState(State.HIDDEN, 0f);
        }
    }

    /**
     * Slides a showing panel down to collapsed; a hidden panel stays hidden.
     */
    public void collapsePanel() {
        if (mState != State.HIDDEN) {
            setState(State.COLLAPSED, 0f);
        }
    }

    //#STATE

    private View getPanel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private void setState(State state, float slideOffset) {
        State oldState = mState;
        mState = state;
        mSlideOffset = slideOffset;
        View panel = getPanel();
        if (panel == null) {
            return;
        }
        panel.setVisibility(state == State.HIDDEN ? INVISIBLE : VISIBLE);
        if (state == State.HIDDEN || oldState == State.HIDDEN) {
            // the content height changes with the panel going or coming
            requestLayout();
        }
        placePanel();
        if (mPanelSlideListener == null) {
            return;
        }
        if (state != State.HIDDEN) {
            mPanelSlideListener.onPanelSlide(panel, mSlideOffset);
        }
        switch (state) {
            case COLLAPSED:
                mPanelSlideListener.onPanelCollapsed(panel);
                break;
            case ANCHORED:
                mPanelSlideListener.onPanelAnchored(panel);
                break;
            case EXPANDED:
                mPanelSlideListener.onPanelExpanded(panel);
                break;
            case HIDDEN:
                mPanelSlideListener.onPanelHidden(panel);
                break;
            default:
                break;
        }
    }

    private int getSlideRange() {
        return Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - mPanelHeight);
    }

    private int getPanelTop() {
        int bottom = getMeasuredHeight() - getPaddingBottom();
        if (mState == State.HIDDEN) {
            return bottom;
        }
        return bottom - mPanelHeight - (int) (mSlideOffset * getSlideRange());
    }

    private void placePanel() {
        View panel = getPanel();
        if (panel != null && panel.getHeight() > 0) {
            panel.offsetTopAndBottom(getPanelTop() - panel.getTop());
            invalidate();
        }
    }

    //#LAYOUT

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        int childWidth = width - getPaddingLeft() - getPaddingRight();
        int fullHeight = height - getPaddingTop() - getPaddingBottom();
        int contentHeight = mState == State.HIDDEN ? fullHeight : fullHeight - mPanelHeight;
        for (int i = 0; i < getChildCount() && i < 2; i++) {
            int childHeight = i == 0 ? contentHeight : fullHeight;
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, childHeight), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        if (getChildCount() > 0) {
            View content = getChildAt(0);
            content.layout(left, getPaddingTop(), left + content.getMeasuredWidth(), getPaddingTop() + content.getMeasuredHeight());
        }
        View panel = getPanel();
        if (panel != null) {
            int top = getPanelTop();
            panel.layout(left, top, left + panel.getMeasuredWidth(), top + panel.getMeasuredHeight());
        }
    }

    //#DRAG

    private boolean isUnder(View view, float x, float y) {
        if (view == null || !view.isShown()) {
            return false;
        }
        int[] viewLocation = new int[2];
        int[] myLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        getLocationOnScreen(myLocation);
        int left = viewLocation[0] - myLocation[0];
        int top = viewLocation[1] - myLocation[1];
        return x >= left && x < left + view.getWidth() && y >= top && y < top + view.getHeight();
    }

    /**
     * Whether a vertical move of dy (positive downwards) that began on the scrollable view drags
     * the panel rather than scrolling the view.
     */
    private boolean scrollableViewLetsPanelMove(float dy) {
        if (mState != State.EXPANDED) {
            return true;
        }
        return dy > 0 && mScrollableView.getScrollY() <= mScrollableViewTopScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mState == State.HIDDEN || getPanel() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mIsDragging = false;
                mDownY = mLastY = ev.getY();
                mDownInDragView = mDragView == null ? isUnder(getPanel(), ev.getX(), ev.getY()) : isUnder(mDragView, ev.getX(), ev.getY());
                mDownInScrollableView = !mDownInDragView && isUnder(mScrollableView, ev.getX(), ev.getY());
                trackVelocity(ev, true);
                // without child touch events the drag view owns the gesture from the start
                return mDownInDragView && !mDragViewTouchEvents;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev, false);
                float dy = ev.getY() - mDownY;
                if (Math.abs(dy) > mTouchSlop
                        && (mDownInDragView || (mDownInScrollableView && scrollableViewLetsPanelMove(dy)))) {
                    startDrag(ev.getY());
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mState == State.HIDDEN || getPanel() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mIsDragging = false;
                mDownY = mLastY = ev.getY();
                mDownInDragView = mDragView == null ? isUnder(getPanel(), ev.getX(), ev.getY()) : isUnder(mDragView, ev.getX(), ev.getY());
                trackVelocity(ev, true);
                return mDownInDragView;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev, false);
                if (!mIsDragging) {
                    if (Math.abs(ev.getY() - mDownY) <= mTouchSlop) {
                        return true;
                    }
                    startDrag(ev.getY());
                }
                dragBy(ev.getY() - mLastY);
                mLastY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                trackVelocity(ev, false);
                if (mIsDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    settle(mVelocityTracker.getYVelocity());
                }
                mIsDragging = false;
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                return true;
            default:
                return true;
        }
    }

    private void trackVelocity(MotionEvent ev, boolean restart) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else if (restart) {
            mVelocityTracker.clear();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void startDrag(float y) {
        mIsDragging = true;
        mLastY = y;
        mState = State.DRAGGING;
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Moves the panel with the finger: dy pixels down lowers the offset by dy / range.
     */
    private void dragBy(float dy) {
        int range = getSlideRange();
        if (range == 0) {
            return;
        }
        mSlideOffset = Math.max(0f, Math.min(1f, mSlideOffset - dy / range));
        placePanel();
        if (mPanelSlideListener != null) {
            mPanelSlideListener.onPanelSlide(getPanel(), mSlideOffset);
        }
    }

    /**
     * Rests the panel after a drag: on the stop nearest the offset, or after a fling on the next
     * stop in the fling's direction (velocity in pixels a second, positive downwards).
     */
    private void settle(float velocity) {
        float[] stops = mAnchorPoint < 1f ? new float[]{0f, mAnchorPoint, 1f} : new float[]{0f, 1f};
        float target;
        if (velocity < -mMinFlingVelocity) {
            target = 1f;
            for (int i = stops.length - 1; i >= 0; i--) {
                if (stops[i] > mSlideOffset) {
                    target = stops[i];
                }
            }
        } else if (velocity > mMinFlingVelocity) {
            target = 0f;
            for (float stop : stops) {
                if (stop < mSlideOffset) {
                    target = stop;
                }
            }
        } else {
            target = stops[0];
            for (float stop : stops) {
                if (Math.abs(stop - mSlideOffset) < Math.abs(target - mSlideOffset)) {
                    target = stop;
                }
            }
        }
        if (target == 0f) {
            setState(State.COLLAPSED, 0f);
        } else if (target == 1f) {
            setState(State.EXPANDED, 1f);
        } else {
            setState(State.ANCHORED, target);
        }
    }
}
