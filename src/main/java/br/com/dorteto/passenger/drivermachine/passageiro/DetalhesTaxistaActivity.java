/*
 * Shows the driver assigned to the passenger's current request (name, bandeira, message, order
 * number, authorization code, distance and time estimates, average-rating hearts and photo) and
 * lets the passenger rate the driver, mark them, call, open conversations or notes, or cancel. On
 * each resume, carregarDetalhes reuses or fetches the driver details, then prepararPreenchimento
 * reuses or fetches the ride details before preencherCampos, preencherAvaliacao and preencherFoto
 * fill the screen. Service callbacks post to a handler created on the UI thread before touching
 * views. The passenger's rating and checkbox are saved at once in AvaliacaoSetupObj, but they are
 * only sent to the server from onPause, and only when gravarAvaliacao was set. Cancelling fetches
 * the reasons once, shows a single-choice dialog, and then sends the cancel request for the chosen
 * reason.
 */
package br.com.dorteto.passenger.drivermachine.passageiro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.dorteto.passenger.drivermachine.BaseFragmentActivity;
import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.obj.enumerator.ErrConnStatusEnum;
import br.com.dorteto.passenger.drivermachine.obj.enumerator.StatusSolicitacaoEnum;
import br.com.dorteto.passenger.drivermachine.obj.enumerator.TipoRelacionamentoEnum;
import br.com.dorteto.passenger.drivermachine.obj.json.AvaliarTaxistaObj;
import br.com.dorteto.passenger.drivermachine.obj.json.CancelarCorridaPassageiroObj;
import br.com.dorteto.passenger.drivermachine.obj.json.DetalhesCorridaClienteObj;
import br.com.dorteto.passenger.drivermachine.obj.json.DetalhesTaxistaObj;
import br.com.dorteto.passenger.drivermachine.obj.json.MarcarTaxistaObj;
import br.com.dorteto.passenger.drivermachine.obj.json.MotivoCancelamentoObj;
import br.com.dorteto.passenger.drivermachine.obj.json.ObterFotoObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.AvaliacaoSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ConfiguracaoObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.SolicitacaoSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.telas.FotoClienteBufferObj;
import br.com.dorteto.passenger.drivermachine.passageiro.adapter.CancelamentoAdapter;
import br.com.dorteto.passenger.drivermachine.servico.AvaliarTaxistaService;
import br.com.dorteto.passenger.drivermachine.servico.CancelarCorridaPassageiroService;
import br.com.dorteto.passenger.drivermachine.servico.DetalhesCorridaClienteService;
import br.com.dorteto.passenger.drivermachine.servico.DetalhesTaxistaService;
import br.com.dorteto.passenger.drivermachine.servico.MarcarTaxistaService;
import br.com.dorteto.passenger.drivermachine.servico.MotivoCancelamentoClienteService;
import br.com.dorteto.passenger.drivermachine.servico.ObterFotoService;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallbackIncompletePost;
import br.com.dorteto.passenger.drivermachine.util.Util;

import java.io.Serializable;

import static br.com.dorteto.passenger.drivermachine.servico.ObterCorridaAtivaClienteService.checkStatusSolicitacao;
import static br.com.dorteto.passenger.drivermachine.util.Util.apenasAlfanumericos;
import static br.com.dorteto.passenger.drivermachine.util.Util.atualizarCheckbox;
import static br.com.dorteto.passenger.drivermachine.util.Util.ehVazio;
import static br.com.dorteto.passenger.drivermachine.util.Util.formatarKilometragem;
import static br.com.dorteto.passenger.drivermachine.util.Util.getAttributeDrawable;
import static br.com.dorteto.passenger.drivermachine.util.Util.getBitmapFromBlob;
import static br.com.dorteto.passenger.drivermachine.util.Util.getCustomFontCondensed;
import static br.com.dorteto.passenger.drivermachine.util.Util.getCustomFontHeavy;
import static br.com.dorteto.passenger.drivermachine.util.Util.getCustomFontMedium;
import static br.com.dorteto.passenger.drivermachine.util.Util.getCustomFontNext;
import static br.com.dorteto.passenger.drivermachine.util.Util.getSafeString;
import static br.com.dorteto.passenger.drivermachine.util.Util.isMotoTaxi;
import static br.com.dorteto.passenger.drivermachine.util.Util.isRunning;
import static br.com.dorteto.passenger.drivermachine.util.Util.isTaxiExecutivo;
import static br.com.dorteto.passenger.drivermachine.util.Util.showMessageAviso;

public class DetalhesTaxistaActivity extends BaseFragmentActivity {

