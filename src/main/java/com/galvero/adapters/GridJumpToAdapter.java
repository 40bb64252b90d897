/*
 * Shows photo ids as a grid of thumbnails for picking a position to jump to. The cell at the index
 * given to the constructor is highlighted, and a tap reports the tapped cell's layout position to
 * the listener. Photos are looked up through DBManager on a cell's first bind, cached by id for
 * the adapter's life and drawn through ImageManager; recycled cells have their image cleared.
 */
package com.galvero.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.galvero.R;
import com.galvero.data.GlobalEnums;
import com.galvero.managers.DBManager;
import com.galvero.managers.ImageManager;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.Photo;
import com.galvero.views.IJumpToFragment;

import java.util.HashMap;
import java.util.List;

public class GridJumpToAdapter extends RecyclerView.Adapter<GridJumpToAdapter.CustomViewHolder> {

	private List<String> mPhotoIds;
	private Context mContext;
	private DBManager mDbManager;
	private HashMap<String, Photo> mPhotos;
	private IJumpToFragment mListener;
	/**
	 * Position of the highlighted cell; set once in the constructor.
	 */
	private int mIndex;

	public class CustomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		protected ImageView image;
		protected ImageView background;
		protected FrameLayout frame;

		public CustomViewHolder(View view) {
			super(view);
			this.image = (ImageView) view.findViewById(R.id.image);
			this.background = (ImageView) view.findViewById(R.id.background);
			this.frame = (FrameLayout) view.findViewById(R.id.frame);
			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// Layout position is where the cell is drawn now, which can lag the adapter data while
			// updates are pending.
			mListener.selectPosition(this.getLayoutPosition());
		}
	}

	public GridJumpToAdapter(Context context, List<String> feedItemList, int index, IJumpToFragment listener) {
		this.mPhotoIds = feedItemList;
		this.mIndex = index;
		this.mContext = context;
		this.mDbManager = new DBManager();
		this.mListener = listener;
		mPhotos = new HashMap<>();
	}

	@Override
	public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_element_jump_to, viewGroup, false);
		return new CustomViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final CustomViewHolder customViewHolder, final int i) {
		// Both branches set padding, background visibility and frame color because holders are
		// reused: a cell that was highlighted must lose its padding and white frame when bound to
		// another position.
		if (mIndex == i) {
			customViewHolder.background.setVisibility(View.GONE);
			final int padding = mContext.getResources().getDimensionPixelOffset(R.dimen.padding);
			customViewHolder.frame.setPadding(padding, padding, padding, padding);
			customViewHolder.frame.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
		} else {
			customViewHolder.background.setVisibility(View.VISIBLE);
			customViewHolder.frame.setPadding(0, 0, 0, 0);
			customViewHolder.frame.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
		}

		final String photoId = mPhotoIds.get(i);

		// On a cache miss the photo is fetched, cached, and then drawn into this holder unless the
		// holder has since been given another position. Load errors are ignored and leave the cell
		// empty.
		if (mPhotos.get(photoId) != null) {
			ImageManager.setImage(mContext, customViewHolder.image, mPhotos.get(photoId), true, new ImageManager.OnImageLoaded() {
				@Override
				public void onSuccess(GlideDrawable resource) {

				}

				@Override
				public void onFailure(GlobalEnums.ErrorType errorType) {

				}
			});
		} else {
			mDbManager.getPhotoById(photoId, new DBManager.OnPhotoCompleted() {
				@Override
				public void onSuccess(final Photo photo) {
					mPhotos.put(photoId, photo);
					// getAdapterPosition is -1 while an update is pending, which also skips the
					// draw; the photo stays cached for the next bind.
					if (customViewHolder.getAdapterPosition() != i) {
						return;
					}

					ImageManager.setImage(mContext, customViewHolder.image, photo, true, new ImageManager.OnImageLoaded() {
						@Override
						public void onSuccess(GlideDrawable resource) {

						}

						@Override
						public void onFailure(GlobalEnums.ErrorType errorType) {

						}
					});
				}

				@Override
				public void onFailure(PMError error) {
				}

			});
		}

	}

	@Override
	public void onViewRecycled(CustomViewHolder holder) {
		super.onViewRecycled(holder);
		// Clears the old thumbnail so a reused cell does not show another photo while its new one
		// loads.
		holder.image.setImageDrawable(null);
	}

	@Override
	public int getItemCount() {
		return mPhotoIds.size();
	}

}
