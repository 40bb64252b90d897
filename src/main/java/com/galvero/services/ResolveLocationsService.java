/*
 * Fills in city and country for photos that are waiting for a location, by reverse-geocoding their
 * stored latitude and longitude with the Android Geocoder and saving the result through DBManager.
 * It runs only when a network is available. onHandleIntent blocks on a latch until the
 * pending-photo query fails or the worker thread has gone through the list, so the service does
 * not finish while resolution is still running.
 */
package com.galvero.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;

import com.galvero.managers.DBManager;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.Photo;
import com.galvero.utils.Logger;
import com.galvero.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class ResolveLocationsService extends IntentService {

    /**
     * Created anew for each intent and shared with the callback and its worker thread, which count
     * it down once.
     */
    private CountDownLatch latch;
    private DBManager dbManager = new DBManager();
    private static final String TAG = "ResolveLocationsService";


    public ResolveLocationsService() {
        super("ResolveLocationsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug("ResolveLocationsService onHandleIntent");
        if (intent != null && NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            latch = new CountDownLatch(1);
            dbManager.getPendingResolveLocations(new DBManager.OnPhotosCompleted() {
                @Override
                public void onSuccess(final ArrayList<Photo> photos) {
                    // The loop runs on a new thread; the latch is released only when the loop has
                    // ended, whether normally or by break.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            Logger.debug("ResolveLocationsService " + photos.size() + " ready to resolve locations");
                            for (final Photo aux : photos) {
                                Logger.debug("ResolveLocationsService start resolve location: " + aux.data.hash);
                                HashMap<String, String> locations = new HashMap<>();
                                // The default locale makes the Geocoder return place names in the
                                // device language.
                                Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
                                List<Address> addresses = null;
                                try {
                                    // Coordinates are read as strings from the locations map and
                                    // parsed; a missing or unparsable value or a geocoder error is
                                    // caught, and break then leaves this photo and all later ones
                                    // unresolved for this run.
                                    addresses = geocoder.getFromLocation(Double.valueOf(aux.locations.get("lat")), Double.valueOf(aux.locations.get("lon")), 1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    break;
                                }
                                String city = null, country = null;
                                if (addresses != null && addresses.size() > 0) {
                                    city = addresses.get(0).getLocality();
                                    country = addresses.get(0).getCountryName();
                                }
                                // Only non-empty names are stored, so a point with no address
                                // still saves an empty locations map.
                                if (city != null && city.length() > 0) {
                                    locations.put("city", city);
                                }
                                if (country != null && country.length() > 0) {
                                    locations.put("country", country);
                                }
                                aux.setLocationsNonBase64(locations);
                                dbManager.createPhotoLocation(aux);
                            }
                            latch.countDown();
                        }
                    };
                    thread.start();
                }
                @Override
                public void onFailure(PMError error) {
                    // A failed query releases the latch at once, so the service ends without
                    // resolving anything.
                    latch.countDown();
                }
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Logger.debug("ResolveLocationsService - End up service - All done");
        } else {
            Logger.debug("ResolveLocationsService - End up service - No internet");
        }
    }


}