    private TextView txtCodAutorizacao;
    private TextView txtLabelCodAuto;
    private TextView txtBandeira;
    private TextView txtNumOS;
    private Button btnConversa, btnLigar, btnAnotacoes;
    private TextView txtDistancia;
    private TextView txtNome;
    /**
     * imgCoracao displays the driver's average rating and is never clickable, while imgAvalCoracao
     * holds the passenger's own rating; heart at index i carries tag i + 1, which is read as the
     * nota on click.
     */
    private ImageView[] imgCoracao, imgAvalCoracao;
    private ImageView imgFoto;
    /**
     * Created in onCreate, so it is bound to the UI thread; every service callback that updates
     * views goes through it.
     */
    private Handler handler;
    private DetalhesTaxistaService detalheService;
    private CancelarCorridaPassageiroService cancelarService;
    private MotivoCancelamentoClienteService motivoCancelamentoService;
    private TextView txtTempo;
    /**
     * Filled after the first successful reasons request and kept for the activity's life, so later
     * cancel attempts open the dialog without a new request.
     */
    private MotivoCancelamentoObj.MotivoCancelamentoJson[] listaMotivos;
    /**
     * Reset to null each time the dialog opens; the OK button does nothing while it is still null.
     */
    private MotivoCancelamentoObj.MotivoCancelamentoJson motivoEscolhido;
    private TextView txtMensagem;
    private AvaliarTaxistaService avalService;
    private MarcarTaxistaService marcarService;
    /**
     * These four setup objects are loaded in onCreate before inicializarView, which already reads
     * the request status from solObj.
     */
    private SolicitacaoSetupObj solObj;
    private ConfiguracaoObj configObj;
    private ClienteSetupObj clienteObj;
    private ImageView imgCheckbox;
    private TextView txtCheckAval;
    private AvaliacaoSetupObj avaliacaoObj;
    private TextView lblDistancia;
    private TextView lblTempo;
    private View layAvaliacao;
    private View layBotoesDetalhe;
    private View layCodAuto;
    /**
     * gravarAvaliacao marks a rating or checkbox change that onPause must send, and it is cleared
     * once sent; autoLigarAposPermissao is read and cleared in onRequestPermissionsResult.
     */
    private boolean gravarAvaliacao = false, autoLigarAposPermissao = false;
    /**
     * Null until the first details response arrives or a cached one is reused; the call and
     * conversation buttons ignore taps while it is null.
     */
    private DetalhesTaxistaObj.DetalhesTaxistaJson detalhes;
    private ObterFotoService obterFotoService;
    /**
     * Attached to both the checkbox icon and its label, so a tap on either toggles the same state.
     */
    private View.OnClickListener checkAvalListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Util.atualizarCheckbox(DetalhesTaxistaActivity.this, imgCheckbox);

