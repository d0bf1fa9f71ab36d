package br.com.calnovan;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.lang.ref.WeakReference;

public class CustomTextWatcher implements TextWatcher {

    private WeakReference<EditText> mEditText;
    private Typeface mTypefaceBold;
    private Typeface mTypefaceNormal;

    public CustomTextWatcher(EditText editText, Typeface typefaceBold, Typeface typefaceNormal) {
        mEditText = new WeakReference<>(editText);

        mTypefaceBold = typefaceBold;
        mTypefaceNormal = typefaceNormal;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        EditText editText = mEditText.get();

        if (editText == null)
            return;

        if (s.toString().length() > 0)
            editText.setTypeface(mTypefaceBold);
        else
            editText.setTypeface(mTypefaceNormal);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
