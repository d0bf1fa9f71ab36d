package br.com.dorteto.passenger.drivermachine.util.tts;

import android.speech.tts.TextToSpeech;

public interface TextToSpeechStartupListener {

    void onSuccessfulInit(TextToSpeech tts);

    void onFailedToInit();

    void onRequireLanguageData();

    void onLanguageNotSupported();
}