            // The tag is read after atualizarCheckbox runs, so the value stored is whatever state
            // the helper leaves on the view.
            avaliacaoObj.setChecked((Boolean) imgCheckbox.getTag());
            avaliacaoObj.salvar(DetalhesTaxistaActivity.this);
            // The toggle is saved locally at once, but the server only hears about it in onPause.
            gravarAvaliacao = true;
        }
    };
    private View.OnClickListener clickCoracaoListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The OR keeps the flag set once any change happened: with a stored nota of 3, tapping
            // heart 4 returns true; tapping heart 4 again returns false, but the flag stays true.
            gravarAvaliacao |= preencherAvaliacaoFooter((int) view.getTag());
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout first, then the persisted setups, then view binding; inicializarView needs both
        // the views and solObj.
        setContentView(R.layout.detalhe_taxista);

        handler = new Handler();

        solObj = SolicitacaoSetupObj.carregar(this);
        configObj = ConfiguracaoObj.carregar(this);
        clienteObj = ClienteSetupObj.carregar(this);
        avaliacaoObj = AvaliacaoSetupObj.carregar(this);

        inicializarView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The rating section starts hidden on every resume.
        layAvaliacao.setVisibility(View.GONE);

        // When the stored status equals EM_ANDAMENTO, the contact/cancel button row is hidden, the
        // labels switch to the estava_a and chegou_em strings, the notes button is shown and the
        // message container is hidden; otherwise the row and the distancia and tempo_prev labels
        // are shown.
        if (StatusSolicitacaoEnum.EM_ANDAMENTO.getData().equals(solObj.getSolicitacao().getStatusSolicitacao().getStatus())) {
            layBotoesDetalhe.setVisibility(View.GONE);
            lblDistancia.setText(R.string.estava_a);
            lblTempo.setText(R.string.chegou_em);
            btnAnotacoes.setVisibility(View.VISIBLE);
            findViewById(R.id.conteudoMensagem).setVisibility(View.GONE);
        } else {
            layBotoesDetalhe.setVisibility(View.VISIBLE);
            lblDistancia.setText(R.string.distancia);
            lblTempo.setText(R.string.tempo_prev);
            btnAnotacoes.setVisibility(View.GONE);
        }

        // Runs on every resume; when a cached details response already exists, no request is sent
        // and the screen is refilled from the cache.
        carregarDetalhes();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Services are created lazily, so each is checked before its progress indicator is hidden.
        if (motivoCancelamentoService != null) motivoCancelamentoService.hideProgress();
        if (cancelarService != null) cancelarService.hideProgress();
        if (obterFotoService != null) obterFotoService.hideProgress();
        if (detalheService != null) detalheService.hideProgress();

        // Leaving the screen is the point where a pending rating or mark is sent.
        gravarAvaliacao();
    }

    /**
     * Sends two requests from the locally saved rating: the rating itself and the driver
     * relationship. The flag is cleared first, so a second onPause without new changes sends
     * nothing. Both services get a null callback, so their results are not handled here.
     */
    private void gravarAvaliacao() {
        if (gravarAvaliacao) {
            gravarAvaliacao = false;

            if (avalService == null) {
                avalService = new AvaliarTaxistaService(this, null);
            }

            AvaliarTaxistaObj avalObj = new AvaliarTaxistaObj();
            avalObj.setUser_id(configObj.getRegistroServidor().getRegistrationID());
            AvaliarTaxistaObj.DadosAvaliacao dados = new AvaliarTaxistaObj().new DadosAvaliacao();
            // The nota is sent as a string; for example, 4 is sent as "4".
            dados.setAvaliacao(String.valueOf(avaliacaoObj.getNota()));
            dados.setCliente_id(clienteObj.getClienteID());
            dados.setId(solObj.getSolicitacaoID());
            // getSafeString guards a missing note before trim, so blank notes are sent as trimmed
            // text.
            dados.setObservacao_avaliacao(getSafeString(avaliacaoObj.getAnotacao()).trim());
            dados.setTaxista_id(solObj.getTaxistaID());
            avalObj.setSolicitacao(dados);

            avalService.enviar(avalObj);

            if (marcarService == null) {
                marcarService = new MarcarTaxistaService(this, null);
            }

            MarcarTaxistaObj marcarObj = new MarcarTaxistaObj();
            marcarObj.setUser_id(configObj.getRegistroServidor().getRegistrationID());
            marcarObj.setTaxista_id(solObj.getTaxistaID());
            marcarObj.setCliente_id(clienteObj.getClienteID());

            // Unchecked means REMOVER_MARCACAO; checked with a nota below 2 means BLOQUEADO;
            // checked with 2 or more means FAVORITO. Examples: nota 1 checked gives BLOQUEADO,
            // nota 4 checked gives FAVORITO and nota 4 unchecked gives REMOVER_MARCACAO. The same
            // threshold picks the checkbox label in mostrarCheckbox.
            String tipoRelacionamento = TipoRelacionamentoEnum.REMOVER_MARCACAO.getData();
            if (avaliacaoObj.getChecked()) {
                if (avaliacaoObj.getNota() < 2) {
                    tipoRelacionamento = TipoRelacionamentoEnum.BLOQUEADO.getData();
                } else {
                    tipoRelacionamento = TipoRelacionamentoEnum.FAVORITO.getData();
                }
            }

            marcarObj.setTipo_relacionamento(tipoRelacionamento);

            marcarService.enviar(marcarObj);
        }
    }

    /**
     * Binds views, applies the custom fonts and wires every listener; it runs once from onCreate,
     * and the status-dependent parts are set again in onResume.
     */
    private void inicializarView() {
        Typeface typeMedium = getCustomFontMedium(this);
        Typeface typeHeavy = getCustomFontHeavy(this);
        // The heavy typeface's style is reused with the medium typeface on the distance, time,
        // name and order fields.
        int style = typeHeavy.getStyle();

        txtCodAutorizacao = findViewById(R.id.txtCodAutorizacao);
        txtLabelCodAuto = findViewById(R.id.txtLabelAutorizacao);
        txtNumOS = findViewById(R.id.txtNumOs);
        txtCodAutorizacao.setTypeface(typeMedium);
        txtLabelCodAuto.setTypeface(typeMedium);
        txtDistancia = findViewById(R.id.txtDistancia);
        txtDistancia.setTypeface(typeMedium, style);
        txtTempo = findViewById(R.id.txtTempo);
        txtTempo.setTypeface(typeMedium, style);

        imgCheckbox = findViewById(R.id.imgCheckAval);
        imgCheckbox.setOnClickListener(checkAvalListener);

        txtCheckAval = findViewById(R.id.txtCheckAval);
        txtCheckAval.setTypeface(typeMedium);
        txtCheckAval.setOnClickListener(checkAvalListener);

        lblDistancia = findViewById(R.id.txtLabelDistancia);
        lblTempo = findViewById(R.id.txtLabelTempo);
        layAvaliacao = findViewById(R.id.layAvaliacao);
        layBotoesDetalhe = findViewById(R.id.layBotoesDetalhe);
        layCodAuto = findViewById(R.id.layCodAuto);

        ((TextView) findViewById(R.id.txtLabelAvaliacao)).setTypeface(typeMedium);
        lblDistancia.setTypeface(typeMedium);
        lblTempo.setTypeface(typeMedium);

        Button btnBackHeader = findViewById(R.id.btnBackHeader);
        btnBackHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // The slide animation replaces the default transition as the activity closes.
                overridePendingTransition(R.anim.anim_slide_left, R.anim.anim_slide_exit_left);
            }
        });

        btnAnotacoes = findViewById(R.id.btnContinueHeader);
        btnAnotacoes.setTypeface(typeHeavy);
        btnAnotacoes.setText(R.string.anotacoes);

        // Initial visibility only; onResume sets it again from the current status.
        if (StatusSolicitacaoEnum.EM_ANDAMENTO.getData().equals(solObj.getSolicitacao().getStatusSolicitacao().getStatus())) {
            btnAnotacoes.setVisibility(View.VISIBLE);
        } else {
            btnAnotacoes.setVisibility(View.GONE);
        }

        btnAnotacoes.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(DetalhesTaxistaActivity.this, AnotacoesActivity.class);
                startActivity(i);
            }
        });

        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setTypeface(getCustomFontCondensed(this));

        txtHeader.setText(R.string.detalhes);

        Button btnCancelar = findViewById(R.id.btnCancelar);
        btnCancelar.setTypeface(typeHeavy);

        // The cancel button is wired only when the status is not EM_ANDAMENTO, and the click
        // checks again because solObj's status can change after setup, as the cancel callback
        // does.
        if (!StatusSolicitacaoEnum.EM_ANDAMENTO.getData().equals(solObj.getSolicitacao().getStatusSolicitacao().getStatus())) {
            btnCancelar.setText(R.string.cancelar);
            btnCancelar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!StatusSolicitacaoEnum.EM_ANDAMENTO.getData().equals(solObj.getSolicitacao().getStatusSolicitacao().getStatus())) {
                        iniciarCancelamento();
                    }
                }
            });
        } else {
            btnCancelar.setVisibility(View.GONE);
        }

        btnLigar = findViewById(R.id.btnLigar);
        btnLigar.setTypeface(typeHeavy);
        btnLigar.setOnClickListener(new OnClickListener() {
            @Override
            @SuppressLint("MissingPermission")
            public void onClick(View v) {
                // The phone number comes from the loaded details, so taps before loading are
                // ignored.
                if (detalhes == null) return;

                String telefone = detalhes.getTaxista().getTelefone();
                // The number is reduced to alphanumerics both for validation and for the tel: URI;
                // a number that fails Util.validarTelefone leaves the tap with no effect.
                if (Util.validarTelefone(apenasAlfanumericos(telefone))) {
                    String uri = "tel:" + apenasAlfanumericos(telefone);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(intent);
                }
            }
        });

        btnConversa = findViewById(R.id.btnConversa);
        btnConversa.setTypeface(typeHeavy);
        btnConversa.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (detalhes != null) {
                    Intent intent = new Intent(DetalhesTaxistaActivity.this, MensagensActivity.class);
                    startActivity(intent);
                }
            }
        });

        txtNome = findViewById(R.id.txtNome);
        txtBandeira = findViewById(R.id.txtBandeiraTaxista);
        txtMensagem = findViewById(R.id.txtMensagem);
        imgFoto = findViewById(R.id.imgFoto);

        txtNome.setTypeface(typeMedium, style);
        txtNumOS.setTypeface(typeMedium, style);
        txtBandeira.setTypeface(typeMedium);
        txtMensagem.setTypeface(typeMedium);
        // Both rows have exactly five hearts, matching the five-step loops in preencherAvaliacao
        // and preencherAvaliacaoFooter.
        imgCoracao = new ImageView[5];
        imgCoracao[0] = findViewById(R.id.imgCoracao1);
        imgCoracao[1] = findViewById(R.id.imgCoracao2);
        imgCoracao[2] = findViewById(R.id.imgCoracao3);
        imgCoracao[3] = findViewById(R.id.imgCoracao4);
        imgCoracao[4] = findViewById(R.id.imgCoracao5);

        imgAvalCoracao = new ImageView[5];
        imgAvalCoracao[0] = findViewById(R.id.imgAvalCoracao1);
        imgAvalCoracao[1] = findViewById(R.id.imgAvalCoracao2);
        imgAvalCoracao[2] = findViewById(R.id.imgAvalCoracao3);
        imgAvalCoracao[3] = findViewById(R.id.imgAvalCoracao4);
        imgAvalCoracao[4] = findViewById(R.id.imgAvalCoracao5);

        // Tags 1 to 5 become the nota passed to preencherAvaliacaoFooter by clickCoracaoListener.
        for (int i = 0; i < imgAvalCoracao.length; i++) {
            imgAvalCoracao[i].setTag(i + 1);
            imgAvalCoracao[i].setOnClickListener(clickCoracaoListener);
        }
    }

    /**
     * Repaints the passenger's hearts from the stored nota; because that nota equals the stored
     * value, preencherAvaliacaoFooter returns false, and the result is ignored here anyway, so
     * repainting never marks a pending rating. It then either fetches the driver details or reuses
     * the static cached response.
     */
    private void carregarDetalhes() {
        preencherAvaliacaoFooter(avaliacaoObj.getNota());

        if (detalheService == null) {
            // Built once and reused across resumes; the callback may run off the UI thread, so its
            // work is posted to the handler.
            detalheService = new DetalhesTaxistaService(this, new ICallback() {
                @Override
                public void callback(final String msgErro, final Serializable resposta) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Success needs an empty error message, a non-null response and
                            // isSuccess; anything else shows msgErro and closes the activity when
                            // the message's callback fires.
                            boolean erro = true;

                            if (ehVazio(msgErro)
                                    && resposta != null
                                    && ((DetalhesTaxistaObj) resposta).isSuccess()) {

                                // The view updates are posted again as a separate message, so they
                                // run after this runnable finishes deciding between success and
                                // error.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        DetalhesTaxistaObj.DetalhesTaxistaJson respJson = ((DetalhesTaxistaObj) resposta).getResponse();

                                        // The unread count is kept on solObj in memory; this
                                        // method does not call salvar.
                                        solObj.setNaoLidas(respJson.getConversa_nao_lidas());

                                        // A positive count is appended in parentheses; for
                                        // example, "3" gives the conversas string followed by "
                                        // (3)", while empty or zero shows the plain label.
                                        if (!ehVazio(respJson.getConversa_nao_lidas()) && Integer.parseInt(respJson.getConversa_nao_lidas()) > 0) {
                                            btnConversa.setText(String.format("%1$s (%2$s)", getString(R.string.conversas), respJson.getConversa_nao_lidas()));
                                        } else {
                                            btnConversa.setText(R.string.conversas);
                                        }

                                        prepararPreenchimento(respJson);
                                    }
                                });

                                erro = false;
                            }

                            if (erro) {
                                showMessageAviso(DetalhesTaxistaActivity.this, msgErro, new ICallback() {
                                    @Override
                                    public void callback(String msg, Serializable resposta) {
                                        finish();
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }

        // A static cached response skips the request entirely, so the unread count and the
        // conversation label are not refreshed in that path.
        if (DetalhesTaxistaObj.getStaticResponse() == null) {
            DetalhesTaxistaObj detalheObj = new DetalhesTaxistaObj();
            detalheObj.setCliente_id(clienteObj.getClienteID());
            detalheObj.setId(solObj.getSolicitacaoID());
            detalheObj.setUser_id(configObj.getRegistroServidor().getRegistrationID());

            detalheService.enviar(detalheObj);
        } else {
            prepararPreenchimento(DetalhesTaxistaObj.getStaticResponse());
        }
    }

    /**
     * Stores the details first because preencherCampos, preencherAvaliacao and preencherFoto all
     * read this.detalhes. The ride details are fetched only when no static response is cached,
     * because atualizarEstimativas reads the passenger estimates from that cache.
     */
    private void prepararPreenchimento(DetalhesTaxistaObj.DetalhesTaxistaJson respJson) {
        this.detalhes = respJson;

        if (DetalhesCorridaClienteObj.getStaticResponse() == null) {
            // A new service is built for each fetch rather than kept in a field; an unsuccessful
            // response shows the message and closes the activity.
            DetalhesCorridaClienteService dcService = new DetalhesCorridaClienteService(DetalhesTaxistaActivity.this, new ICallback() {
                @Override
                public void callback(String msgErro, Serializable resposta) {
                    boolean erro = true;

                    if (ehVazio(msgErro)
                            && resposta != null
                            && ((DetalhesCorridaClienteObj) resposta).isSuccess()) {
                        erro = false;

                        preencherCampos();
                        preencherAvaliacao();
                        preencherFoto();
                    }

                    if (erro) {
                        showMessageAviso(DetalhesTaxistaActivity.this, msgErro, new ICallback() {
                            @Override
                            public void callback(String msg, Serializable resposta) {
                                finish();
                            }
                        });
                    }
                }
            });

            DetalhesCorridaClienteObj dcObj = new DetalhesCorridaClienteObj();
            dcObj.setCliente_id(clienteObj.getClienteID());
            dcObj.setId(solObj.getSolicitacaoID());
            dcObj.setUser_id(configObj.getRegistroServidor().getRegistrationID());

            dcService.enviar(dcObj);
        } else {
            preencherCampos();

            preencherAvaliacao();

            preencherFoto();
        }
    }

    /**
     * An empty bandeira hides its label, and a null authorization number hides the whole
     * authorization row.
     */
    private void preencherCampos() {
        if (!ehVazio(detalhes.getNome_bandeira())) {
            txtBandeira.setVisibility(View.VISIBLE);
            txtBandeira.setText(detalhes.getNome_bandeira());
        } else {
            txtBandeira.setVisibility(View.GONE);
        }

        txtNome.setText(detalhes.getTaxista().getNome());
        txtMensagem.setText(detalhes.getTaxista().getMensagem());

        // For example, an id of "123" shows the os_number string, a space, and 123.
        String osTexto = getString(R.string.os_number) + " " + detalhes.getId();
        txtNumOS.setText(osTexto);

        if (detalhes.getNumero_autorizacao() == null) {
            layCodAuto.setVisibility(View.GONE);
        } else {
            layCodAuto.setVisibility(View.VISIBLE);
            txtCodAutorizacao.setText(detalhes.getNumero_autorizacao().toString());
        }

        atualizarEstimativas();
    }

    /**
     * Outside EM_ANDAMENTO, the passenger-side estimates from the cached ride details take
     * priority; any exception there, such as a missing cached response, leaves the value empty.
     * Empty values fall back to the *_aceite estimates in detalhes, and during EM_ANDAMENTO those
     * fallbacks are the only source.
     */
    private void atualizarEstimativas() {
        // Verificação dos obj de detalhes para obter estimativa atualizada
        String distanciaKm = "", tempoSegundos = "";

        if (!StatusSolicitacaoEnum.EM_ANDAMENTO.getData()
                .equals(solObj.getSolicitacao().getStatusSolicitacao().getStatus())) {
            try {
                distanciaKm = DetalhesCorridaClienteObj.getStaticResponse()
                        .getEstimativa_km_passageiro();
            } catch (Exception ignored) {
            }

            try {
                tempoSegundos = DetalhesCorridaClienteObj.getStaticResponse()
                        .getEstimativa_segundos_passageiro();
            } catch (Exception ignored) {
            }
        }

        try {
            Double distancia = Double.parseDouble(ehVazio(distanciaKm)
                    ? detalhes.getEstimativa_km_aceite()
                    : distanciaKm);

            String distanciaFormatada = formatarKilometragem(distancia);

            // Values below 1 get the passageiro_m suffix and others get passageiro_km, after
            // formatarKilometragem; for example, 0.4 takes the m suffix and 2.5 takes the km
            // suffix. If parsing fails, the text is left as it was.
            String textoDistancia = distancia < 1
                    ? distanciaFormatada + getResources().getString(R.string.passageiro_m)
                    : distanciaFormatada + getResources().getString(R.string.passageiro_km);

            txtDistancia.setText(textoDistancia);
        } catch (Exception ignored) {
        }

        // The seconds value is passed to Util.formataTempo as a string, with the same fallback
        // rule as the distance.
        txtTempo.setText(Util.formataTempo(this, ehVazio(tempoSegundos)
                ? detalhes.getEstimativa_segundos_aceite()
                : tempoSegundos));
    }

    /**
     * An unparseable average is treated as 0, which turns every heart off. Hearts below
     * floor(media) are full, the next one is half while its index is still below media, and the
     * rest are off. For 3.5: indexes 0 to 2 are full, index 3 is half because 3 - 3.5 < 0, and
     * index 4 is off. For 4.0: indexes 0 to 3 are full and index 4 is off because 4 - 4 is not
     * below 0.
     */
    private void preencherAvaliacao() {
        Double media = 0d;

        try {
            media = Double.valueOf(detalhes.getTaxista().getAvaliacao_media());
        } catch (Exception ignored) {
        }

        int mediaInteira = (int) Math.floor(media);
        for (int i = 0; i < 5; i++) {
            if (i < mediaInteira) {
                imgCoracao[i].setImageResource(getAttributeDrawable(this, R.attr.icHeart));
            } else if (i - media < 0) {
                imgCoracao[i].setImageResource(getAttributeDrawable(this, R.attr.icHeartSemi));
            } else {
                imgCoracao[i].setImageResource(R.drawable.ic_heart_off);
            }
        }
    }

    /**
     * Lights the first nota hearts, so nota 3 lights indexes 0 to 2 and nota 0 lights none. It
     * then saves the nota, refreshes the checkbox label and state, and returns true only when the
     * nota differs from the value stored before the call.
     */
    private boolean preencherAvaliacaoFooter(int nota) {
        boolean mesmaNota = false;

        for (int i = 0; i < 5; i++) {
            if (i < nota) {
                imgAvalCoracao[i].setImageResource(getAttributeDrawable(this, R.attr.icHeart));
            } else {
                imgAvalCoracao[i].setImageResource(R.drawable.ic_heart_off);
            }
        }

        // Compared before setNota overwrites the stored value; after the overwrite, the comparison
        // would always match.
        mesmaNota = (nota == avaliacaoObj.getNota());

        avaliacaoObj.setNota(nota);
        avaliacaoObj.salvar(this);

        mostrarCheckbox();

        return !mesmaNota;
    }

    private void mostrarCheckbox() {
        // Se a nota for abaixo de 2 mostrar o checkbox para bloqueio
        if (avaliacaoObj.getNota() < 2) {
            // A nota of 0 or 1 gives the block label, which matches the BLOQUEADO choice in
            // gravarAvaliacao; the favourite label's wording depends on isMotoTaxi and then
            // isTaxiExecutivo.
            this.txtCheckAval.setText(R.string.bloquearTaxista);
        } else {
            // Se a nota for maior que 1, podemos mostrar o checkbox para adicionar a seus favoritos
            this.txtCheckAval.setText(
                    (isMotoTaxi(this) ?
                            R.string.moto_adicionarMeusTaxista :
                            (isTaxiExecutivo(this)
                                    ? R.string.carro_adicionarMeusTaxista
                                    : R.string.adicionarMeusTaxista)));
        }

        // Definindo o estado do checkbox
        this.imgCheckbox.setTag(!this.avaliacaoObj.getChecked());

        // Atualizando o estado visual do checkbox
        atualizarCheckbox(this, this.imgCheckbox);
    }

    /**
     * Returns early when the driver has no face-photo id. Otherwise it looks in
     * FotoClienteBufferObj under the driver id parsed as an int and shows any bytes found there.
     * When nothing is found, it requests the photo by its own photo id.
     */
    private void preencherFoto() {
        if (ehVazio(detalhes.getTaxista().getFoto_rosto_id())) return;
        byte[] bytes = FotoClienteBufferObj.getInstance().getFoto(Integer.parseInt(detalhes.getTaxista().getId()));

        if (bytes != null) {
            imgFoto.setImageBitmap(getBitmapFromBlob(bytes));
            return;
        }

        if (obterFotoService == null) {
            obterFotoService = new ObterFotoService(this, new ICallback() {
                @Override
                public void callback(final String msgErro, final Serializable resposta) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The buffer is cleared on every response, even a failed one, before
                            // the new bytes are stored under the driver id.
                            FotoClienteBufferObj.getInstance().apagar();

                            if (ehVazio(msgErro) && resposta != null) {
                                ObterFotoObj obj = ((ObterFotoObj) resposta);

                                if (obj.getImageBytes() != null) {
                                    FotoClienteBufferObj.getInstance().setFoto(obj.getImageBytes(), Integer.parseInt(detalhes.getTaxista().getId()));

                                    imgFoto.setImageBitmap(getBitmapFromBlob(obj.getImageBytes()));
                                }
                            }
                        }
                    });
                }
            });
        }

        ObterFotoObj obj = new ObterFotoObj();
        obj.setId(detalhes.getTaxista().getFoto_rosto_id());
        obj.setUser_id(configObj.getRegistroServidor().getRegistrationID());

        obterFotoService.enviar(obj);
    }

    /**
     * Builds the cancel request from the chosen reason and sends it through cancelarService, which
     * iniciarCancelamento creates before any path reaches this method.
     */
    private void chamarServicoCancelamento() {
        CancelarCorridaPassageiroObj obj = new CancelarCorridaPassageiroObj();
        obj.setId(solObj.getSolicitacaoID());
        obj.setUser_id(configObj.getRegistroServidor().getRegistrationID());
        obj.setCliente_id(clienteObj.getClienteID());
        obj.setMotivo_cancelamento_id(motivoEscolhido.getId());

        cancelarService.enviar(obj);
    }

    /**
     * Creates the cancel and reasons services on first use, then either requests the reasons or
     * reopens the dialog with the cached list.
     */
    private void iniciarCancelamento() {
        if (cancelarService == null) {
            cancelarService = new CancelarCorridaPassageiroService(this, new ICallbackIncompletePost() {
                @Override
                public void onIncompletePost(Throwable t) {
                    // When the cancel post does not complete, the request status is checked.
                    // DIFF_STATUS returns to MainPassageiroActivity with CLEAR_TOP and a TRUE
                    // EXTRA_INTENT and closes this screen; any other result sends the cancellation
                    // again. Exceptions raised here are swallowed.
                    checkStatusSolicitacao(DetalhesTaxistaActivity.this, new ICallback() {
                        @Override
                        public void callback(String msgErro, Serializable resposta) {
                            try {
                                if (resposta == ErrConnStatusEnum.DIFF_STATUS) {
                                    Intent intent = new Intent(DetalhesTaxistaActivity.this, MainPassageiroActivity.class);
                                    intent.putExtra(Intent.EXTRA_INTENT, Boolean.TRUE);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    DetalhesTaxistaActivity.this.finish();
                                } else {
                                    chamarServicoCancelamento();
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                }

                @Override
                public void callback(final String msgErro, final Serializable resposta) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // On success, the local request is marked CANCELADO, its three
                            // client-message fields are cleared and the change is saved before the
                            // activity closes; on failure, only a non-empty message is shown.
                            if (resposta != null && ((DefaultObj) resposta).isSuccess()) {
                                solObj.getSolicitacao().getStatusSolicitacao().setStatus(StatusSolicitacaoEnum.CANCELADO.getData());
                                solObj.getSolicitacao().getStatusSolicitacao().setMensagem_cliente(null);
                                solObj.getSolicitacao().getStatusSolicitacao().setMensagem_cliente_en(null);
                                solObj.getSolicitacao().getStatusSolicitacao().setMensagem_cliente_es(null);
                                solObj.salvar(DetalhesTaxistaActivity.this);

                                finish();
                            } else {
                                if (!Util.ehVazio(msgErro)) {
                                    showMessageAviso(DetalhesTaxistaActivity.this, msgErro);
                                }
                            }
                        }
                    });
                }
            });
        }

        if (motivoCancelamentoService == null) {
            motivoCancelamentoService = new MotivoCancelamentoClienteService(this, new ICallback() {
                @Override
                public void callback(final String msgErro, final Serializable resposta) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Any non-null error message is shown; otherwise a successful response
                            // caches the reasons and opens the dialog, and an unsuccessful one
                            // does nothing.
                            if (msgErro != null) {
                                showMessageAviso(DetalhesTaxistaActivity.this, msgErro);
                            } else {
                                if (resposta != null) {
                                    MotivoCancelamentoObj obj = (MotivoCancelamentoObj) resposta;
                                    if (obj.isSuccess()) {
                                        listaMotivos = obj.getResponse();
                                        mostrarDialogoCancelamento();
                                    }
                                }
                            }
                        }
                    });
                }
            });
        }

        if (listaMotivos == null) {
            MotivoCancelamentoObj obj = new MotivoCancelamentoObj();
            motivoCancelamentoService.enviar(obj);
        } else {
            mostrarDialogoCancelamento();
        }
    }

    /**
     * Builds the reason dialog from listaMotivos with single-choice selection. The click stores
     * the reason at the index given by the adapter's item id and passes the list position to the
     * adapter to highlight the row.
     */
    private void mostrarDialogoCancelamento() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AppTheme_CustomDialogTxm);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layoutDialogo = inflater.inflate(R.layout.cancelamento_dialog, null);

        ((TextView) layoutDialogo.findViewById(R.id.title)).setTypeface(getCustomFontNext(this));
        ((TextView) layoutDialogo.findViewById(R.id.subtitle)).setTypeface(getCustomFontMedium(this));
        dialogBuilder.setView(layoutDialogo);

        final AlertDialog alertDialog = dialogBuilder.create();

        final CancelamentoAdapter adapter = new CancelamentoAdapter(this, listaMotivos);

        ListView listView = layoutDialogo.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        motivoEscolhido = null;

        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                motivoEscolhido = listaMotivos[(int) id];

                adapter.setSelectedItemPosition(position);
                adapter.notifyDataSetChanged();
            }
        });

        Button btnOk = layoutDialogo.findViewById(R.id.btnOK);
        btnOk.setTypeface(getCustomFontHeavy(this));

        Button btnCancel = layoutDialogo.findViewById(R.id.btnCancelar);
        btnCancel.setTypeface(getCustomFontHeavy(this));

        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK is ignored until a reason is picked; the request is sent before the dialog is
                // dismissed.
                if (motivoEscolhido == null) return;

                chamarServicoCancelamento();
                alertDialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        // The dialog is shown only when isRunning reports true for this activity.
        if (isRunning(this)) {
            alertDialog.show();
        }
    }

    /**
     * Acts only when the request code is 2508, the first result is granted and
     * autoLigarAposPermissao is set; it then replays the call button's click. The flag is cleared
     * in every case, so one grant triggers at most one automatic call.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Verificar se foi a permissão para efetuar chamada telefônica
        if (requestCode == 2508 &&
                grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                autoLigarAposPermissao) {
            btnLigar.performClick();
            autoLigarAposPermissao = false;
        } else {
            autoLigarAposPermissao = false;
        }
    }
}
