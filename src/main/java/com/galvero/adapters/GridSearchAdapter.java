/*
 * Shows search result photo ids as a grid of thumbnails. A bind on a cache miss only starts a
 * DBManager lookup; when it completes the photo is cached by id and the item is marked changed, so
 * the next bind finds it and draws it through ImageManager. Recycled cells have their image
 * cleared.
 */
package com.galvero.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.galvero.R;
import com.galvero.data.GlobalEnums;
import com.galvero.managers.DBManager;
import com.galvero.managers.ImageManager;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.Photo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GridSearchAdapter extends RecyclerView.Adapter<GridSearchAdapter.CustomViewHolder> {
	private List<String> feedItemList;
	private Context mContext;
	private DBManager mDbManager;
	/**
	 * Photos by id, filled by lookups and kept for the adapter's life.
	 */
	private HashMap<String, Photo> mPhotoHashMap;
	private ArrayList<String> mRecycledPhotos;

	public class CustomViewHolder extends RecyclerView.ViewHolder {
		protected ImageView image;
		protected String imageId;

		public CustomViewHolder(View view, String imageId) {
			super(view);
			this.image = (ImageView) view.findViewById(R.id.image);
			this.imageId = imageId;
		}
	}

	public GridSearchAdapter(Context context, List<String> feedItemList) {
		this.feedItemList = feedItemList;
		this.mContext = context;
		this.mDbManager = new DBManager();
		mPhotoHashMap = new HashMap<>();
		mRecycledPhotos = new ArrayList<>();
	}

	@Override
	public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_element, viewGroup, false);
		return new CustomViewHolder(view, feedItemList.get(i));
	}

	@Override
	public void onBindViewHolder(final CustomViewHolder customViewHolder, final int i) {

		final String photoId = feedItemList.get(i);

		Photo photo = mPhotoHashMap.get(photoId);

		// Nothing is drawn on this pass; the cell stays blank until the lookup triggers a rebind.
		if (photo == null) {
			mDbManager.getPhotoById(photoId, new DBManager.OnPhotoCompleted() {
				@Override
				public void onSuccess(final Photo photo) {
					mPhotoHashMap.put(photoId, photo);
					// Rebinds position i, which now takes the cached branch. If the lookup fails
					// no rebind happens and the cell stays empty.
					GridSearchAdapter.this.notifyItemChanged(i, null);
				}

				@Override
				public void onFailure(PMError error) {

				}
			});

		} else {
			ImageManager.setImage(mContext, customViewHolder.image, photo, true, new ImageManager.OnImageLoaded() {
				@Override
				public void onSuccess(GlideDrawable resource) {

				}

				@Override
				public void onFailure(GlobalEnums.ErrorType errorType) {

				}
			});
		}

	}

	@Override
	public void onViewRecycled(CustomViewHolder holder) {
		super.onViewRecycled(holder);
		// Clears the old thumbnail so the reused cell is blank until its next photo is drawn.
		holder.image.setImageDrawable(null);
	}

	@Override
	public int getItemCount() {
		return feedItemList.size();
	}
}
