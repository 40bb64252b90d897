package com.galvero.host;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host: Robolectric's own activity, whose getCurrentFocus answers only a view a test set, with
 * Android's answer instead: the view that has the focus in the activity's window.
 */
@Implements(Activity.class)
public class ShadowFocusActivity extends ShadowActivity {
    @RealObject
    private Activity mActivity;

    @Implementation
    @Override
    protected View getCurrentFocus() {
        Window window = mActivity.getWindow();
        return window == null ? null : window.getCurrentFocus();
    }
}
