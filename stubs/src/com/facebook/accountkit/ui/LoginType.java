// Stand-in for the Facebook Account Kit LoginType.
package com.facebook.accountkit.ui;

public enum LoginType {
    EMAIL, PHONE
}
