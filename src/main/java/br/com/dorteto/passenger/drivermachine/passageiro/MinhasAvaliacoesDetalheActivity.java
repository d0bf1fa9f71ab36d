/*
 * Shows the details of a finished ride passed in the launching Intent. onCreate sets the layout,
 * reads the Serializable extra and hands it to setExternalData, and only then binds the views in
 * inicializarView. preencherTela runs later from onPostCreate and writes the addresses only when
 * the data is a CorridaFinalizadaJson. Subclasses can override setExternalData, inicializarView,
 * getSolicitacaoId and preencherTela to plug in their own data and views.
 */
package br.com.dorteto.passenger.drivermachine.passageiro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.com.dorteto.passenger.drivermachine.BaseFragmentActivity;
import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.obj.json.HistoricoCorridasFinalizadasObj.CorridaFinalizadaJson;
import br.com.dorteto.passenger.drivermachine.util.Util;

import java.io.Serializable;

/**
 * Tela de detalhe de uma corrida avaliada: partida, destino, status, valores e forma de pagamento.
 * Recebe os dados em Intent.EXTRA_INTENT (Serializable), repassados a setExternalData.
 * Superclasse de MinhasCorridasDetalhesActivity.
 */
public class MinhasAvaliacoesDetalheActivity extends BaseFragmentActivity {

    /**
     * Ride data from the Intent extra. It may be null or of another Serializable type, in which
     * case preencherTela leaves the address fields untouched.
     */
    private Serializable dados;
    private TextView txtEnderecoOrigem;
    private TextView txtEnderecoDestino;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.minhas_avaliacoes_detalhe);

        dados = getIntent().getSerializableExtra(Intent.EXTRA_INTENT);
        // setExternalData runs before inicializarView, so an override must not touch the views,
        // which are still null at this point.
        setExternalData(dados);

        inicializarView();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // a subclasse já terminou o seu onCreate
        preencherTela();
    }

    protected void inicializarView() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setTypeface(Util.getCustomFontCondensed(this));
        txtHeader.setText(R.string.detalhes);

        Button btnBackHeader = findViewById(R.id.btnBackHeader);
        btnBackHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_slide_right, R.anim.anim_slide_exit_right);
            }
        });

        txtEnderecoOrigem = findViewById(R.id.txtEnderecoOrigem);
        txtEnderecoDestino = findViewById(R.id.txtEnderecoDestino);
        txtEnderecoOrigem.setTypeface(Util.getCustomFontMedium(this));
        txtEnderecoDestino.setTypeface(Util.getCustomFontMedium(this));
    }

    protected void setExternalData(Serializable dados) {
        this.dados = dados;
    }

    /**
     * The default supplies no request id; a subclass can override it to return one.
     */
    protected String getSolicitacaoId() {
        return null;
    }

    public void preencherTela() {
        if (dados instanceof CorridaFinalizadaJson) {
            CorridaFinalizadaJson corrida = (CorridaFinalizadaJson) dados;
            txtEnderecoOrigem.setText(Util.getSafeString(corrida.getEndereco_partida()));
            txtEnderecoDestino.setText(Util.getSafeString(corrida.getEndereco_destino()));
        }
    }
}
