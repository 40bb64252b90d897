package com.galvero.host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Host stand-in for the device's Geocoder, in place of Robolectric's ShadowGeocoder, whose
 * answers are set on one Geocoder object while the app makes a new one for each photo: the places
 * of the device's map, each the answer for positions within about a kilometre of it.
 */
@Implements(Geocoder.class)
public class ShadowDeviceGeocoder {
    private static final List<Address> sPlaces = new ArrayList<>();

    /** A place on the map. */
    public static void place(double latitude, double longitude, String city, String country) {
        Address a = new Address(Locale.getDefault());
        a.setLatitude(latitude);
        a.setLongitude(longitude);
        a.setLocality(city);
        a.setCountryName(country);
        synchronized (sPlaces) {
            sPlaces.add(a);
        }
    }

    public static void reset() {
        synchronized (sPlaces) {
            sPlaces.clear();
        }
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
            throw new IllegalArgumentException("latitude or longitude out of range");
        }
        List<Address> found = new ArrayList<>();
        synchronized (sPlaces) {
            for (Address a : sPlaces) {
                if (found.size() < maxResults && Math.abs(a.getLatitude() - latitude) < 0.01
                        && Math.abs(a.getLongitude() - longitude) < 0.01) {
                    found.add(a);
                }
            }
        }
        return found;
    }
}
