/*
 * Keeps tags, places and dates in memory and filters them by a search word for ISearchView.
 * Loaders and observers fill mTags, mLocations and mDates from DBManager. updateUI merges those
 * three lists into mSearches and, depending on the stage, filters the list again or also shows the
 * grid item chosen by mResult. The constructor asks for recent tags at once, and these are the
 * default list. Both filtering and grid lookup compare items by their toString.
 */
package com.galvero.presenters;

import android.content.Context;

import com.galvero.data.GalveroConstants;
import com.galvero.managers.DBManager;
import com.galvero.model.PMError;
import com.galvero.model.PMResult;
import com.galvero.model.ddbb.PMDate;
import com.galvero.model.ddbb.PMLocation;
import com.galvero.model.ddbb.Tag;
import com.galvero.views.ISearchView;

import java.util.ArrayList;

public class SearchPresenter {

    /**
     * The stage decides what updateUI refreshes; in STAGE_TAGS, the default, it refreshes nothing.
     */
    public static final int STAGE_TAGS = 0;
    public static final int STAGE_LIST = 1;
    public static final int STAGE_GRID = 2;

    private String TAG = "SearchPresenter";
    private Context mContext;
    private ISearchView mView;
    private DBManager dbManager;
    private ArrayList<Tag> mTags;
    private ArrayList<PMLocation> mLocations;
    private ArrayList<PMDate> mDates;
    /**
     * Rebuilt from mTags, mLocations and mDates on each filterByWord and updateUI call.
     */
    private ArrayList<PMResult> mSearches;
    /**
     * toString of the item to show in the grid, compared by findResult.
     */
    private String mResult;
    /** Empty until the first search, so an update before it matches every item. */
    private String mSearchText = "";
    private ArrayList<PMResult> recentTags;

    private int mCurrentStage = STAGE_TAGS;

    public SearchPresenter(Context context, ISearchView view) {
        mView = view;
        mContext = context;
        dbManager = new DBManager();

        mSearches = new ArrayList<>();
        recentTags = new ArrayList<>();
        mTags = new ArrayList<>();
        mLocations = new ArrayList<>();
        mDates = new ArrayList<>();

        getRecentTags();
    }

    public void setStage(int stage) {
        mCurrentStage = stage;
    }

    /**
     * Case-insensitive substring match on each item's toString, e.g. "par" matches "Paris"; an
     * empty word matches all. The false flag marks these as search results rather than recent
     * tags.
     */
    public void filterByWord(String word) {
        ArrayList<PMResult> searchItems = new ArrayList<>();

        mSearchText = word;
        mSearches.clear();
        mSearches.addAll(mTags);
        mSearches.addAll(mLocations);
        mSearches.addAll(mDates);

        for (PMResult searchItem : mSearches) {

            if (searchItem.toString().toLowerCase().contains(word.toLowerCase())) {
                searchItems.add(searchItem);
            }
        }
        mView.populateSearchList(searchItems, false);
    }

    public void getRecentTags() {
        // Cleared first so that repeated calls do not stack duplicate recent tags.
        recentTags.clear();
        dbManager.getRecentTags(GalveroConstants.MAX_RESULTS_RECENT_TAGS, true, new DBManager.OnTagsCompleted() {

            @Override
            public void onSuccess(ArrayList<Tag> tags) {
                recentTags.addAll(tags);
                mView.populateSearchList(recentTags, true);
            }

            @Override
            public void onFailure(PMError error) {
            }
        });
    }

    /**
     * Shows the cached recent tags again without a database call.
     */
    public void getRecentTagsLocal() {
        mView.populateSearchList(recentTags, true);
    }

    public void getTags() {
        // Swaps in a new list that fills when the callback runs. Tags without photos are skipped,
        // and updateUI is not called, so they show on the next filter or update.
        mTags = new ArrayList<>();
        dbManager.getTagList(new DBManager.OnTagsCompleted() {

            @Override
            public void onSuccess(ArrayList<Tag> tagList) {
                for (Tag tag : tagList) {
                    if (tag.getPhotos() != null && tag.getPhotos().size() > 0) {
                        mTags.add(tag);
                    }
                }
            }

            @Override
            public void onFailure(PMError error) {
            }
        });
    }

    /**
     * Replaces the list with the delivered one but does not refresh the view.
     */
    public void getLocationList() {
        dbManager.getLocations(new DBManager.OnLocationsCompleted() {

            @Override
            public void onSuccess(ArrayList<PMLocation> locationList) {
                mLocations.clear();
                mLocations = locationList;
            }

            @Override
            public void onFailure(PMError error) {

            }
        });
    }

    public void getDateList() {
        dbManager.getDates(new DBManager.OnDatesCompleted() {

            @Override
            public void onSuccess(ArrayList<PMDate> datesList) {
                mDates.clear();
                mDates = datesList;
                updateUI();
            }

            @Override
            public void onFailure(PMError error) {

            }
        });
    }

    public void observeTags() {
        // The listener given here takes no action on any event.
        dbManager.observeTags(new DBManager.TagEventListener() {
            @Override
            public void onTagAdded(Tag tag) {

            }

            @Override
            public void onTagChanged(Tag tag) {

            }

            @Override
            public void onTagRemoved(Tag tag) {

            }

            @Override
            public void onInitialLoadCompleted() {

            }
        });
    }

    /**
     * Each delivery replaces the place list and refreshes the view.
     */
    public void observeLocations() {
        dbManager.observeLocations(new DBManager.OnLocationsCompleted() {
            @Override
            public void onSuccess(ArrayList<PMLocation> locationList) {
                mLocations.clear();
                mLocations = locationList;
                updateUI();
            }

            @Override
            public void onFailure(PMError error) {
            }
        });
    }

    public void observeDates() {
        dbManager.observeDates(new DBManager.OnDatesCompleted() {
            @Override
            public void onSuccess(ArrayList<PMDate> datesList) {
                mDates.clear();
                mDates = datesList;
                updateUI();
            }

            @Override
            public void onFailure(PMError error) {
            }
        });
    }

    public void setResult(String result) {
        mResult = result;
    }

    public void removeObservers() {
        dbManager.removeTagsObserver();
    }

    /**
     * STAGE_LIST filters again with the last word. STAGE_GRID does the same, then shows the item
     * matching mResult or clears the grid when none matches.
     */
    public void updateUI() {
        mSearches.clear();
        mSearches.addAll(mTags);
        mSearches.addAll(mLocations);
        mSearches.addAll(mDates);

        switch (mCurrentStage) {
            case STAGE_LIST:
                filterByWord(mSearchText);
                break;

            case STAGE_GRID:
                filterByWord(mSearchText);

                if (findResult() != null) {
                    mView.populateSearchGrid(findResult());

                } else {
                    mView.clearGridView();
                }

                break;
        }
    }

    /**
     * Exact toString match against mResult; when several match, the last one wins, and an unset
     * mResult gives null.
     */
    private PMResult findResult() {
        PMResult result = null;

        for (PMResult searchItem : mSearches) {
            if (searchItem.toString().equals(mResult)) {
                result = searchItem;
            }
        }

        return result;
    }
}
