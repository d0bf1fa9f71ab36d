/*
 * Shows the details of a finished ride from the passenger's history on top of the inherited
 * rating-detail screen, adding rows for status, final value, payment type, discount and coupon.
 * setExternalData stores the ride, inicializarView binds and styles the extra views, and
 * preencherTela fills them from the ride using the client and configuration setup loaded in
 * onCreate. A star beside the origin and the destination shows whether that address is already a
 * favorite. Tapping a star builds the address on a background thread, resolves its city and state
 * ids, and then sends it from the main thread through TratarEnderecoService; on success the star
 * turns filled and disabled.
 */
package br.com.dorteto.passenger.drivermachine.passageiro;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.obj.enumerator.StatusSolicitacaoEnum;
import br.com.dorteto.passenger.drivermachine.obj.json.HistoricoCorridasFinalizadasObj.CorridaFinalizadaJson;
import br.com.dorteto.passenger.drivermachine.obj.json.ListaEnderecosObj;
import br.com.dorteto.passenger.drivermachine.obj.json.TipoPagamentoObj;
import br.com.dorteto.passenger.drivermachine.obj.json.TratarEnderecoObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ConfiguracaoObj;
import br.com.dorteto.passenger.drivermachine.servico.TratarEnderecoService;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;
import br.com.dorteto.passenger.drivermachine.util.EnderecoUtil;
import br.com.dorteto.passenger.drivermachine.util.Util;

import java.io.Serializable;

/**
 * Screen whose rows and favorite stars are filled from one CorridaFinalizadaJson.
 */
public class MinhasCorridasDetalhesActivity  extends MinhasAvaliacoesDetalheActivity {

    /**
     * Ride shown on this screen, set through setExternalData; while it is null preencherTela fills
     * only the inherited part.
     */
    private CorridaFinalizadaJson corrida;
    private TextView txtStatus;
    private TextView txtValorFinal;
    private TextView txtTipoPagamento;

    private TextView txtLabelDesconto;
    private TextView txtDesconto;
    private TextView txtLabelCupom;
    private TextView txtCupom;
    private View dividerTipoPagamento;
    private View dividerDesconto;

    private ImageView imgEstrelaOrigem;
    private ImageView imgEstrelaDestino;

