/*
 * Common contract for results that can list their photo ids as an array list.
 */
package com.galvero.model;

import java.util.ArrayList;

public interface PMResult {
    ArrayList<String> getPhotosInArray();
}
