/*
 * Lets the passenger look up a driver by the code typed in the field, then mark that driver as a
 * favorite or remove the marking. A search goes through BuscarCadastroTaxistaService, and its
 * callback stores the returned driver in the taxista field and shows the name and vehicle panel.
 * The two marking buttons read that same field and send MarcarTaxistaService the driver id, client
 * id and relationship type, so they do nothing until a search has succeeded. User and client ids
 * come from the configuration and client setup loaded in onCreate.
 */
package br.com.dorteto.passenger.drivermachine.passageiro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.dorteto.passenger.drivermachine.FooterControllerActivity;
import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.obj.enumerator.StatusMainButtonEnum;
import br.com.dorteto.passenger.drivermachine.obj.enumerator.TipoRelacionamentoEnum;
import br.com.dorteto.passenger.drivermachine.obj.json.BuscarCadastroTaxistaObj;
import br.com.dorteto.passenger.drivermachine.obj.json.DetalhesTaxistaObj;
import br.com.dorteto.passenger.drivermachine.obj.json.MarcarTaxistaObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ConfiguracaoObj;
import br.com.dorteto.passenger.drivermachine.servico.BuscarCadastroTaxistaService;
import br.com.dorteto.passenger.drivermachine.servico.MarcarTaxistaService;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;
import br.com.dorteto.passenger.drivermachine.util.Util;

import java.io.Serializable;

/**
 * Meus taxistas: busca um taxista pelo código (BuscarCadastroTaxistaService) e o marca como favorito
 * ou remove a marcação (MarcarTaxistaService).
 */
public class MeusTaxistasFavoritosActivity extends FooterControllerActivity {

    private EditText edtIdTaxista;
    private View layTaxista;
    private TextView txtNome, txtVeiculo;

    /**
     * Created on the first search and reused for every later one; only the request object is
     * rebuilt on each search.
     */
    private BuscarCadastroTaxistaService buscarService;
    /**
     * Replaced on every marking click, because each instance's callback holds the success message
     * of the button that was pressed.
     */
    private MarcarTaxistaService marcarService;

    private ConfiguracaoObj configObj;
    private ClienteSetupObj clienteObj;

