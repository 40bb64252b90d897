/*
 * Loads Photo images into ImageViews with Glide, falling back from the local file to the cloud
 * backup. setImage uses the file at photo.data.internalId when it exists. Otherwise, for a
 * backed-up photo, it checks the network and resolves a provider with getBackupProvider. Drive is
 * loaded through a thumbnail link, and any other provider through its download calls. Each
 * setImage call tags the view with a fresh token in sRequests, and every asynchronous step checks
 * isCurrent before going on, so only a view's latest request reaches its listener.
 * getMiniThumbnail and getImageForBlured work on local files only.
 */
package com.galvero.managers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.galvero.GalveRo;
import com.galvero.backup.DropboxProvider;
import com.galvero.backup.GDriveProvider;
import com.galvero.backup.IBackupProvider;
import com.galvero.data.GlobalEnums;
import com.galvero.data.GlobalEnums.ErrorType;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.Photo;
import com.galvero.model.ddbb.User;
import com.galvero.utils.Logger;
import com.galvero.utils.NetworkUtils;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Loads photos into ImageViews with Glide. A photo is shown from its local file when the file is
 * there; otherwise, if it is backed up and there is a network, from the cloud backup. Callbacks run
 * on the main thread, and onSuccess only once the drawable is in the view.
 */
public class ImageManager {

    private static final String TAG = "ImageManager";

    public interface OnImageLoaded {
        void onSuccess(GlideDrawable resource);

        void onFailure(ErrorType errorType);
    }

    /**
     * Receives a Drive thumbnail link (GDriveProvider.getFileThumbnail, on a worker thread).
     */
    public interface OnThumbnailLoaded {
        void onCompleted(String thumbnailLink);
    }

    /**
     * Width and height, in pixels, that getMiniThumbnail decodes to.
     */
    private static final int MINI_THUMBNAIL_SIZE = 512;
    /**
     * Lower bound for the longest side of the bitmap getImageForBlured decodes.
     */
    private static final int BLUR_SIZE = 150;
    /** GDriveProvider.getFileThumbnail never reports an error, so a missing link ends the load after this. */
    private static final long DRIVE_LINK_TIMEOUT_MS = 20000;
    /**
     * Used by sizedDriveLink when the screen size reads as zero or less.
     */
    private static final int DEFAULT_FULL_SIZE = 1600;

    /**
     * The latest request made for each view. A cloud load finishing after the view was given
     * another photo (a recycled cell, a reused stack card) is dropped.
     */
    private static final Map<ImageView, Object> sRequests = new WeakHashMap<>();
    /**
     * Main-thread handler for the Drive timeout and for moving callbacks off worker threads.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * @param isThumbnail true for small cells (centre-cropped to the view), false for full images
     *                    (fitted to the view, so the drawable's intrinsic size is the drawn size)
     */
    public static void setImage(final Context context, final ImageView imageView, final Photo photo,
                                final boolean isThumbnail, final OnImageLoaded listener) {
        if (imageView == null || context == null) {
            return; // the screen is gone
        }
        // A new Object serves as an identity token, compared with == in isCurrent.
        final Object request = new Object();
        // The view is tagged before any early return, so even a failed call makes older pending
        // loads for this view stale.
        sRequests.put(imageView, request);

        if (photo == null || photo.data == null) {
            // The listener must be non-null; this failure is reported synchronously.
            listener.onFailure(ErrorType.NOT_FOUND);
            return;
        }

        // internalId is used as a local file path.
        File local = existingFile(photo.data.internalId);
        if (local != null) {
            RequestManager glide = glide(context);
            // A finishing or destroyed activity gets neither a load nor a callback.
            if (glide != null) {
                load(glide.load(local), imageView, request, isThumbnail, listener);
            }
            return;
        }

        if (!photo.data.backedUp || photo.data.cloudId == null || photo.data.cloudId.isEmpty()) {
            listener.onFailure(ErrorType.NOT_BACKED_UP);
            return;
        }

        // Stop a load still running for this view's previous photo before waiting on the network
        Glide.clear(imageView);
        // The network check gets the application context, so it holds no reference to the
        // activity.
        NetworkUtils.isNetworkAvailable(context.getApplicationContext(), new NetworkUtils.OnNetworkCompleted() {
            @Override
            public void onSuccess() {
                // The view may have been given another photo while the check ran.
                if (isCurrent(imageView, request)) {
                    loadFromCloud(context, imageView, request, photo, isThumbnail, listener);
                }
            }

            @Override
            public void onFailure() {
                if (isCurrent(imageView, request)) {
                    listener.onFailure(ErrorType.NO_INTERNET);
                }
            }
        });
    }

