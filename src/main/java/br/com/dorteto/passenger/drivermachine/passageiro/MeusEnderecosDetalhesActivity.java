/*
 * Edits or deletes one saved address received as a serialized EnderecoJson in EXTRA_INTENT.
 * inicializarView fills the editable fields from it and shows the city read-only. Save sends a
 * TratarEnderecoObj that keeps the original id, coordinates and city but takes the text fields as
 * edited; Delete asks for confirmation and then sends an ExcluirEnderecoObj. Each service is
 * created on first use and reused, and a successful reply from either closes the screen through
 * voltar while a failure shows the server message.
 */
package br.com.dorteto.passenger.drivermachine.passageiro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.dorteto.passenger.drivermachine.BaseFragmentActivity;
import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.obj.json.ExcluirEnderecoObj;
import br.com.dorteto.passenger.drivermachine.obj.json.ListaEnderecosObj;
import br.com.dorteto.passenger.drivermachine.obj.json.TratarEnderecoObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ConfiguracaoObj;
import br.com.dorteto.passenger.drivermachine.servico.ExcluirEnderecoService;
import br.com.dorteto.passenger.drivermachine.servico.TratarEnderecoService;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;
import br.com.dorteto.passenger.drivermachine.util.Util;

import java.io.Serializable;

/**
 * Edição ou exclusão de um endereço favorito (aberta pela MeusEnderecosActivity no modo configuração
 * com EXTRA_INTENT = ListaEnderecosObj.EnderecoJson).
 */
public class MeusEnderecosDetalhesActivity extends BaseFragmentActivity {

    /**
     * The only source for the address id, coordinates and city, none of which this screen lets the
     * user change.
     */
    private ListaEnderecosObj.EnderecoJson endereco;

    private EditText edtApelido, edtEndereco, edtComplemento, edtBairro, edtCep;

    private TratarEnderecoService tratarEnderecoService;
    private ExcluirEnderecoService excluirEnderecoService;

