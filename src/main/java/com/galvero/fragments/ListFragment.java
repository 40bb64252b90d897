/*
 * Shows the user's photo groups as a vertical list of rows. The rows can be grouped by tag,
 * location or date, using the sort option saved in GalveRoPreferences. ListPresenter loads the
 * data and calls back into the populate, add, update and remove methods declared by IListView. As
 * the list scrolls, the current row shrinks and the row below it grows, tracked through a moving
 * pixel window (mIndex, mMinThreshold, mMaxThreshold). A long press on a user tag locks the UI to
 * show delete and edit actions. The toolbar offers camera, search, settings, a trash badge and a
 * bottom sheet for changing the grouping.
 */
package com.galvero.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.galvero.GalveRo;
import com.galvero.R;
import com.galvero.data.GlobalEnums;
import com.galvero.data.GalveRoPreferences;
import com.galvero.eventbus.EndImportEvent;
import com.galvero.eventbus.EndTagging;
import com.galvero.eventbus.SwitchEvent;
import com.galvero.fragments.settings.SettingsFragment;
import com.galvero.managers.DBManager;
import com.galvero.managers.ImageManager;
import com.galvero.managers.ScreenManager;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.PMDate;
import com.galvero.model.ddbb.PMLocation;
import com.galvero.model.ddbb.Photo;
import com.galvero.model.ddbb.Tag;
import com.galvero.presenters.ListPresenter;
import com.galvero.services.ServiceManager;
import com.galvero.utils.AnalyticsWrapper;
import com.galvero.utils.Logger;
import com.galvero.utils.MathUtils;
import com.galvero.views.IListView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ListFragment extends BackupBaseFragment implements IListView
{
    private static final String TAG = "ListFragment";

    /**
     * Badge text on the trash action view; it stays null until onCreateOptionsMenu has inflated
     * the menu.
     */
    private TextView mDeletedCounter;
    private LinearLayout mTagsContainer;
    /**
     * Row that was long-pressed most recently; setLockedUI shows or hides its tag_selected marker.
     */
    private View mTagLocked;
    private ListPresenter mPresenter;
    /**
     * While true, the toolbar is hidden and the next tap or scroll only clears the lock instead of
     * navigating.
     */
    private boolean mIsUILocked = false;

    private Toolbar mToolbar;

    private ScrollView mScrollView;
    private ProgressBar progressBar;
    private ViewTreeObserver.OnScrollChangedListener mScrollChangeListener;
    /**
     * Child index of the row that is currently expanded in mTagsContainer; the scroll listener
     * moves it up and down by one.
     */
    private int mIndex = 0;

    /**
     * Pixel length of scrolling over which one row hands its expanded state to the next; it is set
     * once in onCreate and never changes.
     */
    private int mThreshold;
    /**
     * Upper and lower scroll offsets of the window that belongs to mIndex; row mIndex shrinks
     * while scrollY moves from mMinThreshold to mMaxThreshold.
     */
    private int mMaxThreshold;
    private int mMinThreshold;

    /**
     * Expanded and collapsed row heights in pixels, read from the max and min row dimens.
     */
    private int maxPixels;
    private int minPixels;

    /**
     * Alpha of a row's background overlay: minOpacity on the expanded row and maxOpacity on
     * collapsed rows.
     */
    private float minOpacity = 0.2f;
    private float maxOpacity = 0.8f;

    private BottomSheetDialog mBottomSheetDialog;
    /**
     * Values stored through GalveRoPreferences.setSortingOption; onStart, updateList and the
     * bottom sheet all switch on them.
     */
    private static final int SORT_BY_TAG = 0;
    private static final int SORT_BY_LOCATION = 1;
    private static final int SORT_BY_DATE = 2;

    /**
     * Last deleted-photo count received, kept so the badge can be filled when the menu is created
     * later.
     */
    private int totalDeletedPhotos = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        AnalyticsWrapper.getAnalyticsWrapper(getActivity()).
                sendView(GlobalEnums.Screen.TAGLIST_SCREEN.getName());

        // The window starts as [0, collapsed row height] and the step equals that height. For
        // example, with a 60 px collapsed row, row 0 shrinks over scrollY 0..60, row 1 over
        // 60..120, and so on.
        mMaxThreshold = (int) getResources().getDimension(R.dimen.height_min_row_list);
        mMinThreshold = 0;
        mThreshold = mMaxThreshold - mMinThreshold;
        minPixels = (int) getResources().getDimension(R.dimen.height_min_row_list);
        maxPixels = (int) getResources().getDimension(R.dimen.height_max_row_list);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        // The camera icon is the navigation button; onOptionsItemSelected handles it as
        // android.R.id.home.
        super.generalSetUpToolbar(view).setNavigationIcon(R.drawable.camera_icon);

        mTagsContainer = (LinearLayout) view.findViewById(R.id.tags_container);
        mScrollView = (ScrollView) view.findViewById(R.id.scroll);
        // The presenter is created before any data is requested; onStart then asks it to load
        // rows, and it reports back through the IListView methods of this fragment.
        mPresenter = new ListPresenter(getActivity(), this);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // The bottom padding equals the on-screen navigation bar height, so that the last content
        // is not hidden behind a soft navigation bar.
        mScrollView.setPadding(0, 0, 0, getNavBarHeight(getActivity()));
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);

        // The progress bar stays visible until a populate method or setTagBackground hides it.
        showWaitingDialog();
        initModalBottomsheet();
        return view;
    }

    /**
     * Returns 0 when the device reports a permanent menu key or a hardware back key, and also when
     * the system dimen is not found (getIdentifier returns 0). Otherwise it reads the platform's
     * navigation bar dimen for the current orientation. In landscape, tablets use the landscape
     * height and phones use the bar width, because the bar moves to the side there.
     */
    public int getNavBarHeight(Context c)
    {
        int result = 0;
        boolean hasMenuKey = ViewConfiguration.get(c).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        if (!hasMenuKey && !hasBackKey) {
            Resources resources = getActivity().getResources();
            int orientation = this.getResources().getConfiguration().orientation;
            int resourceId;
            if (isTablet(c))
            {
                resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
            }
            else
            {
                resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android" );
            }

            // A resource id of 0 means that the name did not resolve, so the result stays 0.
            if (resourceId > 0) {
                result = this.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;

    }
    /**
     * The screenLayout size bits at LARGE or above (large or xlarge) count as a tablet.
     */
    private boolean isTablet(Context c)
    {
        return (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

    }


    /**
     * The listener is built only once and reused. onStart adds it each time and onStop removes it,
     * so there is never more than one registration on the observer.
     */
    private void setupScrollView()
    {
        if(mScrollChangeListener == null)
        {
            mScrollChangeListener = new ViewTreeObserver.OnScrollChangedListener()
            {
                @Override
                public void onScrollChanged()
                {
                    // Any scroll cancels a long-press lock, before the row sizes are updated.
                    if(mIsUILocked)
                    {
                        setLockedUI(false);
                    }

                    int scrollY = mScrollView.getScrollY();
                    Logger.debug("onScrollChanged scrollY: " + scrollY);
                    Logger.debug("onScrollChanged index: " + mIndex);

                    // Rows are only resized while scrollY lies between 0 and the bound the
                    // presenter derives from mThreshold.
                    if (scrollY >= 0 && scrollY <= mPresenter.getMaxScrollablePixels(mThreshold))
                    {
                        // Inside the current window, the offset 0..mThreshold drives both the
                        // outgoing row mIndex and the incoming row mIndex+1. getChildAt returns
                        // null past the end, and the helpers ignore null.
                        if(scrollY >= mMinThreshold && scrollY <= mMaxThreshold)
                        {
                            scaleRowDown(mTagsContainer.getChildAt(mIndex), scrollY - mMinThreshold);
                            scaleRowUp(mTagsContainer.getChildAt(mIndex + 1), scrollY - mMinThreshold);
                        }
                        else if(scrollY > mMaxThreshold)
                        {
                            for(int i = 0; i <= mIndex; i ++)
                            {
                                setHeight(mTagsContainer.getChildAt(i), minPixels);
                                setTagOpacity(mTagsContainer.getChildAt(i), maxOpacity);
                            }
                            setHeight(mTagsContainer.getChildAt(mIndex + 1), maxPixels);
                            mIndex ++;
                            mMinThreshold = mMaxThreshold;
                            mMaxThreshold = mThreshold * (mIndex + 1);
                            Logger.debug("onScrollChanged new thresholds - min: " + mMinThreshold + " max: " + mMaxThreshold);
                        }
                        else if(mIndex + 1 < mTagsContainer.getChildCount())
                        {
                            setTagOpacity(mTagsContainer.getChildAt(mIndex + 1), maxOpacity);

                            setTextSize((TextView) mTagsContainer.getChildAt(mIndex + 1).findViewById(R.id.tag_title), 16);
                            setTextOpacity((TextView) mTagsContainer.getChildAt(mIndex + 1).findViewById(R.id.tag_subtitle), 0);

                            setHeight(mTagsContainer.getChildAt(mIndex), maxPixels);
                            setHeight(mTagsContainer.getChildAt(mIndex + 1), minPixels);
                            mIndex --;
                            mMaxThreshold = mMinThreshold;
                            mMinThreshold = mThreshold * (mIndex);

                            Logger.debug("onScrollChanged new thresholds - min: " + mMinThreshold + " max: " + mMaxThreshold);
                        }
                    }
                }
            };
        }
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(mScrollChangeListener);
        Logger.debug("ListFragment: setupScrollView");
    }

    /**
     * Rebuilds the whole container from the presenter's tags. The first row uses the expanded
     * layout and all others start collapsed. A filler view is added last. A null list, or a
     * fragment that is not attached, leaves the container untouched.
     */
    @Override
    public void populateTagList(ArrayList<Tag> tags)
    {
        if(isAdded() && tags != null)
        {
            mTagsContainer.removeAllViews();
            // Row 0 is expanded again below, so the scroll window starts again at row 0.
            mIndex = 0;
            mMinThreshold = 0;
            mMaxThreshold = mThreshold;

            boolean isFirst = true;
            for (final Tag tag : tags)
            {
                View view;
                if(isFirst)
                {
                    // Row 0 gets the expanded state: a visible subtitle, the lighter overlay and
                    // the full height. The other rows match what the scroll listener gives a
                    // collapsed row.
                    view = getActivity().getLayoutInflater().inflate(R.layout.row_tag_one, mTagsContainer, false);

                    view.findViewById(R.id.tag_subtitle).setAlpha(1);
                    view.findViewById(R.id.background).setAlpha(minOpacity);
                    isFirst = false;
                    setHeight(view, maxPixels);
                }
                else
                {
                    view = getActivity().getLayoutInflater().inflate(R.layout.row_tag, mTagsContainer, false);
                    view.findViewById(R.id.tag_subtitle).setAlpha(0);
                    view.findViewById(R.id.background).setAlpha(maxOpacity);

                    setHeight(view, minPixels);
                }

                final TextView title = (TextView) view.findViewById(R.id.tag_title);

                // The built-in UNSORTED tag stores a fixed name, which is replaced here by the
                // localized label.
                if(GlobalEnums.SystemTags.UNSORTED.toString().equals(tag.data.name))
                {
                    title.setText(getString(R.string.unsorted_name));
                }
                else
                {
                    title.setText(tag.data.name);
                }

                final TextView subtitle = (TextView) view.findViewById(R.id.tag_subtitle);
                // The plural form is chosen from the photo count, and the same count is passed as
                // the format argument.
                String photoCounter = getResources().getQuantityString(R.plurals.list_view_photo_counter, tag.getPhotos().size(), tag.getPhotos().size());
                subtitle.setText(photoCounter);
                setTagBackground(view, tag);

                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // While locked, a tap only unlocks and does not navigate.
                        if(mIsUILocked)
                        {
                            setLockedUI(false);
                        }
                        else
                        {
                            if(tag.tagId.equals(GlobalEnums.SystemTags.UNSORTED.toString()))
                            {
                                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).
                                        sendEvent(GlobalEnums.Category.TAGS_LIST.getName(), GlobalEnums.Action.HOME_STACK.getName());
                                // The unsorted stack is opened with a new Tag that carries only
                                // the UNSORTED id, not the tag from the list.
                                Tag tag = new Tag();
                                tag.tagId = GlobalEnums.SystemTags.UNSORTED.toString();
                                ScreenManager.navigateToFragment(getActivity(), StackFragment.newInstance(tag));
                            }
                            else
                            {
                                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).
                                        sendEvent(GlobalEnums.Category.TAGS_LIST.getName(), GlobalEnums.Action.HOME_TAG.getName());
                                ScreenManager.navigateToFragment(getActivity(), GridFragment.newInstance(null, tag, false, true, null));
                            }
                        }
                    }
                });
                // Only user tags get the long-press actions, so the UNSORTED tag can be neither
                // deleted nor edited from here.
                if(!tag.tagId.equals(GlobalEnums.SystemTags.UNSORTED.toString()))
                {
                    view.setOnLongClickListener(new View.OnLongClickListener()
                    {
                        @Override
                        public boolean onLongClick(View view)
                        {
                            // Only one row can be locked at a time; the marker on the row selected
                            // before is cleared first.
                            if(mTagLocked != null)
                            {
                                mTagLocked.findViewById(R.id.tag_selected).setVisibility(View.GONE);
                            }

                            mTagLocked = view;
                            setLockedUI(true);
                            view.findViewById(R.id.tag_selected).setVisibility(View.VISIBLE);

                            // The delete and edit listeners are attached at long-press time, so
                            // the buttons only act after a row has been selected.
                            view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                                            .setTitle(getString(R.string.title_delete))
                                            .setMessage(getString(R.string.msg_delete))
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    GalveRo.getDialogManager().showWaitingDialog(getActivity());
                                                    // Confirming moves the tag's photos to UNSORTED
                                                    // through the presenter while the dialog manager's
                                                    // waiting dialog is shown. The EndTagging handler
                                                    // below then calls deleteTag and unlocks the UI.
                                                    mPresenter.tagPhotosWithUnsorted(tag.tagId);
                                                }
                                            })
                                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).
                                                            sendEvent(GlobalEnums.Category.TAG_GRID.getName(), GlobalEnums.Action.TAG_CANCELDEL.getName());
                                                    setLockedUI(false);
                                                }
                                            })
                                            .show();
                                }
                            });
                            view.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // The edit path opens the same GridFragment as a normal tap,
                                    // but with the third argument set to true.
                                    ScreenManager.navigateToFragment(getActivity(), GridFragment.newInstance(null, tag, true, true, null));
                                }
                            });

                            return true;
                        }
                    });
                }
                mTagsContainer.addView(view);
            }


            // The empty-state view is shown only when the tag list itself is empty; the filler
            // view added below does not count.
            if(tags.size() == 0)
                getView().findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            else
                getView().findViewById(R.id.empty_view).setVisibility(View.GONE);

            // The filler view is screen height minus one expanded row tall, which gives the
            // container room to scroll the last real row up. Because it is always the last child,
            // removeTag treats a child count of 1 as empty, and scaleRowUp never grows it.
            View emptyView = new View(getActivity());
            emptyView.setMinimumHeight(GalveRo.getmScreenHeight() - (int) getResources().getDimension(R.dimen.height_max_row_list));
            emptyView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(mIsUILocked)
                    {
                        setLockedUI(false);
                    }
                }
            });
            // The progress bar is hidden once all rows have been built, even if background images
            // are still loading.
            hideWaitingDialog();
            mTagsContainer.addView(emptyView);
        }
    }

    /**
     * Builds date rows the same way as populateTagList, but without lock or long-press handling.
     * The first photo of each date is used as the row background.
     */
    @Override
    public void populateDatesList(ArrayList<PMDate> dates)
    {
        if(isAdded())
        {
            mTagsContainer.removeAllViews();
            // Row 0 is expanded again below, so the scroll window starts again at row 0.
            mIndex = 0;
            mMinThreshold = 0;
            mMaxThreshold = mThreshold;

            boolean isFirst = true;
            for (final PMDate date : dates)
            {
                View view;
                if(isFirst)
                {
                    view = getActivity().getLayoutInflater().inflate(R.layout.row_tag_one, mTagsContainer, false);

                    view.findViewById(R.id.tag_subtitle).setAlpha(1);
                    view.findViewById(R.id.background).setAlpha(minOpacity);
                    isFirst = false;
                    setHeight(view, maxPixels);
                }
                else
                {
                    view = getActivity().getLayoutInflater().inflate(R.layout.row_tag, mTagsContainer, false);
                    view.findViewById(R.id.tag_subtitle).setAlpha(0);
                    view.findViewById(R.id.background).setAlpha(maxOpacity);

                    setHeight(view, minPixels);
                }

                final TextView title = (TextView) view.findViewById(R.id.tag_title);



                    // The date's toString value is used both as the row title and as the title
                    // passed to the grid.
                    title.setText(date.toString());



                final TextView subtitle = (TextView) view.findViewById(R.id.tag_subtitle);
                String photoCounter = getResources().getQuantityString(R.plurals.list_view_photo_counter, date.photos.size(), date.photos.size());
                subtitle.setText(photoCounter);

                setImageBackground(view, date.getPhotosInArray().get(0));

                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // A tap opens a grid of this date's photos directly, with no tag (null).
                        ScreenManager.navigateToFragment(getActivity(),
                                GridFragment.newInstance(date.toString(), null, false, true, date.photos));
                    }
                });

                mTagsContainer.addView(view);
            }

            View emptyView = new View(getActivity());
            emptyView.setMinimumHeight(GalveRo.getmScreenHeight() - (int) getResources().getDimension(R.dimen.height_max_row_list));
            emptyView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(mIsUILocked)
                    {
                        setLockedUI(false);
                    }
                }
            });

            hideWaitingDialog();
            mTagsContainer.addView(emptyView);
        }
    }

    /**
     * Builds location rows in the same way as populateDatesList. Locations with no photos are
     * skipped, so the first shown row, not the first location, becomes the expanded row.
     */
    @Override
    public void populateLocationsList(ArrayList<PMLocation> locations)
    {
        if(isAdded())
        {
            mTagsContainer.removeAllViews();
            // Row 0 is expanded again below, so the scroll window starts again at row 0.
            mIndex = 0;
            mMinThreshold = 0;
            mMaxThreshold = mThreshold;

            boolean isFirst = true;
            for (final PMLocation location : locations)
            {
                // This check also keeps get(0) below safe, because only locations with at least
                // one photo are used.
                if(location.getPhotosInArray().size() >= 1)
                {
                    View view;
                    if (isFirst) {
                        view = getActivity().getLayoutInflater().inflate(R.layout.row_tag_one, mTagsContainer, false);

                        view.findViewById(R.id.tag_subtitle).setAlpha(1);
                        view.findViewById(R.id.background).setAlpha(minOpacity);
                        isFirst = false;
                        setHeight(view, maxPixels);
                    } else {
                        view = getActivity().getLayoutInflater().inflate(R.layout.row_tag, mTagsContainer, false);
                        view.findViewById(R.id.tag_subtitle).setAlpha(0);
                        view.findViewById(R.id.background).setAlpha(maxOpacity);

                        setHeight(view, minPixels);
                    }

                    final TextView title = (TextView) view.findViewById(R.id.tag_title);

                    title.setText(location.toString());

                    final TextView subtitle = (TextView) view.findViewById(R.id.tag_subtitle);
                    String photoCounter = getResources().getQuantityString(R.plurals.list_view_photo_counter, location.photos.size(), location.photos.size());
                    subtitle.setText(photoCounter);

                    setImageBackground(view, location.getPhotosInArray().get(0));

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ScreenManager.navigateToFragment(getActivity(),
                                    GridFragment.newInstance(location.toString(), null, false, true, location.photos));
                        }
                    });

                    mTagsContainer.addView(view);
                }
            }

            View emptyView = new View(getActivity());
            emptyView.setMinimumHeight(GalveRo.getmScreenHeight() - (int) getResources().getDimension(R.dimen.height_max_row_list));
            emptyView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(mIsUILocked)
                    {
                        setLockedUI(false);
                    }
                }
            });

            hideWaitingDialog();
            mTagsContainer.addView(emptyView);
        }
    }

    /**
     * Applies the lock state to both the selected row's marker and the toolbar. mTagLocked may be
     * null, for example when the lock is cleared before any long press.
     */
    private void setLockedUI(boolean isLocked)
    {
        mIsUILocked = isLocked;
        if(mIsUILocked)
        {
            if (mTagLocked != null)
            {
                mTagLocked.findViewById(R.id.tag_selected).setVisibility(View.VISIBLE);
            }
            mToolbar.setVisibility(View.GONE);
        }
        else
        {
            if (mTagLocked != null)
            {
                mTagLocked.findViewById(R.id.tag_selected).setVisibility(View.GONE);
            }
            mToolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the title, count and background of the row at child position index. An index with
     * no child is ignored.
     */
    @Override
    public void updateTag(int index, Tag tag)
    {
        if(isAdded() && tag != null)
        {
            View tagView = mTagsContainer.getChildAt(index);

            if(tagView != null)
            {
                TextView title = (TextView) tagView.findViewById(R.id.tag_title);
                if(tag.data.name.equals(GlobalEnums.SystemTags.UNSORTED.toString()))
                {
                    title.setText(getResources().getString(R.string.unsorted_name));
                }
                else
                {
                    title.setText(tag.data.name);
                }
                TextView subtitle = (TextView) tagView.findViewById(R.id.tag_subtitle);
                subtitle.setText(getResources().getQuantityString(R.plurals.list_view_photo_counter, tag.getPhotos().size(), tag.getPhotos().size()));

                setTagBackground(tagView, tag);
            }
        }
    }

    /**
     * Inserts a new collapsed row at child position index and hides the empty-state view. A null
     * tag still hides the empty view, but adds no row.
     */
    @Override
    public void addTag(int index, Tag tag)
    {
        if(isAdded())
        {
            if(tag != null)
            {
                View tagView = getActivity().getLayoutInflater().inflate(R.layout.row_tag, mTagsContainer, false);

                // Inflating with attachToRoot false gives the row layout params from the
                // container, which setHeight needs.
                if(tagView == null) return;
                tagView.findViewById(R.id.tag_subtitle).setAlpha(0);
                tagView.findViewById(R.id.background).setAlpha(maxOpacity);
                setHeight(tagView, minPixels);

                TextView title = (TextView) tagView.findViewById(R.id.tag_title);

                if(tag.data.name.equals(GlobalEnums.SystemTags.UNSORTED.toString()))
                {
                    title.setText(getResources().getString(R.string.unsorted_name));
                }
                else
                {
                    title.setText(tag.data.name);
                }

                TextView subtitle = (TextView) tagView.findViewById(R.id.tag_subtitle);
                subtitle.setText(getResources().getQuantityString(R.plurals.list_view_photo_counter, tag.getPhotos().size(), tag.getPhotos().size()));

                setTagBackground(tagView, tag);

                mTagsContainer.addView(tagView, index);
                mTagsContainer.invalidate();
            }
            getView().findViewById(R.id.empty_view).setVisibility(View.GONE);
        }
    }

    /**
     * Removes the row at child position index if it exists. When only the filler view is left, it
     * shows the empty-state view and resets the deleted-photo badge to 0.
     */
    @Override
    public void removeTag(int index)
    {
        if(isAdded())
        {
            if (index >= 0 && index < mTagsContainer.getChildCount())
            {
                mTagsContainer.removeViewAt(index);
            }

            if(mTagsContainer.getChildCount() <= 1)
            {
                getView().findViewById(R.id.empty_view).setVisibility(View.VISIBLE);

                totalDeletedPhotos = 0;
                mDeletedCounter.setText(String.valueOf(totalDeletedPhotos));
            }
        }
    }


    /**
     * Chooses the background in this order: the tag's cover photo through the presenter, then its
     * latest photo through DBManager. A tag with neither only hides the progress bar.
     */
    private void setTagBackground(final View view, Tag tag)
    {
        if(tag.data.cover != null && !tag.data.cover.isEmpty())
        {
            getPhoto(view, tag.data.cover);
        }
        else if(tag.getPhotos().size() > 0)
        {
            setImageBackground(view, tag.getLatestPhotoId());
        }
        else
        {
            hideWaitingDialog();
        }
    }

    /**
     * Looks up the photo by id and loads it into the row's image view. The result is dropped if
     * the fragment has been detached by the time the lookup returns. Failures leave the image
     * unchanged.
     */
    private void setImageBackground(final View view, String photoId)
    {
        DBManager dbm = new DBManager();
        dbm.getPhotoById(photoId, new DBManager.OnPhotoCompleted()
        {
            @Override
            public void onSuccess(final Photo photo)
            {
                if (isAdded())
                {
                    ImageManager.setImage(getActivity(), (ImageView) view.findViewById(R.id.image), photo, false, new ImageManager.OnImageLoaded()
                    {
                        @Override
                        public void onSuccess(GlideDrawable result)
                        {

                        }

                        @Override
                        public void onFailure(GlobalEnums.ErrorType errorType)
                        {

                        }
                    });
                }
            }

            @Override
            public void onFailure(PMError error)
            {

            }
        });
    }

    /**
     * Loads the cover through the presenter and shows its mini thumbnail by internalId. A null
     * photo or a detached fragment skips the image.
     */
    private void getPhoto(final View view, String photoId)
    {
        mPresenter.getPhotoById(photoId, new DBManager.OnPhotoCompleted()
        {
            @Override
            public void onSuccess(final Photo photo)
            {
                if (isAdded() && photo != null)
                {
                    ImageManager.getMiniThumbnail(getActivity(), photo.data.internalId, (ImageView) view.findViewById(R.id.image));
                }
            }
            @Override
            public void onFailure(PMError error)
            {
            }
        });
    }

    /**
     * Grows the incoming row from the collapsed height by an amount derived from the scroll
     * offset. The row is skipped when mIndex+1 is the filler view, which is the last child.
     */
    private void scaleRowUp(View view, int dp)
    {
        if(view != null && mIndex + 1 < mTagsContainer.getChildCount() - 1)
        {
            // The offset is passed to MathUtils.getScaledValue with the bounds 0..minPixels and
            // 0..180. The result is treated as dp and converted to pixels before it is added to
            // the collapsed height.
            int newDp = (int) MathUtils.getScaledValue(0, minPixels, 0, 180, dp);

            int height = (int) getResources().getDimension(R.dimen.height_min_row_list) + convertDpInPx(newDp);

            setHeight(view, height);
            adaptViewUp(view, dp);
        }
    }

    /**
     * Shrinks the outgoing row from the expanded height by the same derived amount that scaleRowUp
     * adds.
     */
    private void scaleRowDown(View view, int dp)
    {
        if(view != null)
        {
            int newDp = (int) MathUtils.getScaledValue(0, minPixels, 0, 180, dp);

            int height = (int) getResources().getDimension(R.dimen.height_max_row_list) - convertDpInPx(newDp);

            // A non-positive height is never written, so a row cannot collapse to nothing or
            // below.
            if(height > 0)
            {
                setHeight(view, height);
            }
            adaptViewDown(view, dp);
        }
    }

    /**
     * Sets title size (16..28 sp), subtitle alpha (0..1) and overlay alpha
     * (minOpacity..maxOpacity) for the outgoing row from the offset. The title and subtitle bounds
     * are given in the reverse order to adaptViewUp's, so the two rows use mirrored arguments.
     */
    private void adaptViewDown(View view, float dp)
    {
        TextView tagTitle          = (TextView) view.findViewById(R.id.tag_title);
        TextView tagSubtitle     = (TextView) view.findViewById(R.id.tag_subtitle);
        View tagBackground     =  view.findViewById(R.id.background);

        // The views are checked so that a row without these ids, such as the filler view, is left
        // alone.
        if(tagTitle != null && tagSubtitle != null && tagBackground != null)
        {
            float textSize = MathUtils.getScaledValue(mThreshold, 0, 16, 28, dp);
            tagTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

            float alphaSubtitle = MathUtils.getScaledValue(mThreshold, 0, 0, 1, dp);
            tagSubtitle.setAlpha(alphaSubtitle);

            float alphaBackground = MathUtils.getScaledValue(0, mThreshold, minOpacity, maxOpacity, dp);
            tagBackground.setAlpha(alphaBackground);

            Logger.debug("adaptViewDown dp: " + dp);
            Logger.debug("adaptViewDown textSize: " + textSize);
            Logger.debug("adaptViewDown alphaBackground: " + alphaBackground);
            Logger.debug("adaptViewDown alphaSubtitle: " + alphaSubtitle);
        }
    }

    /**
     * Sets the same three properties as adaptViewDown for the incoming row, with the offset bounds
     * in the opposite order.
     */
    private void adaptViewUp(View view, float dp)
    {
        TextView tagTitle          = (TextView) view.findViewById(R.id.tag_title);
        TextView tagSubtitle     = (TextView) view.findViewById(R.id.tag_subtitle);
        View tagBackground     =  view.findViewById(R.id.background);

        if(tagTitle != null && tagSubtitle != null && tagBackground != null)
        {
            float textSize = MathUtils.getScaledValue(0, mThreshold, 16, 28, dp);
            tagTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

            float alphaSubtitle = MathUtils.getScaledValue(0, mThreshold, 0, 1, dp);
            tagSubtitle.setAlpha(alphaSubtitle);

            float alphaBackground = MathUtils.getScaledValue(mThreshold, 0, minOpacity, maxOpacity, dp);
            tagBackground.findViewById(R.id.background).setAlpha(alphaBackground);

            Logger.debug("adaptViewUp dp: " + dp);
            Logger.debug("adaptViewUp textSize: " + textSize);
            Logger.debug("adaptViewUp alphaBackground: " + alphaBackground);
            Logger.debug("adaptViewUp alphaSubtitle: " + alphaSubtitle);
        }
    }

    /**
     * Writes the height into the existing layout params; a null view, such as a child index past
     * the end, is ignored.
     */
    private void setHeight(View view, int height)
    {
        if(view != null)
        {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    private void setTextOpacity(TextView txt, float alpha)
    {
        if(txt != null)
        {
            txt.setAlpha(alpha);
        }
    }

    private void setTagOpacity(View view, float alpha)
    {
        if(view != null)
        {
            view.setAlpha(alpha);
        }
    }

    private void setTextSize(TextView txt, int size)
    {
        if(txt != null)
        {
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
    }

    /**
     * Converts dp to pixels with the current display density, truncating to an int.
     */
    private int convertDpInPx(int dp)
    {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * The count is stored before the attachment check, so a call that arrives before the menu
     * exists is applied later by onCreateOptionsMenu.
     */
    @Override
    public void updateDeletedCounter(int count)
    {
        totalDeletedPhotos = count;
        if(isAdded() && mDeletedCounter != null)
        {
            ViewGroup.LayoutParams param = mDeletedCounter.getLayoutParams();
            // Counts of four digits or more get smaller text in a larger badge. For example, 1000
            // gives 9 sp text in a side_large square, while 999 gives 10 sp in a side_small
            // square.
            if (totalDeletedPhotos > 999) {
                mDeletedCounter.setTextSize(9);
                param.width = (int) getResources().getDimension(R.dimen.side_large);
                param.height = (int) getResources().getDimension(R.dimen.side_large);
                mDeletedCounter.setLayoutParams(param);
            } else {
                mDeletedCounter.setTextSize(10);
                param.width = (int) getResources().getDimension(R.dimen.side_small);
                param.height = (int) getResources().getDimension(R.dimen.side_small);
                mDeletedCounter.setLayoutParams(param);
            }
            mDeletedCounter.setVisibility(View.VISIBLE);
            mDeletedCounter.setText(String.valueOf(count));
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The list only supports portrait, so the orientation is forced each time the fragment
        // resumes.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The progress dialog is closed unless the gallery import service is still running; in
        // that case EndImportEvent closes it later.
        if(!ServiceManager.isServiceRunning(getActivity(), "ImportGalleryService"))
        {
            GalveRo.getDialogManager().hideProgressDialog();
        }
    }

    @Override
    public void onStart()
    {
        // Registration here is paired with the unregister in onStop. greenrobot EventBus throws if
        // the same subscriber is registered twice.
        super.onStart();
        EventBus.getDefault().register(this);
        int sortingOption = GalveRoPreferences.getSortingOption(getActivity());
        // Location and date modes also refresh the trash badge here. An unknown value loads
        // nothing, although the bottom sheet marks the tag option in that case.
        switch (sortingOption) {
            case SORT_BY_TAG : mPresenter.observeTags();
                break;
            case SORT_BY_LOCATION : mPresenter.getLocations();
                mPresenter.updateTrashBin();
                break;
            case SORT_BY_DATE : mPresenter.getDates();
                mPresenter.updateTrashBin();
                break;
            default: break;
        }

        // The scroll listener is attached after the load request, and it is attached again every
        // time the fragment starts.
        setupScrollView();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // The rows are dropped and the presenter callbacks removed, so that no view updates arrive
        // while stopped; onStart rebuilds the list.
        mTagsContainer.removeAllViews();
        mPresenter.removeCallbacks();
        mScrollView.getViewTreeObserver().removeOnScrollChangedListener(mScrollChangeListener);

        Logger.debug("ListFragment : remove - setupScrollView");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EndImportEvent event)
    {
        Logger.debug("ListFragment EndImportEvent");
        GalveRo.getDialogManager().hideProgressDialog();
    }

    /**
     * Runs on the main thread after a tagging operation ends: the presenter deletes the tag and
     * the long-press lock is cleared.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EndTagging event)
    {
        mPresenter.deleteTag();
        setLockedUI(false);
    }

    @Override
    public void showWaitingDialog()
    {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideWaitingDialog()
    {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is cleared before inflating, so that no items remain from menus inflated
        // earlier.
        menu.clear();
        inflater.inflate(R.menu.menu_list, menu);

        MenuItem item = menu.findItem(R.id.action_trash);

        // The trash item uses a custom action view to show a count badge. Clicks land on that
        // view, so its own listener handles navigation instead of onOptionsItemSelected.
        MenuItemCompat.setActionView(item, R.layout.badge_trash);
        RelativeLayout notifCount = (RelativeLayout) MenuItemCompat.getActionView(item);

        notifCount.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).
                        sendEvent(GlobalEnums.Category.TAGS_LIST.getName(), GlobalEnums.Action.HOME_TRASH.getName());
                ScreenManager.navigateToFragment(getActivity(), new TrashFragment());
            }
        });

        mDeletedCounter = (TextView) notifCount.findViewById(R.id.actionbar_notifcation_textview);
        // The count stored before the menu existed is now applied to the badge.
        updateDeletedCounter(totalDeletedPhotos);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home :
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).
                        sendEvent(GlobalEnums.Category.TAGS_LIST.getName(), GlobalEnums.Action.HOME_CAM.getName());
                // The navigation button posts a page switch to the camera instead of navigating
                // back.
                EventBus.getDefault().post(new SwitchEvent(HomeFragment.PAGE_CAMERA));
                return true;
            case R.id.action_search :
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).
                        sendEvent(GlobalEnums.Category.TAGS_LIST.getName(), GlobalEnums.Action.HOME_SEARCH.getName());
                ScreenManager.navigateToFragment(getActivity(), new SearchFragment());
                return true;
            case R.id.action_settings :
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).
                        sendEvent(GlobalEnums.Category.TAGS_LIST.getName(), GlobalEnums.Action.HOME_SET.getName());
                ScreenManager.navigateToFragment(getActivity(), new SettingsFragment());
                return true;
            case R.id.action_sort:
                // The bottom sheet is set to expanded before show, so the whole sheet opens at
                // once.
                View bottomSheetInternal = mBottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior.from(bottomSheetInternal).setState(BottomSheetBehavior.STATE_EXPANDED);
                mBottomSheetDialog.show();
                return true;
            default :
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Builds the sort sheet once per view creation and marks the saved option. Each option updates
     * the marks, dismisses the sheet, asks the presenter to reload, and then saves the choice.
     * Unknown saved values are marked as tag sorting.
     */
    private void initModalBottomsheet() {
        View modalbottomsheet = getActivity().getLayoutInflater().inflate(R.layout.modal_bottomsheet, null);
        //  initialize our dialog
        mBottomSheetDialog = new BottomSheetDialog(getActivity());
        mBottomSheetDialog.setContentView(modalbottomsheet);
        mBottomSheetDialog.setCanceledOnTouchOutside(true);
        mBottomSheetDialog.setCancelable(true);

        final TextView btnTag = (TextView) modalbottomsheet.findViewById(R.id.order_tag);
        final TextView btnLocation = (TextView) modalbottomsheet.findViewById(R.id.order_location);
        final TextView btnDate = (TextView) modalbottomsheet.findViewById(R.id.order_date);
        int sortingOption = GalveRoPreferences.getSortingOption(getActivity());
        switch (sortingOption) {
            case SORT_BY_TAG : setSelected(btnTag, true);
                break;
            case SORT_BY_LOCATION : setSelected(btnLocation, true);
                break;
            case SORT_BY_DATE : setSelected(btnDate, true);
                break;
            default: setSelected(btnTag, true);
                break;

        }
        btnTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected(btnTag, true);
                setSelected(btnLocation, false);
                setSelected(btnDate, false);
                mBottomSheetDialog.dismiss();
                mPresenter.observeTags();
                GalveRoPreferences.setSortingOption(getActivity(), SORT_BY_TAG);
            }
        });
        btnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected(btnTag, false);
                setSelected(btnLocation, true);
                setSelected(btnDate, false);
                mBottomSheetDialog.dismiss();
                mPresenter.getLocations();
                GalveRoPreferences.setSortingOption(getActivity(), SORT_BY_LOCATION);
            }
        });
        btnDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected(btnTag, false);
                setSelected(btnLocation, false);
                setSelected(btnDate, true);
                mBottomSheetDialog.dismiss();
                mPresenter.getDates();
                GalveRoPreferences.setSortingOption(getActivity(), SORT_BY_DATE);

            }
        });

        TextView btnCancel = (TextView) modalbottomsheet.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
            }
        });
    }

    /**
     * A selected option shows a check drawable sized to its intrinsic bounds; deselecting clears
     * all compound drawables.
     */
    private void setSelected(TextView tv, boolean isSelected) {
        if (isSelected) {
            tv.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.selected_item), null);
        } else {
            tv.setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * Reloads only in location or date mode; tag mode and unknown values do nothing here.
     */
    public void updateList() {
        int sortingOption = GalveRoPreferences.getSortingOption(getActivity());
        switch (sortingOption) {
            case SORT_BY_LOCATION : mPresenter.getLocations();
                break;
            case SORT_BY_DATE : mPresenter.getDates();
                break;
            default: break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the camera permission result is passed to the base fragment; other request codes
        // are ignored.
        switch (requestCode)
        {
            case CAMERA_PERMISSION :
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

}
