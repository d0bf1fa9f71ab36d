// Stand-in for Google Play services Status: a status code, an optional message and an optional
// resolution. Here the resolution is a plain Intent that startResolutionForResult starts with
// Activity.startActivityForResult (e.g. the platform location settings screen).
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class Status implements Result {

    public static final Status RESULT_SUCCESS = new Status(0);

    private final int statusCode;
    private final String statusMessage;
    private final Intent resolucao;

    public Status(int statusCode) {
        this(statusCode, null, null);
    }

    public Status(int statusCode, String statusMessage) {
        this(statusCode, statusMessage, null);
    }

    /** Stand-in constructor: the resolution is an Intent for an activity. */
    public Status(int statusCode, String statusMessage, Intent resolucao) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.resolucao = resolucao;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    public boolean hasResolution() {
        return resolucao != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolucao == null) {
            return;
        }
        // Failing to start the activity, for example when none matches, throws
        // SendIntentException, as the library's PendingIntent path does.
        try {
            activity.startActivityForResult(resolucao, requestCode);
        } catch (RuntimeException e) {
            throw new IntentSender.SendIntentException(e);
        }
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + ", message=" + statusMessage + ", resolution=" + resolucao + "}";
    }
}
