package com.elberen.walle.events;

/**
 * An event that's sent when the version code of the client is no longer supported by the server,
 * and must be upgraded.
 */
public class VersionNotSupportedEvent {
}
