/*
 * Runs the end-of-ride rating screen. As soon as the screen is created, it sends the ride
 * acceptance through AceitarFinalizacaoService. It then lets the passenger pick one to five
 * hearts, tick a checkbox and write a note. The heart count and checkbox flag are saved to
 * AvaliacaoSetupObj on every change, and inicializarView reads them back, so a reopened screen
 * shows the same choices. Sending goes through AvaliarTaxistaService. Only when that succeeds does
 * marcarTaxista optionally favorite or block the driver, after which the saved rating is cleared
 * and the screen closes. The threshold of two hearts decides both the checkbox label and the
 * relationship type that is sent.
 */
package br.com.dorteto.passenger.drivermachine.passageiro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.dorteto.passenger.drivermachine.BaseFragmentActivity;
import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.obj.enumerator.TipoRelacionamentoEnum;
import br.com.dorteto.passenger.drivermachine.obj.json.AceitarFinalizacaoObj;
import br.com.dorteto.passenger.drivermachine.obj.json.AvaliarTaxistaObj;
import br.com.dorteto.passenger.drivermachine.obj.json.MarcarTaxistaObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.AvaliacaoSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ConfiguracaoObj;
import br.com.dorteto.passenger.drivermachine.servico.AceitarFinalizacaoService;
import br.com.dorteto.passenger.drivermachine.servico.AvaliarTaxistaService;
import br.com.dorteto.passenger.drivermachine.servico.MarcarTaxistaService;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;
import br.com.dorteto.passenger.drivermachine.util.Util;

import java.io.Serializable;

import static br.com.dorteto.passenger.drivermachine.util.Util.atualizarCheckbox;
import static br.com.dorteto.passenger.drivermachine.util.Util.getAttributeDrawable;
import static br.com.dorteto.passenger.drivermachine.util.Util.getSafeString;
import static br.com.dorteto.passenger.drivermachine.util.Util.isMotoTaxi;
import static br.com.dorteto.passenger.drivermachine.util.Util.isTaxiExecutivo;

/**
 * Avaliação do taxista ao fim da corrida (aberta pela MainPassageiroActivity no status FINALIZADO).
 * Extras: EXTRA_INITIAL_INTENTS = id da solicitação, EXTRA_INTENT = id do taxista (Strings).
 */
public class AvaliarTaxistaActivity extends BaseFragmentActivity {

    /**
     * Both ids are read as Strings from the intent extras and copied unchanged into the request
     * objects. Either one is null if the opener did not supply it.
     */
    private String solicitacaoID;
    private String taxistaID;

    /**
     * Holds the five heart views. Each heart carries its 1-based position as its tag, so tapping
     * the third heart yields nota 3.
     */
    private ImageView[] imgAvalCoracao;
    private ImageView imgCheckbox;
    private TextView txtCheckAval;
    private EditText edtObservacao;

    /**
     * Holds the persisted rating draft. nota and the checkbox flag are written back to it on every
     * change, and its anotacao fills the note field.
     */
    private AvaliacaoSetupObj avaliacaoObj;
    private ConfiguracaoObj configObj;
    private ClienteSetupObj clienteObj;

    /**
     * The acceptance service is created once per onCreate, and the rating service on the first
     * valid send. Both are kept as fields so onPause can hide their progress indicators.
     */
    private AceitarFinalizacaoService aceitarFinalizacaoService;
    private AvaliarTaxistaService avalService;

    /**
     * Shared by the checkbox image and its label, so tapping either has the same effect. The tag
     * on imgCheckbox after atualizarCheckbox is read back as the Boolean checked state and saved
     * at once.
     */
    private View.OnClickListener checkAvalListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            atualizarCheckbox(AvaliarTaxistaActivity.this, imgCheckbox);

