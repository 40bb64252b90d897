/*
 * Plain holder for two public strings, an internal id and a title.
 */
package com.galvero.model;

public class Search {
    public String internalId;
    public String title;
}