    /**
     * Small centre-cropped image of a local file. Nothing happens for a missing file.
     */
    public static void getMiniThumbnail(Context context, String localPath, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        // Dropping the view's entry makes any cloud load still pending for it stale, so that
        // load's callbacks are discarded.
        sRequests.remove(imageView);
        File file = existingFile(localPath);
        RequestManager glide = glide(context);
        if (file == null || glide == null) {
            return;
        }
        // No listener and no animation are attached; a failure leaves the view as Glide sets it.
        glide.load(file)
                .centerCrop()
                .override(MINI_THUMBNAIL_SIZE, MINI_THUMBNAIL_SIZE)
                .dontAnimate()
                .into(imageView);
    }

    /**
     * A small (about BLUR_SIZE px) ARGB_8888 decode of a local file, to be blurred as a
     * background. Synchronous. Null when the file is missing or cannot be decoded.
     */
    public static Bitmap getImageForBlured(String localPath) {
        File file = existingFile(localPath);
        if (file == null) {
            return null;
        }
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            // The bounds-only decode leaves width and height at zero or less when the file is not
            // a readable image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            int sampleSize = 1;
            int longest = Math.max(bounds.outWidth, bounds.outHeight);
            // The sample size doubles while the result would stay at least BLUR_SIZE. For a
            // 4000x3000 photo it stops at 16 (4000/32 is 125, below 150), giving about 250x187. A
            // source smaller than 150 px keeps size 1.
            while (longest / (sampleSize * 2) >= BLUR_SIZE) {
                sampleSize *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
            // The decoder may ignore inPreferredConfig, so other configs are copied to ARGB_8888
            // and the original is recycled.
            if (bitmap != null && bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                Bitmap converted = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                bitmap.recycle();
                bitmap = converted;
            }
            return bitmap;
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(TAG + " getImageForBlured: " + e);
            return null;
        }
    }

    private static void load(DrawableRequestBuilder<?> builder, final ImageView imageView, final Object request,
                             boolean isThumbnail, final OnImageLoaded listener) {
        // centerCrop fills the view and crops the overflow; fitCenter scales the whole image to
        // fit inside the view.
        DrawableRequestBuilder<?> sized = isThumbnail ? builder.centerCrop() : builder.fitCenter();
        sized.dontAnimate().into(new GlideDrawableImageViewTarget(imageView) {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                super.onResourceReady(resource, animation);
                if (isCurrent(imageView, request)) {
                    listener.onSuccess(resource);
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                super.onLoadFailed(e, errorDrawable);
                if (isCurrent(imageView, request)) {
                    listener.onFailure(ErrorType.NOT_FOUND);
                }
            }
        });
    }

