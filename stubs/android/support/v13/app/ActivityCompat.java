// Stand-in for android.support.v13.app.ActivityCompat of com.android.support:support-v13, which no
// registry serves. Like the 28.0.0 original it extends the served
// android.support.v4.app.ActivityCompat, so its static helpers (requestPermissions, ...) are the v4 ones.
package android.support.v13.app;

public class ActivityCompat extends android.support.v4.app.ActivityCompat {

    protected ActivityCompat() {
    }
}
