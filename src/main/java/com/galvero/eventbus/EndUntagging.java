package com.galvero.eventbus;

/**
 * Posted when photos have been untagged.
 */
public class EndUntagging {
}