            avaliacaoObj.setChecked((Boolean) imgCheckbox.getTag());
            avaliacaoObj.salvar(AvaliarTaxistaActivity.this);
        }
    };

    private View.OnClickListener clickCoracaoListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag set in inicializarView is an Integer from 1 to 5, unboxed here as the chosen
            // rating.
            preencherAvaliacao((int) view.getTag());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.avaliar_taxista);

        solicitacaoID = getIntent().getStringExtra(Intent.EXTRA_INITIAL_INTENTS);
        taxistaID = getIntent().getStringExtra(Intent.EXTRA_INTENT);

        configObj = ConfiguracaoObj.carregar(this);
        clienteObj = ClienteSetupObj.carregar(this);
        avaliacaoObj = AvaliacaoSetupObj.carregar(this);

        inicializarView();

        // Runs on every onCreate, so each new creation of this activity sends the acceptance
        // again.
        aceitarFinalizacao();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Hides any progress indicator left by either request while the screen is paused. The null
        // checks cover a pause that happens before the rating service was first created.
        if (aceitarFinalizacaoService != null) aceitarFinalizacaoService.hideProgress();
        if (avalService != null) avalService.hideProgress();
    }

    private void inicializarView() {
        TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtHeader.setTypeface(Util.getCustomFontCondensed(this));
        txtHeader.setText(R.string.avalieTaxista);

        Button btnBack = (Button) findViewById(R.id.btnBackHeader);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_slide_left, R.anim.anim_slide_exit_left);
            }
        });

        // The array order follows the layout ids, so index i is heart i+1.
        imgAvalCoracao = new ImageView[5];
        imgAvalCoracao[0] = (ImageView) findViewById(R.id.imgAvalCoracao1);
        imgAvalCoracao[1] = (ImageView) findViewById(R.id.imgAvalCoracao2);
        imgAvalCoracao[2] = (ImageView) findViewById(R.id.imgAvalCoracao3);
        imgAvalCoracao[3] = (ImageView) findViewById(R.id.imgAvalCoracao4);
        imgAvalCoracao[4] = (ImageView) findViewById(R.id.imgAvalCoracao5);

        for (int i = 0; i < imgAvalCoracao.length; i++) {
            imgAvalCoracao[i].setTag(i + 1);
            imgAvalCoracao[i].setOnClickListener(clickCoracaoListener);
        }

        imgCheckbox = (ImageView) findViewById(R.id.imgCheckAval);
        imgCheckbox.setOnClickListener(checkAvalListener);

        txtCheckAval = (TextView) findViewById(R.id.txtCheckAval);
        txtCheckAval.setTypeface(Util.getCustomFontMedium(this));
        txtCheckAval.setOnClickListener(checkAvalListener);

        edtObservacao = (EditText) findViewById(R.id.edtObservacao);
        // Restores the note kept in the saved draft.
        edtObservacao.setText(getSafeString(avaliacaoObj.getAnotacao()));

        Button btnEnviar = (Button) findViewById(R.id.btnEnviar);
        btnEnviar.setTypeface(Util.getCustomFontHeavy(this));
        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviarAvaliacao();
            }
        });

        // Restores the saved rating, which also saves it again and sets the checkbox label and
        // state. It must therefore run after txtCheckAval and imgCheckbox are assigned.
        preencherAvaliacao(avaliacaoObj.getNota());
    }

    /**
     * o passageiro aceita a finalização da corrida
     */
    private void aceitarFinalizacao() {
        // A new service is built on each call. Its callback says nothing on success. It shows
        // msgErro only when the answer is missing or not successful and a message exists. A
        // failure here does not block the rating flow.
        aceitarFinalizacaoService = new AceitarFinalizacaoService(this, new ICallback() {
            @Override
            public void callback(String msgErro, Serializable resposta) {
                // A null resposta counts as failure and is checked before the cast.
                boolean sucesso = resposta != null && ((AceitarFinalizacaoObj) resposta).isSuccess();

                if (!sucesso && !Util.ehVazio(msgErro)) {
                    Util.showMessageAviso(AvaliarTaxistaActivity.this, msgErro);
                }
            }
        });

        AceitarFinalizacaoObj obj = new AceitarFinalizacaoObj();
        // user_id is the device registration id from the stored configuration. The solicitation id
        // and the client id identify the ride being accepted.
        obj.setUser_id(configObj.getRegistroServidor().getRegistrationID());
        AceitarFinalizacaoObj.DadosFinalizacao dados = new AceitarFinalizacaoObj.DadosFinalizacao();
        dados.setId(solicitacaoID);
        dados.setCliente_id(clienteObj.getClienteID());
        obj.setSolicitacao(dados);

        aceitarFinalizacaoService.enviar(obj);
    }

    private void preencherAvaliacao(int nota) {
        // Example: nota 3 lights hearts 0 to 2 and dims 3 and 4, while nota 0 dims all five.
        for (int i = 0; i < 5; i++) {
            if (i < nota) {
                imgAvalCoracao[i].setImageResource(getAttributeDrawable(this, R.attr.icHeart));
            } else {
                imgAvalCoracao[i].setImageResource(R.drawable.ic_heart_off);
            }
        }

        // Saved on each tap, so the chosen rating survives leaving the screen before sending.
        avaliacaoObj.setNota(nota);
        avaliacaoObj.salvar(this);

        mostrarCheckbox();
    }

    private void mostrarCheckbox() {
        // nota abaixo de 2: checkbox para bloquear; senão, para adicionar aos favoritos
        if (avaliacaoObj.getNota() < 2) {
            txtCheckAval.setText(R.string.bloquearTaxista);
        } else {
            // The favorite label depends on the service type. Moto-taxi is checked first, then
            // executive car, and the default text is used otherwise.
            txtCheckAval.setText(
                    (isMotoTaxi(this) ?
                            R.string.moto_adicionarMeusTaxista :
                            (isTaxiExecutivo(this)
                                    ? R.string.carro_adicionarMeusTaxista
                                    : R.string.adicionarMeusTaxista)));
        }

        // The inverse of the saved flag is put on the tag before atualizarCheckbox runs. This
        // mirrors checkAvalListener, where the tag read after that same call is taken as the
        // checkbox state.
        imgCheckbox.setTag(!avaliacaoObj.getChecked());
        atualizarCheckbox(this, imgCheckbox);
    }

    private void enviarAvaliacao() {
        final int nota = avaliacaoObj.getNota();
        // Rating 0 means no heart was chosen, so a warning is shown and nothing is sent.
        if (nota < 1) {
            Util.showMessageAviso(this, R.string.avaliacaoSemNota);
            return;
        }

        // Created lazily on the first send with a rating, shows a progress indicator, and is
        // reused for retries.
        if (avalService == null) {
            avalService = new AvaliarTaxistaService(this, new ICallback() {
                @Override
                public void callback(String msgErro, Serializable resposta) {
                    boolean sucesso = resposta != null && ((AvaliarTaxistaObj) resposta).isSuccess();

                    // marcarTaxista reads avaliacaoObj.getChecked() and the current nota, so it
                    // runs before apagar is called on the draft. The screen closes without waiting
                    // for the marking request.
                    if (sucesso) {
                        marcarTaxista(avaliacaoObj.getNota());

                        avaliacaoObj.apagar(AvaliarTaxistaActivity.this);
                        finish();
                    } else if (!Util.ehVazio(msgErro)) {
                        Util.showMessageAviso(AvaliarTaxistaActivity.this, msgErro);
                    }
                }
            });
            avalService.setShowProgress(true);
        }

        AvaliarTaxistaObj avalObj = new AvaliarTaxistaObj();
        avalObj.setUser_id(configObj.getRegistroServidor().getRegistrationID());
        // DadosAvaliacao is an inner class, so it needs an enclosing instance. A fresh
        // AvaliarTaxistaObj is used for that, separate from avalObj.
        AvaliarTaxistaObj.DadosAvaliacao dados = new AvaliarTaxistaObj().new DadosAvaliacao();
        // The rating is sent as text, for example "4".
        dados.setAvaliacao(String.valueOf(nota));
        dados.setCliente_id(clienteObj.getClienteID());
        dados.setId(solicitacaoID);
        // The note is trimmed, so a blank field sends an empty string.
        dados.setObservacao_avaliacao(getSafeString(edtObservacao.getText().toString()).trim());
        dados.setTaxista_id(taxistaID);
        avalObj.setSolicitacao(dados);

        avalService.enviar(avalObj);
    }

    /**
     * marca o taxista como favorito (nota >= 2) ou bloqueado (nota < 2) quando o checkbox está marcado
     */
    private void marcarTaxista(int nota) {
        // When the box is unticked, nothing is sent.
        if (!avaliacaoObj.getChecked()) {
            return;
        }

        // The callback is null, so the result of the marking request is not handled here.
        MarcarTaxistaService marcarService = new MarcarTaxistaService(this, null);

        MarcarTaxistaObj marcarObj = new MarcarTaxistaObj();
        marcarObj.setUser_id(configObj.getRegistroServidor().getRegistrationID());
        marcarObj.setTaxista_id(taxistaID);
        marcarObj.setCliente_id(clienteObj.getClienteID());

        // Uses the same threshold as mostrarCheckbox: nota 1 sends BLOQUEADO and nota 2 to 5 send
        // FAVORITO, matching the label the passenger saw when ticking the box.
        String tipoRelacionamento = nota < 2
                ? TipoRelacionamentoEnum.BLOQUEADO.getData()
                : TipoRelacionamentoEnum.FAVORITO.getData();
        marcarObj.setTipo_relacionamento(tipoRelacionamento);

        marcarService.enviar(marcarObj);
    }
}
