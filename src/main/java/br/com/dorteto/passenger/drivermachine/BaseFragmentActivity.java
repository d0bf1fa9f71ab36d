/*
 * Abstract base for the app's activities. onCreate picks the blue or yellow theme from
 * Util.isTaxiExecutivo, creates the main-thread handler and gets the shared analytics Tracker from
 * CustomApplication. Each resume marks the app as running through CheckApp, refreshes the
 * connectivity object, runs a pending forced logout and reports the screen to analytics and
 * Crashlytics; each pause clears the running mark. Logout always ends in doLogout, which clears
 * the Facebook session and then, on the handler, resets the stored client setup and addresses and
 * returns to LoginActivity. A private destroyed flag backs isDestroyed.
 */
package br.com.dorteto.passenger.drivermachine;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import br.com.dorteto.passenger.drivermachine.obj.GCM.INetworkStatusChangeReceiver;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ConnectivityObj;
import br.com.dorteto.passenger.drivermachine.obj.telas.EnderecoObj;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;
import br.com.dorteto.passenger.drivermachine.util.CheckApp;
import br.com.dorteto.passenger.drivermachine.util.LocationGooglePlayRetriever;
import br.com.dorteto.passenger.drivermachine.util.RefreshDataUtil;
import br.com.dorteto.passenger.drivermachine.util.Util;

import com.crashlytics.android.Crashlytics;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.Serializable;

public abstract class  BaseFragmentActivity extends FragmentActivity implements INetworkStatusChangeReceiver {

    protected ConnectivityObj connObj;
    protected Handler handler;
    protected Tracker mTracker;
    private View layNoNet;
    private boolean mDestroyed;

    private ClienteSetupObj clienteSetupObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set after super.onCreate but before any subclass calls setContentView,
        // which is the last point where a theme still affects the inflated views.
        if(Util.isTaxiExecutivo(BaseFragmentActivity.this))
            setTheme(R.style.AppTheme_BlueTheme);
        else
            setTheme(R.style.AppTheme_YellowTheme);

        handler = new Handler();
        // Obtain the shared Tracker instance.
        CustomApplication application = (CustomApplication) getApplication();
        mTracker = application.getDefaultTracker();

    }

    @Override
    protected void onPause() {
        super.onPause();
        CheckApp.setRunning(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CheckApp.setRunning(true);

        // The client setup is loaded only on the first resume and then reused, so changes saved
        // elsewhere later are not re-read here; doLogout loads its own copy before saving.
        if (clienteSetupObj == null)
            clienteSetupObj = ClienteSetupObj.carregar(this);

        connObj = ConnectivityObj.getInstance(this, true);

        // The flag is reset on the cached copy before logging out, so a later resume of this same
        // activity does not show the message again.
        if (clienteSetupObj.isForceLogout()) {
            clienteSetupObj.setForceLogout(false);
            logout(clienteSetupObj.getMessageLogout());
        }

        // The screen label is the app key from its third character up to the first hyphen, or to
        // the end when there is none; for a key "xyname-2" this gives "name", sent as "name - "
        // plus the activity name. A key shorter than two characters, or with a hyphen in its first
        // two positions, makes substring throw.
        String shortName = Util.getAppKey(this);
        int idx = shortName.indexOf("-");
        shortName = shortName.substring(2, (idx < 0 ? shortName.length() :  idx) );
        mTracker.setScreenName(shortName + " - " + getActivityName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        Crashlytics.setString("Screen", shortName + " - " +  getClass().getSimpleName());
    }


    /**
     * Returns the flag set in onDestroy before super.onDestroy runs, so it already reads true for
     * the rest of the destroy; ChooseActivity's background task checks it before touching the UI.
     */
    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    protected void onDestroy() {
        mDestroyed = true;
        super.onDestroy();
    }


    /**
     * Subclasses may override this to change the analytics screen name; the Crashlytics key always
     * uses the class simple name.
     */
    protected String getActivityName() {
        return getClass().getSimpleName();
    }

    /**
     * método responsável por efetuar o logout
     */
    protected void logout() {
        doLogout();
    }

    /**
     * método responsável por mostrar uma mensagem e chamar o método que realmente efetua o logout
     */
    protected void logout(String mensagem) {
        Util.showMessageAviso(this, mensagem, new ICallback() {

            @Override
            public void callback(String tag, Serializable obj) {
                doLogout();
            }
        });
    }

    /**
     * método responsável por efetuar o logout
     */
    private void doLogout() {

        // The Facebook session is cleared at once; the remaining steps are posted to the handler,
        // so they run on the main thread after the current message finishes.
        LoginManager.getInstance().logOut();

        handler.post(new Runnable() {

            @Override
            public void run() {

                LocationGooglePlayRetriever location = LocationGooglePlayRetriever.getInstance(BaseFragmentActivity.this);
                location.stopRetrieval();

                // A fresh copy of the client setup is loaded, marked as logged out and as
                // requiring activation, and saved only after every change, including the config
                // refresh, has been applied.
                ClienteSetupObj obj = ClienteSetupObj.carregar(BaseFragmentActivity.this);
                obj.setLogado(false);
                obj.setConfigPosition(null);

                RefreshDataUtil.refreshConfigData(BaseFragmentActivity.this, false, null);

                obj.setExigirAtivacaoCliente(true);

                obj.salvar(BaseFragmentActivity.this);

                EnderecoObj.getInstanceOrigem().apagar();
                EnderecoObj.getInstanceDestino().apagar();

                // All of the app's notifications are cancelled, and LoginActivity is started with
                // CLEAR_TOP so an existing instance in the task comes to the front with the
                // activities above it removed.
                final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.cancelAll();

                Intent i = new Intent(BaseFragmentActivity.this, LoginActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                overridePendingTransition(R.anim.anim_slide_right, R.anim.anim_slide_exit_right);
            }
        });

    }

    /**
     * método responsavel por mostrar ou esconder o aviso de dispositivo sem conexão
     */
    @Override
    public void networkStatusChangeCallback(final Boolean isOnline) {
        // The no-network header is looked up on every call, since the callback can arrive on a
        // layout that does not include it; then the lookup returns null and nothing changes.
        try {
            layNoNet = findViewById(R.id.incHeaderNoNet);
            if (layNoNet != null) {
                if (isOnline)
                    layNoNet.setVisibility(View.GONE);
                else
                    layNoNet.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
    }


}
