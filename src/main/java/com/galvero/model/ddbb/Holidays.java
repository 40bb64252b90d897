/*
 * Serializable holiday list under a version string, where each holiday has a day, a month and a
 * map from string keys to Text title and message pairs.
 */
package com.galvero.model.ddbb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Holidays implements Serializable {
    public String version;
    public ArrayList<Holiday> days;

    public class Holiday implements Serializable {
        public int day;
        public int month;
        public HashMap<String, Text> texts;
    }

    public class Text implements Serializable {
        public String title;
        public String msg;
    }
}
