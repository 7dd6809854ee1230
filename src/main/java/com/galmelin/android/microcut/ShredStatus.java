/*
 * Statuses posted to the session's Handler by ordinal, so their order matters.
 */
package com.galmelin.android.microcut;

public enum ShredStatus {
    Initialzing,
    Unknown,
    ProgressUpdate,
    Completed,
    Error,
    Canceled
}
