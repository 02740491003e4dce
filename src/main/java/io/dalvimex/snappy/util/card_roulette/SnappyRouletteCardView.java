/*
 * Shows an adapter's items as a horizontal deck of three card views: the current card centred, the
 * previous card laid out one view width to the left and the next card one width to the right.
 * Drags move and tilt the current card, and the neighbours slide with it; a horizontal fling
 * animates the current card off screen and then rotates the three references, fetching one new
 * neighbour from the adapter. An upward drag past a fifth of the view height is passed to the
 * adapter's onUp, and a tap opens the item's detail through the adapter. The field locked is true
 * while a swipe animation runs, and touch input is ignored until it ends.
 */
package io.dalvimex.snappy.util.card_roulette;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;

import io.dalvimex.snappy.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Card views are always obtained with getView(position, null, this), so no view is recycled; each
 * load or swipe builds fresh children.
 */
public class SnappyRouletteCardView extends AdapterView<MenuCardAdapter> {
    /**
     * Marks that no pointer is being tracked; set after a drag ends or a fling is handled.
     */
    public static final int INVALID_POINTER_ID = -1;

    private MenuCardAdapter mMenuAdapter;
    /**
     * Position of the previous touch event, so each ACTION_MOVE adds only the change since the
     * last event to the card's translation.
     */
    private float mLastTouchX;
    private float mLastTouchY;

    private GestureDetector mGestureDetector;
    /**
     * Pointer whose movement drives the drag, kept so that ACTION_MOVE and ACTION_UP read
     * coordinates from the same finger even with several pointers down.
     */
    private int mActivePointerId = INVALID_POINTER_ID;

    /**
     * Only these three cards are children of the view; prev and next are null when hasPrevious or
     * hasNext deny a neighbour.
     */
    private View mCurrentCard;
    private View mNextCard;
    private View mPrevCard;

    /**
     * Index of mCurrentCard in the adapter; swipes change it modulo the adapter count, so it wraps
     * from the last item to 0 and back.
     */
    private int mCurrentPosition = 0;

    /**
     * Scratch rectangle shared by onLayout, which sets it to the view bounds, and the swipe
     * methods, which set it to the off-screen limit for a fling.
     */
    private final Rect boundsRect = new Rect();
    private final Rect childRect = new Rect();
    /**
     * Receives the inverse of the current card's transform when the rotation pivot is placed under
     * the finger.
     */
    private final Matrix mMatrix = new Matrix();

    /**
     * Minimum fling velocity in pixels per second for this device; onFling requires more than
     * three times this value.
     */
    private int mFlingSlop;
    private int mTouchSlop;

    private boolean mDragging;
    /**
     * True from the start of a swipe animation until its end listener has rotated the cards; touch
     * handling and further swipes return early while it is set.
     */
    private boolean locked = false;
    /**
     * Set once the current card has been greyed out during a drag, so the end of the drag or a
     * fling restores it with greyoutCard(card, true).
     */
    private boolean greyscaleApplied = false;

    /**
     * Position of the ACTION_DOWN, used to measure the total vertical drag against getYSwipeBound.
     */
    private float initialX;
    private float initialY;


    public SnappyRouletteCardView(Context context) {
        super(context);
        init();
    }

