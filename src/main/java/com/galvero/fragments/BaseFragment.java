package com.galvero.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.galvero.GalveRo;
import com.galvero.R;
import com.galvero.activities.LoginActivity;
import com.galvero.data.GalveRoPreferences;
import com.galvero.utils.Logger;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Root of every screen fragment. It installs the screen's toolbar as the support action bar and
 * ends a signed-out session.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * The toolbar installed by generalSetUpToolbar. Null for screens without one.
     */
    private Toolbar mSupportToolbar;

    /**
     * Makes the layout's R.id.toolbar the support action bar, so the navigation icon is delivered
     * as android.R.id.home to onOptionsItemSelected and the options menu is inflated into it. The
     * default title is turned off: the layouts carry their own title view. The caller sets the
     * navigation icon.
     */
    protected Toolbar generalSetUpToolbar(View view) {
        mSupportToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        bindSupportToolbar();
        return mSupportToolbar;
    }

    private void bindSupportToolbar() {
        if (mSupportToolbar == null || !(getActivity() instanceof AppCompatActivity)) {
            return;
        }
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // Already the action bar (back from another activity): binding it again would rebuild the
        // menu and drop its items' state, such as an enabled undo.
        View decor = activity.getWindow().getDecorView();
        if (decor.getTag(R.id.toolbar) == mSupportToolbar) {
            return;
        }
        decor.setTag(R.id.toolbar, mSupportToolbar);
        activity.setSupportActionBar(mSupportToolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A screen that keeps its view across the back stack sets its toolbar up only once, so
        // it is made the action bar again whenever the screen comes back.
        bindSupportToolbar();
    }

    /**
     * Ends the session once the Firebase user is gone: the preferences are cleared, the cached
     * backup provider is dropped and the app restarts at LoginActivity in a cleared task. Several started fragments may call it at once; only the
     * first call acts.
     */
    protected void logoutAndDisconnect() {
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Logger.debug("BaseFragment logoutAndDisconnect");

        // Firebase: signOut notifies the listeners again, so it is only called while a user is
        // still there.
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() != null) {
            auth.signOut();
        }

        GalveRoPreferences.clearPreferences(activity);
        GalveRo.setBackupProviderInstance(null);

        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

}
