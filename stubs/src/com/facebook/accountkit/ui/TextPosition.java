// Stand-in for the Facebook Account Kit TextPosition.
package com.facebook.accountkit.ui;

public enum TextPosition {
    ABOVE_BODY, BELOW_BODY
}
