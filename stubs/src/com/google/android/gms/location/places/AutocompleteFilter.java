// Stand-in for Google Play services Places AutocompleteFilter: a type the app passes around (as null).
package com.google.android.gms.location.places;

public class AutocompleteFilter {

    public AutocompleteFilter() {
    }
}
