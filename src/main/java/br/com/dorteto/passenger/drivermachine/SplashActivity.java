/*
 * Shows the splash while two tasks run at once: a silent re-login for a client stored as logged
 * in, and a fixed 3 second delay. Each task sets its finished flag when done, and whichever
 * finishes second calls go(). go() opens the main screen after a successful login and the login
 * screen otherwise. callbackHandled guarantees that only one navigation happens.
 */
package br.com.dorteto.passenger.drivermachine;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import br.com.dorteto.passenger.drivermachine.obj.json.LoginObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ConfiguracaoObj;
import br.com.dorteto.passenger.drivermachine.passageiro.MainPassageiroActivity;
import br.com.dorteto.passenger.drivermachine.servico.LoginPassageiroService;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback2;
import br.com.dorteto.passenger.drivermachine.util.EnderecoUtil;
import br.com.dorteto.passenger.drivermachine.util.ManagerUtil;
import br.com.dorteto.passenger.drivermachine.util.RefreshDataUtil;
import br.com.dorteto.passenger.drivermachine.util.Util;

import com.facebook.AccessToken;

import java.io.Serializable;

public class SplashActivity extends BaseFragmentActivity {

	private ClienteSetupObj cliObj;
	private boolean finishedLogin = false, skipLogin = false;
	private boolean finishedSplashDelay = false, callbackHandled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//-- Tema usado para exibir a splash
		setTheme(R.style.AppTheme_YellowTheme);
		setContentView(R.layout.splash);

		cliObj = ClienteSetupObj.carregar(this);

		RefreshDataUtil.refreshConfigData(this, false, null);


		// A current Facebook token, when present, is sent in place of the stored email and
		// password.
		String token = null;
		AccessToken atual = AccessToken.getCurrentAccessToken();
		if (atual != null) {
			token = atual.getToken();
		}
		if (cliObj.getLogado()) {
			finishedLogin = false;
			LoginPassageiroService loginService = new LoginPassageiroService(this, new ICallback2() {
				@Override
				public void callback(String msgErro, final Serializable resposta, boolean semInternet) {
					// The result is posted to the main thread, so it and the delay runnable run on
					// the same thread and never race on the flags.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							// A null response or an unsuccessful login both force a logout and
							// lead to the login screen.
							int erro = 0;
							if (resposta != null) {
								LoginObj retorno = (LoginObj) resposta;
								if (retorno.isSuccess()) {
									skipLogin = true;
									cliObj.carregarFromLoginObj(SplashActivity.this, retorno, cliObj.getEmail(), cliObj.getSenha());
								} else {
									erro = 1;
								}
							} else {
								erro = 1;
							}
							if (erro != 0) {
								skipLogin = false;
								ClienteSetupObj.forcarLogout(SplashActivity.this);
							}
							finishedLogin = true;
							if (finishedSplashDelay) {
								go();
							}
						}
					});
				}
			});
			ConfiguracaoObj confObj = ConfiguracaoObj.carregar(SplashActivity.this);
			LoginObj login = new LoginObj();
			// The server registration ID stored in the configuration is sent as user_id.
			login.setUser_id(confObj.getRegistroServidor().getRegistrationID());
			if (Util.ehVazio(token)) {
				login.setLogin(cliObj.getEmail());
				login.setSenha(cliObj.getSenha());
			} else {
				login.setFb_access_token(token);
			}
			login.setVersao(ManagerUtil.getAppVersion(this));
			// The login runs silently, with no progress indicator and no error dialog.
			loginService.setShowProgress(false);
			loginService.setShowError(false);
			loginService.enviar(login);
		} else {
			// No stored session means nothing to wait for, so the login screen opens when the
			// delay ends.
			finishedLogin = true;
		}


		// Minimum display time of 3000 ms, whatever the login speed.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				finishedSplashDelay = true;
				if (finishedLogin) {
					go();
				}
			}
		}, 3000);


		inicializarDados();
	}

	private void inicializarDados() {
		EnderecoUtil.setListaUFs(this);
		EnderecoUtil.setMeusEnderecos(this);
	}


	/**
	 * The flag makes repeated calls do nothing, so at most one screen is started and finish runs
	 * only once.
	 */
	public synchronized void go() {
		if (callbackHandled) {
			return;
		}
		callbackHandled = true;
		if (skipLogin) {
			carregaMainActivity();
		} else {
			carregaLoginActivity();
		}
	}


	public void carregaLoginActivity() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();

	}

	public void carregaMainActivity() {
		Intent intent = new Intent(this, MainPassageiroActivity.class);
		startActivity(intent);
		finish();
	}

}