    /**
     * Cloud fallback: Drive through the file's thumbnail link (GDriveProvider.getFileThumbnail,
     * the link cached in GalveRo.hashThumbnails), Dropbox through the provider's downloads. Without
     * a usable provider the photo counts as not in the cloud.
     */
    private static void loadFromCloud(final Context context, final ImageView imageView, final Object request,
                                      final Photo photo, final boolean isThumbnail, final OnImageLoaded listener) {
        getBackupProvider(context, new OnProviderReady() {
            @Override
            public void onReady(IBackupProvider provider) {
                if (!isCurrent(imageView, request)) {
                    return;
                }
                if (provider == null) {
                    // With no usable provider the photo is treated as not backed up.
                    listener.onFailure(ErrorType.NOT_BACKED_UP);
                } else if (provider instanceof GDriveProvider) {
                    loadFromDrive(context, imageView, request, photo.data.cloudId, isThumbnail, listener);
                } else {
                    IBackupProvider.OnDownloadCompleted callback = new IBackupProvider.OnDownloadCompleted() {
                        @Override
                        public void onSuccess(final File file) {
                            // Provider callbacks may come from a worker thread; Glide's into and
                            // the WeakHashMap lookup must run on the main thread.
                            runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isCurrent(imageView, request)) {
                                        return;
                                    }
                                    RequestManager glide = glide(context);
                                    if (file == null) {
                                        listener.onFailure(ErrorType.NOT_FOUND);
                                    } else if (glide != null) {
                                        load(glide.load(file), imageView, request, isThumbnail, listener);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure() {
                            runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (isCurrent(imageView, request)) {
                                        listener.onFailure(ErrorType.NOT_FOUND);
                                    }
                                }
                            });
                        }
                    };
                    // Thumbnails use the provider's smaller download; full images use the whole
                    // file.
                    if (isThumbnail) {
                        provider.downloadThumbnail(photo, callback);
                    } else {
                        provider.downloadFile(photo, callback);
                    }
                }
            }
        });
    }

    private static void loadFromDrive(final Context context, final ImageView imageView, final Object request,
                                      final String cloudId, final boolean isThumbnail, final OnImageLoaded listener) {
        // Whichever of the timeout and the link callback runs first wins the flag, so this step
        // reports at most once.
        final AtomicBoolean done = new AtomicBoolean(false);
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (done.compareAndSet(false, true) && isCurrent(imageView, request)) {
                    listener.onFailure(ErrorType.NOT_FOUND);
                }
            }
        };
        // The timeout is armed before the link is requested, so a reply that never comes still
        // ends the load.
        sMainHandler.postDelayed(timeout, DRIVE_LINK_TIMEOUT_MS);

        GDriveProvider.getFileThumbnail(cloudId, new OnThumbnailLoaded() {
            @Override
            public void onCompleted(final String thumbnailLink) {
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!done.compareAndSet(false, true)) {
                            return;
                        }
                        // Once the link has won, the pending timeout is removed.
                        sMainHandler.removeCallbacks(timeout);
                        if (thumbnailLink == null || thumbnailLink.isEmpty()) {
                            if (isCurrent(imageView, request)) {
                                listener.onFailure(ErrorType.NOT_FOUND);
                            }
                            return;
                        }
                        // hashThumbnails may be null, in which case nothing is cached.
                        if (GalveRo.hashThumbnails != null) {
                            GalveRo.hashThumbnails.put(cloudId, thumbnailLink);
                        }
                        RequestManager glide = glide(context);
                        if (isCurrent(imageView, request) && glide != null) {
                            // Thumbnails use the link as given; full images ask Drive for a
                            // screen-sized rendition.
                            String url = isThumbnail ? thumbnailLink : sizedDriveLink(thumbnailLink);
                            // The wrapping listener forwards success, and on failure drops the
                            // cached link before reporting.
                            load(glide.load(url), imageView, request, isThumbnail, new OnImageLoaded() {
                                @Override
                                public void onSuccess(GlideDrawable resource) {
                                    listener.onSuccess(resource);
                                }

                                @Override
                                public void onFailure(ErrorType errorType) {
                                    // Drive links expire: fetch a fresh one next time
                                    if (GalveRo.hashThumbnails != null) {
                                        GalveRo.hashThumbnails.remove(cloudId);
                                    }
                                    listener.onFailure(errorType);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Drive thumbnail links end in a size such as "=s220"; a full image asks for a screen-sized one.
     */
    private static String sizedDriveLink(String link) {
        // For example, a 1080x1920 screen turns a link ending in "=s220" into one ending in
        // "=s1920".
        int size = Math.max(GalveRo.getScreenWidth(), GalveRo.getmScreenHeight());
        if (size <= 0) {
            size = DEFAULT_FULL_SIZE;
        }
        // A link without a trailing size suffix is returned unchanged.
        if (link.matches(".*=s\\d+$")) {
            return link.replaceFirst("=s\\d+$", "=s" + size);
        }
        return link;
    }

    private interface OnProviderReady {
        void onReady(IBackupProvider provider);
    }

    /**
     * The app's backup provider when it is usable; otherwise the one the user's settings name,
     * which then becomes the app's provider. Null when there is none usable.
     */
    private static void getBackupProvider(Context context, final OnProviderReady callback) {
        IBackupProvider provider = GalveRo.getBackupProviderInstance();
        if (provider != null && provider.isAvailable()) {
            // The ready provider is returned synchronously on the caller's thread.
            callback.onReady(provider);
            return;
        }
        final Context appContext = context.getApplicationContext();
        new DBManager().getUserPreferences(new DBManager.OnUserCompleted() {
            @Override
            public void onSuccess(User user) {
                IBackupProvider resolved = null;
                if (user != null) {
                    // The user's cloudProvider must equal the enum name gd or db; any other value
                    // resolves to none.
                    if (GlobalEnums.CloudProviderType.gd.toString().equals(user.cloudProvider)) {
                        resolved = new GDriveProvider(appContext);
                    } else if (GlobalEnums.CloudProviderType.db.toString().equals(user.cloudProvider)) {
                        resolved = new DropboxProvider(appContext);
                    }
                }
                // A provider that is not usable is discarded, and the app's existing instance is
                // left as it was.
                if (resolved != null && resolved.isAvailable()) {
                    GalveRo.setBackupProviderInstance(resolved);
                } else {
                    resolved = null;
                }
                final IBackupProvider result = resolved;
                // runOnMain delivers the result on the main thread, whichever thread DBManager
                // calls back on.
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onReady(result);
                    }
                });
            }

            @Override
            public void onFailure(PMError error) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onReady(null);
                    }
                });
            }
        });
    }

    private static boolean isCurrent(ImageView imageView, Object request) {
        // The comparison is by identity; a view with no entry, as after getMiniThumbnail, matches
        // no token.
        return sRequests.get(imageView) == request;
    }

    private static File existingFile(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        File file = new File(path);
        // Directories and missing paths both give null.
        return file.isFile() ? file : null;
    }

    /**
     * Null when the context is gone (Glide refuses a destroyed activity).
     */
    private static RequestManager glide(Context context) {
        if (context == null) {
            return null;
        }
        // Only Activity contexts are checked; an application context always passes.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing()
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
                return null;
            }
        }
        return Glide.with(context);
    }

    private static void runOnMain(Runnable runnable) {
        // On the main thread the runnable runs inline, keeping callbacks synchronous there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            sMainHandler.post(runnable);
        }
    }
}
