/*
 * Builds the app's dialogs. The waiting, sharing and progress dialogs live in static fields: a
 * show call builds one only when none is showing, and a hide call dismisses it and clears the
 * field. The progress dialog starts indeterminate, and updateProgress switches it to a fixed
 * count. The alert, rate-us and update dialogs are built fresh on each call and not kept. The
 * rate-us and update dialogs write the user's choice to preferences or open the app's store page.
 */
package com.galvero.managers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;

import com.galvero.R;
import com.galvero.data.GalveRoPreferences;

/**
 * Dialogs
 */
public class DialogManager {

    /**
     * The dialog references are static, so all DialogManager instances share them, and a show call
     * while one is up does nothing. Hiding a dialog drops its reference.
     */
    private static AlertDialog mWaitingDialog;
  /**
   * Held the same way as the waiting dialog; it is closed only through hideSharingDialog.
   */
  private static AlertDialog mSharingDialog;

    private static AlertDialog mProgressDialog;
    /**
     * The bar of the shared progress dialog, so updateProgress works on any instance.
     */
    private static ProgressBar progressBar;

  /**
   * Same as the two-argument form with a window that is not full screen.
   */
  public void showWaitingDialog(Activity activity) {
        showWaitingDialog(activity, false);
    }

    public void showWaitingDialog(Activity activity, boolean isFullScreen) {

        // If the held dialog exists but is no longer showing, a new one is built and replaces the
        // reference.
        if (mWaitingDialog == null || !mWaitingDialog.isShowing()) {
            AlertDialog.Builder dialogBuilder;

            // The flag only picks the theme: the full-screen one also hides the status bar.
            if (isFullScreen) {
                dialogBuilder = new AlertDialog.Builder(activity,
                        android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            } else {
                dialogBuilder = new AlertDialog.Builder(activity,
                        android.R.style.Theme_Black_NoTitleBar);
            }

            View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_waiting, null);
            dialogBuilder.setView(dialogView);

            mWaitingDialog = dialogBuilder.create();
            // The dialog is not cancelable, so the back key and outside touches leave it up; only
            // hideWaitingDialog closes it.
            mWaitingDialog.setCancelable(false);
            // A transparent window background leaves only the inflated layout visible.
            mWaitingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mWaitingDialog.show();
        }
    }

    /**
     * Builds the same dialog as the two-argument form. The difference is that withText makes the
     * layout's text view visible; otherwise that view is left as the layout defines it.
     */
    public void showWaitingDialog(Activity activity, boolean isFullScreen, boolean withText) {

        if (mWaitingDialog == null || !mWaitingDialog.isShowing()) {

            AlertDialog.Builder dialogBuilder;

            if (isFullScreen) {
                dialogBuilder = new AlertDialog.Builder(activity,
                        android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            } else {
                dialogBuilder = new AlertDialog.Builder(activity,
                        android.R.style.Theme_Black_NoTitleBar);
            }

            View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_waiting, null);

            if(withText){

                View text = dialogView.findViewById(R.id.text);
                text.setVisibility(View.VISIBLE);
            }

            dialogBuilder.setView(dialogView);

            mWaitingDialog = dialogBuilder.create();
            mWaitingDialog.setCancelable(false);
            mWaitingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mWaitingDialog.show();
        }
    }

    /**
     * Dismissing drops the reference, so the next show call builds a new one.
     */
    public void hideWaitingDialog() {

        // Does nothing when no waiting dialog is held.
        if (mWaitingDialog != null) {
            mWaitingDialog.dismiss();
            mWaitingDialog = null;
        }
  }

  public void showSharingDialog(Activity activity, final SharingDialogInterface listener) {

    if (mSharingDialog == null || !mSharingDialog.isShowing()) {

      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity,
          android.R.style.Theme_Black_NoTitleBar);

      View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_sharing, null);

      View cancelLayout = dialogView.findViewById(R.id.cancel_process);
      // A tap only notifies the listener; the dialog stays up until hideSharingDialog is called.
      cancelLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          listener.onSharingCancelled();
        }
      });

      dialogBuilder.setView(dialogView);

      mSharingDialog = dialogBuilder.create();
      mSharingDialog.setCancelable(false);
      mSharingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      mSharingDialog.show();
    }
  }

  public void hideSharingDialog() {

    if (mSharingDialog != null) {
      mSharingDialog.dismiss();
      mSharingDialog = null;
    }
  }

    public void showProgressDialog(Activity activity) {

        if (mProgressDialog == null || !mProgressDialog.isShowing()) {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity,
                    android.R.style.Theme_Black_NoTitleBar);

            View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_progress_waiting, null);
            // The bar is kept in a static field so updateProgress can reach it from any instance.
            progressBar = (ProgressBar) dialogView.findViewById(R.id.progress_bar);
            // The bar spins without a value until the first updateProgress call gives it a count.
            progressBar.setIndeterminate(true);

            dialogBuilder.setView(dialogView);

            mProgressDialog = dialogBuilder.create();
            mProgressDialog.setCancelable(false);
            mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mProgressDialog.show();
        }
    }

    public void hideProgressDialog() {

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
            // The bar is cleared together with the dialog, matching the guard in updateProgress.
            progressBar = null;
        }
    }

    /**
     * Values go straight to the bar, so 3 of 12 fills a quarter. Nothing happens unless a progress
     * dialog is shown and not yet hidden.
     */
    public void updateProgress(int current, int total) {

        // The guard checks the dialog rather than the bar, because both are set and cleared
        // together.
        if(mProgressDialog != null) {
            progressBar.setIndeterminate(false);
            // The maximum is set before the progress because the bar clamps progress to its
            // current maximum: 150 of 300 set against the default maximum of 100 would stop at
            // 100.
            progressBar.setMax(total);
            progressBar.setProgress(current);
        }
    }

    /**
     * Not kept in a field, so repeated calls stack dialogs; the empty handler just lets the button
     * close it.
     */
    public void showNoInternetConnection(Context context) {
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(context.getString(R.string.title_no_connection))
                .setMessage(context.getString(R.string.msg_no_connection))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    public void showAlertDialog(Context context, String title, String msg) {
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    public void showRateUsDialog(final Context context) {
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(context.getString(R.string.rate_us_title))
                .setMessage(context.getString(R.string.rate_us_body))
                .setPositiveButton(R.string.rate_us_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Both rate and decline record the choice not to be asked again; only rate
                        // opens the store.
                        GalveRoPreferences.setDontShowAgain(context);
                        openGooglePlay(context);
                    }
                })
                .setNegativeButton(R.string.rate_us_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        GalveRoPreferences.setDontShowAgain(context);
                    }
                })
                .setNeutralButton(R.string.rate_us_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing later stores the current time in milliseconds instead of the
                        // opt-out.
                        GalveRoPreferences.setTimeRateUsLater(context, System.currentTimeMillis());
                    }
                })
                .show();
    }

    public void showUpdateDialog(final Context context) {
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(context.getString(R.string.update_available_title))
                .setMessage(context.getString(R.string.update_available_body))
                .setPositiveButton(R.string.update_available_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The button only opens the store page; the dialog has no decline button.
                        openGooglePlay(context);

                    }
                })
                .show();
    }

    private void openGooglePlay(Context context) {
        // Tries the store app first through the market scheme with this app's package name.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY drops the store screen from history once it is left, and NEW_DOCUMENT with
        // MULTIPLE_TASK opens it in its own task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

  /**
   * The sharing dialog's only callback, fired when its cancel view is tapped.
   */
  public interface SharingDialogInterface {

    void onSharingCancelled();
  }
}
