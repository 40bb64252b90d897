package com.galvero.eventbus;

/**
 * Posted when photos have been restored from the trash.
 */
public class EndUntrashing {
}
