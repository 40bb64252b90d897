package com.galvero.eventbus;

/**
 * Posted when remote config reports a newer app version than the installed one.
 */
public class UpdateEvent {
}
