package com.galvero.eventbus;

/**
 * Posted when photos have been moved to the trash.
 */
public class EndTrashing {
}
