package com.galvero.eventbus;

import com.galvero.model.Action;

import java.util.ArrayList;

/**
 * Posted when a batch of stack actions has been applied (or handed to ApplyChangesService).
 * Subscribers get the same Action objects, with mIsSaved already set by the poster.
 */
public class EndApplyingChanges {

    public final ArrayList<Action> mActionList;

    public EndApplyingChanges(ArrayList<Action> actionList) {
        mActionList = actionList;
    }
}
