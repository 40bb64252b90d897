package com.galvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.galvero.fragments.StackFragment;

import org.junit.Test;

/** The stack screen (issue 5): swipes, trash, tag, undo, menu and saving the queued changes. */
public class StackTest extends PhotosApp {

    private ImageView front() {
        return (ImageView) host.top().findViewById(R.id.front).findViewById(R.id.image);
    }

    @Test
    public void swipesThroughPhotosAndTheFirstSpringsBack() {
        startWith(3);
        host.screens = true;
        host.clickText("Unsorted");
        shown(StackFragment.class);
        host.shot();
        assertTrue(shows(front(), photos.get(2)));
        host.drag(front(), 150, 0);
        host.shot();
        assertTrue(shows(front(), photos.get(2)));
        assertEquals(0, host.top().findViewById(R.id.front).getX(), 0.5);
        host.drag(front(), -150, 0);
        host.shot();
        assertTrue(shows(front(), photos.get(1)));
    }
}
