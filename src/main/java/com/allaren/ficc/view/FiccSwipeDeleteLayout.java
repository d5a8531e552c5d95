/*
 * Row container that slides its content child left to uncover a delete button child, either by
 * following a horizontal drag or through a timed fling animation. Interception starts a drag once
 * horizontal travel passes the paging touch slop and exceeds vertical travel. Each later move
 * shifts the content, clamped between the closed and open positions. On release, the velocity and
 * position choose a direction, and a Handler steps a constant-acceleration model every 16 ms until
 * the content's right edge reaches a limit, where closeDeleteButton or openDeleteButton sets the
 * final state. The isExpand flag ties layout, fling direction and click handling together, while
 * isTracking and mAnimating change how drawing and layout behave during motion.
 */
package com.allaren.ficc.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.allaren.ficc.R;

/**
 * Only the two views named by the content and deleteButton attributes are measured, laid out and
 * drawn.
 */
public class FiccSwipeDeleteLayout extends ViewGroup {

    /**
     * Base values in density-independent units; the constructor scales them by screen density into
     * the final fields.
     */
    private static final float MAXIMUM_MINOR_VELOCITY = 150.0f;
    private static final float MAXIMUM_MAJOR_VELOCITY = 200.0f;
    private static final float MAXIMUM_ACCELERATION = 2000.0f;
    private static final float MAXIMUM_TAP_VELOCITY = 100.0f;
    private static final int VELOCITY_UNITS = 1000;
    private static final int MSG_ANIMATE = 1000;
    /**
     * Integer division gives 16 ms between animation frames.
     */
    private static final int ANIMATION_FRAME_DURATION = 1000 / 60;

    private View mContent;
    private View mDeleteButton;

    /**
     * The ID of the content view.
     */
    private int mContentId;

    /**
     * The ID of the deleteButton view.
     */
    private int mDeleteButtonId;

    /**
     * Obtained when a drag starts and recycled on release or in stopTracking, so it is null
     * outside a drag.
     */
    private VelocityTracker mVelocityTracker;

    private final int mMaximumTapVelocity;
    private final int mMaximumMinorVelocity;
    private final int mMaximumMajorVelocity;
    private final int mMaximumAcceleration;
    private final int mVelocityUnits;

    private int mTouchSlop;

    /**
     * Position of the last down event, used to measure drag travel against the touch slop.
     */
    private float mDownX;

    private float mDownY;

    /**
     * Set when a horizontal drag is detected and cleared by stopTracking from performFling; while
     * set, onLayout does nothing and dispatchDraw draws the button at the content's edge.
     */
    private boolean isTracking;

    /**
     * True while frame messages are scheduled; doAnimation clears it when either limit is reached.
     */
    private boolean mAnimating;

    /**
     * Uptime at which the next frame message is due, advanced by a fixed 16 ms per frame so frames
     * keep a steady schedule.
     */
    private long mCurrentAnimationTime;

    /**
     * Acceleration and velocity in pixels per second; negative values drive the content left,
     * toward open.
     */
    private float mAnimatedAcceleration;

    private float mAnimatedVelocity;

    /**
     * The content's right edge as computed by the motion model; it is fractional and is truncated
     * when applied.
     */
    private float mAnimationPosition;

    /**
     * Uptime of the last integration step, from which incrementAnimation gets the elapsed time.
     */
    private long mAnimationLastTime;

    /**
     * The delete button have expand.
     */
    private boolean isExpand;

    /**
     * Offset from the content's right edge to the finger, which keeps the grabbed point under the
     * finger while dragging.
     */
    private int mTouchDelta;

    /**
     * Delivers the frame messages that drive doAnimation.
     */
    private final Handler mHandler = new SlidingHandler();

