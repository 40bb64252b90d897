/*
 * Shows a grid of a stack's photo thumbnails and sends the chosen position back to the hosting
 * HomeActivity before leaving. newInstance packs the starting index and photo ids into the
 * arguments. onCreate unpacks them and writes the starting index to the host at once.
 * selectPosition overwrites it with the tapped position and then triggers back, so any way out
 * leaves a valid index behind.
 */
package com.galvero.fragments;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.galvero.R;
import com.galvero.activities.HomeActivity;
import com.galvero.adapters.GridJumpToAdapter;
import com.galvero.utils.decorators.SpacesItemDecoration;
import com.galvero.views.IJumpToFragment;

import java.util.ArrayList;

/**
 * Thumbnail grid of a stack's photos with the current one highlighted. The chosen position is
 * left in HomeActivity.index, where the stack reads it back when it is shown again.
 */
public class JumpToFragment extends AuthBaseFragment implements IJumpToFragment {

    private static final String KEY_INDEX = "KEY_INDEX";
    private static final String KEY_PHOTOS = "KEY_PHOTOS";

    private int mIndex;
    private ArrayList<String> mPhotoIds;

    public static JumpToFragment newInstance(int index, ArrayList<String> photoIds) {
        JumpToFragment fragment = new JumpToFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_INDEX, index);
        args.putStringArrayList(KEY_PHOTOS, photoIds);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // getArguments() must be non-null, so the fragment has to be built through newInstance; a
        // missing index reads as 0.
        mIndex = getArguments().getInt(KEY_INDEX);
        mPhotoIds = getArguments().getStringArrayList(KEY_PHOTOS);
        // A null list becomes an empty one, so the adapter and the bounds check in onCreateView
        // never see null.
        if (mPhotoIds == null) {
            mPhotoIds = new ArrayList<>();
        }
        // Leaving without a choice returns the stack to the photo it was showing.
        setHostIndex(mIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_jump_to, container, false);
        super.generalSetUpToolbar(view).setNavigationIcon(R.drawable.back);

        RecyclerView gridView = (RecyclerView) view.findViewById(R.id.grid_view);
        gridView.setLayoutManager(new GridLayoutManager(getActivity(),
                getResources().getInteger(R.integer.grid_columns_tag)));
        gridView.addItemDecoration(new SpacesItemDecoration(
                getResources().getDimensionPixelSize(R.dimen.spacing_grid_view_tag)));
        // This fragment is handed to the adapter as its IJumpToFragment.
        gridView.setAdapter(new GridJumpToAdapter(getActivity(), mPhotoIds, mIndex, this));
        // Opens with the current photo in view.
        if (mIndex >= 0 && mIndex < mPhotoIds.size()) {
            gridView.scrollToPosition(mIndex);
        }
        return view;
    }

    @Override
    public void selectPosition(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored, as are taps after
        // the fragment has left its activity.
        if (position < 0 || getActivity() == null) {
            return;
        }
        // The index is written before onBackPressed, because going back pops this screen and the
        // stack reads the index when it is shown again.
        setHostIndex(position);
        getActivity().onBackPressed();
    }

    private void setHostIndex(int index) {
        // A host other than HomeActivity gets no index at all.
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).index = index;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar arrow acts like the back key, so the host keeps the index set in
                // onCreate.
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
