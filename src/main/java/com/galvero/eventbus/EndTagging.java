package com.galvero.eventbus;

/**
 * Posted when photos have been tagged (or a tag's photos moved away on delete).
 */
public class EndTagging {
}
