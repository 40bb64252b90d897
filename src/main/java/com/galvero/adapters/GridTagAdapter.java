/*
 * Shows a list of Photo objects as a grid that supports drag selection. Each bind marks the cell
 * selected or not from the base class's selection state, draws the thumbnail through ImageManager,
 * and sets a tag icon and a not-backed-up badge from the photo and two flags fixed at
 * construction. Taps and long presses go to the ClickListener with the adapter position; addPhotos
 * and setPhotos change the shared list and notify the view.
 */
package com.galvero.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.afollestad.dragselectrecyclerview.DragSelectRecyclerViewAdapter;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.galvero.R;
import com.galvero.data.GlobalEnums;
import com.galvero.managers.ImageManager;
import com.galvero.model.ddbb.Photo;

import java.util.List;

public class GridTagAdapter extends DragSelectRecyclerViewAdapter<GridTagAdapter.CustomViewHolder> {

	private List<Photo> feedItemList;
	private Context mContext;
	/**
	 * When true, cells show whether the photo's active tag is one other than UNSORTED.
	 */
	private boolean comeFromCameraSession;
	/**
	 * When true, the not-backed-up badge is never shown.
	 */
	private boolean comeFromTrash;
	private final GridTagAdapter.ClickListener mCallback;

	public GridTagAdapter(Context context, List<Photo> feedItemList, boolean comeFromCameraSession, boolean comeFromTrash, ClickListener callback) {
		super();
		this.feedItemList = feedItemList;
		this.mContext = context;
		this.comeFromCameraSession = comeFromCameraSession;
		this.comeFromTrash = comeFromTrash;
		mCallback = callback;
	}

	public void addPhotos(final List<Photo> photos) {
		// Each photo is appended and notified at its new last index: with 3 items, adding 2
		// notifies inserts at 3 and then 4.
		for (Photo photo : photos) {
			feedItemList.add(photo);
			notifyItemInserted(getItemCount() - 1);
		}
	}

	public void setPhotos(final List<Photo> photos) {
		// Changes the list in place rather than replacing it, so the list passed to the
		// constructor holds the new contents too.
		feedItemList.clear();
		feedItemList.addAll(photos);
		notifyDataSetChanged();
	}

	@Override
	public boolean isIndexSelectable(int i) {
		// Every cell can be selected.
		return true;
	}

	public class CustomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		protected ImageView image;
		protected ImageView icon;
		protected ImageView background;
		protected ImageView iconTag;
		protected ImageView notBackedUp;

		public CustomViewHolder(View view) {
			super(view);
			this.image = (ImageView) view.findViewById(R.id.image);
			this.icon = (ImageView) view.findViewById(R.id.icon);
			this.background = (ImageView) view.findViewById(R.id.background);
			this.iconTag = (ImageView) view.findViewById(R.id.icon_tag);
			this.notBackedUp = (ImageView) view.findViewById(R.id.not_backed_up);

			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View view) {
			if (mCallback != null)
				mCallback.onClick(getAdapterPosition());
		}

		@Override
		public boolean onLongClick(View view) {
			if (mCallback != null)
				mCallback.onLongClick(getAdapterPosition());
			// Returning true consumes the long press, so no click follows it.
			return true;
		}
	}

	@Override
	public GridTagAdapter.CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_element, viewGroup, false);
		return new CustomViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final CustomViewHolder customViewHolder, final int i) {
		// Lets the drag-select base class do its own binding before the cell is styled.
		super.onBindViewHolder(customViewHolder, i);

		// Selected cells show the icon and background overlay; both are hidden otherwise because
		// holders are reused.
		if (isIndexSelected(i)) {
			customViewHolder.icon.setVisibility(View.VISIBLE);
			customViewHolder.background.setVisibility(View.VISIBLE);
		} else {
			customViewHolder.icon.setVisibility(View.GONE);
			customViewHolder.background.setVisibility(View.GONE);
		}

		final Photo photo = feedItemList.get(i);

		ImageManager.setImage(mContext, customViewHolder.image, photo, true, new ImageManager.OnImageLoaded() {
			@Override
			public void onSuccess(GlideDrawable resource) {

			}

			@Override
			public void onFailure(GlobalEnums.ErrorType errorType) {

			}
		});

		// Outside a camera session the tag icon is left as inflated, since the flag does not
		// change after construction.
		if (comeFromCameraSession) {
			// No tag ids, or UNSORTED as the active tag, hides the icon.
			if (photo.getTagsIds() != null && photo.getTagsIds().size() > 0) {
				final String tagId = photo.getActiveTagId();
				if (!tagId.equals(GlobalEnums.SystemTags.UNSORTED.toString())) {
					customViewHolder.iconTag.setVisibility(View.VISIBLE);
				} else {
					customViewHolder.iconTag.setVisibility(View.GONE);
				}
			} else {
				customViewHolder.iconTag.setVisibility(View.GONE);
			}
		}

		// Trash items never show the badge; otherwise it shows exactly when the photo is not
		// backed up.
		if (comeFromTrash || photo.data.backedUp) {
			customViewHolder.notBackedUp.setVisibility(View.GONE);
		} else {
			customViewHolder.notBackedUp.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * indexOf compares with Photo.equals, so this probe holding only the id finds a match only as
	 * far as that equals looks at photoId. Returns -1 when nothing matches.
	 */
	public int getIndexFromPhoto(final String photoId) {
		final Photo auxPhoto = new Photo();
		auxPhoto.photoId = photoId;
		return feedItemList.indexOf(auxPhoto);
	}

	@Override
	public int getItemCount() {
		return feedItemList.size();
	}

	public interface ClickListener {
		/**
		 * The index is the adapter position at the time of the event, -1 if the cell has no
		 * position then.
		 */
		void onClick(int index);
		void onLongClick(int index);
	}
}