    /**
     * Reads the scaled slop values and creates the detector that reports taps and flings to
     * GestureListener.
     */
    private void init() {
        final ViewConfiguration vc = ViewConfiguration.get(getContext());
        mFlingSlop = vc.getScaledMinimumFlingVelocity();
        mTouchSlop = vc.getScaledTouchSlop();

        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    @Override
    public MenuCardAdapter getAdapter() {
        return mMenuAdapter;
    }

    /**
     * Detaches the observer from any old adapter before replacing it, so the old adapter's changes
     * no longer rebuild this deck; the new adapter must not be null, as it is registered and read
     * at once.
     */
    @Override
    public void setAdapter(MenuCardAdapter adapter) {
        if (mMenuAdapter != null) {
            mMenuAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        // Removes all children before the new adapter's cards are added, so no card from the old
        // adapter stays on screen.
        clearDeck();
        mCurrentCard = null;
        mMenuAdapter = adapter;
        mCurrentPosition = 0;
        mMenuAdapter.registerDataSetObserver(mDataSetObserver);
        loadCardAt(0);
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return mCurrentCard;
    }

    /**
     * Rebuilds the deck around the given position; an out-of-range position leaves the deck as it
     * is.
     */
    @Override
    public void setSelection(int position) {
        loadCardAt(position);
    }

    /**
     * Asks the adapter to rebind the shown card in place, without rebuilding the deck.
     */
    public void onRefresh(){
        if(getCurrentPosition() >= 0 && mCurrentCard != null)
            mMenuAdapter.refreshViewAt(getCurrentPosition(),mCurrentCard);
    }

    /**
     * Replaces all three cards with fresh views for position and its neighbours, then asks for a
     * new layout; the adapter must already be set.
     */
    private void loadCardAt(int position) {
        int size = mMenuAdapter.getCount();

        // Does nothing when the adapter is empty or the position is outside 0 to count minus one.
        if (size > 0 && position < size && position >= 0) {
            // clear views
            if (mCurrentCard != null) {
                removeViewInLayout(mCurrentCard);
            }
            if (mNextCard != null) {
                removeViewInLayout(mNextCard);
            }
            if (mPrevCard != null) {
                removeViewInLayout(mPrevCard);
            }
            //obtain new current card
            setNewCurrentCard(mMenuAdapter.getView(position, null, this));
            // Cards wrap their content; onMeasure then limits them to the padded size of this
            // view.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            //add currentCard
            addViewInLayout(mCurrentCard, 0, params, false);

            //add prev card if exists
            mPrevCard = getPrevCard(position);
            if (mPrevCard != null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                addViewInLayout(mPrevCard, 0, params, false);
            }

            //add next card if exists

            mNextCard = getNextCard(position);
            if (mNextCard != null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                addViewInLayout(mNextCard, 0, params, false);
            }

            // Each card was inserted at index 0, so the last one added would sit under the others
            // in drawing order; bringing the current card to the front keeps it above the
            // neighbours.
            bringChildToFront(mCurrentCard);
            requestLayout();
        }
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    /**
     * With more than two items every position has a next card; with one or two, only positions
     * before the last do. For example, count 2 gives true at pos 0 and false at pos 1, and count 1
     * gives false.
     */
    private boolean hasNext(int pos) {
        final int count = mMenuAdapter.getCount();
        return count > 2 || pos != count - 1;
    }

    private View getNextCard(int pos) {
        if (hasNext(pos)) {
            return mMenuAdapter.getView(pos + 1, null, this);
        }
        return null;
    }

    /**
     * Mirror of hasNext: with more than two items every position has a previous card, otherwise
     * only positions after 0. For example, count 2 gives false at pos 0 and true at pos 1.
     */
    private boolean hasPrevious(int pos) {
        final int count = mMenuAdapter.getCount();
        return count > 2 || pos != 0;
    }

    private View getPrevCard(int pos) {
        if (hasPrevious(pos)) {
            return mMenuAdapter.getView(pos-1, null, this);
        }
        return null;
    }

    private void setNewCurrentCard(View currentCard) {
        if (currentCard == null) {
            mCurrentCard =null;

            return;
        }
        mCurrentCard = currentCard;
    }

    /**
     * Hands the upward swipe to the adapter with the current index and view; the card itself is
     * moved back by the ACTION_UP reset that follows.
     */
    private void swipeUp() {
        if(mCurrentCard != null)
            mMenuAdapter.onUp(mCurrentPosition,mCurrentCard);
    }
    /**
     * Moves to the next card. The next card slides into the centre, the previous card's drag
     * offset is cleared, and the current card is flung along the fling velocity until it leaves
     * the screen. Only one swipe can run at a time, because locked is set until the end listener
     * runs.
     */
    private void swipeLeft(float velocityX, float velocityY) {
        if (!locked && mCurrentCard != null) {
            locked = true;
            AnimatorSet set = new AnimatorSet();
            List<Animator> animators = new ArrayList<>();


            long duration = 0;
            // The next card is laid out one width to the right, so a translationX of minus the
            // width brings it to the centre.
            if (mNextCard != null) {
                animators.add(ObjectAnimator.ofFloat(mNextCard, "translationX", -getWidth()));
            }

            if (mPrevCard != null) {
                animators.add(ObjectAnimator.ofFloat(mPrevCard, "translationX", 0));
            }
            float x = mCurrentCard.getX();
            float y = mCurrentCard.getY();
            // The fling ends once the card's top-left corner has left the view by a margin of 100
            // pixels plus the card's own size.
            final int offset = 100;
            boundsRect.set(0 - mCurrentCard.getWidth() - offset, 0 - mCurrentCard.getHeight() - offset, getWidth() + offset, getHeight() + offset);
            // Steps the card one tenth of the velocity per 100 ms until it leaves the bounds. For
            // example, with x 100, velocityX -3000, a card 400 wide and a left bound of -500, x
            // goes 100, -200, -500 (the left edge counts as inside) and then -800, giving 300 ms.
            // The caller's fling checks guarantee a non-zero velocityX.
            while (boundsRect.contains((int) x, (int) y)) {
                x += velocityX / 10f;
                y += velocityY / 10f;
                duration += 100;
            }

            PropertyValuesHolder translateX = PropertyValuesHolder.ofFloat("translationX", x);
            PropertyValuesHolder translateY = PropertyValuesHolder.ofFloat("translationY", y);
            animators.add(ObjectAnimator.ofPropertyValuesHolder(mCurrentCard, translateX, translateY));


            // All animators in the set share this duration and interpolator, so the neighbours and
            // the flung card start and finish together.
            set.setInterpolator(new AccelerateDecelerateInterpolator());

            set.setDuration(duration);
            set.playTogether(animators);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                // Shifts the deck one step to the right: the old previous card is removed, the
                // flung card becomes the previous card, the next card becomes current, and a new
                // next card is fetched and inserted.
                @Override
                public void onAnimationEnd(Animator animation) {

                    locked = false;
                    // Resets the flung card's tilt and its pivot to the centre, as it stays in the
                    // deck as the previous card.
                    mCurrentCard.setTranslationX(0 - getWidth());
                    mCurrentCard.setTranslationY(0f);
                    mCurrentCard.setRotation(0f);
                    mCurrentCard.setPivotX(mCurrentCard.getWidth() / 2);
                    mCurrentCard.setPivotY(mCurrentCard.getHeight() / 2);
                    if (mPrevCard != null) {
                        removeViewInLayout(mPrevCard);
                    }
                    // Advances with wrap-around; for example, with 5 items, position 4 becomes (4
                    // + 1) % 5 = 0.
                    mCurrentPosition = (mCurrentPosition + 1) % mMenuAdapter.getCount();
                    mPrevCard = mCurrentCard;

                    mCurrentCard = mNextCard;
                    mNextCard = getNextCard(mCurrentPosition);
                    if (mNextCard != null) {

                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        addViewInLayout(mNextCard, 0, params, false);
                    }
                    bringChildToFront(mCurrentCard);
                    // Clears every translationX so the cards sit only at their onLayout slots:
                    // previous at minus one width, current centred and next at plus one width.
                    sanitizeCards();
                    requestLayout();

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            set.start();
        }
    }

    /**
     * Mirror of swipeLeft that moves to the previous card: the previous card slides to the centre,
     * the next card's offset is cleared, and the current card is flung out along the velocity with
     * the same step loop and duration.
     */
    private void swipeRight(float velocityX, float velocityY) {
        if (!locked && mCurrentCard != null) {
            locked = true;
            AnimatorSet set = new AnimatorSet();
            List<Animator> animators = new ArrayList<>();


            long duration = 0;
            if (mNextCard != null) {
                animators.add(ObjectAnimator.ofFloat(mNextCard, "translationX", 0f));
            }

            if (mPrevCard != null) {
                // The previous card is laid out one width to the left, so a translationX of plus
                // the width brings it to the centre.
                animators.add(ObjectAnimator.ofFloat(mPrevCard, "translationX", getWidth()));
            }
            float x = mCurrentCard.getX();
            float y = mCurrentCard.getY();
            final int offset = 100;
            boundsRect.set(0 - mCurrentCard.getWidth() - offset, 0 - mCurrentCard.getHeight() - offset, getWidth() + offset, getHeight() + offset);
            while (boundsRect.contains((int) x, (int) y)) {
                x += velocityX / 10f;
                y += velocityY / 10f;
                duration += 100;
            }

            PropertyValuesHolder translateX = PropertyValuesHolder.ofFloat("translationX", x);
            PropertyValuesHolder translateY = PropertyValuesHolder.ofFloat("translationY", y);
            animators.add(ObjectAnimator.ofPropertyValuesHolder(mCurrentCard, translateX, translateY));


            set.setInterpolator(new AccelerateDecelerateInterpolator());

            set.setDuration(duration);
            set.playTogether(animators);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                    locked = false;
                    mCurrentCard.setTranslationX(getWidth());
                    mCurrentCard.setTranslationY(0f);
                    mCurrentCard.setRotation(0f);
                    mCurrentCard.setPivotX(mCurrentCard.getWidth() / 2);
                    mCurrentCard.setPivotY(mCurrentCard.getHeight() / 2);
                    if (mNextCard != null) {
                        removeViewInLayout(mNextCard);
                    }
                    // Adding count before the modulo keeps the result non-negative; for example,
                    // with 5 items, position 0 becomes (0 - 1 + 5) % 5 = 4.
                    mCurrentPosition = (mCurrentPosition - 1 + mMenuAdapter.getCount()) % mMenuAdapter.getCount();

                    // The flung card stays in the deck as the next card, and a new previous card
                    // is fetched to replace the one that became current.
                    mNextCard = mCurrentCard;

                    mCurrentCard = mPrevCard;
                    mPrevCard = getPrevCard(mCurrentPosition);
                    if (mPrevCard != null) {

                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        addViewInLayout(mPrevCard, 0, params, false);
                    }
                    bringChildToFront(mCurrentCard);
                    sanitizeCards();
                    requestLayout();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            set.start();
        }
    }

    /**
     * Empties the deck without resetting mPrevCard or mNextCard; loadCardAt replaces those when it
     * next runs.
     */
    private void clearDeck() {
        removeAllViewsInLayout();
        mCurrentPosition = 0;
        mCurrentCard = null;
    }

    /**
     * Measures this view normally, then gives each card at most the padded width and height, so
     * cards wrap their content without exceeding the view.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();

        int heightSize = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        int widthSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST);
        int heightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);

        for (int i = 0, size = getChildCount(); i < size; i++) {
            View child = getChildAt(i);
            child.measure(widthSpec, heightSpec);
        }
    }

    /**
     * Called after a swipe rotates the references, so that no card keeps an offset from a drag or
     * an animation.
     */
    private void sanitizeCards() {
        for (View view : Arrays.asList(mCurrentCard, mPrevCard, mNextCard)) {
            if (view != null) {
                view.setTranslationX(0);
            }
        }
    }

    /**
     * Centres the current card in the view and places each neighbour at the same centred rectangle
     * shifted by exactly one view width, off screen until a drag or swipe translates it in.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Overwrites the rectangle that the swipe methods also use; a swipe sets it again before
        // reading it.
        boundsRect.set(0, 0, getWidth(), getHeight());
        if (mCurrentCard != null) {
            Gravity.apply(Gravity.CENTER, mCurrentCard.getMeasuredWidth(), mCurrentCard.getMeasuredHeight(), boundsRect, childRect);
            mCurrentCard.layout(childRect.left, childRect.top, childRect.right, childRect.bottom);
        }
        if (mPrevCard != null) {
            int w = mPrevCard.getMeasuredWidth();
            int h = mPrevCard.getMeasuredHeight();
            Rect next = new Rect();
            Gravity.apply(Gravity.CENTER, w, h, boundsRect, next);
            // Shifting by the full width puts the previous card just beyond the left edge,
            // matching the distance that swipeRight animates it.
            mPrevCard.layout(next.left - getWidth(), next.top, next.right - getWidth(), next.bottom);
        }
        if (mNextCard != null) {
            int w = mNextCard.getMeasuredWidth();
            int h = mNextCard.getMeasuredHeight();
            Rect next = new Rect();
            Gravity.apply(Gravity.CENTER, w, h, boundsRect, next);
            // Shifting by the full width puts the next card just beyond the right edge, matching
            // the distance that swipeLeft animates it.
            mNextCard.layout(next.left + getWidth(), next.top, next.right + getWidth(), next.bottom);
        }
    }

    /**
     * Any change in the adapter rebuilds the deck from item 0, dropping the current position;
     * invalidation only empties it.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            clearDeck();
            loadCardAt(0);
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            clearDeck();
        }
    };

    /**
     * Shows the add overlay only for items the adapter allows to go up; the card layout must
     * contain menu_item_add_overlay.
     */
    private void showTopOverlay() {
        if (mCurrentCard == null) return;

        if (mMenuAdapter.canUp(mCurrentPosition)) {
            mCurrentCard.findViewById(R.id.menu_item_add_overlay).setVisibility(VISIBLE);
        }
    }

    /**
     * Hides the overlay whether or not it was shown; called when a drag or fling ends and whenever
     * the upward drag falls back below the bound.
     */
    private void hideTopOverlay() {
        if (mCurrentCard == null) return;

        mCurrentCard.findViewById(R.id.menu_item_add_overlay).setVisibility(GONE);
    }

    /**
     * The upward distance needed for an up swipe is 20% of the view height; for example, a view
     * 1000 pixels high needs 200 pixels.
     */
    private int getYSwipeBound(){
        return (int) (0.2 * this.getHeight());
    }

    /**
     * Drags the current card with the active pointer. On release, it triggers swipeUp if the card
     * was pulled high enough, then animates all cards back to their slots. Returns false, so the
     * parent keeps the touch, while a swipe animates, when there is no card, or when the press
     * lands outside the current card.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        if (locked) return false;
        if (mCurrentCard == null) return false;
        // The detector sees every event first. When it reports a fling or a tap it consumes the
        // event, so the ACTION_UP that ends a fling skips the snap-back below and the card is
        // flung out.
        if (mGestureDetector.onTouchEvent(ev)) {
            return true;
        }
        Log.d("Touch Event", ev.toString());
        final int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // The hit rectangle includes the card's current translation and rotation, so the
                // press is tested against where the card is drawn.
                mCurrentCard.getHitRect(childRect);
                final int pointerIndex = ev.getActionIndex();
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);
                if (!childRect.contains((int) x, (int) y)) {
                    return false;
                }
                mLastTouchX = x;
                mLastTouchY = y;
                mActivePointerId = ev.getPointerId(pointerIndex);

                initialX = x;
                initialY = y;

                // Places the rotation pivot under the finger: the touch point relative to the card
                // is mapped through the inverse of the card's transform into its untransformed
                // coordinates, so the card tilts about the grabbed point.
                float[] pivot = {x - mCurrentCard.getLeft(), y - mCurrentCard.getTop()};

                mCurrentCard.getMatrix().invert(mMatrix);
                mMatrix.mapPoints(pivot);

                mCurrentCard.setPivotX(pivot[0]);
                mCurrentCard.setPivotY(pivot[1]);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);

                // Calculate the distance moved
                final float dx = x - mLastTouchX;
                final float dy = y - mLastTouchY;

                // Total vertical movement since the press; negative values mean the finger moved
                // up.
                float totalDy = y - initialY;


                // Once a move exceeds the touch slop, dragging stays true until ACTION_UP,
                // ACTION_CANCEL or a fling resets it.
                if (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) {
                    mDragging = true;
                }

                if (!mDragging) {
                    // Skip this event
                    break;
                }
                // currentCard, grey out card if cannot swipe up
                if (!mMenuAdapter.canUp(mCurrentPosition)) {
                    // Greys the card at the start of any drag on an item that cannot go up,
                    // signalling that an upward swipe will not act.
                    mMenuAdapter.greyoutCard(mCurrentCard,false);
                    greyscaleApplied = true;
                }

                // Negating totalDy makes upward movement positive; for example, with a 1000-pixel
                // view and totalDy -250, 250 > 200 shows the overlay.
                if (-totalDy > getYSwipeBound()) {
                    showTopOverlay();
                } else {
                    hideTopOverlay();
                }

                mCurrentCard.setTranslationX(mCurrentCard.getTranslationX() + dx);
                mCurrentCard.setTranslationY(mCurrentCard.getTranslationY() + dy);

                // neighbour cards follow the horizontal drag at a faster rate
                if (mNextCard != null) {
                    mNextCard.setTranslationX(mNextCard.getTranslationX() + (int) (dx * 1.5));
                }

                if (mPrevCard != null) {
                    mPrevCard.setTranslationX(mPrevCard.getTranslationX() + (int) (dx * 1.5));
                }

                // The tilt grows with the horizontal offset and reaches 30 degrees at half the
                // view width; for example, a translation of 250 in a 1000-pixel view gives 250 *
                // 30 / 500 = 15 degrees.
                float rotationFactor = (mCurrentCard.getTranslationX() * 30f / (getWidth() / 2f));
                mCurrentCard.setRotation(rotationFactor);

                // Stores this position so the next move adds only its own change.
                mLastTouchX = x;
                mLastTouchY = y;

                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {

                final int pointerIndex = ev.getActionIndex();
                final int pointerId = ev.getPointerId(pointerIndex);

                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    // The reading moves to the other pointer at index 0 or 1, so the drag
                    // continues without a jump in the deltas.
                    mLastTouchX = ev.getX(newPointerIndex);
                    mLastTouchY = ev.getY(newPointerIndex);
                    mActivePointerId = ev.getPointerId(newPointerIndex);
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                // A press released without dragging does nothing further, and a plain tap is
                // already handled by the detector.
                if (!mDragging) {
                    break;
                }
                final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                final float y = ev.getY(pointerIndex);

                // An up swipe needs both the vertical distance from the press and the adapter's
                // permission; in every case the code falls through to the reset below.
                if (-(y - initialY) >= getYSwipeBound() && mMenuAdapter.canUp(mCurrentPosition)) {
                    swipeUp();
                }
            }
            // falls through to reset the card


            case MotionEvent.ACTION_CANCEL: {
                // Undoes the drag's visual changes: restores the grey state, hides the overlay,
                // and animates the card and its neighbours back to their slots over 250 ms.
                if (!mDragging) {
                    break;
                }
                // Restores the card from the grey state applied during the drag.
                if (greyscaleApplied) {
                    mMenuAdapter.greyoutCard(mCurrentCard,true);
                }

                hideTopOverlay();
                mDragging = false;
                mActivePointerId = INVALID_POINTER_ID;
                // The pivot is also moved back to the card centre, because ACTION_DOWN moved it to
                // the touch point.
                AnimatorSet set = new AnimatorSet();
                List<Animator> animators = new ArrayList<>();
                animators.add(ObjectAnimator.ofPropertyValuesHolder(mCurrentCard,
                        PropertyValuesHolder.ofFloat("translationX", 0),
                        PropertyValuesHolder.ofFloat("translationY", 0),
                        PropertyValuesHolder.ofFloat("rotation", 0),
                        PropertyValuesHolder.ofFloat("pivotX", mCurrentCard.getWidth() / 2f),
                        PropertyValuesHolder.ofFloat("pivotY", mCurrentCard.getHeight() / 2f)

                ));
                set.setDuration(250);

                // The neighbours only moved horizontally during the drag, so translationX is all
                // they need to reset.
                if (mNextCard != null) {
                    animators.add(ObjectAnimator.ofFloat(mNextCard, "translationX", 0f));
                }

                if (mPrevCard != null) {
                    animators.add(ObjectAnimator.ofFloat(mPrevCard, "translationX", 0f));
                }
                set.setInterpolator(new AccelerateInterpolator());
                set.playTogether(animators);

                set.start();
            }
            break;
        }
        return true;
    }

    /**
     * Lets a press on a clickable child pass through until it turns into a drag. It takes the
     * gesture once a move exceeds the touch slop, setting the pivot as ACTION_DOWN does in
     * onTouchEvent, and it also takes any gesture the detector consumes.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (locked) return false;
        if (mCurrentCard == null) return false;
        // Feeding the detector here as well lets it see the ACTION_DOWN that a child may receive,
        // so a later fling or tap is still recognised.
        if (mGestureDetector.onTouchEvent(ev)) {
            return true;
        }
        final int action = ev.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                mCurrentCard.getHitRect(childRect);
                final int pointerIndex = ev.getActionIndex();
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);
                if (!childRect.contains((int) x, (int) y)) {
                    return false;
                }
                mLastTouchX = x;
                mLastTouchY = y;
                mActivePointerId = ev.getPointerId(pointerIndex);
                initialX = x;
                initialY = y;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);

                // Calculate the distance moved
                final float dx = x - mLastTouchX;
                final float dy = y - mLastTouchY;


                // Compares the move against the last recorded position, which is the press point
                // until onTouchEvent takes over.
                if (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) {
                    float[] pivot = {x - mCurrentCard.getLeft(), y - mCurrentCard.getTop()};

                    mCurrentCard.getMatrix().invert(mMatrix);
                    mMatrix.mapPoints(pivot);

                    mCurrentCard.setPivotX(pivot[0]);
                    mCurrentCard.setPivotY(pivot[1]);
                    // Returning true routes the rest of the gesture to onTouchEvent, which starts
                    // dragging on its next ACTION_MOVE.
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Turns taps into detail requests and fast horizontal flings into swipes.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Any single tap that reaches the detector opens the detail of the current item, whatever
         * its position on the screen.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            mMenuAdapter.onMenuItemDetail(mCurrentPosition,mCurrentCard);
            return true;
        }

        /**
         * Chooses the swipe from the fling direction: a leftward fling goes to the next card and a
         * rightward fling goes to the previous one, each only if that neighbour exists. Otherwise
         * it returns false and the normal ACTION_UP reset runs.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (locked) return false;
            if (mCurrentCard == null) return false;
            Log.d("Fling", "Fling with " + velocityX + ", " + velocityY);
            hideTopOverlay();

            final float dx = e2.getX() - e1.getX();
            // Requires a horizontal finger distance beyond the touch slop, a horizontal velocity
            // greater than the vertical, and a horizontal velocity above three times the minimum
            // fling velocity.
            if (Math.abs(dx) > mTouchSlop && Math.abs(velocityX) > Math.abs(velocityY) && Math.abs(velocityX) > mFlingSlop * 3) {
                if (velocityX < 0 && hasNext(mCurrentPosition)) {
                    swipeLeft(velocityX, velocityY);
                    // Clears the drag state here, because returning true keeps onTouchEvent from
                    // reaching its ACTION_UP and ACTION_CANCEL reset; the grey state is restored
                    // on the card being flung away.
                    mDragging = false;
                    mActivePointerId = INVALID_POINTER_ID;
                    if(greyscaleApplied) {
                        mMenuAdapter.greyoutCard(mCurrentCard,true);
                    }
                    return true;
                } else if (velocityX > 0 && hasPrevious(mCurrentPosition)) {
                    swipeRight(velocityX, velocityY);
                    mDragging = false;
                    mActivePointerId = INVALID_POINTER_ID;
                    if(greyscaleApplied) {
                        mMenuAdapter.greyoutCard(mCurrentCard,true);
                    }
                    return true;
                }
            }

            return false;
        }
    }

}
