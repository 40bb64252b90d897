package com.galvero.utils.decorators;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even gutters of the given size between grid cells. The span count is read on every pass,
 * because a screen may swap its layout manager while this decoration stays attached.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpace;

    public SpacesItemDecoration(int space) {
        this.mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        int position = parent.getChildAdapterPosition(view);
        if (!(layoutManager instanceof GridLayoutManager) || position == RecyclerView.NO_POSITION) {
            int half = mSpace / 2;
            outRect.set(half, half, half, half);
            return;
        }
        int spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        int column = position % spanCount;
        // Each cell gives up the same width, so the columns stay equal: the left offset grows
        // and the right one shrinks across the row.
        outRect.left = column * mSpace / spanCount;
        outRect.right = mSpace - (column + 1) * mSpace / spanCount;
        outRect.top = position < spanCount ? 0 : mSpace;
        outRect.bottom = 0;
    }

}
