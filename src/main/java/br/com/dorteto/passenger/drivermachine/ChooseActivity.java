/*
 * Launcher screen that makes sure the device holds a GCM registration for the current app version
 * before moving on to SplashActivity. onCreate stops when offline; otherwise it loads
 * ConfiguracaoObj and calls inicializarPushService, which checks Play Services, reads the stored
 * registration id and either registers in the background or proceeds. The background task stores
 * the new id and version in the shared conf object. Back on the main thread it re-enters
 * inicializarPushService on success, or schedules a retry every two seconds until the counter runs
 * out. inicializarView starts the splash only when the GCM flag is set and the stored version
 * matches; otherwise it restarts the check.
 */
package br.com.dorteto.passenger.drivermachine;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ConfiguracaoObj;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;
import br.com.dorteto.passenger.drivermachine.util.ManagerUtil;
import br.com.dorteto.passenger.drivermachine.util.Util;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.Serializable;
import java.util.Date;

/**
 *  Atividade responsável por verificar o registro do GCM e escolher qual será a próxima tela a ser apresentada
 */
public class ChooseActivity extends BaseFragmentActivity {

    /**
     * Delay in milliseconds between a failed registration and the next attempt.
     */
    private final int DELAY_BETWEEN_CHECK_GCM = 2000;
    /**
     * Retry budget: contadorGCM counts down from 30 and the abort happens only once it drops below
     * zero. That gives 31 retries after the first attempt, about 62 seconds of delays plus the
     * time each register call takes.
     */
    private final int TIMEOUT_GCM = 30;
    private int contadorGCM = TIMEOUT_GCM;

    private Intent it;
    private ConfiguracaoObj conf;

    private GoogleCloudMessaging gcm;

    private String mToken;
    private Handler h;

