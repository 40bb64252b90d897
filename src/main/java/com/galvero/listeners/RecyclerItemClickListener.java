/*
 * Turns raw touches on a RecyclerView's children into item taps and long presses, each with the
 * item's adapter position. onInterceptTouchEvent records the list, then feeds events that land on
 * a child to a GestureDetector. A finished tap claims the event and reports the item under the
 * finger. A long press is reported from the detector's own callback, resolved against the list
 * recorded last.
 */
package com.galvero.listeners;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports taps and long presses on the items of a RecyclerView with the adapter position of the
 * item. Taps are resolved against the RecyclerView the listener is attached to.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onLongItemClick(View view, int position);
    }

    private final OnItemClickListener mListener;
    private final GestureDetector mGestureDetector;
    /**
     * The list touched last, used for long presses. It starts as the one given at construction.
     */
    private RecyclerView mRecyclerView;

    public RecyclerItemClickListener(Context context, RecyclerView recyclerView, OnItemClickListener listener) {
        mListener = listener;
        mRecyclerView = recyclerView;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent return true for the up event of
                // a tap, which is what fires onItemClick.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The press coordinates are relative to this list, so the child is looked up in
                // it.
                RecyclerView view = mRecyclerView;
                if (view == null || mListener == null) {
                    return;
                }
                View child = view.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    int position = view.getChildAdapterPosition(child);
                    // NO_POSITION means the child no longer maps to an adapter item, for example
                    // while it is being removed.
                    if (position != RecyclerView.NO_POSITION) {
                        mListener.onLongItemClick(child, position);
                    }
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        // Recording the list here lets a long press resolve against the list that was touched.
        mRecyclerView = view;
        View child = view.findChildViewUnder(e.getX(), e.getY());
        // Events over empty space never reach the detector, since the child check comes first.
        if (child != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
            int position = view.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION) {
                mListener.onItemClick(child, position);
                // Returning true claims the event, so the list does not also handle the tap.
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

}
