/*
 * Feeds a ViewPager with one page per photo id, showing the full photo, a loading or error state,
 * and a bar for the photo's active tag. instantiateItem inflates a page and fills it from a Photo
 * cache or a DBManager lookup, then instantiateView loads the image through ImageManager and sets
 * up the tag bar from a Tag cache or a second lookup. Both caches are keyed by id and kept for the
 * adapter's life, and setTag edits the cached Photo. A tap on a loaded image calls back to the
 * view through onViewTap, and removing a tag asks the view to retag the photo as UNSORTED.
 */
package com.galvero.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.galvero.R;
import com.galvero.data.GlobalEnums;
import com.galvero.managers.DBManager;
import com.galvero.managers.ImageManager;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.Photo;
import com.galvero.model.ddbb.Tag;
import com.galvero.utils.AnalyticsWrapper;
import com.galvero.views.IDetailView;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.senab.photoview.PhotoViewAttacher;

public class DetailPagerAdapter extends PagerAdapter implements PhotoViewAttacher.OnViewTapListener {
	private Context mContext;
	/**
	 * Photo ids in page order. getCount, addView, removeView and getPhotosIds all use this same
	 * list, which is the one passed to the constructor.
	 */
	private ArrayList<String> mPhotoIds;
	/**
	 * Tags fetched by id, kept so later pages with the same active tag skip the lookup.
	 */
	private HashMap<String, Tag> mTags;
	/**
	 * Photos fetched by id, filled on a page's first bind and read again by rebinds and by setTag.
	 */
	private HashMap<String, Photo> mPhotos;
	private DBManager mDbManager;
	/**
	 * Read only while a page is being bound: when true the tag bar stays hidden. Pages already
	 * bound are not changed by setFullScreen.
	 */
	private boolean fullScreen = false;

	private IDetailView mView;

	public DetailPagerAdapter(Context context, ArrayList<String> photoIds, IDetailView view) {
		mContext = context;
		mDbManager = new DBManager();
		mView = view;
		mPhotoIds = photoIds;
		mTags = new HashMap<>();
		mPhotos = new HashMap<>();
	}

	@Override
	public int getItemPosition(Object object) {
		// Reports the object's index when it is one of the ids, else POSITION_NONE, which makes
		// the ViewPager drop and rebuild that page after notifyDataSetChanged.
		return mPhotoIds.contains(object) ? mPhotoIds.indexOf(object) : POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup collection, final int position) {
		final View layout = LayoutInflater.from(mContext).inflate(R.layout.item_pager, collection, false);
		layout.setTag(position);

		// A cached photo is bound at once. Otherwise it is fetched, cached under its id and bound
		// in place. If the lookup fails, the page shows the deleted message.
		final String photoId = mPhotoIds.get(position);
		if (mPhotos.get(photoId) != null) {
			instantiateView(layout, mPhotos.get(photoId));
		} else {
			mDbManager.getPhotoById(photoId, new DBManager.OnPhotoCompleted() {
				@Override
				public void onSuccess(final Photo photo) {
					mPhotos.put(photoId, photo);
					instantiateView(layout, photo);
				}

				@Override
				public void onFailure(PMError error) {
					layout.findViewById(R.id.progress_bar).setVisibility(View.GONE);
					layout.findViewById(R.id.not_found).setVisibility(View.VISIBLE);
					((ImageView)layout.findViewById(R.id.not_found_image)).setImageResource(R.drawable.cant_find);
					((TextView)layout.findViewById(R.id.not_found_title)).setText(R.string.title_deleted);
					((TextView)layout.findViewById(R.id.not_found_subtitle)).setText(R.string.subtitle_deleted);
				}

			});
		}

		collection.addView(layout);
		// The page view itself is the key for this page, which isViewFromObject compares by
		// identity.
		return layout;
	}

	/**
	 * The image load and the tag lookup each finish in their own callback, so each part of the
	 * page updates when its own result arrives, in either order.
	 */
	private void instantiateView(final View layout, final Photo photo){
		final View removeFrame = layout.findViewById(R.id.layout_tag);
		final TextView tagName = (TextView) layout.findViewById(R.id.tv_tag_name);
		final ImageView removeImg = (ImageView) layout.findViewById(R.id.img_remove_tag);

		final ImageView image = (ImageView) layout.findViewById(R.id.image);
		final ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.progress_bar);

