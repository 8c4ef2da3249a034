package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' API key (not served here): names a service that a GoogleApiClient
 * is built with, such as Wearable.API.
 */
public final class Api {
}
