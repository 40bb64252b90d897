package com.galvero.eventbus;

/**
 * Asks the home pager to switch page: 0 is the camera, 1 the gallery (2, from search, also means
 * the gallery).
 */
public class SwitchEvent {

    public final int mPage;

    public SwitchEvent(int page) {
        mPage = page;
    }
}
