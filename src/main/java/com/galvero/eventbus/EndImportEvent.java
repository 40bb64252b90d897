package com.galvero.eventbus;

/**
 * Posted when the gallery import has finished, or found nothing to import.
 */
public class EndImportEvent {
}
