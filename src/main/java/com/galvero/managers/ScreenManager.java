package com.galvero.managers;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;

import com.galvero.R;
import com.galvero.activities.DetailActivity;
import com.galvero.model.ddbb.Tag;

import java.util.ArrayList;

/**
 * Navigation between screens and the system bars. Fragments go into R.id.frame with their
 * class's toString() as tag and as back-stack name, so they can be found again by class.
 */
public final class ScreenManager {

    private ScreenManager() {
    }

    /**
     * Opens the activity and closes the caller, so back does not return to it.
     */
    public static void navigateToActivity(Activity activity, Class<? extends Activity> target) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, target);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * The result comes back to the fragment's own onActivityResult.
     */
    public static void navigateToActivityForResult(Fragment fragment, Class<? extends Activity> target, int requestCode) {
        navigateToActivityForResult(fragment, target, null, requestCode);
    }

    public static void navigateToActivityForResult(Fragment fragment, Class<? extends Activity> target, Bundle extras, int requestCode) {
        if (fragment.getActivity() == null) {
            return;
        }
        Intent intent = new Intent(fragment.getActivity(), target);
        // The target checks for extras, so none are added when none are given.
        if (extras != null) {
            intent.putExtras(extras);
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void navigateToDetail(Fragment fragment, Tag tag, ArrayList<String> photoIds, int index, boolean comeFromCamera) {
        if (fragment.getActivity() == null) {
            return;
        }
        fragment.startActivity(buildDetailIntent(fragment, tag, photoIds, index, comeFromCamera));
    }

    /**
     * DetailActivity returns the last shown index as KEY_INDEX.
     */
    public static void navigateToDetailForResult(Fragment fragment, Tag tag, ArrayList<String> photoIds, int index, boolean comeFromCamera, int requestCode) {
        if (fragment.getActivity() == null) {
            return;
        }
        fragment.startActivityForResult(buildDetailIntent(fragment, tag, photoIds, index, comeFromCamera), requestCode);
    }

    private static Intent buildDetailIntent(Fragment fragment, Tag tag, ArrayList<String> photoIds, int index, boolean comeFromCamera) {
        Intent intent = new Intent(fragment.getActivity(), DetailActivity.class);
        intent.putExtra("KEY_TAG", tag);
        intent.putStringArrayListExtra("KEY_PHOTOS", photoIds);
        intent.putExtra("KEY_INDEX", index);
        intent.putExtra("KEY_COME_FROM_CAMERA", comeFromCamera);
        return intent;
    }

    /**
     * Replaces the current screen and keeps it on the back stack.
     */
    public static void navigateToFragment(FragmentActivity activity, Fragment fragment) {
        if (activity == null) {
            return;
        }
        String tag = fragment.getClass().toString();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    /**
     * Replaces the current screen without a back-stack entry.
     */
    public static void navigateToFragmentNoHistory(FragmentActivity activity, Fragment fragment) {
        if (activity == null) {
            return;
        }
        String tag = fragment.getClass().toString();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame, fragment, tag)
                .commitAllowingStateLoss();
    }

    /**
     * Adds the screen over the current one, which stays underneath, and keeps it on the back
     * stack.
     */
    public static void navigateToFragmentAdding(FragmentActivity activity, Fragment fragment) {
        if (activity == null) {
            return;
        }
        String tag = fragment.getClass().toString();
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.frame, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    /**
     * Hides the status bar and, from API 19, the navigation bar until the user swipes it in.
     */
    public static void showFullScreen(Activity activity) {
        if (activity == null) {
            return;
        }
        View decorView = activity.getWindow().getDecorView();
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * Shows the system bars again over the same full-screen layout, so the content does not move.
     */
    public static void showFullScreenWithBars(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decorView = activity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Back to the normal layout with the system bars shown.
     */
    public static void hideFullscreen(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

}
