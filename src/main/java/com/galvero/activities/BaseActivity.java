/*
 * Base activity with helpers shared by subclasses: hiding the action bar, showing a short styled
 * snackbar, and switching the decor view between fullscreen and visible system UI.
 */
package com.galvero.activities;

import android.graphics.Color;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.galvero.R;
import com.galvero.model.ddbb.Photo;

import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity {

    private ArrayList<Photo> mPhotos;

    protected void hideActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    protected void showSnackbar(String message) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT);

        // The snackbar's minimum height reuses the search button height dimension.
        int snackbarHeight = (int) getResources().getDimension(R.dimen.height_search_button);
        snackbar.getView().setMinimumHeight(snackbarHeight);
        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.turquoise_snackbar));

        // The cast assumes the snackbar's snackbar_text view is a TextView.
        TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.WHITE);

        snackbar.show();
    }

    public void tagsActivityConfig() {
        // The fullscreen flag is applied only on API level 19 and above; on older devices nothing
        // changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View v = getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    public void detailActivityConfig() {
        View v = getWindow().getDecorView();
        // Setting the visible flag clears the fullscreen flag, so system bars show again.
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

}
