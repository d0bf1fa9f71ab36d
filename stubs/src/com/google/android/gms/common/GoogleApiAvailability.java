// Stand-in for Google Play services GoogleApiAvailability: the services are always available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCIA = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCIA;
    }

    /**
     * This always answers SUCCESS, whereas the real one checks the installed Play services.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return GooglePlayServicesUtil.getErrorDialog(errorCode, activity, requestCode);
    }
}