    private ConfiguracaoObj configObj;
    private ClienteSetupObj clienteObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.meusenderecos_detalhes);

        configObj = ConfiguracaoObj.carregar(this);
        clienteObj = ClienteSetupObj.carregar(this);

        endereco = (ListaEnderecosObj.EnderecoJson) getIntent().getSerializableExtra(Intent.EXTRA_INTENT);
        // Without the extra the screen closes at once; the return skips inicializarView so no view
        // is touched with a null address.
        if (endereco == null) {
            finish();
            return;
        }

        inicializarView();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Either service may not exist yet, since each is created only when first used.
        if (tratarEnderecoService != null) tratarEnderecoService.hideProgress();
        if (excluirEnderecoService != null) excluirEnderecoService.hideProgress();
    }

    private void inicializarView() {
        TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtHeader.setTypeface(Util.getCustomFontCondensed(this));
        txtHeader.setText(R.string.meusenderecos);

        Button btnBack = (Button) findViewById(R.id.btnBackHeader);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voltar();
            }
        });

        edtApelido = (EditText) findViewById(R.id.edtApelido);
        edtEndereco = (EditText) findViewById(R.id.edtEndereco);
        edtComplemento = (EditText) findViewById(R.id.edtComplemento);
        edtBairro = (EditText) findViewById(R.id.edtBairro);
        edtCep = (EditText) findViewById(R.id.edtCep);
        TextView txtCidade = (TextView) findViewById(R.id.txtCidade);

        edtApelido.setText(Util.getSafeString(endereco.getApelido()));
        edtEndereco.setText(Util.getSafeString(endereco.getEndereco()));
        edtComplemento.setText(Util.getSafeString(endereco.getComplemento()));
        edtBairro.setText(Util.getSafeString(endereco.getBairro()));
        edtCep.setText(Util.getSafeString(endereco.getCep()));

        // Example: city "Campinas" with UF sigla "SP" gives "Campinas - SP"; without a UF or sigla
        // only the name is shown, and without a city the label is empty.
        String cidade = "";
        if (endereco.getCidade() != null) {
            cidade = Util.getSafeString(endereco.getCidade().getNome_cidade());
            if (endereco.getCidade().getUf() != null && !Util.ehVazio(endereco.getCidade().getUf().getSigla())) {
                cidade = cidade + " - " + endereco.getCidade().getUf().getSigla();
            }
        }
        txtCidade.setText(cidade);

        Button btnSalvar = (Button) findViewById(R.id.btnSalvar);
        btnSalvar.setTypeface(Util.getCustomFontHeavy(this));
        btnSalvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                salvarEndereco();
            }
        });

        Button btnExcluir = (Button) findViewById(R.id.btnExcluir);
        btnExcluir.setTypeface(Util.getCustomFontHeavy(this));
        btnExcluir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion runs only from the confirmation dialog's callback, not directly from
                // the button.
                Util.showMessageAviso(MeusEnderecosDetalhesActivity.this, getString(R.string.excluirEnderecoMessage), true,
                        new ICallback() {
                            @Override
                            public void callback(String msgErro, Serializable resposta) {
                                excluirEndereco();
                            }
                        }, null);
            }
        });
    }

    private void salvarEndereco() {
        String logradouro = edtEndereco.getText().toString().trim();

        // Only the street field is required; nickname, complement, district and postal code may be
        // empty.
        if (Util.ehVazio(logradouro)) {
            Util.showMessageAviso(this, R.string.enderecoInvalido);
            return;
        }

        // Created once and reused for later saves; its callback captures no per-attempt data, so
        // reuse is harmless.
        if (tratarEnderecoService == null) {
            tratarEnderecoService = new TratarEnderecoService(this, new ICallback() {
                @Override
                public void callback(String msgErro, Serializable resposta) {
                    // A null reply counts as failure; with an empty msgErro nothing is shown and
                    // the screen stays open.
                    boolean sucesso = resposta != null && ((TratarEnderecoObj) resposta).isSuccess();

                    if (sucesso) {
                        voltar();
                    } else if (!Util.ehVazio(msgErro)) {
                        Util.showMessageAviso(MeusEnderecosDetalhesActivity.this, msgErro);
                    }
                }
            });
        }

        TratarEnderecoObj obj = new TratarEnderecoObj();
        obj.setUser_id(configObj.getRegistroServidor().getRegistrationID());

        // MeuEnderecoObj and Cidade are inner classes, so each needs an enclosing
        // TratarEnderecoObj instance; a throwaway one is created for that.
        TratarEnderecoObj.MeuEnderecoObj meuEndereco = (new TratarEnderecoObj()).new MeuEnderecoObj();
        meuEndereco.setId(endereco.getId());
        meuEndereco.setCliente_id(clienteObj.getClienteID());
        meuEndereco.setApelido(edtApelido.getText().toString().trim());
        // The street text goes through Util.addressCompressor with 60 before sending; the other
        // text fields are sent trimmed as typed.
        meuEndereco.setEndereco(Util.addressCompressor(logradouro, 60));
        meuEndereco.setComplemento(edtComplemento.getText().toString().trim());
        meuEndereco.setBairro(edtBairro.getText().toString().trim());
        meuEndereco.setCep(edtCep.getText().toString().trim());
        // Coordinates come from the original address because this screen cannot move it on a map.
        meuEndereco.setLat(endereco.getLat());
        meuEndereco.setLng(endereco.getLng());

        if (endereco.getCidade() != null) {
            TratarEnderecoObj.Cidade cidade = (new TratarEnderecoObj()).new Cidade();
            cidade.setId(endereco.getCidade().getId());
            cidade.setNome_cidade(endereco.getCidade().getNome_cidade());
            try {
                // uf_id arrives as a string but is sent as an int; a null or non-numeric value
                // throws, is caught and setUf_id is skipped, while the city id and name are still
                // sent.
                cidade.setUf_id(Integer.parseInt(endereco.getCidade().getUf_id()));
            } catch (Exception ignored) {
            }
            meuEndereco.setCidade(cidade);
        }

        obj.setEndereco(meuEndereco);

        tratarEnderecoService.enviar(obj);
    }

    private void excluirEndereco() {
        if (excluirEnderecoService == null) {
            excluirEnderecoService = new ExcluirEnderecoService(this, new ICallback() {
                @Override
                public void callback(String msgErro, Serializable resposta) {
                    boolean sucesso = resposta != null && ((ExcluirEnderecoObj) resposta).isSuccess();

                    if (sucesso) {
                        voltar();
                    } else if (!Util.ehVazio(msgErro)) {
                        Util.showMessageAviso(MeusEnderecosDetalhesActivity.this, msgErro);
                    }
                }
            });
        }

        // The address to delete is identified by the registration ID, the client ID and the
        // address id from the intent.
        ExcluirEnderecoObj obj = new ExcluirEnderecoObj(configObj.getRegistroServidor().getRegistrationID(),
                clienteObj.getClienteID(),
                endereco.getId());

        excluirEnderecoService.enviar(obj);
    }

    private void voltar() {
        // Shared by the back button and by both successful replies, so every exit uses the same
        // slide animation.
        finish();
        overridePendingTransition(R.anim.anim_slide_left, R.anim.anim_slide_exit_left);
    }
}