		ImageManager.setImage(mContext, image, photo, false, new ImageManager.OnImageLoaded() {
			@Override
			public void onSuccess(GlideDrawable resource) {
				progressBar.setVisibility(View.GONE);
				// Zoom and tap handling is attached only once the drawable is set; update() makes
				// the attacher recompute for the loaded image. Taps go to onViewTap.
				PhotoViewAttacher mAttacher = new PhotoViewAttacher(image);

				mAttacher.setOnViewTapListener(DetailPagerAdapter.this);
				mAttacher.update();
			}

			@Override
			public void onFailure(GlobalEnums.ErrorType errorType) {
				progressBar.setVisibility(View.GONE);

				int resource;
				int title;
				int subtitle;

				// No connection gives the alert icon and text, a photo not backed up gives the
				// no-cloud text, and any other error is shown as deleted.
				switch (errorType){
					case NO_INTERNET:
						resource = R.drawable.alert;
						title = R.string.title_no_internet;
						subtitle = R.string.subtitle_no_internet;
						break;
					case NOT_BACKED_UP:
						resource = R.drawable.cant_find;
						title = R.string.title_no_cloud;
						subtitle = R.string.subtitle_no_cloud;
						break;
					default:
						resource = R.drawable.cant_find;
						title = R.string.title_deleted;
						subtitle = R.string.subtitle_deleted;
						break;
				}

				layout.findViewById(R.id.not_found).setVisibility(View.VISIBLE);
				((ImageView)layout.findViewById(R.id.not_found_image)).setImageResource(resource);
				((TextView)layout.findViewById(R.id.not_found_title)).setText(title);
				((TextView)layout.findViewById(R.id.not_found_subtitle)).setText(subtitle);
			}
		});

		// The tag bar is only set up when the photo has at least one tag id; getActiveTagId picks
		// which one is shown.
		if (photo.getTagsIds().size() > 0) {
			final Tag tag = mTags.get(photo.getActiveTagId());
			if (tag != null){
				final String tagId = tag.tagId;
				// The UNSORTED system tag counts as no tag, so its bar stays hidden and gets no
				// remove action.
				if (!tagId.equals(GlobalEnums.SystemTags.UNSORTED.toString())) {
					tagName.setText(tag.data.name);
					removeImg.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AnalyticsWrapper.getAnalyticsWrapper(mContext).sendEvent(GlobalEnums.Category.DETAIL.getName(), GlobalEnums.Action.DETAIL_UNTAG.getName());
							// The page itself is not changed here; the view performs the retag to
							// UNSORTED.
							mView.tagPhoto(photo.photoId, GlobalEnums.SystemTags.UNSORTED.toString(), GlobalEnums.SystemTags.UNSORTED.toString(), false);
						}
					});

					// In full screen the name and listener are still set, but the bar is left
					// hidden.
					if (!fullScreen)
						removeFrame.setVisibility(View.VISIBLE);
				}
			} else {
				// Cache miss: the tag is fetched, cached under its own id, then handled as in the
				// branch above. On failure the bar stays hidden.
				mDbManager.getTagById(photo.getActiveTagId(), new DBManager.OnTagCompleted() {
					@Override
					public void onSuccess(Tag tag) {
						mTags.put(tag.tagId, tag);
						final String tagId = tag.tagId;
						if (!tagId.equals(GlobalEnums.SystemTags.UNSORTED.toString())) {
							tagName.setText(tag.data.name);
							removeImg.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									AnalyticsWrapper.getAnalyticsWrapper(mContext).sendEvent(GlobalEnums.Category.DETAIL.getName(), GlobalEnums.Action.DETAIL_UNTAG.getName());
									mView.tagPhoto(photo.photoId, GlobalEnums.SystemTags.UNSORTED.toString(), GlobalEnums.SystemTags.UNSORTED.toString(), false);
								}
							});

							if (!fullScreen)
								removeFrame.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onFailure(PMError error) {
					}
				});
			}
		}
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		// Only the view is removed; cached Photo and Tag entries stay, so a page rebuilt later
		// binds from the cache.
		collection.removeView((View) view);
	}

	@Override
	public int getCount() {
		return mPhotoIds.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	public void addView(final String photoId, int position){
		mPhotoIds.add(position, photoId);
		// Pages of existing ids report POSITION_NONE from getItemPosition unless the object is one
		// of the ids, and are then rebuilt.
		notifyDataSetChanged();
	}

	public void removeView(int position){
		mPhotoIds.remove(position);
		notifyDataSetChanged();
	}

	public ArrayList<String> getPhotosIds(){
		// Returns the adapter's own list, so changing it changes the pages without a notify.
		return mPhotoIds;
	}

	/**
	 * Replaces the cached photo's tag map with one holding only tagId mapped to true, so later
	 * binds read just that tag. The photo at that position must already be in the cache.
	 */
	public void setTag (final int position, final String tagId) {
		final Photo photo = mPhotos.get(mPhotoIds.get(position));
		photo.setTagsIds(new HashMap<String, Boolean>());
		photo.getTagsIds().put(tagId, true);
	}

	@Override
	public void onViewTap(View view, float x, float y) {
		// Ignored when no view was given.
		if (mView != null) {
			mView.showOnlyPhoto();
		}
	}

	public void setFullScreen(final boolean isFullScreen){
		this.fullScreen = isFullScreen;
	}

}