    /**
     * Delete layout is locked.
     */
    private boolean isLocked;

    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        /**
         * @param index: 0-item布局 1-删除布局
         */
        public void onItemClick(int index);
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file. This version uses a default style of
     * 0, so the only attribute values applied are those in the Context's Theme
     * and the given AttributeSet.
     *
     * <p>
     * The method onFinishInflate() will be called after all children have been
     * added.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     * @see #FiccSwipeDeleteLayout(android.content.Context, android.util.AttributeSet, int)
     */
    public FiccSwipeDeleteLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Perform inflation from XML and apply a class-specific base style. This
     * constructor of View allows subclasses to use their own base style when
     * they are inflating. For example, a Button class's constructor would call
     * this version of the super class constructor and supply
     * <code>R.attr.buttonStyle</code> for <var>defStyle</var>; this allows the
     * theme's button style to modify all of the base view attributes (in
     * particular its background) as well as the Button class's attributes.
     *
     * @param context  The Context the view is running in, through which it can
     *                 access the current theme, resources, etc.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view. If 0, no style
     *                 will be applied (beyond what is included in the theme). This may
     *                 either be an attribute resource, whose value will be retrieved
     *                 from the current theme, or an explicit style resource.
     * @see #FiccSwipeDeleteLayout(android.content.Context, android.util.AttributeSet, int)
     */
    public FiccSwipeDeleteLayout(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray array = context
                .obtainStyledAttributes(attrs, R.styleable.FiccSwipeDeleteLayout);
        // Both ids are required and must differ; a missing or equal id throws before any field is
        // set.
        final int content = array.getResourceId(R.styleable.FiccSwipeDeleteLayout_content, 0);
        if (content == 0) {
            throw new IllegalArgumentException(
                    "The content attribute is required and must refer "
                            + "to a valid child.");
        }
        final int deleteButton = array.getResourceId(R.styleable.FiccSwipeDeleteLayout_deleteButton, 0);
        if (deleteButton == 0) {
            throw new IllegalArgumentException(
                    "The deleteButton attribute is required and must refer "
                            + "to a valid child.");
        }
        if (content == deleteButton) {
            throw new IllegalArgumentException(
                    "The content and deleteButton attributes must refer "
                            + "to different children.");
        }
        mContentId = content;
        mDeleteButtonId = deleteButton;

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        // The paging slop is the threshold that a horizontal move must pass to start a drag.
        mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
        final float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to nearest; at density 2 the tap, minor, major,
        // acceleration and unit values become 200, 300, 400, 4000 and 2000.
        mMaximumTapVelocity = (int) (MAXIMUM_TAP_VELOCITY * density + 0.5f);
        mMaximumMinorVelocity = (int) (MAXIMUM_MINOR_VELOCITY * density + 0.5f);
        mMaximumMajorVelocity = (int) (MAXIMUM_MAJOR_VELOCITY * density + 0.5f);
        mMaximumAcceleration = (int) (MAXIMUM_ACCELERATION * density + 0.5f);
        mVelocityUnits = (int) (VELOCITY_UNITS * density + 0.5f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }

    /**
     * Invoked after FiccSwipeDeleteLayout is inflated from XML.
     */
    @Override
    protected void onFinishInflate() {
        // findViewById searches this view's subtree for the ids read in the constructor; a missing
        // view throws.
        mContent = findViewById(mContentId);
        if (mContent == null) {
            throw new IllegalArgumentException(
                    "The content attribute is must refer "
                            + "to an existing child.");
        }
        // Both children share one listener class, which tells them apart by view id.
        mContent.setOnClickListener(new TsDeleteClickListener());
        mDeleteButton = findViewById(mDeleteButtonId);
        if (mDeleteButton == null) {
            throw new IllegalArgumentException(
                    "The mDeleteButtonId attribute is must refer "
                            + "to an existing child.");
        }
        // The button starts hidden, and openDeleteButton is the only place that shows it again.
        mDeleteButton.setVisibility(View.GONE);
        mDeleteButton.setOnClickListener(new TsDeleteClickListener());
    }

    /**
     * Measures both children; the delete button takes the content's height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final View content = mContent;
        // Both children are first measured against the parent's specs.
        measureChild(content, widthMeasureSpec, heightMeasureSpec);
        final View deleteButton = mDeleteButton;
        measureChild(deleteButton, widthMeasureSpec, heightMeasureSpec);

        // The button is measured again at its own width but at exactly the content's height, so it
        // fills the row.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(
                deleteButton.getMeasuredWidth(), MeasureSpec.UNSPECIFIED);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(
                content.getMeasuredHeight(), MeasureSpec.EXACTLY);
        deleteButton.measure(childWidthSpec, childHeightSpec);

        // Height follows the content, while width is the spec size whatever the mode.
        setMeasuredDimension(widthSize, content.getMeasuredHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        final long drawingTime = getDrawingTime();
        final View content = mContent;
        final View deleteButton = mDeleteButton;
        drawChild(canvas, content, drawingTime);
        // While dragging or animating, the button is drawn at the content's right edge so it
        // slides in with the content: from its drawing cache when prepareDeleteButton built one,
        // otherwise by shifting the canvas by the gap between the button's left edge and the
        // content's right edge.
        if (isTracking || mAnimating) {
            final Bitmap cache = deleteButton.getDrawingCache();
            if (cache != null) {
                canvas.drawBitmap(cache, content.getRight(), 0, null);
            } else {
                canvas.save();
                canvas.translate(content.getRight() - deleteButton.getLeft(), 0);
                drawChild(canvas, deleteButton, drawingTime);
                canvas.restore();
            }
        } else {
            // At rest, the button is drawn at its laid-out position.
            drawChild(canvas, deleteButton, drawingTime);
        }
    }

    /*
	 * @see
	 * android.view.ViewGroup#onLayout(boolean, int, int, int, int)
	 */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Skipped during a drag so that a layout pass does not move the content back to a rest
        // position under the finger.
        if (!isTracking) {
            final View content = mContent;
            final View deleteButton = mDeleteButton;
            int deleteButtonWidth = deleteButton.getMeasuredWidth();
            int contentWidth = content.getMeasuredWidth();
            // Expanded: the content is shifted left by the button width. For example, a width of
            // 1000 and a button of 200 give content from -200 to 800 and the button from 800 to
            // 1000.
            if (isExpand) {
                content.layout(-deleteButtonWidth, 0, contentWidth
                        - deleteButtonWidth, b - t);
                deleteButton.layout(contentWidth - deleteButtonWidth, 0,
                        contentWidth, b - t);
            } else {
                // Collapsed: the content fills the view and the button sits just past the right
                // edge, outside the view's bounds.
                content.layout(0, 0, r - l, b - t);
                deleteButton.layout(r - l, 0, r - l + deleteButtonWidth, b - t);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When locked, neither this method nor onTouchEvent reacts to the gesture.
        if (isLocked) {
            return false;
        }

        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                mDownX = ev.getX();
                mDownY = ev.getY();

                // Example: a down at x 900 with the content's right edge at 1000 gives -100.
                mTouchDelta = (int) (mDownX - mContent.getRight());

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final float x = ev.getX();
                final float y = ev.getY();
                final float xDiff = Math.abs(x - mDownX);
                final float yDiff = Math.abs(y - mDownY);
                // The parent is told not to intercept once the drag starts, so a scrolling
                // ancestor leaves the rest of the gesture to this row.
                if (((xDiff) > (mTouchSlop))
                        && (xDiff > yDiff)) {
                    prepareDeleteButton();
                    isTracking = true;
                    mVelocityTracker = VelocityTracker.obtain();
                    final ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    mVelocityTracker.addMovement(ev);
                }

                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                // Up and cancel are never intercepted, so a plain tap still reaches the children's
                // click listeners.
                return false;
            }
        }

        // After tracking starts this returns true, so the remaining events of the gesture come to
        // onTouchEvent.
        return isTracking;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isLocked) {
            return false;
        }
        if (isTracking) {
            mVelocityTracker.addMovement(event);

            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_MOVE: {
                    final ViewParent parent = getParent();
                    if (parent != null) {
                        // Repeated on each move so ancestors keep leaving the gesture to this row.
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    final float x = event.getX();
                    moveContent((int) x);
                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    // The tracker reports pixels per mVelocityUnits milliseconds.
                    velocityTracker.computeCurrentVelocity(mVelocityUnits);
                    float yVelocity = velocityTracker.getYVelocity();
                    float xVelocity = velocityTracker.getXVelocity();
                    boolean negative;

                    // The sign is saved because the magnitude is merged with the clamped vertical
                    // velocity; negative means leftward, toward open.
                    negative = xVelocity < 0;
                    if (yVelocity < 0) {
                        yVelocity = -yVelocity;
                    }
                    // Vertical speed is capped at mMaximumMinorVelocity before it is merged with
                    // the horizontal speed.
                    if (yVelocity > mMaximumMinorVelocity) {
                        yVelocity = mMaximumMinorVelocity;
                    }

                    // Adding the vertical component means the magnitude is never below the
                    // horizontal speed.
                    float velocity = (float) Math.hypot(xVelocity, yVelocity);
                    if (negative) {
                        velocity = -velocity;
                    }

                    final View content = mContent;
                    final View deleteButton = mDeleteButton;
                    final int position = content.getRight();
                    // On a slow release the position decides. With a width of 1000 and a button of
                    // 200 the midpoint is 900, so a right edge at 880 opens and one at 920 closes.
                    if (Math.abs(velocity) < mMaximumTapVelocity) { // tap
                        final int width = content.getWidth();
                        if (position <= width - deleteButton.getWidth() / 2) {
                            animOpen(position);
                        } else {
                            animClose(position);
                        }
                    } else {
                        performFling(position, velocity);
                    }
                    break;
                }
            }
        }

        return isTracking || mAnimating || super.onTouchEvent(event);
    }

    /**
     * Puts the content's right edge at xPosition minus mTouchDelta, clamped between the open edge
     * (width minus button width) and the closed edge (width). When clamped, mTouchDelta is reset
     * to the finger's offset from the edge, so a reversal moves the content at once. Example:
     * width 1000, button 200, edge 800 and delta -100 with the finger at 600 would give 700, so
     * the edge stays at 800 and delta becomes -200; a move to 650 then gives 850.
     */
    private void moveContent(int xPosition) {
        final View content = mContent;
        final View deleteButton = mDeleteButton;
        int contentWidth = content.getWidth();
        int deleteButtonWidth = deleteButton.getWidth();
        int contentRight = content.getRight();
        int deltaX = xPosition - contentRight
                - mTouchDelta;
        if (deltaX + contentRight < contentWidth - deleteButtonWidth) {
            mTouchDelta = xPosition - contentRight;
            deltaX = contentWidth - deleteButtonWidth - contentRight;
        } else if (deltaX + contentRight > contentWidth) {
            mTouchDelta = xPosition - contentRight;
            deltaX = contentWidth - contentRight;
        }
        content.offsetLeftAndRight(deltaX);
        invalidate();
    }

    /**
     * Same clamp as moveContent, but xPosition is the target right edge itself, with no finger
     * offset; used by prepareTracking and each animation frame.
     */
    private void animateMoveContent(int xPosition) {
        final View content = mContent;
        final View deleteButton = mDeleteButton;
        int contentWidth = content.getWidth();
        int deleteButtonWidth = deleteButton.getWidth();
        int contentRight = content.getRight();
        int deltaX = xPosition - contentRight;
        if (deltaX + contentRight < contentWidth - deleteButtonWidth) {
            deltaX = contentWidth - deleteButtonWidth - contentRight;
        } else if (deltaX + contentRight > contentWidth) {
            deltaX = contentWidth - contentRight;
        }
        content.offsetLeftAndRight(deltaX);
        invalidate();
    }

    /**
     * Puts the content's right edge back at the full width, hides the button, drops its drawing
     * cache and requests layout, so onLayout uses the collapsed positions. When the row is already
     * closed, only the hide, cache drop and layout request take effect.
     */
    public void closeDeleteButton() {
        final View content = mContent;
        int right = content.getRight();
        int width = content.getWidth();
        if (right < width) {
            final int offset = content.getWidth() - content.getRight();
            content.offsetLeftAndRight(offset);
            invalidate();
        }
        mDeleteButton.setVisibility(View.GONE);
        mDeleteButton.destroyDrawingCache();
        requestLayout();
        if (isExpand) {
            isExpand = false;
        }
    }

    /**
     * Moves the right edge to width minus button width only if it still lies to the right of that,
     * then shows the button and marks the row expanded; unlike closeDeleteButton, it requests no
     * layout.
     */
    public void openDeleteButton() {
        final View content = mContent;
        final View deleteButton = mDeleteButton;
        int right = content.getRight();
        int width = content.getWidth();
        int deleteButtonWidth = deleteButton.getWidth();
        if (right > width - deleteButtonWidth) {
            final int offset = content.getRight()
                    - (content.getWidth() - deleteButton.getWidth());
            content.offsetLeftAndRight(-offset);
            invalidate();
        }
        deleteButton.setVisibility(View.VISIBLE);
        if (!isExpand) {
            isExpand = true;
        }
    }

    /**
     * Called by animOpen and animClose. When collapsed, it jumps the content straight to the open
     * edge and sets opening motion values and frame times. When expanded, it cancels any running
     * frames and moves the content to position. performFling, which follows, resets the motion
     * values and clears the tracking state set here.
     */
    private void prepareTracking(int position) {
        isTracking = true;
        mVelocityTracker = VelocityTracker.obtain();
        boolean opening = !isExpand;
        final View content = mContent;
        final View deleteButton = mDeleteButton;
        if (opening) {
            mAnimatedAcceleration = mMaximumAcceleration;
            mAnimatedVelocity = mMaximumMajorVelocity;
            mAnimationPosition = content.getWidth() - deleteButton.getWidth();
            animateMoveContent((int) mAnimationPosition);
            mAnimating = true;
            mHandler.removeMessages(MSG_ANIMATE);
            final long now = SystemClock.uptimeMillis();
            mAnimationLastTime = now;
            mCurrentAnimationTime = now + ANIMATION_FRAME_DURATION;
            mAnimating = true;
        } else {
            if (mAnimating) {
                mAnimating = false;
                mHandler.removeMessages(MSG_ANIMATE);
            }
            animateMoveContent(position);
        }
    }

    /**
     * Readies the button for drawing during a drag. If it has a pending layout request, it is
     * measured at its current size and laid out against the content's right side. Pre-draw
     * listeners then run, and without hardware acceleration a drawing cache is built for
     * dispatchDraw. Skipped while an animation runs.
     */
    private void prepareDeleteButton() {
        if (!mAnimating) {
            final View deleteButton = mDeleteButton;
            final View content = mContent;
            final boolean changed = deleteButton.isLayoutRequested();
            if (changed) {
                int cR = content.getWidth();
                int cL = cR - deleteButton.getWidth();
                int cT = content.getTop();
                int cB = content.getBottom();
                int width = deleteButton.getWidth();
                int height = deleteButton.getHeight();
                int childWidthSpec = MeasureSpec.makeMeasureSpec(width,
                        MeasureSpec.EXACTLY);
                int childHeightSpec = MeasureSpec.makeMeasureSpec(height,
                        MeasureSpec.EXACTLY);
                deleteButton.measure(childWidthSpec, childHeightSpec);

                deleteButton.layout(cL, cT, cR, cB);
            }

            deleteButton.getViewTreeObserver().dispatchOnPreDraw();
            if (!deleteButton.isHardwareAccelerated()) {
                deleteButton.buildDrawingCache();
            }
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the sign of the acceleration from isExpand, velocity and position, and zeroes a
     * starting velocity that points the other way. It then schedules the first frame 16 ms ahead
     * and ends the drag.
     */
    private void performFling(int position, float velocity) {
        mAnimationPosition = position;
        mAnimatedVelocity = velocity;

        final View content = mContent;
        final View deleteButton = mDeleteButton;
        // 已展开
        if (isExpand) {
            // Expanded: the row keeps opening unless the velocity reaches mMaximumMajorVelocity or
            // the edge is right of the midpoint; at density 1, a rightward 250 closes even from
            // the open edge.
            if (velocity < mMaximumMajorVelocity
                    && position <= content.getWidth() - deleteButton.getWidth()
                    / 2) {
                mAnimatedAcceleration = -mMaximumAcceleration;
                if (velocity > 0) {
                    mAnimatedVelocity = 0.0f;
                }
            } else {
                mAnimatedAcceleration = mMaximumAcceleration;
                if (velocity < 0) {
                    mAnimatedVelocity = 0.0f;
                }
            }
        }
        // 未展开
        else {
            // Collapsed: a leftward speed beyond mMaximumMajorVelocity, or an edge at or left of
            // the midpoint, opens the row; otherwise it closes.
            if (velocity < -mMaximumMajorVelocity
                    || position <= content.getWidth() - deleteButton.getWidth()
                    / 2) {
                mAnimatedAcceleration = -mMaximumAcceleration;
                if (velocity > 0) {
                    mAnimatedVelocity = 0.0f;
                }
            } else {
                mAnimatedAcceleration = mMaximumAcceleration;
                if (velocity < 0) {
                    mAnimatedVelocity = 0.0f;
                }
            }
        }

        long now = SystemClock.uptimeMillis();
        mAnimationLastTime = now;
        mCurrentAnimationTime = now + ANIMATION_FRAME_DURATION;
        mAnimating = true;
        // Pending frame messages are dropped so that only one chain of frames runs.
        mHandler.removeMessages(MSG_ANIMATE);
        Message msg = mHandler.obtainMessage(MSG_ANIMATE);
        mHandler.sendMessageAtTime(msg, mCurrentAnimationTime);
        stopTracking();
    }

    private void stopTracking() {
        isTracking = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }

    }

    /**
     * One frame: advance the model, then stop at either limit or move the content and schedule the
     * next frame 16 ms after the previous due time.
     */
    private void doAnimation() {
        if (mAnimating) {
            final View content = mContent;
            final View deleteButton = mDeleteButton;
            incrementAnimation();
            // Reaching or passing the closed edge ends the animation collapsed; reaching the open
            // edge ends it expanded.
            if (mAnimationPosition >= content.getWidth()) {
                mAnimating = false;
                closeDeleteButton();
            } else if (mAnimationPosition <= content.getWidth()
                    - deleteButton.getWidth()) {
                mAnimating = false;
                openDeleteButton();
            } else {
                animateMoveContent((int) mAnimationPosition);
                mCurrentAnimationTime += ANIMATION_FRAME_DURATION;
                Message msg = mHandler.obtainMessage(MSG_ANIMATE);
                mHandler.sendMessageAtTime(msg, mCurrentAnimationTime);
            }
        }
    }

    /**
     * Constant-acceleration step over the real time elapsed since the last step. Example: with v
     * 0, a 2000 and 16 ms, the edge moves 0.256 px and the velocity becomes 32 px/s.
     */
    private void incrementAnimation() {
        long now = SystemClock.uptimeMillis();
        float t = (now - mAnimationLastTime) / 1000.0f; // ms -> s
        final float v = mAnimatedVelocity; // px/s
        final float a = mAnimatedAcceleration; // px/s/s
        mAnimationPosition = mAnimationPosition + (v * t) + (0.5f * a * t * t); // px
        mAnimatedVelocity = mAnimatedVelocity + (a * t); // px/s
        mAnimationLastTime = now; // ms
    }

    /**
     * Runs prepareTracking and then performFling with a rightward starting speed equal to the
     * scaled acceleration value; performFling still picks the final direction from isExpand,
     * velocity and position.
     */
    public void animClose(int position) {
        prepareTracking(position);
        performFling(position, mMaximumAcceleration);
    }

    /**
     * Same as animClose, but the starting speed is leftward.
     */
    public void animOpen(int position) {
        prepareTracking(position);
        performFling(position, -mMaximumAcceleration);
    }

    public void setLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private class TsDeleteClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // A content tap while expanded only closes the row; otherwise it reports index 0. A
            // button tap closes the row and reports index 1.
            if (v.getId() == mContentId) {
                if (isExpand) {
                    closeDeleteButton();
                } else {
                    if (null != onItemClickListener) {
                        onItemClickListener.onItemClick(0);
                    }
                }

            } else if (v.getId() == mDeleteButtonId) {
                closeDeleteButton();
                if (null != onItemClickListener) {
                    onItemClickListener.onItemClick(1);
                }
            }

        }
    }

    /**
     * Created with no looper argument, so frame messages run on the thread that constructed the
     * view.
     */
    private class SlidingHandler extends Handler {
        /**
         * {@inheritDoc}
         */
        @Override
        public void handleMessage(Message m) {
            switch (m.what) {
                case MSG_ANIMATE: {
                    doAnimation();
                    break;
                }
            }
        }
    }

}
