// Stand-in for Google Play services Places: only the API token a GoogleApiClient is built with.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public class Places {

    public static final Api<Void> GEO_DATA_API = new Api<Void>("Places.GEO_DATA_API");

    private Places() {
    }
}
