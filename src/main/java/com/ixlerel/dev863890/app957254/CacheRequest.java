package com.ixlerel.dev863890.app957254;

/**
 * Marks a service that takes cache requests (AudioCacheService).
 */
public interface CacheRequest {
}
