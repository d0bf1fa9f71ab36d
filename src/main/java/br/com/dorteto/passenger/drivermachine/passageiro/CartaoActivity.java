/*
 * Collects card data, normalizes and validates it on the device, then posts it through a lazily
 * created CadastrarCartaoService. The number keeps only its digits, while the other fields are
 * trimmed. Empty or malformed values are rejected with a warning before any request is made. When
 * a successful answer carries the new card, the card is copied into the ClienteCartoesObj
 * singleton and a confirmation dialog is shown. The activity then finishes from that dialog's
 * callback.
 */
package br.com.dorteto.passenger.drivermachine.passageiro;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.calnovan.CustomTextWatcher;
import br.com.dorteto.passenger.drivermachine.BaseFragmentActivity;
import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.obj.json.CadastroCartaoObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteCartoesObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ConfiguracaoObj;
import br.com.dorteto.passenger.drivermachine.servico.CadastrarCartaoService;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;
import br.com.dorteto.passenger.drivermachine.util.Util;

import java.io.Serializable;

/**
 * Cadastro de cartão de crédito (aberta pela MeusCartoesActivity): número, portador, validade e
 * código de segurança enviados ao CadastrarCartaoService.
 */
public class CartaoActivity extends BaseFragmentActivity {

    private EditText edtNumeroCartao, edtNomePortador, edtMesExpiracao, edtAnoExpiracao, edtCodigoSeguranca;
    private CadastrarCartaoService cadastrarCartaoService;
    private ConfiguracaoObj configObj;
    private ClienteSetupObj clienteObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cartao);

        configObj = ConfiguracaoObj.carregar(this);
        clienteObj = ClienteSetupObj.carregar(this);

        inicializarView();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Hides the request's progress indicator while the screen is paused. Before the first
        // submit the service does not exist yet.
        if (cadastrarCartaoService != null) {
            cadastrarCartaoService.hideProgress();
        }
    }

    private void inicializarView() {
        TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtHeader.setTypeface(Util.getCustomFontCondensed(this));
        txtHeader.setText(R.string.adicionarCartao);

        Button btnBack = (Button) findViewById(R.id.btnBackHeader);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no_slide, R.anim.anim_fade_out);
            }
        });

        edtNumeroCartao = (EditText) findViewById(R.id.edtNumeroCartao);
        edtNomePortador = (EditText) findViewById(R.id.edtNomePortador);
        edtMesExpiracao = (EditText) findViewById(R.id.edtMesExpiracao);
        edtAnoExpiracao = (EditText) findViewById(R.id.edtAnoExpiracao);
        edtCodigoSeguranca = (EditText) findViewById(R.id.edtCodigoSeguranca);

        // Each field gets its own watcher, built with the heavy and the medium font.
        EditText[] campos = {edtNumeroCartao, edtNomePortador, edtMesExpiracao, edtAnoExpiracao, edtCodigoSeguranca};
        for (EditText campo : campos) {
            campo.addTextChangedListener(new CustomTextWatcher(campo, Util.getCustomFontHeavy(this), Util.getCustomFontMedium(this)));
        }

        Button btnSalvar = (Button) findViewById(R.id.btnSalvar);
        btnSalvar.setTypeface(Util.getCustomFontHeavy(this));
        btnSalvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cadastrarCartao();
            }
        });
    }

    private void cadastrarCartao() {
        // Only digits are kept: "4111 1111-1111 1111" becomes a 16-digit string, so spaces and
        // dashes never count toward the length check.
        String numero = edtNumeroCartao.getText().toString().replaceAll("[^0-9]", "");
        String nome = edtNomePortador.getText().toString().trim();
        String mes = edtMesExpiracao.getText().toString().trim();
        String ano = edtAnoExpiracao.getText().toString().trim();
        String codigo = edtCodigoSeguranca.getText().toString().trim();

        // The required check comes before the format check, so an empty field gets
        // camposObrigatorios rather than cartaoDadosInvalidos. A field holding only spaces counts
        // as empty after trimming.
        if (Util.ehVazio(numero) || Util.ehVazio(nome) || Util.ehVazio(mes) || Util.ehVazio(ano) || Util.ehVazio(codigo)) {
            Util.showMessageAviso(this, R.string.camposObrigatorios);
            return;
        }

        if (!dadosValidos(numero, mes, ano, codigo)) {
            Util.showMessageAviso(this, R.string.cartaoDadosInvalidos);
            return;
        }

        // Built on the first valid submit and reused for retries.
        if (cadastrarCartaoService == null) {
            cadastrarCartaoService = new CadastrarCartaoService(this, new ICallback() {
                @Override
                public void callback(String msgErro, Serializable resposta) {
                    // A null response leaves retorno null, so only the msgErro branch can run.
                    CadastroCartaoObj retorno = resposta != null ? (CadastroCartaoObj) resposta : null;

                    // Success also requires getResponse() to be non-null. A success without card
                    // data is handled like a failure and shows msgErro only if one exists.
                    if (retorno != null && retorno.isSuccess() && retorno.getResponse() != null) {
                        adicionarCartao(retorno.getResponse());

                        // The activity finishes from the callback passed to showMessage rather
                        // than right away.
                        Util.showMessage(CartaoActivity.this, R.string.cartaoCriadoTitlulo, 0, R.string.cartaoCriadoOk, new ICallback() {
                            @Override
                            public void callback(String msg, Serializable obj) {
                                finish();
                            }
                        });
                    } else if (!Util.ehVazio(msgErro)) {
                        Util.showMessageAviso(CartaoActivity.this, msgErro);
                    }
                }
            });
        }

        CadastroCartaoObj obj = new CadastroCartaoObj();
        // user_id is the device registration id, and cliente_id comes from the stored client
        // setup.
        obj.setUser_id(configObj.getRegistroServidor().getRegistrationID());
        obj.setCliente_id(clienteObj.getClienteID());
        obj.setNumero_cartao(numero);
        obj.setNome_portador(nome);
        obj.setMes_expiracao(mes);
        obj.setAno_expiracao(ano);
        obj.setCodigo_verificacao(codigo);

        cadastrarCartaoService.enviar(obj);
    }

    private boolean dadosValidos(String numero, String mes, String ano, String codigo) {
        // Counts digits after stripping, so 13 to 19 digits pass and a 12-digit number fails.
        if (numero.length() < 13 || numero.length() > 19) {
            return false;
        }

        try {
            // "07" parses to 7 and passes, while "0" and "13" fail. Non-numeric text throws and
            // yields false.
            int m = Integer.parseInt(mes);
            if (m < 1 || m > 12) {
                return false;
            }
            // The year only needs to parse as an int here, and its length is checked next. A value
            // too large for int also throws and is rejected.
            Integer.parseInt(ano);
        } catch (NumberFormatException e) {
            return false;
        }

        // The year must be two or four characters: "29" passes, "029" fails.
        if (ano.length() != 2 && ano.length() != 4) {
            return false;
        }

        // The code must be three or four digits only: "123" and "1234" pass, "12" and "12a" fail.
        return codigo.matches("[0-9]{3,4}");
    }

    /**
     * o cartão criado passa a constar na lista em memória que a MeusCartoesActivity exibe
     */
    private void adicionarCartao(ClienteCartoesObj.CartaoObj resposta) {
        // The answer's card is copied field by field into a new CartaoObj, and that copy is what
        // the singleton list holds.
        ClienteCartoesObj.CartaoObj novo = new ClienteCartoesObj.CartaoObj();
        novo.setId(resposta.getId());
        novo.setUltimos_digitos(resposta.getUltimos_digitos());
        novo.setNome_portador(resposta.getNome_portador());
        novo.setOperadora(resposta.getOperadora());
        novo.setPrincipal(resposta.isPrincipal());

        ClienteCartoesObj cartoesObj = ClienteCartoesObj.getInstance();
        cartoesObj.addCartao(novo);

        // The singleton's principal card changes only when the server marks the new card as
        // principal.
        if (novo.isPrincipal()) {
            cartoesObj.setCartaoPrincipal(novo.getId());
        }
    }
}
