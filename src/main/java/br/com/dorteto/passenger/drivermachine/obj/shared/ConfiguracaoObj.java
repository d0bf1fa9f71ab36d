/*
 * Keeps the app version and the device's server registration state in one process-wide instance
 * backed by "SHARED_PREFS", under keys prefixed "ConfiguracaoObj_". carregar reads the keys once
 * and caches the result. Setters and the shared RegistroServidor object change memory only, and
 * salvar writes every field back with a blocking commit. apagar resets everything to defaults and
 * saves at once.
 */
package br.com.dorteto.passenger.drivermachine.obj.shared;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * Configuração do aparelho: versão do app em que o registro foi feito e o registro no servidor
 * (GCM): o registrationID é o user_id enviado em todas as requisições.
 */
public class ConfiguracaoObj {

    private static ConfiguracaoObj me;

    private int version;
    /**
     * Created together with the instance, so getRegistroServidor does not return null. apagar
     * swaps in a new object, so a reference taken before apagar still points at the old one.
     */
    private RegistroServidor registroServidor = new RegistroServidor();

    private ConfiguracaoObj() {

    }

    public static ConfiguracaoObj carregar(Context context) {

        if (me == null) {

            ConfiguracaoObj novo = new ConfiguracaoObj();

            SharedPreferences preferencias =
                    context.getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE);

            // version defaults to 0 on a fresh install, the same value apagar writes.
            novo.version = preferencias.getInt("ConfiguracaoObj_" + "version", 0);
            novo.registroServidor.registrationID = preferencias.getString("ConfiguracaoObj_" + "registrationID", "");
            novo.registroServidor.gcmRegistroServidorOk = preferencias.getBoolean("ConfiguracaoObj_" + "gcmRegistroServidorOk", false);
            novo.registroServidor.registroServidorOk = preferencias.getBoolean("ConfiguracaoObj_" + "registroServidorOk", false);
            // The attempt time is stored as epoch milliseconds, with 0 meaning no attempt, so 0
            // maps back to null; a Date of exactly 0 ms would also read back as null.
            long ultimaTentativa = preferencias.getLong("ConfiguracaoObj_" + "ultimaTentativa", 0L);
            novo.registroServidor.ultimaTentativa = ultimaTentativa != 0L ? new Date(ultimaTentativa) : null;

            me = novo;

        }

        return me;

    }

    /**
     * Pode ser chamado fora da thread principal.
     */
    public synchronized void salvar(Context context) {

        // The synchronized modifier keeps two threads calling salvar on this instance from
        // interleaving their edits.
        SharedPreferences preferences = context.getSharedPreferences("SHARED_PREFS",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("ConfiguracaoObj_" + "version", version);
        editor.putString("ConfiguracaoObj_" + "registrationID", registroServidor.registrationID);
        editor.putBoolean("ConfiguracaoObj_" + "gcmRegistroServidorOk", registroServidor.gcmRegistroServidorOk);
        editor.putBoolean("ConfiguracaoObj_" + "registroServidorOk", registroServidor.registroServidorOk);
        // A null ultimaTentativa is written as 0, the marker carregar turns back into null.
        editor.putLong("ConfiguracaoObj_" + "ultimaTentativa",
                registroServidor.ultimaTentativa != null ? registroServidor.ultimaTentativa.getTime() : 0L);
        editor.commit();

    }

    public void apagar(Context context) {

        // Resets to the same defaults carregar uses for missing keys, then saves immediately.
        version = 0;
        registroServidor = new RegistroServidor();
        salvar(context);

    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * @return o registro no servidor (nunca null)
     */
    public RegistroServidor getRegistroServidor() {
        return registroServidor;
    }

    public static class RegistroServidor {

        /**
         * Starts as "", the same default carregar reads when the key is missing.
         */
        private String registrationID = "";
        private boolean gcmRegistroServidorOk;
        private boolean registroServidorOk;
        private Date ultimaTentativa;

        /**
         * @return o id de registro do aparelho (GCM), enviado como user_id; "" ou null se não registrado
         */
        public String getRegistrationID() {
            return registrationID;
        }

        public void setRegistrationID(String registrationID) {
            this.registrationID = registrationID;
        }

        public boolean isGCMRegistroServidorOk() {
            return gcmRegistroServidorOk;
        }

        public void setGCMRegistroServidorOk(boolean gcmRegistroServidorOk) {
            this.gcmRegistroServidorOk = gcmRegistroServidorOk;
        }

        public boolean isRegistroServidorOk() {
            return registroServidorOk;
        }

        public void setRegistroServidorOk(boolean registroServidorOk) {
            this.registroServidorOk = registroServidorOk;
        }

        public void setUltimaTentativa(Date ultimaTentativa) {
            this.ultimaTentativa = ultimaTentativa;
        }

    }

}
