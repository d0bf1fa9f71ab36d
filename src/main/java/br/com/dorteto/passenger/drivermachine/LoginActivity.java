/*
 * Signs the passenger in. The button validates the e-mail and password fields and sends a LoginObj
 * through a new LoginPassageiroService. That service's callback, on success, stores the login in
 * ClienteSetupObj, refreshes the saved addresses and opens MainPassageiroActivity in place of this
 * screen. loginService holds the service of the latest accepted attempt so onPause can hide its
 * progress dialog; it stays null until the first attempt passes validation.
 */
package br.com.dorteto.passenger.drivermachine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import br.com.calnovan.CustomTextWatcher;
import br.com.dorteto.passenger.drivermachine.obj.json.LoginObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ConfiguracaoObj;
import br.com.dorteto.passenger.drivermachine.passageiro.MainPassageiroActivity;
import br.com.dorteto.passenger.drivermachine.servico.LoginPassageiroService;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback2;
import br.com.dorteto.passenger.drivermachine.util.EnderecoUtil;
import br.com.dorteto.passenger.drivermachine.util.ManagerUtil;
import br.com.dorteto.passenger.drivermachine.util.Util;

import java.io.Serializable;

/**
 * Tela de login do passageiro: e-mail e senha enviados ao LoginPassageiroService.
 */
public class LoginActivity extends BaseFragmentActivity {

    private EditText edtEmail;
    private EditText edtSenha;
    private LoginPassageiroService loginService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        inicializarView();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Null until doLogin has sent something; hiding here keeps the progress dialog turned on
        // before enviar from staying up while the screen is paused.
        if (loginService != null) {
            loginService.hideProgress();
        }
    }

    private void inicializarView() {
        edtEmail = (EditText) findViewById(R.id.edtEmail);
        edtEmail.addTextChangedListener(new CustomTextWatcher(edtEmail, Util.getCustomFontHeavy(this), Util.getCustomFontMedium(this)));

        edtSenha = (EditText) findViewById(R.id.edtSenha);
        edtSenha.addTextChangedListener(new CustomTextWatcher(edtSenha, Util.getCustomFontHeavy(this), Util.getCustomFontMedium(this)));

        Button btnEntrar = (Button) findViewById(R.id.btnEntrar);
        btnEntrar.setTypeface(Util.getCustomFontHeavy(this));
        btnEntrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });
    }

    /**
     * valida os campos e envia o login (mesmos dados que a SplashActivity envia)
     */
    private void doLogin() {
        // Only the e-mail is trimmed; the password is sent exactly as typed.
        final String email = edtEmail.getText().toString().trim();
        final String senha = edtSenha.getText().toString();

        // Nothing is sent when either field is empty as judged by Util.ehVazio, and loginService
        // keeps the service of any earlier attempt.
        if (Util.ehVazio(email) || Util.ehVazio(senha)) {
            Util.showMessageAviso(this, R.string.loginCamposObrigatorios);
            return;
        }

        // um callback por envio: ele guarda o e-mail e a senha desta tentativa
        loginService = new LoginPassageiroService(this, new ICallback2() {
            @Override
            public void callback(String msgErro, Serializable resposta, boolean semInternet) {
                // Any non-null answer is cast to LoginObj, so the service must deliver that type;
                // a failed request arrives as null.
                LoginObj retorno = resposta != null ? (LoginObj) resposta : null;

                // Success needs both an answer and its success flag; the email and senha captured
                // from this attempt are stored together with the returned data.
                if (retorno != null && retorno.isSuccess()) {
                    ClienteSetupObj cliObj = ClienteSetupObj.carregar(LoginActivity.this);
                    cliObj.carregarFromLoginObj(LoginActivity.this, retorno, email, senha);

                    EnderecoUtil.setMeusEnderecos(LoginActivity.this);

                    Intent intent = new Intent(LoginActivity.this, MainPassageiroActivity.class);
                    startActivity(intent);
                    // finish drops the login screen from the back stack, so pressing back in the
                    // main screen does not return here.
                    finish();
                } else if (semInternet) {
                    Util.showMessageAviso(LoginActivity.this, getResources().getString(R.string.internetNOK));
                } else if (!Util.ehVazio(msgErro)) {
                    Util.showMessageAviso(LoginActivity.this, msgErro);
                } else {
                    Util.showMessageAviso(LoginActivity.this, R.string.erroinesperado);
                }
            }
        });
        // Set before enviar so the progress dialog covers the request.
        loginService.setShowProgress(true);

        ConfiguracaoObj confObj = ConfiguracaoObj.carregar(this);
        LoginObj login = new LoginObj();
        // user_id is the device registration id kept in ConfiguracaoObj, not an id of the
        // passenger.
        login.setUser_id(confObj.getRegistroServidor().getRegistrationID());
        login.setLogin(email);
        login.setSenha(senha);
        login.setVersao(ManagerUtil.getAppVersion(this));

        loginService.enviar(login);
    }
}