    private ProgressDialog pdGCM;
    /**
     * Request code for the Play Services error dialog, so that onActivityResult can tell its
     * result apart.
     */
    private final static int PLAY_SERVICES_RETURN = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose);

        // Offline devices get a warning, and the activity finishes when it is dismissed. The
        // return skips the rest of setup, so conf and h stay null in that case.
        if (!ManagerUtil.isDeviceOnline(this)) {
            Util.showMessageAviso(this, R.string.deviceNotOnline, new ICallback() {
                @Override
                public void callback(String tag, Serializable obj) {
                    ChooseActivity.this.finish();
                }
            });
            return;
        }

        ManagerUtil.prepareFXSound(this);

        conf = ConfiguracaoObj.carregar(this);

        // The handler must exist before inicializarPushService runs, since the retry and
        // post-registration steps post to it.
        h = new Handler();

        inicializarPushService();
    }

    private void inicializarView() {

        it = new Intent(this, SplashActivity.class);

        // Both the GCM flag and the stored version must match. The version is written only by a
        // successful background registration, so after an app update the splash waits until a new
        // registration completes.
        if (conf.getRegistroServidor().isGCMRegistroServidorOk() && getAppVersion(this) == conf.getVersion()) {
            startActivity(it);
            finish();
        } else {
            inicializarPushService();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();

        //remove o dialogo do registro de GCM se ele não tiver conseguido fechar enquanto pausava
        if (pdGCM != null && pdGCM.isShowing()) {
            pdGCM.dismiss();
            pdGCM = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // encerra as novas tentativas de registro agendadas
        if (h != null) {
            // Drops pending retry runnables so that verificarRegistroGCMPeriodicamente does not
            // fire or show a dialog after the activity is gone.
            h.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful return from the Play Services dialog restarts the check; a failed or
        // cancelled one, and any other request code, finishes the activity.
        if (requestCode == PLAY_SERVICES_RETURN) {
            if (resultCode == RESULT_OK) {
                inicializarPushService();
                return;
            }
            finish();
            return;
        }

        finish();
        return;
    }

    private boolean checkPlayServices() throws UnsupportedOperationException {
        // Returns true only on SUCCESS. A recoverable problem shows the system dialog, whose
        // result comes back through onActivityResult, and returns false. An unrecoverable one
        // throws UnsupportedOperationException, which inicializarPushService turns into the
        // not-supported abort message.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RETURN).show();
            } else {
                throw new UnsupportedOperationException();
            }
            return false;
        }
        return true;
    }

    /**
     * método responsável por verificar o registro do GCM
     */
    private void inicializarPushService() {
        try {
            if (!checkPlayServices())
                return;


            gcm = GoogleCloudMessaging.getInstance(this);
            // An empty id means either that nothing is stored or that the app version changed;
            // both lead to a fresh registration.
            String regid = getRegistrationId(this);

            if (Util.ehVazio(regid)) {

                //não registrado
                conf.getRegistroServidor().setGCMRegistroServidorOk(false);
                conf.getRegistroServidor().setRegistrationID(null);
                conf.getRegistroServidor().setUltimaTentativa(new Date());

                conf.salvar(this);

                mostrarProgresso();
                registerInBackground();
            } else {

                // The id is saved again with a new attempt time. Both branches below end in
                // inicializarView, since sendRegistrationIdToBackend only forwards to it.
                conf.getRegistroServidor().setRegistrationID(regid);
                conf.getRegistroServidor().setGCMRegistroServidorOk(true);
                conf.getRegistroServidor().setUltimaTentativa(new Date());
                conf.salvar(this);

                //registrado
                if (!conf.getRegistroServidor().isRegistroServidorOk())
                    sendRegistrationIdToBackend();
                else
                    inicializarView();
            }
        } catch (UnsupportedOperationException e) {
            Util.showAbortMessage(ChooseActivity.this, R.string.gcm_not_supported, new ICallback() {
                @Override
                public void callback(String tag, Serializable obj) {
                    ChooseActivity.this.finish();
                }
            });
            return;
        } catch (Exception e) {
            conf.getRegistroServidor().setUltimaTentativa(new Date());
            conf.getRegistroServidor().setGCMRegistroServidorOk(false);
            conf.getRegistroServidor().setRegistroServidorOk(false);
            conf.getRegistroServidor().setRegistrationID(null);
            conf.salvar(this);

            Util.showAbortMessage(this, e.getMessage(), new ICallback() {
                @Override
                public void callback(String tag, Serializable obj) {
                    ChooseActivity.this.finish();
                }
            });

            return;
        }
    }

    /**
     * método responsável por mostrar uma dialog para o usuario enquanto tenta se registrar com o GCM
     */
    private void mostrarProgresso() {
        // A new dialog is built only when none is showing, so repeated calls during retries reuse
        // the current one.
        if (pdGCM == null || !pdGCM.isShowing()) {
            pdGCM = Util.getProgressDialog(this);
            pdGCM.setTitle(getResources().getString(R.string.aviso));
            pdGCM.setMessage(getResources().getString(R.string.aguardeRegistroGCM));
            pdGCM.setIndeterminate(true);
            pdGCM.setCancelable(true);
        }
    }

    /**
     * método responsável por veriricar se em X segundos o registro se efetuou ou não
     */
    private void verificarRegistroGCMPeriodicamente() {
        h.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Runs two seconds after a failed attempt. Trace: the counter is 30 at the first
                // retry, becomes 29 and registers again; at 0 it becomes -1 and registers once
                // more; the next failure sees -1, closes the dialog and aborts.
                if (contadorGCM < 0) {

                    if (pdGCM != null && pdGCM.isShowing()) {
                        pdGCM.dismiss();
                        pdGCM = null;
                    }

                    Util.showAbortMessage(ChooseActivity.this, R.string.gcm_registration_error, new ICallback() {
                        @Override
                        public void callback(String tag, Serializable obj) {
                            ChooseActivity.this.finish();
                        }
                    });

                    return;
                }

                contadorGCM--;

                registerInBackground();

            }
        }, DELAY_BETWEEN_CHECK_GCM);
    }

    /**
     * Gets the current registration id for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration id, or empty string if the registration is not complete.
     */
    private String getRegistrationId(Context context) {

        // The id comes from the shared conf object; the context parameter is used only for the
        // version lookup and the forced logout.
        final String registrationId = conf.getRegistroServidor().getRegistrationID();

        if (Util.ehVazio(registrationId)) {
            Util.log("GCM Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear registration id
        int registeredVersion = conf.getVersion();
        int currentVersion = getAppVersion(context);
        // After an update the stored version differs, so the old id is ignored and ClienteSetupObj
        // is asked to force a logout before the new registration.
        if (registeredVersion != currentVersion) {
            Util.log("Different app versions.  New GCM registration required.");
            //força o log out ao atuaizr a versão
            ClienteSetupObj.forcarLogout(context);
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            // Returns the versionCode of the installed package; a missing package is wrapped in a
            // RuntimeException.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void registerInBackground() {

        final String SENDER_ID = getResources()
                .getString(R.string.gcm_gaudium_id);

        final Context context = this;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPostExecute(Void msg) {
                // Uses the flag from BaseFragmentActivity, so a task that finishes after onDestroy
                // does not post to the handler or touch dialogs.
                if (isDestroyed()) {
                    return;
                }
                h.post(new Runnable() {
                    @Override
                    public void run() {

                        // IMPORTANTE: A plataforma irá tentar receber o GCM X vezes por Y segundo, caso não consiga ele deverá fechar o app com um erro

                        if (conf.getRegistroServidor().isGCMRegistroServidorOk()) {

                            if (pdGCM != null && pdGCM.isShowing()) {
                                pdGCM.dismiss();
                                pdGCM = null;
                            }

                            inicializarPushService();
                        } else {
                            verificarRegistroGCMPeriodicamente();
                        }
                    }
                });
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {

                    // register blocks, which is why it runs off the main thread; it writes to the
                    // same conf object the main thread reads. Any exception is swallowed and the
                    // flag is left as it was, which is false when coming from
                    // inicializarPushService, so onPostExecute schedules a retry.
                    String regid = gcm.register(SENDER_ID);

                    conf.getRegistroServidor().setRegistrationID(regid);
                    conf.getRegistroServidor().setGCMRegistroServidorOk(true);
                    conf.setVersion(getAppVersion(context));
                    conf.salvar(context);
                } catch (Exception ex) {
                }
                return null;
            }

        }.execute(null, null, null);

    }

    /**
     * Segue para a próxima tela após o registro
     */
    private void sendRegistrationIdToBackend() {
        // Only forwards to inicializarView; nothing is sent to a server here, and the server-ok
        // flag is left unchanged.
        inicializarView();
    }

}
