/*
 * Serializable pair of public strings, a location type and its value, both set by the constructor.
 */
package com.galvero.model;

import java.io.Serializable;

public class LocationType implements Serializable {

    public String locationType;
    public String value;

    public LocationType(String locationType, String value) {
        this.locationType = locationType;
        this.value = value;
    }
}
