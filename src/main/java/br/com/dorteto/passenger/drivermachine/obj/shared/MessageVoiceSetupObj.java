/*
 * Holds one on/off flag for voice messages in a shared instance, loaded once from the
 * "SHARED_PREFS" file by carregar (false when never stored) and written back by salvar.
 */
package br.com.dorteto.passenger.drivermachine.obj.shared;

import android.content.Context;
import android.content.SharedPreferences;

public class MessageVoiceSetupObj {

    private static MessageVoiceSetupObj instance = null;
    private Boolean ativo;

    private MessageVoiceSetupObj() {

    }

    /**
     * putBoolean takes a primitive, so ativo must be non-null here or the unboxing throws
     * NullPointerException.
     */
    public void salvar(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("SHARED_PREFS", context.MODE_PRIVATE).edit();
        editor.putBoolean("MessageVoiceSetupObj_ativo", ativo);
        editor.commit();
    }

    public static MessageVoiceSetupObj carregar(Context context) {
        if (instance == null) {
            instance = new MessageVoiceSetupObj();
            SharedPreferences prefs = context.getSharedPreferences("SHARED_PREFS", context.MODE_PRIVATE);
            instance.ativo = prefs.getBoolean("MessageVoiceSetupObj_ativo", false);
        }
        return instance;
    }

    public Boolean isAtivo() {
        return ativo;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }


}
