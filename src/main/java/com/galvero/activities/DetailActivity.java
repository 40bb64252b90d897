/*
 * Hosts a DetailFragment built from the launching intent's tag, photo id list, start index and
 * camera-session flag, and returns the final index to the caller as an activity result. When the
 * activity is being restored and the intent still carries extras, it does not rebuild the detail
 * screen: it starts LoginActivity in a new, cleared task instead. Back presses go to the fragment
 * whenever it is the one in the frame.
 */
package com.galvero.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.galvero.GalveRo;
import com.galvero.R;
import com.galvero.fragments.DetailFragment;
import com.galvero.managers.ScreenManager;
import com.galvero.model.ddbb.Tag;

import java.util.ArrayList;

public class DetailActivity extends BaseActivity {

    private boolean fromCameraSession = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail);

        Bundle extras = getIntent().getExtras();

        // Restoration is detected by a non-null saved state; together with extras it sends the
        // user through LoginActivity in a fresh task.
        if (savedInstanceState != null && extras != null) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            if (extras != null) {
                Tag tag = (Tag) extras.getSerializable("KEY_TAG");
                ArrayList<String> photoIds = extras.getStringArrayList("KEY_PHOTOS");
                // A missing KEY_INDEX gives 0, and a missing camera flag gives false.
                int index = extras.getInt("KEY_INDEX");
                fromCameraSession = extras.getBoolean("KEY_COME_FROM_CAMERA");
                DetailFragment detailFragment = DetailFragment.newInstance(tag, photoIds, index, fromCameraSession);
                ScreenManager.navigateToFragmentNoHistory(this, detailFragment);

                // onFinished returns this same intent as the result, so removing these keys leaves
                // KEY_INDEX as the only one of them it carries back.
                getIntent().removeExtra("KEY_COME_FROM_CAMERA");
                getIntent().removeExtra("KEY_PHOTOS");
                getIntent().removeExtra("KEY_TAG");
                getIntent().removeExtra("KEY_INDEX");
            }
        }
    }

    /**
     * Only a camera session publishes its photo list to the shared GalveRo list. The caller reads
     * KEY_INDEX from the returned intent.
     */
    public void onFinished(ArrayList<String> photos, int index) {
        if (fromCameraSession)
            GalveRo.setmPhotos(photos);

        Bundle bundle = new Bundle();
        // Stored through putSerializable, so the caller receives the index as a boxed Integer
        // under KEY_INDEX.
        bundle.putSerializable("KEY_INDEX", index);
        Intent intent = getIntent();

        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        Fragment fr = getSupportFragmentManager().findFragmentById(R.id.frame);
        // The fragment decides what back does; the activity's default back handling runs only when
        // another fragment is shown.
        if (fr instanceof DetailFragment)
            ((DetailFragment) fr).onBackPressed();
        else
            super.onBackPressed();
    }
}
