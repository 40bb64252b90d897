/*
 * Keeps two tag lists for a tag dialog and filters whichever one dataSource selects as the user
 * types. Recent tags are fetched once from DBManager; all tags are kept current by a live observer
 * started in observeTags(). The observer's listener adds, updates and removes visible, non-deleted
 * tags and keeps allTags sorted by name, ignoring case. After a successful createTag() the
 * observer is removed, so observeTags() has to run again for allTags to follow later changes.
 */
package com.galvero.presenters;

import com.galvero.data.GalveroConstants;
import com.galvero.managers.DBManager;
import com.galvero.model.Entity;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.Tag;
import com.galvero.utils.Logger;
import com.galvero.views.IDialogView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TagsPresenter {

    private DBManager dbManager;
    private ArrayList<Tag> allTags;
    private ArrayList<Tag> recentTags;
    private IDialogView mView;

    /**
     * Selects the list used by filterTagByName() and populateFlowLayout(). Any value other than
     * the two constants makes filtering use allTags and populateFlowLayout() show nothing.
     */
    private int dataSource;
    public static int SOURCE_RECENT_TAGS = 0;
    public static int SOURCE_ALL_TAGS = 1;

    public TagsPresenter(IDialogView view) {
        mView = view;
        dbManager = new DBManager();
        allTags = new ArrayList<>();
        recentTags = new ArrayList<>();
        dataSource= SOURCE_RECENT_TAGS;
    }

    /**
     * The view is filled first, and recentTags is then replaced with the same list.
     */
    public void getRecentTags() {

        dbManager.getRecentTags(GalveroConstants.MAX_RESULTS, false, new DBManager.OnTagsCompleted() {
            @Override
            public void onSuccess(ArrayList<Tag> listOfTags) {
                mView.populateFlowLayoutWithTags(listOfTags);
                recentTags = listOfTags;
            }

            @Override
            public void onFailure(PMError error) {/*Do nothing*/}
        });
    }

    /**
     * Matches tag names as case-insensitive substrings. Example: "sea" matches "Seaside" and
     * "Sea", and because "Sea" equals the text ignoring case, no create option is offered. Empty
     * text lists every tag without a create option.
     */
    public void filterTagByName(final String txt) {
        boolean isEquals = false;

        ArrayList<Tag> matchingTags = new ArrayList<>();

        for (Tag tag : dataSource == SOURCE_RECENT_TAGS ? recentTags : allTags) {

            if (tag.data.name.toLowerCase().contains(txt.toLowerCase())) {
                matchingTags.add(tag);

                if (tag.data.name.equalsIgnoreCase(txt))
                    isEquals = true;
            }
        }

        if (isEquals || txt.length() <= 0)
            mView.populateFlowLayoutWithTags(matchingTags);
        else
            mView.populateFlowLayoutWithTagsAndCreate(matchingTags, txt);

        mView.showTagAsLabel();
    }

    /**
     * The tag is stamped with the current time and made visible before DBManager stores it. On
     * success the caller is told first, then the tags observer is removed.
     */
    public void createTag(String tagName, final DBManager.OnTagCompleted listener) {
        Tag newTag = new Tag(tagName);
        newTag.data.setUpdatedTime(System.currentTimeMillis());
        newTag.data.visible = true;

        dbManager.createTag(newTag, new DBManager.OnTagCompleted() {
            @Override
            public void onSuccess(Tag tag) {
                listener.onSuccess(tag);
                removeCallbacks();
            }

            @Override
            public void onFailure(PMError error) {
                listener.onFailure(error);
            }
        });
    }

    public void observeTags() {
        Logger.debug("TagsFragment: observeTags");
        // A new observer reports every tag again, so the list is rebuilt rather than appended to.
        allTags.clear();

        dbManager.observeTags(new DBManager.TagEventListener() {

            @Override
            public void onTagAdded(Tag tag) {

                // Hidden or deleted tags are never added, and the list is re-sorted after each
                // add.
                if (tag != null && tag.data.visible && !tag.data.deleted) {
                    allTags.add(tag);
                    Collections.sort(allTags, new NameComparator());
                }
            }

            @Override
            public void onTagRemoved(Tag tag) {

                // The tag reaches both lists and the view only while it is still visible and not
                // deleted; list removal relies on Tag's equals.
                if (tag != null && tag.data.visible && !tag.data.deleted) {
                    allTags.remove(tag);
                    recentTags.remove(tag);
                    populateFlowLayout();
                }
            }

            @Override
            public void onTagChanged(Tag tag) {

                if (tag != null && tag.data.visible && !tag.data.deleted) {

                    // A tag that was hidden or deleted until now joins the list.
                    int position = allTags.indexOf(tag);
                    if (position >= 0)
                        allTags.set(position, tag);
                    else
                        allTags.add(tag);
                    Collections.sort(allTags, new NameComparator());
                    // Recent tags are updated in place but never added, so that list keeps its
                    // order.
                    position = recentTags.indexOf(tag);
                    if (position >= 0)
                        recentTags.set(position, tag);
                    populateFlowLayout();
                } else if (tag != null && (allTags.remove(tag) | recentTags.remove(tag))) {
                    // A listed tag that is now hidden or deleted leaves both lists (the single | runs
                    // both removals).
                    populateFlowLayout();
                }
            }

            @Override
            public void onInitialLoadCompleted() {
            }
        });
    }

    /**
     * Stops the tags observer; allTags keeps its contents but no longer follows changes.
     */
    public void removeCallbacks() {

        Logger.debug("TagsFragment: remove - observeTags");
        dbManager.removeTagsObserver();
    }

    /**
     * Casts both entities to Tag, so it works only on lists of tags, and it compares names
     * ignoring case.
     */
    public class NameComparator implements Comparator<Entity> {

        @Override
        public int compare(Entity lhs, Entity rhs) {

            Tag lhsTag = (Tag) lhs;
            Tag rhsTag = (Tag) rhs;

            return lhsTag.data.name.compareToIgnoreCase(rhsTag.data.name);
        }
    }

    public void setDataSource(int dataSource) {
        this.dataSource = dataSource;
    }

    private void populateFlowLayout() {
        if(dataSource == SOURCE_RECENT_TAGS)
            mView.populateFlowLayoutWithTags(recentTags);
        else if (dataSource == SOURCE_ALL_TAGS)
            mView.populateFlowLayoutWithTags(allTags);
    }
}
