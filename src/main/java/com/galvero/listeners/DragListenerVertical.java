/*
 * Drives the front card through a vertical drag. The drag start records the finger's start point,
 * the card's origin and the offset between finger and card. Each location event moves the card
 * with the finger and fades in the back card by the vertical distance. It also tells the listener
 * whether the card is below, above or within the thresholds. The first drop or exit ends the
 * gesture. The card then swipes to the bottom or top, or bounces back to its origin, and mDropped
 * makes later events do nothing until the next drag start.
 */
package com.galvero.listeners;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.DragEvent;
import android.view.View;
import android.view.animation.BounceInterpolator;

import com.galvero.GalveRo;
import com.galvero.R;
import com.galvero.utils.Logger;
import com.galvero.views.IStackView;

public class DragListenerVertical implements View.OnDragListener {

  /**
   * Offset from finger to card corner, added to each finger position so the card keeps the same
   * grip point while it moves.
   */
  float dX;
  float dY;
  float originX;
  float originY;
  /**
   * Finger position at drag start, truncated to whole pixels; all vertical and horizontal
   * distances are measured from here.
   */
  private int xDelta;
  private int yDelta;
  int deltaY;
  int deltaX;
  private int bottomThreshold;
  private int topThreshold;
  // position of the last event that had coordinates; the system reuses event objects
  private float mLastX;
  private float mLastY;
  // set once the gesture has ended, so a later exit or drop does not end it again
  private boolean mDropped;
  private IStackView mListener;
  private Context mContext;
  private CardView mFrontCard;
  private CardView mBackCard;

  public DragListenerVertical(Context context, CardView frontCard, CardView backCard,
      IStackView listener) {

    mContext = context;
    mFrontCard = frontCard;
    mBackCard = backCard;
    mListener = listener;
    // The two thresholds mirror one dimension: with 100 px, more than 100 px down counts as bottom
    // and more than 100 px up counts as top.
    int threshold = (int) context.getResources().getDimension(R.dimen.vertical_threshold);
    topThreshold = -threshold;
    bottomThreshold = threshold;
  }

  @Override
  public boolean onDrag(View v, DragEvent event) {

    switch (event.getAction()) {

      case DragEvent.ACTION_DRAG_STARTED:

        Logger.debug("DragEvent.ACTION_DRAG_STARTED");

        mLastX = event.getX();
        mLastY = event.getY();
        // Clearing the flag here lets a new gesture run after the previous one ended.
        mDropped = false;

        xDelta = (int) event.getX();
        yDelta = (int) event.getY();

        dX = mFrontCard.getX() - event.getX();
        dY = mFrontCard.getY() - event.getY();

        originX = mFrontCard.getX();
        originY = mFrontCard.getY();

        break;

      case DragEvent.ACTION_DRAG_ENTERED:
        break;

      case DragEvent.ACTION_DRAG_EXITED:

        Logger.debug("DragEvent.ACTION_DRAG_EXITED");

        // Leaving the view ends the gesture like a drop, judged from the last stored position
        // rather than from this event.
        dropAction(event);

        break;

    /*
    calculate the vertical distance from where we started to where we are now;
     it is 0 when we are back at the starting point
     and grows the further we move apart
     */
      case DragEvent.ACTION_DRAG_LOCATION:

        // Once the gesture has ended, further moves are ignored so they cannot pull the card away
        // from its end animation.
        if (mDropped) {
          break;
        }
        mLastX = event.getX();
        mLastY = event.getY();

        // Zero duration makes the card jump to the finger at once instead of trailing it.
        mFrontCard.animate().x(event.getX() + dX).y(event.getY() + dY).setDuration(0).start();

        // Alpha grows with distance relative to screen height: 200 px moved on a 2000 px screen
        // gives 0.1.
        float scaledValue = (Math.abs(yDelta - event.getY()) - 0.0f) / GalveRo.getmScreenHeight();

        mBackCard.setAlpha(scaledValue);

        // Screen y grows downward, so a positive value means the finger moved down; the listener
        // is told on every location event, not only when the zone changes.
        this.deltaY = (int) event.getY() - yDelta;

        if (deltaY > bottomThreshold) {

          mListener.onTag();

        } else if (deltaY < topThreshold) {

          mListener.onDelete();

        } else {

          mListener.onNormal();
        }

        break;

      case DragEvent.ACTION_DROP:

        Logger.debug("DragEvent.ACTION_DROP");

        // A drop carries coordinates, so they are stored before ending the gesture.
        mLastX = event.getX();
        mLastY = event.getY();

        dropAction(event);

        break;
    }

    return true;
  }

  /**
   * Swipe to the top or bottom if the threshold is passed, otherwise move the card back
   */
  private void dropAction(DragEvent event) {

    if (mDropped) {
      return;
    }
    mDropped = true;

    // The view handed over as local state when the drag began is shown again if there is one.
    View view = (View) event.getLocalState();

    if (view != null) {
      view.setVisibility(View.VISIBLE);
    }

    deltaY = (int) mLastY - yDelta;
    deltaX = (int) mLastX - xDelta;

    // Example with a 100 px threshold: start y 500, last y 650 gives 150, which is beyond the
    // bottom threshold, so the card swipes to the bottom.
    if (deltaY > bottomThreshold) {

      mListener.onSwipeBottom();

    } else if (deltaY < topThreshold) {

      mListener.onSwipeTop();

    } else {

      backToOrigin();
    }
  }

  private void backToOrigin() {

    // The listener is reset to the normal state before the card starts moving back.
    mListener.onNormal();

    mFrontCard.animate().x(originX).y(originY).setInterpolator(new BounceInterpolator())
        .setDuration(
            mContext.getResources().getInteger(R.integer.wait_swipe_not_completed))
        .withEndAction(new Runnable() {
          @Override
          public void run() {
            mBackCard.setAlpha(0.0f);
            // The card's animator keeps its settings between calls, so the bounce is removed here;
            // otherwise the zero-duration follow moves of the next drag would use it.
            mFrontCard.animate().setInterpolator(null);
          }
        })
        .start();
  }
}