    /**
     * Driver from the last successful search. It is null before any search and again while a new
     * search is pending, which turns marcarTaxista into a no-op.
     */
    private DetalhesTaxistaObj.Taxista taxista;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        configObj = ConfiguracaoObj.carregar(this);
        clienteObj = ClienteSetupObj.carregar(this);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.meus_taxistas_favoritos);
    }

    @Override
    protected void doMainButtonPressed() {
        Intent it = new Intent(this, MainPassageiroActivity.class);
        // CLEAR_TOP closes the activities stacked above an existing MainPassageiroActivity in the
        // task, instead of stacking another map screen on top of this one.
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
    }

    @Override
    protected void doFavoritosPressed() {
        // já está em meus taxistas
    }

    @Override
    public void onPause() {
        super.onPause();

        // Each service exists only after its first use, so a user who never searched or marked
        // leaves them null.
        if (buscarService != null) buscarService.hideProgress();
        if (marcarService != null) marcarService.hideProgress();
    }

    @Override
    protected void inicializarView() {
        super.inicializarView();

        TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtHeader.setTypeface(Util.getCustomFontCondensed(this));
        txtHeader.setText(R.string.meusTaxistas);

        Button btnBack = (Button) findViewById(R.id.btnBackHeader);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_slide_right, R.anim.anim_slide_exit_right);
            }
        });

        edtIdTaxista = (EditText) findViewById(R.id.edtIdTaxista);

        layTaxista = findViewById(R.id.layTaxista);
        // The panel starts hidden; only mostrarTaxista shows it, after a successful search.
        layTaxista.setVisibility(View.GONE);
        txtNome = (TextView) findViewById(R.id.txtNome);
        txtVeiculo = (TextView) findViewById(R.id.txtVeiculo);

        Button btnBuscar = (Button) findViewById(R.id.btnBuscar);
        btnBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buscarTaxista();
            }
        });

        Button btnFavoritar = (Button) findViewById(R.id.btnFavoritar);
        btnFavoritar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                marcarTaxista(TipoRelacionamentoEnum.FAVORITO, R.string.taxistaFavoritado);
            }
        });

        Button btnRemoverMarcacao = (Button) findViewById(R.id.btnRemoverMarcacao);
        btnRemoverMarcacao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                marcarTaxista(TipoRelacionamentoEnum.REMOVER_MARCACAO, R.string.taxistaMarcacaoRemovida);
            }
        });

        this.setMainButton(StatusMainButtonEnum.MAPA);
    }

    private void buscarTaxista() {
        String id = edtIdTaxista.getText().toString().trim();

        // The text was trimmed above, so a field holding only blanks counts as empty and no
        // request is sent.
        if (Util.ehVazio(id)) {
            Util.showMessageAviso(this, R.string.informeIdTaxista);
            return;
        }

        // Clearing the old driver first means a failed search cannot leave the marking buttons
        // acting on the previous result, and the panel stays hidden.
        taxista = null;
        layTaxista.setVisibility(View.GONE);

        if (buscarService == null) {
            buscarService = new BuscarCadastroTaxistaService(this, new ICallback() {
                @Override
                public void callback(String msgErro, Serializable resposta) {
                    BuscarCadastroTaxistaObj retorno = resposta != null ? (BuscarCadastroTaxistaObj) resposta : null;

                    // Only a successful reply with a driver body fills the panel. A failure with
                    // an empty msgErro is silent, and the panel stays hidden from the reset above.
                    if (retorno != null && retorno.isSuccess() && retorno.getResponse() != null) {
                        taxista = retorno.getResponse();
                        mostrarTaxista();
                    } else if (!Util.ehVazio(msgErro)) {
                        Util.showMessageAviso(MeusTaxistasFavoritosActivity.this, msgErro);
                    }
                }
            });
        }

        BuscarCadastroTaxistaObj obj = new BuscarCadastroTaxistaObj();
        // user_id is the saved server registration id. id is the trimmed code, e.g. " 123 " is
        // sent as "123".
        obj.setUser_id(configObj.getRegistroServidor().getRegistrationID());
        obj.setId(id);

        buscarService.enviar(obj);
    }

    /**
     * Requires taxista to be non-null; only the search callback calls this, right after storing a
     * driver.
     */
    private void mostrarTaxista() {
        txtNome.setText(taxista.getNome());

        String veiculo = "";
        if (taxista.getVeiculo() != null) {
            veiculo = Util.getSafeString(taxista.getVeiculo().getModelo());
            if (!Util.ehVazio(taxista.getVeiculo().getPlaca())) {
                // The plate is appended only when it is non-empty, and trim drops the space when
                // the model text is empty. Model "Onix" with plate "ABC1D23" gives "Onix ABC1D23";
                // an empty model gives "ABC1D23"; with no vehicle object the line is blank.
                veiculo = (veiculo + " " + taxista.getVeiculo().getPlaca()).trim();
            }
        }
        txtVeiculo.setText(veiculo);

        layTaxista.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the chosen relationship type for the found driver and shows mensagemOk on success. The
     * parameter is final so the anonymous callback can read it.
     */
    private void marcarTaxista(TipoRelacionamentoEnum tipo, final int mensagemOk) {
        if (taxista == null) {
            return;
        }

        marcarService = new MarcarTaxistaService(this, new ICallback() {
            @Override
            public void callback(String msgErro, Serializable resposta) {
                // A null response counts as failure; any other response is cast to
                // MarcarTaxistaObj, and its success flag decides.
                boolean sucesso = resposta != null && ((MarcarTaxistaObj) resposta).isSuccess();

                if (sucesso) {
                    Util.showMessageAviso(MeusTaxistasFavoritosActivity.this, mensagemOk);
                } else if (!Util.ehVazio(msgErro)) {
                    Util.showMessageAviso(MeusTaxistasFavoritosActivity.this, msgErro);
                }
            }
        });
        marcarService.setShowProgress(true);

        MarcarTaxistaObj marcarObj = new MarcarTaxistaObj();
        marcarObj.setUser_id(configObj.getRegistroServidor().getRegistrationID());
        marcarObj.setTaxista_id(taxista.getId());
        marcarObj.setCliente_id(clienteObj.getClienteID());
        marcarObj.setTipo_relacionamento(tipo.getData());

        marcarService.enviar(marcarObj);
    }
}
