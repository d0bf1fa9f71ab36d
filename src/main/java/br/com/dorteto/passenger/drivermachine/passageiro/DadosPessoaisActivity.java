/*
 * Lets the passenger edit their name, e-mail, phone and CPF, and saves them only after the server
 * accepts them. onCreate loads the stored client and configuration, then inicializarView fills the
 * four fields from the stored client and wires the save button to salvarDados. salvarDados
 * validates the trimmed input, builds an "update" request and sends it through a new
 * TratarPassageiroService. The service's callback is the only place that writes the values back
 * into ClienteSetupObj, persists them and closes the screen, so a failed save changes nothing on
 * the device.
 */
package br.com.dorteto.passenger.drivermachine.passageiro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.calnovan.CustomTextWatcher;
import br.com.dorteto.passenger.drivermachine.BaseFragmentActivity;
import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.obj.json.LoginJson;
import br.com.dorteto.passenger.drivermachine.obj.json.TratarPassageiroObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ConfiguracaoObj;
import br.com.dorteto.passenger.drivermachine.servico.TratarPassageiroService;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;
import br.com.dorteto.passenger.drivermachine.util.Util;

import java.io.Serializable;

/**
 * Dados pessoais do passageiro (nome, e-mail, telefone e CPF), enviados ao TratarPassageiroService.
 * Aberta pela MainPassageiroActivity com EXTRA_INTENT "#" quando o cliente ainda não tem cliente_id
 * (preenchimento obrigatório) e pela ConfiguracaoActivity.
 */
public class DadosPessoaisActivity extends BaseFragmentActivity {

    private EditText edtNome, edtEmail, edtTelefone, edtCpf;
    private TratarPassageiroService tratarPassageiroService;
    private ClienteSetupObj clienteObj;
    private ConfiguracaoObj configObj;
    /**
     * True only when the launching intent carries the string "#" in EXTRA_INTENT; it hides the
     * back button so the screen can only be left by a successful save.
     */
    private boolean obrigatorio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dados_pessoais);

        // Calling equals on the literal means a missing extra (null) simply gives false instead of
        // throwing.
        obrigatorio = "#".equals(getIntent().getStringExtra(Intent.EXTRA_INTENT));

        // Must be loaded before inicializarView, which reads it to prefill the fields; the save
        // callback later mutates and persists this same instance.
        clienteObj = ClienteSetupObj.carregar(this);
        configObj = ConfiguracaoObj.carregar(this);

        inicializarView();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The service exists only after the first save attempt, so it may still be null; any
        // progress it shows is hidden when the screen is paused.
        if (tratarPassageiroService != null) {
            tratarPassageiroService.hideProgress();
        }
    }

    private void inicializarView() {
        TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtHeader.setTypeface(Util.getCustomFontCondensed(this));
        txtHeader.setText(R.string.dadosPessoais);

        Button btnBack = (Button) findViewById(R.id.btnBackHeader);
        // no preenchimento obrigatório não há como voltar sem salvar
        btnBack.setVisibility(obrigatorio ? View.GONE : View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_slide_left, R.anim.anim_slide_exit_left);
            }
        });

        edtNome = (EditText) findViewById(R.id.edtNome);
        edtEmail = (EditText) findViewById(R.id.edtEmail);
        edtTelefone = (EditText) findViewById(R.id.edtTelefone);
        edtCpf = (EditText) findViewById(R.id.edtCpf);

        EditText[] campos = {edtNome, edtEmail, edtTelefone, edtCpf};
        // Each field gets its own watcher bound to that field, with the heavy and medium custom
        // fonts.
        for (EditText campo : campos) {
            campo.addTextChangedListener(new CustomTextWatcher(campo, Util.getCustomFontHeavy(this), Util.getCustomFontMedium(this)));
        }

        // Fields start from the stored values, so a save always resends the full set, including
        // any field the user did not touch.
        edtNome.setText(Util.getSafeString(clienteObj.getNome()));
        edtEmail.setText(Util.getSafeString(clienteObj.getEmail()));
        edtTelefone.setText(Util.getSafeString(clienteObj.getTelefone()));
        edtCpf.setText(Util.getSafeString(clienteObj.getCpf()));

        Button btnSalvar = (Button) findViewById(R.id.btnSalvar);
        btnSalvar.setTypeface(Util.getCustomFontHeavy(this));
        btnSalvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                salvarDados();
            }
        });
    }

    private void salvarDados() {
        final String nome = edtNome.getText().toString().trim();
        final String email = edtEmail.getText().toString().trim();
        final String telefone = edtTelefone.getText().toString().trim();
        final String cpf = edtCpf.getText().toString().trim();

        // Name, e-mail and phone are required, while CPF may be blank; checks run in order and
        // stop at the first failure, so only one message is shown.
        if (Util.ehVazio(nome) || Util.ehVazio(email) || Util.ehVazio(telefone)) {
            Util.showMessageAviso(this, R.string.camposObrigatorios);
            return;
        }

        // The phone is validated after reducing it to alphanumerics, e.g. "(11) 9999-0000" is
        // checked as "1199990000", but the typed text is what gets sent and stored.
        if (!Util.validarTelefone(Util.apenasAlfanumericos(telefone))) {
            Util.showMessageAviso(this, R.string.telefoneInvalido);
            return;
        }

        // CPF is validated only when something was typed; an empty CPF passes and is sent as "".
        if (!Util.ehVazio(cpf) && !Util.validarCpf(this, cpf)) {
            Util.showMessageAviso(this, R.string.cpfinvalido);
            return;
        }

        // um callback por envio: ele guarda os dados desta tentativa
        tratarPassageiroService = new TratarPassageiroService(this, new ICallback() {
            @Override
            public void callback(String msgErro, Serializable resposta) {
                // A null reply yields null and falls through to the error branch.
                TratarPassageiroObj retorno = resposta != null ? (TratarPassageiroObj) resposta : null;

                if (retorno != null && retorno.isSuccess()) {
                    LoginJson dados = retorno.getResponse();
                    // The client ID is replaced only when the reply carries a non-empty one;
                    // otherwise the existing ID is kept.
                    if (dados != null && !Util.ehVazio(dados.getCliente_id())) {
                        clienteObj.setClienteID(dados.getCliente_id());
                    }
                    // These are the values captured when save was tapped, not the current field
                    // contents, so edits made while the request is pending are not stored.
                    clienteObj.setNome(nome);
                    clienteObj.setEmail(email);
                    clienteObj.setTelefone(telefone);
                    clienteObj.setCpf(cpf);
                    clienteObj.salvar(DadosPessoaisActivity.this);

                    finish();
                } else if (!Util.ehVazio(msgErro)) {
                    Util.showMessageAviso(DadosPessoaisActivity.this, msgErro);
                }
            }
        });
        tratarPassageiroService.setShowProgress(true);

        TratarPassageiroObj obj = new TratarPassageiroObj();
        // user_id is the device's registration ID from the configuration, not the cliente_id.
        obj.setUser_id(configObj.getRegistroServidor().getRegistrationID());
        obj.setNome_razao(nome);
        obj.setEmail(email);
        obj.setTelefone(telefone);
        obj.setCpf(cpf);
        obj.setOp("update");

        tratarPassageiroService.enviar(obj);
    }
}
