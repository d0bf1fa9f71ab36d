// Stand-in for the Facebook Account Kit BaseUIManager: a Parcelable holding the theme id and the
// current flow state; it offers no fragments and no button types of its own. Its Parcel
// constructor reads exactly what writeToParcel writes (theme id, then flow-state ordinal or -1),
// so subclasses can append their own fields after super.
package com.facebook.accountkit.ui;

import android.app.Fragment;
import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.accountkit.AccountKitError;

/**
 * Unlike the library class, this one has no CREATOR field, so a Parcel cannot rebuild it.
 */
public class BaseUIManager implements Parcelable {

    private final int themeId;
    private LoginFlowState flowState;

    public BaseUIManager(int themeResId) {
        this.themeId = themeResId;
        this.flowState = LoginFlowState.NONE;
    }

    protected BaseUIManager(Parcel in) {
        themeId = in.readInt();
        int ordem = in.readInt();
        flowState = ordem < 0 ? null : LoginFlowState.values()[ordem];
    }

    public Fragment getHeaderFragment(LoginFlowState state) {
        flowState = state;
        return null;
    }

    public ButtonType getButtonType(LoginFlowState state) {
        return null;
    }

    public void onError(AccountKitError error) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(themeId);
        dest.writeInt(flowState == null ? -1 : flowState.ordinal());
    }
}
