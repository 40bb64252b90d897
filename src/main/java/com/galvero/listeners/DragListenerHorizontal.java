package com.galvero.listeners;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galvero.GalveRo;
import com.galvero.R;
import com.galvero.utils.Logger;
import com.galvero.utils.MathUtils;
import com.galvero.views.IStackView;

/**
 * Turns drag events into a horizontal card swipe. A left drag moves the front card and fades in
 * the back card. A right drag brings in the previous card and fades the front one, or only nudges
 * the front card when swiping right is disabled.
 */
public class DragListenerHorizontal implements View.OnDragListener {

  /**
   * Direction codes compared against the constructor's direction argument.
   */
  public static int TO_RIGHT = 0;
  public static int TO_LEFT = 1;
  /**
   * Min and Max for value scaling
   **/
  float min = 0;
  float max;
  int margin;
  // x position where the drag started
  int pre;
  float originX;
  float originXPrevious;
  // offset between the card and the finger position
  float dX;
  float dXPrevious;
  // x of the last event that had coordinates; exit events carry none
  float lastX;
  // set once the gesture has ended, so a later exit or drop does not end it again
  private boolean mDropped;
  private int xDelta;
  private int swipeThreshold;
  // alpha value for layers
  private float lastAlpha;
  //our main listener
  private IStackView mListener;
  //devices context
  private Context mContext;
  //the main card view, the image
  private CardView mFrontCard;
  //the other cards
  private CardView mPreviousCard;
  private CardView mBackCard;
  private int mSwipeDirection;
  private boolean mCanSwipeRight;

  public DragListenerHorizontal(Context context, CardView frontImage, CardView backImage,
      CardView previousImage,
      int direction, IStackView listener, boolean canSwipeRight) {

    mContext = context;
    mListener = listener;
    mSwipeDirection = direction;
    mFrontCard = frontImage;
    mPreviousCard = previousImage;
    mBackCard = backImage;
    swipeThreshold = (int) context.getResources().getDimension(R.dimen.horizontal_threshold);
    margin = (int) context.getResources().getDimension(R.dimen.spacing_card_sides);
    // Upper end of the alpha scale: a drag across the screen width minus both side margins gives
    // full alpha. For example, a 1080 px screen with 16 px margins gives max = 1048.
    max = GalveRo.getScreenWidth() - (margin * 2);
    mCanSwipeRight = canSwipeRight;
  }

  /**
   * Handle the dragging of the current card
   **/
  @Override
  @TargetApi(Build.VERSION_CODES.KITKAT)
  public boolean onDrag(View v, DragEvent event) {
    switch (event.getAction()) {
      case DragEvent.ACTION_DRAG_STARTED:
      /*
       get the anchor point from the view which has been touched down;
         we save this point to calculate the distance
      */
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mFrontCard
            .getLayoutParams();
        // dropAction measures the swipe from this value, not from pre, which only drives the alpha
        // and nudge calculations.
        xDelta = (int) event.getX();
        originX = mFrontCard.getX();
        // anchor point to calculate distance
        dX = mFrontCard.getX() - event.getX();
        pre = (int) event.getX();
        lastX = event.getX();
        mDropped = false;

        // remember origin value
        originXPrevious = mPreviousCard.getX();
        dXPrevious = mPreviousCard.getX() - event.getX();

        break;

      case DragEvent.ACTION_DROP:

        lastX = event.getX();
        dropAction(event);

        break;

      // Leaving the view ends the gesture just like a drop, so the card is never left halfway.
      case DragEvent.ACTION_DRAG_EXITED:

        dropAction(event);

        break;

      case DragEvent.ACTION_DRAG_LOCATION:

        if (mDropped) {
          break;
        }
        lastX = event.getX();
        if (mSwipeDirection == TO_RIGHT) {

          if (!mCanSwipeRight) {

            // move only a fraction of the drag distance
            float delta = event.getX() - pre;
            // This sets an absolute x of one fifth of the drag distance, so a 100 px drag places
            // the card at x = 20.
            mFrontCard.animate().x(delta / 5).setDuration(0).start();

          } else {

            // Zero duration makes the card jump with the finger on every location event.
            mPreviousCard.animate().x(event.getX() + dXPrevious).setDuration(0).start();

            // The rightward distance is mapped from [min, max] to an alpha in [0, 1]; the front
            // card fades as the previous card comes in.
            lastAlpha = MathUtils
                .getScaledValue(min, max, 0.0f,
                    1.0f, event.getX() - pre);

            Logger.debug("scaledValue - dragging right: " + lastAlpha);
            mFrontCard.setAlpha(1.0f - lastAlpha);

          }

        } else {

          mFrontCard.animate().x(event.getX() + dX).setDuration(0).start();

          // The leftward distance is pre minus the current x, so the back card becomes visible as
          // the front card leaves.
          lastAlpha = MathUtils.getScaledValue(min, max, 0.0f, 1.0f, pre - event.getX());

          Logger.debug("scaledValue - dragging left: " + lastAlpha);
              mBackCard.setAlpha(lastAlpha);
        }
        break;
    }
    return true;
  }

  private void dropAction(DragEvent event) {

    if (mDropped) {
      return;
    }
    mDropped = true;

    // the delta from the last known position
    int delta = xDelta - (int) lastX;

  /* Check Threshold and move further if needed */
    if (mSwipeDirection == TO_RIGHT) {

      if (!mCanSwipeRight) {

        mFrontCard.animate()
            .x(originX)
            .setDuration(mContext
                .getResources().getInteger(R.integer.wait_swipe_not_completed))
            .start();

      } else {

        // delta is the start value minus the current x, so a rightward drag makes it negative and
        // it is negated before the threshold check.
        if (-delta > swipeThreshold) {

          // this will animate the remaining way to right
          mListener.onSwipeRight(true);

        } else {

          // The threshold was not reached, so the previous card slides back and both alphas are
          // reset once it arrives.
          mPreviousCard.animate()
              .x(originXPrevious)
              .setDuration(mContext
                  .getResources().getInteger(R.integer.wait_swipe_not_completed))
              .withEndAction(new Runnable() {
                @Override
                public void run() {
                  mBackCard.setAlpha(0.0f);
                  mFrontCard.setAlpha(1.0f);
                }
              })
              .start();
        }
      }

    } else {

      if (delta > swipeThreshold) {

        // this will animate the remaining way to left
        mListener.onSwipeLeft(true, false);

      } else {

        mFrontCard.animate()
            .x(originX)
            .setDuration(mContext
                .getResources().getInteger(R.integer.wait_swipe_not_completed))
            .withEndAction(new Runnable() {
              @Override
              public void run() {
                mBackCard.setAlpha(0.0f);
              }
            })
            .start();
      }
    }
  }
}
