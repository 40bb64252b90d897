/*
 * Hosts TagsFragment so the user can pick a tag, optionally for a given photo, and returns the
 * chosen tag's id and name to the caller as a RESULT_OK result.
 */
package com.galvero.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvero.R;
import com.galvero.fragments.TagsFragment;
import com.galvero.managers.ScreenManager;
import com.galvero.model.ddbb.Photo;
import com.galvero.model.ddbb.Tag;

public class TagsActivity extends BaseActivity {

    public static final String FIELD_TAG_ID = "FIELD_TAG_ID";
    public static final String FIELD_TAG_NAME = "FIELD_TAG_NAME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        tagsActivityConfig();
        setContentView(R.layout.activity_tags);

        Bundle extras = getIntent().getExtras();
        // With extras, the photo comes from KEY_PHOTO and the flag from KEY_MORE_THAN_ONE, which
        // is false if absent; with none, the fragment gets a null photo and false.
        if (extras != null) {
            Photo photo = (Photo)extras.getSerializable("KEY_PHOTO");
            boolean moreThanOne = extras.getBoolean("KEY_MORE_THAN_ONE");
            ScreenManager.navigateToFragmentNoHistory(this, TagsFragment.newInstance(photo, moreThanOne));
        } else {
            ScreenManager.navigateToFragmentNoHistory(this, TagsFragment.newInstance(null, false));
        }
    }

    /**
     * The id and name are added to the launching intent itself, so its original extras also go
     * back to the caller, who reads the tag with the FIELD_ keys.
     */
    public void onTagSelected(Tag tag) {
        Bundle b = new Bundle();
        b.putString(FIELD_TAG_ID, tag.tagId);
        b.putString(FIELD_TAG_NAME, tag.data.name);
        Intent i = getIntent();
        i.putExtras(b);
        setResult(Activity.RESULT_OK, i);
        finish();
    }
}
