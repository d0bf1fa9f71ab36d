package br.com.calnovan;

import android.app.Fragment;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.ui.BaseUIManager;
import com.facebook.accountkit.ui.ButtonType;
import com.facebook.accountkit.ui.LoginFlowState;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.accountkit.ui.TextPosition;

public class TxmAdvancedUIManager extends BaseUIManager {
    public static final Parcelable.Creator<TxmAdvancedUIManager> CREATOR = new Parcelable.Creator<TxmAdvancedUIManager>() {

        @Override
        public TxmAdvancedUIManager createFromParcel(Parcel source) {
            return new TxmAdvancedUIManager(source);
        }

        @Override
        public TxmAdvancedUIManager[] newArray(int size) {
            return new TxmAdvancedUIManager[size];
        }
    };
    private final ButtonType confirmButton;
    private final ButtonType entryButton;
    private final LoginType loginType;
    private final TextPosition textPosition;

    public TxmAdvancedUIManager(final ButtonType confirmButton, final ButtonType entryButton, final LoginType loginType, final TextPosition textPosition, final int advancedUIThemeId) {
        super(advancedUIThemeId);
        this.loginType = loginType;
        this.confirmButton = confirmButton;
        this.entryButton = entryButton;
        this.textPosition = textPosition;
    }

    private TxmAdvancedUIManager(Parcel in) {
        super(in);

        final String confirmName = in.readString();
        final ButtonType confirm = confirmName == null ? null : ButtonType.valueOf(confirmName);
        final String entryName = in.readString();
        final ButtonType entry = entryName == null ? null : ButtonType.valueOf(entryName);
        final String textName = in.readString();
        final TextPosition text = textName == null ? null : TextPosition.valueOf(textName);

        confirmButton = confirm;
        entryButton = entry;
        textPosition = text;
        loginType = null;
    }

    @Override
    @Nullable
    public Fragment getHeaderFragment(final LoginFlowState loginFlowState) {
        return super.getHeaderFragment(loginFlowState);
    }

    @Override
    @Nullable
    public ButtonType getButtonType(final LoginFlowState loginFlowState) {
        switch (loginFlowState) {
            case PHONE_NUMBER_INPUT:
                return entryButton;
            case EMAIL_INPUT:
                return entryButton;
            case CODE_INPUT:
                return confirmButton;
        }
        return null;
    }

    @Override
    public void onError(AccountKitError error) {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(confirmButton != null ? confirmButton.name() : null);
        dest.writeString(entryButton != null ? entryButton.name() : null);
        dest.writeString(textPosition != null ? textPosition.name() : null);
    }
}
