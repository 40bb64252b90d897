/*
 * Declares one method, toMap, that turns an object into a string-keyed map.
 */
package com.galvero.model;

import java.util.HashMap;

public interface Entity {
    public HashMap<String, Object> toMap();
}
