/*
 * Checks connectivity in two stages: ConnectivityManager must report an active network that is
 * connected or connecting, then a TCP connection to GalveroConstants.URL_ENDPOINT on port 80 must
 * open within 1500 ms. The check runs either inline, returning a boolean, or on AsyncTask's thread
 * pool with the outcome sent to an OnNetworkCompleted callback. A separate method reports whether
 * the active network is Wi-Fi.
 */
package com.galvero.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.galvero.data.GalveroConstants;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class NetworkUtils {

    public interface OnNetworkCompleted {
        void onSuccess();
        void onFailure();
    }

    /**
     * Runs the socket probe on the calling thread, so it can block for up to the 1500 ms timeout;
     * the && skips the probe when no network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context) && isOnline();
    }

    public static void isNetworkAvailable(final Context context, final OnNetworkCompleted callback) {
        new AsyncTask<Void,Void,Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return (isNetworkConnected(context) && isOnline());
            }

            @Override
            protected void onPostExecute(Boolean isConnected) {
                // onPostExecute runs on the main thread, so both callbacks fire there.
                if (isConnected) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    private static boolean isOnline() {
        boolean success = false;
        try {
            int timeoutMs = 1500;
            Socket sock = new Socket();
            SocketAddress sockaddr = new InetSocketAddress(GalveroConstants.URL_ENDPOINT, 80);

            // Any IOException, such as a timeout or an unresolved host, leaves success false.
            sock.connect(sockaddr, timeoutMs);
            sock.close();

            success = true;
        } catch(IOException e) {}

        return success;
    }

    /**
     * @return boolean true if Phone is connected by W-Fi. false if Phone is connected by 3G or any else
     */
    public static boolean isWiFiConnected(Context context){
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();

        // A null active network gives false, as does any type other than TYPE_WIFI.
        return activeNetInfo != null && activeNetInfo.getType() ==  ConnectivityManager.TYPE_WIFI;
    }

}
