package br.com.dorteto.passenger.drivermachine.util.tts;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

public class TextToSpeechInitializer {
    private TextToSpeech tts;
    private Context context;
    private TextToSpeechStartupListener callback;
    private Handler handler = null;

    public TextToSpeechInitializer(final Context context, final Locale locale, String enginePackageName, TextToSpeechStartupListener callback) {
        this.callback = callback;
        this.context = context;
        createTextToSpeech(locale, enginePackageName);
    }

    private void createTextToSpeech(final Locale locale, String enginePackageName) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && enginePackageName != null) {
            tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        setTextToSpeechSettings(locale);
                    } else
                        callback.onFailedToInit();
                }
            }, enginePackageName);
        } else {
            tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        setTextToSpeechSettings(locale);
                    } else
                        callback.onFailedToInit();
                }
            });
        }
    }

    private void setTextToSpeechSettings(Locale locale) {

        if (locale == null) locale = Locale.getDefault();

        switch (tts.isLanguageAvailable(locale)) {
            case TextToSpeech.LANG_MISSING_DATA:
                tts.shutdown();
                callback.onRequireLanguageData();
                break;
            case TextToSpeech.LANG_NOT_SUPPORTED:
                tts.shutdown();
                callback.onLanguageNotSupported();
                break;
            case TextToSpeech.LANG_AVAILABLE:
            case TextToSpeech.LANG_COUNTRY_AVAILABLE:
            case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
                tts.setLanguage(locale);
                callback.onSuccessfulInit(tts);
                break;
        }
    }

    public void setOnUtteranceCompleted(TextToSpeech.OnUtteranceCompletedListener onUtteranceCompleted) {
        tts.setOnUtteranceCompletedListener(onUtteranceCompleted);
    }


    public void installLanguageData() {
        Intent installIntent = new Intent();
        installIntent.setAction(
                TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        context.startActivity(installIntent);
    }
}