    /**
     * Supplies the server registration id sent as user_id when saving a favorite.
     */
    private ConfiguracaoObj configObj;
    /**
     * Supplies the currency symbol, the payment-type lookup and the client id used for formatting
     * values and saving favorites.
     */
    private ClienteSetupObj clienteObj;
    /**
     * A new instance is created on each star tap, and the runnable posted from the background
     * thread reads this field to send the request.
     */
    private TratarEnderecoService tratarEnderecoService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded after the parent's onCreate, so the setup objects are available once this method
        // returns.
        configObj = ConfiguracaoObj.carregar(this);
        clienteObj = ClienteSetupObj.carregar(this);
    }

    @Override
    protected void inicializarView() {
        super.inicializarView();

        // Hides the message, rating-check and call-button views of the inherited layout, which
        // this screen does not use.
        findViewById(R.id.txtLabelMensagem).setVisibility(View.GONE);
        findViewById(R.id.txtMensagem).setVisibility(View.GONE);
        findViewById(R.id.imgCheckAval).setVisibility(View.GONE);
        findViewById(R.id.txtCheckAval).setVisibility(View.GONE);
        findViewById(R.id.txtCheckAval).setVisibility(View.GONE);
        findViewById(R.id.btnChamar).setVisibility(View.GONE);

        TextView txtLabelStatus = (TextView)findViewById(R.id.txtLabelStatus);
        TextView txtLabelValorFinal = (TextView)findViewById(R.id.txtLabelValorFinal);
        TextView txtLabelTipoPagamento = (TextView)findViewById(R.id.txtLabelTipoPagamento);
        txtStatus = (TextView)findViewById(R.id.txtStatus);
        txtValorFinal = (TextView)findViewById(R.id.txtValorFinal);
        txtTipoPagamento = (TextView)findViewById(R.id.txtTipoPagamento);
        txtLabelDesconto = (TextView)findViewById(R.id.txtLabelDesconto);
        txtDesconto = (TextView)findViewById(R.id.txtDesconto);
        txtLabelCupom = (TextView)findViewById(R.id.txtLabelCupom);
        txtCupom = (TextView)findViewById(R.id.txtCupom);

        dividerTipoPagamento = findViewById(R.id.divider_tipo_pagamento);
        dividerDesconto = findViewById(R.id.divider_desconto);

        imgEstrelaOrigem = (ImageView)findViewById(R.id.imgEstrelaOrigem);
        imgEstrelaDestino = (ImageView)findViewById(R.id.imgEstrelaDestino);

        // Only the style flags of the heavy font are kept, so values use the medium typeface with
        // that style applied while labels use plain medium.
        int typeBold = Util.getCustomFontHeavy(this).getStyle();
        Typeface fontMedium = Util.getCustomFontMedium(this);

        txtLabelStatus.setTypeface(fontMedium);
        txtStatus.setTypeface(fontMedium, typeBold);
        txtLabelValorFinal.setTypeface(fontMedium);
        txtValorFinal.setTypeface(fontMedium, typeBold);
        txtLabelTipoPagamento.setTypeface(fontMedium);
        txtTipoPagamento.setTypeface(fontMedium, typeBold);

        txtLabelDesconto.setTypeface(fontMedium);
        txtDesconto.setTypeface(fontMedium, typeBold);
        txtLabelCupom.setTypeface(fontMedium);
        txtCupom.setTypeface(fontMedium, typeBold);

        // Both stars share one listener, which tells them apart by view id.
        imgEstrelaOrigem.setOnClickListener(onClickListener);
        imgEstrelaDestino.setOnClickListener(onClickListener);
    }

    @Override
    protected void setExternalData(Serializable dados) {
        // The caller must pass a CorridaFinalizadaJson, or this cast throws ClassCastException.
        this.corrida = (CorridaFinalizadaJson)dados;
    }

    @Override
    protected String getSolicitacaoId() {
        // Requires setExternalData to have run first, since corrida is dereferenced here.
        return this.corrida.getId();
    }

    public void preencherTela() {

        super.preencherTela();

        if (corrida != null) {

            // The status string is compared with each enum's data value; any status that matches
            // none of the three is shown as in progress.
            String status = corrida.getStatus_solicitacao();
            if (status.equals(StatusSolicitacaoEnum.FINALIZADO.getData())) {
                txtStatus.setText(R.string.status_corrida_finalizada);
            }
            else if (status.equals(StatusSolicitacaoEnum.NAO_ATENDIDO.getData())) {
                txtStatus.setText(R.string.status_corrida_nao_atendida);
            }
            else if (status.equals(StatusSolicitacaoEnum.CANCELADO.getData())) {
                txtStatus.setText(R.string.status_corrida_cancelada);
            }
            else {
                txtStatus.setText(R.string.status_corrida_em_andamento);
            }

            // With no value, the whole final-value row and its divider are hidden rather than
            // showing an empty amount.
            if (corrida.getValor_corrida() != null) {
                String valor = Util.getCurrencyValue(String.valueOf(corrida.getValor_corrida()), clienteObj.getSiglaMoeda(), true);
                txtValorFinal.setText(valor);
            }
            else {
                findViewById(R.id.layValorFinal).setVisibility(View.GONE);
                findViewById(R.id.divider_valor_final).setVisibility(View.GONE);
            }

            // Maps the payment code to its display name from the client setup; when no type
            // matches, the raw code is shown instead.
            TipoPagamentoObj tipoPagamentoObj = clienteObj.getTipoPagamento(corrida.getTipo_pagamento());
            if (tipoPagamentoObj != null) {
                txtTipoPagamento.setText(tipoPagamentoObj.getNome());
            }
            else {
                txtTipoPagamento.setText(corrida.getTipo_pagamento());
            }

            // With no discount, its label, its value and the divider above them are hidden.
            if (corrida.getValor_desconto() != null) {
                String valor = Util.getCurrencyValue(String.valueOf(corrida.getValor_desconto()), clienteObj.getSiglaMoeda(), true);
                txtDesconto.setText(valor);
            }
            else {
                setVisibility(false, dividerTipoPagamento, txtLabelDesconto, txtDesconto);
            }

            // The coupon row shows the formatted amount followed by a space and the coupon code.
            if (corrida.getValor_cupom() != null) {
                String valor = Util.getCurrencyValue(String.valueOf(corrida.getValor_cupom()), clienteObj.getSiglaMoeda(), true);
                valor += " " + corrida.getCodigo_cupom();
                txtCupom.setText(valor);
            }
            else {
                setVisibility(false, dividerDesconto, txtLabelCupom, txtCupom);
            }

            // The origin star is always set; the destination star is set only when both
            // destination coordinates exist, otherwise it keeps the icon defined in the layout.
            setAddressView(this.imgEstrelaOrigem, isFavorite(corrida.getLat_partida(), corrida.getLng_partida()));

            if (corrida.getLat_destino() != null && corrida.getLng_destino() != null) {
                setAddressView(this.imgEstrelaDestino, isFavorite(corrida.getLat_destino(), corrida.getLng_destino()));
            }
        }
    }

    /**
     * Shows or hides each given view; false uses GONE, so the hidden views take no space.
     */
    private void setVisibility(boolean visible, View... views) {

        for (View view : views) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * An address counts as a favorite when EnderecoUtil finds a saved favorite at exactly these
     * coordinates.
     */
    private boolean isFavorite(double lat, double lng) {
        return EnderecoUtil.getFavoritoPeloLatLng(this, lat, lng) != null;
    }

    private void setAddressView(ImageView img, boolean isFavorito) {

        // The filled icon comes from a theme attribute, so it follows the current theme; the
        // outline icon is a fixed drawable.
        int imgId = isFavorito ? Util.getAttributeDrawable(MinhasCorridasDetalhesActivity.this, R.attr.icFavoriteFull)
                        : R.drawable.ic_favorite;
        img.setImageResource(imgId);

        // A favorite star is disabled, so an address already saved cannot be sent again from this
        // screen.
        img.setEnabled(!isFavorito);

    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The origin can always be saved; the destination is saved only when the ride has both
            // of its coordinates.
            if (v.getId() == R.id.imgEstrelaOrigem) {
                favoritarEndereco(corrida, true, new ICallback() {
                    @Override
                    public void callback(String msgErro, Serializable resposta) {
                        // The star flips only when a response arrives; favoritarEndereco reports
                        // success with a non-null value and failure with null.
                        if (resposta != null)
                            setAddressView(imgEstrelaOrigem, true);
                    }
                });
            }

            else if (v.getId() == R.id.imgEstrelaDestino && corrida.getLat_destino() != null && corrida.getLng_destino() != null) {
                favoritarEndereco(corrida, false, new ICallback() {
                    @Override
                    public void callback(String msgErro, Serializable resposta) {
                        if (resposta != null)
                            setAddressView(imgEstrelaDestino, true);
                    }
                });
            }

        }
    };

    /**
     * Saves the ride's origin or destination as a favorite and reports through callback on the
     * main thread: true on success, null on a failure that has a message. A failure without a
     * message, or a city whose id cannot be resolved, never calls callback.
     */
    private void favoritarEndereco(final CorridaFinalizadaJson corrida, final boolean ehEnderecoOrigem, final ICallback callback) {

        final TratarEnderecoObj.MeuEnderecoObj meuEndereco = (new TratarEnderecoObj()).new MeuEnderecoObj();
        // Picks the city for the chosen side; it is read on both the background thread and the
        // main thread.
        final ListaEnderecosObj.Cidade cidadeCorrida = ehEnderecoOrigem ? corrida.getCidadePartida() : corrida.getCidadeDestino();

        // Created on the calling main thread, so every runnable posted to it runs on the UI thread
        // and may touch views.
        final Handler handler = new Handler();
        this.tratarEnderecoService = new TratarEnderecoService(this, new ICallback() {
            @Override
            public void callback(final String msgErro, final Serializable resposta) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Treats the call as failed unless a response arrives and reports success.
                        boolean erro = true;
                        if (resposta != null) {
                            TratarEnderecoObj obj = (TratarEnderecoObj)resposta;
                            erro = !obj.isSuccess();
                        }

                        if (erro) {
                            // An error message is shown and reported only when one was returned.
                            if (!Util.ehVazio(msgErro)) {
                                Util.showMessageAviso(MinhasCorridasDetalhesActivity.this, msgErro);
                                callback.callback(null, null);
                            }
                            return;
                        }

                        callback.callback(null, true);
                    }
                });

            }
        });

        // The city lookup runs off the main thread, and the actual send is posted back to the
        // handler when it finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final TratarEnderecoObj obj = new TratarEnderecoObj();
                obj.setUser_id(configObj.getRegistroServidor().getRegistrationID());

                // A new favorite has no nickname and no id; CEP and complement are filled only for
                // the origin and sent as null for the destination.
                meuEndereco.setApelido(null);
                meuEndereco.setId(null);
                meuEndereco.setBairro(ehEnderecoOrigem ? corrida.getBairro_partida() : corrida.getBairro_destino());
                meuEndereco.setCep(ehEnderecoOrigem ? corrida.getCep_partida() : null);
                meuEndereco.setCliente_id(clienteObj.getClienteID());

                meuEndereco.setComplemento(ehEnderecoOrigem ? corrida.getComplemento_partida() : null);
                meuEndereco.setEndereco(ehEnderecoOrigem ? corrida.getEndereco_partida() : corrida.getEndereco_destino());
                meuEndereco.setLat(ehEnderecoOrigem ? corrida.getLat_partida() : corrida.getLat_destino());
                meuEndereco.setLng(ehEnderecoOrigem ? corrida.getLng_partida() : corrida.getLng_destino());

                final TratarEnderecoObj.Cidade cidade = (new TratarEnderecoObj()).new Cidade();
                // Uses the ride's city id when it is set and nonzero; otherwise it looks the id up
                // from the city and state names and writes it back into the ride's city, so a
                // later tap skips the lookup.
                try {
                    if (cidadeCorrida.getId() != null && Integer.valueOf(cidadeCorrida.getId()) != 0) {
                        cidade.setId(cidadeCorrida.getId());
                    }
                    else {
                        cidade.setId(EnderecoUtil.getCidadeIDFromTextos(MinhasCorridasDetalhesActivity.this, cidadeCorrida.getNome_cidade(), cidadeCorrida.getUf().getNome()));
                        cidadeCorrida.setId(cidade.getId());
                    }

                    // The state id is found from the state's abbreviation; any exception in this
                    // block is only printed, leaving the city partly filled.
                    cidade.setUf_id(Integer.valueOf(EnderecoUtil.getIdFromUF(cidadeCorrida.getUf().getSigla())));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        try {

                            // With no usable city id, nothing is sent, no callback runs and the
                            // star stays unchanged.
                            if (cidadeCorrida == null || cidadeCorrida.getId() == null || Integer.valueOf(cidadeCorrida.getId()) == 0) {
                                return;
                            }

                            meuEndereco.setCidade(cidade);
                            obj.setEndereco(meuEndereco);

                            // Sends the request; its result arrives in the service callback set up
                            // above.
                            tratarEnderecoService.enviar(obj);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        }).start();

    }

}
