// Stand-in for the Facebook Account Kit ButtonType: the button labels a UI manager may choose.
package com.facebook.accountkit.ui;

public enum ButtonType {
    BEGIN, CONFIRM, CONTINUE, LOG_IN, NEXT, OK, SEND, START, SUBMIT
}
