/*
 * Shows search results as list rows, each with a title, an optional subtitle and a cover image.
 * The title comes from the result's toString. The cover is the result's first photo id, replaced
 * by a tag's own cover when the row is a tag shown outside recent-tags mode; the cover Photo is
 * looked up through DBManager and drawn through ImageManager only if the row still shows that
 * result.
 */
package com.galvero.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.galvero.R;
import com.galvero.data.GlobalEnums;
import com.galvero.managers.DBManager;
import com.galvero.managers.ImageManager;
import com.galvero.model.PMError;
import com.galvero.model.PMResult;
import com.galvero.model.ddbb.Photo;
import com.galvero.model.ddbb.Tag;

import java.util.ArrayList;
import java.util.List;

public class ListSearchAdapter extends RecyclerView.Adapter<ListSearchAdapter.CustomViewHolder> {
	private List<PMResult> feedItemList;
	private Context mContext;
	/**
	 * When true, tag results are styled like other rows, with no subtitle, no tint and no cover
	 * override.
	 */
	private boolean isRecentTags;
	private DBManager mDbManager;

	public class CustomViewHolder extends RecyclerView.ViewHolder {

		protected TextView title;
		protected TextView subtitle;
		protected ImageView image;

		public CustomViewHolder(View view) {
			super(view);
			this.title = (TextView) view.findViewById(R.id.title);
			this.subtitle = (TextView) view.findViewById(R.id.subtitle);
			this.image = (ImageView) view.findViewById(R.id.image);
		}
	}

	public ListSearchAdapter(Context context, List<PMResult> feedItemList, boolean isRecentTags) {
		this.feedItemList = feedItemList;
		this.mContext = context;
		this.isRecentTags = isRecentTags;
		this.mDbManager = new DBManager();
	}

	@Override
	public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_row, viewGroup, false);
		return new CustomViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final CustomViewHolder customViewHolder, final int i) {
		final PMResult searchItem = feedItemList.get(i);

		ArrayList<String> photosId = searchItem.getPhotosInArray();

		String coverImageId = null;

		// An absent or empty photo list leaves no cover id unless a tag cover supplies one.
		if (photosId != null && photosId.size() > 0)
			coverImageId = searchItem.getPhotosInArray().get(0);

		customViewHolder.title.setText(searchItem.toString());

		// Tag rows outside recent-tags mode get a subtitle and tinted background; other rows hide
		// the subtitle and reset the background, since holders are reused.
		if (searchItem instanceof Tag && !isRecentTags) {
			customViewHolder.subtitle.setText(mContext.getString(R.string.title_tag));
			customViewHolder.subtitle.setVisibility(View.VISIBLE);
			customViewHolder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.white_opacity_10));

			String cover = ((Tag) searchItem).data.cover;

			// An empty cover string counts as unset, so the first photo id stays the cover.
			if (cover != null && cover.length() > 0)
				coverImageId = cover;
		} else {
			customViewHolder.subtitle.setVisibility(View.GONE);
			customViewHolder.itemView.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
		}

		// Without a cover id the image view is cleared, as the row may be a reused one.
		if (coverImageId != null) {
			// Nothing is cached here: every bind looks the cover up again.
			mDbManager.getPhotoById(coverImageId, new DBManager.OnPhotoCompleted() {
				@Override
				public void onSuccess(final Photo photo) {
					// A null photo is skipped, and so is a row that shows another result by now.
					// Lookup failures are ignored.
					if (photo != null && customViewHolder.getAdapterPosition() == i) {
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
				public void onFailure(PMError error) {
				}
			});
		} else {
			Glide.clear(customViewHolder.image);
		}
	}

	@Override
	public int getItemCount() {
		return feedItemList.size();
	}

	/**
	 * Returns the result at adapter index i; an index outside the list throws from List.get.
	 */
	public PMResult getItemAt(int i) {
		return feedItemList.get(i);
	}
}
