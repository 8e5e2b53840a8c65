package com.valnonix.slim.common.models;

/**
 * Parcelled by ordinal (UserProfile), so the order of the constants must not change.
 */
public enum OnlineStatus {
    Online,
    Offline
}
