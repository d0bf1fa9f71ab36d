/*
 * Builds a ride request and sends it in two stages. Origin and destination are shared EnderecoObj
 * instances. Payment type, card, voucher, discount tier, category and coupon all live in the
 * persisted FormaPagamentoSetupObj. Every chooser dialog writes its pick into that object and then
 * calls preencherTela, which redraws the whole form from it, so the object is the state and the
 * views only show it. continuar checks the inputs and opens ConfirmarCorridaActivity for a result.
 * Only a RESULT_OK return triggers agendarTaxi, which posts the request through
 * AgendarTaxiService; solicitacaoCriada handles the successful reply.
 */
package br.com.dorteto.passenger.drivermachine.passageiro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.calnovan.DateTimePicker;
import br.com.dorteto.passenger.drivermachine.BaseFragmentActivity;
import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.obj.enumerator.StatusSolicitacaoEnum;
import br.com.dorteto.passenger.drivermachine.obj.json.AgendarTaxiObj;
import br.com.dorteto.passenger.drivermachine.obj.json.BandeiraObj;
import br.com.dorteto.passenger.drivermachine.obj.json.CategoriaObj;
import br.com.dorteto.passenger.drivermachine.obj.json.ResgatarCupomObj;
import br.com.dorteto.passenger.drivermachine.obj.json.SolicitarTaxiObj;
import br.com.dorteto.passenger.drivermachine.obj.json.TipoPagamentoObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteCartoesObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ConfiguracaoObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.FormaPagamentoSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.SolicitacaoSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.telas.EnderecoObj;
import br.com.dorteto.passenger.drivermachine.servico.AgendarTaxiService;
import br.com.dorteto.passenger.drivermachine.servico.BandeiraService;
import br.com.dorteto.passenger.drivermachine.servico.ResgatarCupomService;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;
import br.com.dorteto.passenger.drivermachine.util.ManagerUtil;
import br.com.dorteto.passenger.drivermachine.util.Util;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Chamada de táxi: partida, destino, forma de pagamento (e a faixa de desconto), categoria, cupom e horário (agora ou agendado).
 * Continuar abre a ConfirmarCorridaActivity (estimativa); na confirmação envia a solicitação (AgendarTaxiService),
 * guarda a nova solicitação em SolicitacaoSetupObj e volta ao mapa, que passa a acompanhá-la.
 */
public class ChamarTaxiActivity extends BaseFragmentActivity {

    // extras de entrada da ConfirmarCorridaActivity
    public static final String AGENDAMENTO_HORA = "chamar_taxi_agendamento_hora";
    public static final String AGENDAMENTO_DATA = "chamar_taxi_agendamento_data";
    public static final String TIPO_PAGAMENTO = "chamar_taxi_tipo_pagamento";
    public static final String DESCONTO_PERC = "chamar_taxi_desconto_perc";
    public static final String CODIGO_CUPOM = "chamar_taxi_codigo_cupom";
    public static final String CATEGORIA_ID = "chamar_taxi_categoria_id";

    // extras de retorno da ConfirmarCorridaActivity
    public static final String ESTIMATIVA_VALOR = "chamar_taxi_estimativa_valor";
    /**
     * Of the return keys, this class itself reads only ESTIMATIVA_VALOR, in agendarTaxi.
     */
    public static final String ESTIMATIVA_MINUTOS = "chamar_taxi_estimativa_minutos";
    public static final String ESTIMATIVA_KM = "chamar_taxi_estimativa_km";
    public static final String ESTIMATIVA_VALOR_INTEGRAL = "chamar_taxi_estimativa_valor_integral";
    public static final String DIFERENCA_DESCONTO = "chamar_taxi_diferenca_desconto";
    public static final String DIFERENCA_CUPOM = "chamar_taxi_diferenca_cupom";
    public static final String TARIFA_CATEGORIA_ID = "chamar_taxi_tarifa_categoria_id";

    /**
     * onActivityResult acts only on REQUEST_CONFIRMAR_CORRIDA. A result for
     * REQUEST_SELECIONAR_CARTAO gets no handling of its own here; the screen is simply redrawn by
     * onResume when it comes back.
     */
    private static final int REQUEST_CONFIRMAR_CORRIDA = 1;
    private static final int REQUEST_SELECIONAR_CARTAO = 2;

    /**
     * Fixed patterns with Locale.US give the server the same digits on any device locale; for
     * example 9:05 becomes "09:05". The on-screen date instead uses the locale's short date-time
     * format.
     */
    private static final String FORMATO_DATA = "dd/MM/yyyy";
    private static final String FORMATO_HORA = "HH:mm";

    private TextView txtEnderecoOrigem;
    private TextView txtEnderecoDestino;
    private TextView txtTipoPagamento;
    private View layCartao;
    private TextView txtCartao;
    private View layVoucher;
    private TextView txtBandeiraVoucher;
    private EditText edtSerieVoucher;
    private EditText edtNumeroVoucher;
    private TextView txtAgendamento;
    private View layDesconto;
    private TextView txtDesconto;
    private View layCategoria;
    private TextView txtCategoria;
    private EditText edtCupom;
    private TextView txtCupom;

    private ConfiguracaoObj configObj;
    private ClienteSetupObj clienteObj;
    private FormaPagamentoSetupObj formaPagamentoObj;
    private EnderecoObj enderecoOrigem;
    private EnderecoObj enderecoDestino;

    /**
     * Filled after the first successful BandeiraService reply, so later taps reopen the list
     * without a new request. After a failure it stays null, and the next tap retries.
     */
    private BandeiraObj.BandeiraJson[] bandeiras;
    /**
     * Changed only by escolherAgendamento. It is not saved with the instance state, so a recreated
     * activity starts again with an immediate ride.
     */
    private Date dataAgendamento; // null = agora

    /**
     * Kept as fields so that onPause can hide a progress indicator that is still showing. Each
     * request replaces the previous instance.
     */
    private AgendarTaxiService agendarTaxiService;
    private BandeiraService bandeiraService;
    private ResgatarCupomService resgatarCupomService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chamar_taxi);

        configObj = ConfiguracaoObj.carregar(this);
        clienteObj = ClienteSetupObj.carregar(this);
        formaPagamentoObj = FormaPagamentoSetupObj.carregar(this);
        // These are shared singletons rather than copies, so a destination chosen in
        // BuscarEnderecoActivity is visible here when onResume calls preencherTela.
        enderecoOrigem = EnderecoObj.getInstanceOrigem();
        enderecoDestino = EnderecoObj.getInstanceDestino();

        inicializarView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws on every return to this screen, which covers the address search, the card picker
        // and a cancelled confirmation.
        preencherTela();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only the progress indicators are hidden; the requests are not cancelled here, and their
        // callbacks can still update state afterwards.
        if (agendarTaxiService != null) agendarTaxiService.hideProgress();
        if (bandeiraService != null) bandeiraService.hideProgress();
        if (resgatarCupomService != null) resgatarCupomService.hideProgress();
    }

    private void inicializarView() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setTypeface(Util.getCustomFontCondensed(this));
        txtHeader.setText(R.string.chamarTaxiTitulo);

        Button btnBackHeader = findViewById(R.id.btnBackHeader);
        btnBackHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no_slide, R.anim.anim_fade_out);
            }
        });

        txtEnderecoOrigem = findViewById(R.id.txtEnderecoOrigem);
        txtEnderecoDestino = findViewById(R.id.txtEnderecoDestino);
        txtTipoPagamento = findViewById(R.id.txtTipoPagamento);
        layCartao = findViewById(R.id.layCartao);
        txtCartao = findViewById(R.id.txtCartao);
        layVoucher = findViewById(R.id.layVoucher);
        txtBandeiraVoucher = findViewById(R.id.txtBandeiraVoucher);
        edtSerieVoucher = findViewById(R.id.edtSerieVoucher);
        edtNumeroVoucher = findViewById(R.id.edtNumeroVoucher);
        txtAgendamento = findViewById(R.id.txtAgendamento);
        layDesconto = findViewById(R.id.layDesconto);
        txtDesconto = findViewById(R.id.txtDesconto);
        layCategoria = findViewById(R.id.layCategoria);
        txtCategoria = findViewById(R.id.txtCategoria);
        edtCupom = findViewById(R.id.edtCupom);
        txtCupom = findViewById(R.id.txtCupom);

        txtEnderecoOrigem.setTypeface(Util.getCustomFontMedium(this));
        txtEnderecoDestino.setTypeface(Util.getCustomFontMedium(this));

        // destino: busca de endereço (copia o escolhido em EnderecoObj.getInstanceDestino())
        findViewById(R.id.layDestino).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enderecoDestino.setIsEnderecoOrigem(false);
                Intent it = new Intent(ChamarTaxiActivity.this, BuscarEnderecoActivity.class);
                it.putExtra(Intent.EXTRA_INTENT, enderecoDestino);
                startActivity(it);
            }
        });

        txtTipoPagamento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                escolherTipoPagamento();
            }
        });

        layCartao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selecionarCartao();
            }
        });

        txtBandeiraVoucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                escolherBandeiraVoucher();
            }
        });

        layDesconto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                escolherDesconto();
            }
        });

        layCategoria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                escolherCategoria();
            }
        });

        findViewById(R.id.btnResgatarCupom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resgatarCupom();
            }
        });

        Button btnAgendar = findViewById(R.id.btnAgendar);
        btnAgendar.setTypeface(Util.getCustomFontHeavy(this));
        btnAgendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                escolherAgendamento();
            }
        });

        Button btnContinuar = findViewById(R.id.btnContinuar);
        btnContinuar.setTypeface(Util.getCustomFontHeavy(this));
        btnContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continuar();
            }
        });
    }

    /**
     * Each section is shown or hidden according to the current payment type and customer setup,
     * and its text is read back from formaPagamentoObj. This method only displays values and never
     * clears stored ones, so switching away from voucher hides the voucher fields but leaves the
     * stored voucher data in place.
     */
    private void preencherTela() {
        txtEnderecoOrigem.setText(getTextoEndereco(enderecoOrigem));

        if (isDestinoOK()) {
            txtEnderecoDestino.setText(getTextoEndereco(enderecoDestino));
        } else {
            txtEnderecoDestino.setText("");
        }

        TipoPagamentoObj tipoPagamento = formaPagamentoObj.getTipoPagamento();
        txtTipoPagamento.setText(tipoPagamento != null ? tipoPagamento.getNome() : "");

        // With in-app card payment and no card chosen yet, the customer's main card is adopted. If
        // that is also null the card line stays blank, and continuar later sends the user to the
        // card picker.
        if (tipoPagamento != null && formaPagamentoObj.isCartaoApp()) {
            if (formaPagamentoObj.getCartao() == null) {
                formaPagamentoObj.setCartaoObj(ClienteCartoesObj.getInstance().getCartaoPrincipal());
            }
            ClienteCartoesObj.CartaoObj cartao = formaPagamentoObj.getCartao();
            txtCartao.setText(cartao != null ? cartao.getOperadora() + " **** " + cartao.getUltimos_digitos() : "");
            layCartao.setVisibility(View.VISIBLE);
        } else {
            layCartao.setVisibility(View.GONE);
        }

        if (tipoPagamento != null && formaPagamentoObj.isVoucher()) {
            txtBandeiraVoucher.setText(Util.getSafeString(formaPagamentoObj.getBandeira_name()));
            // The voucher fields are filled from the stored object only while they are empty, so
            // text being typed survives each redraw. continuar copies the typed text back into the
            // object.
            if (Util.ehVazio(edtSerieVoucher.getText().toString())) {
                edtSerieVoucher.setText(Util.getSafeString(formaPagamentoObj.getSerie()));
            }
            if (Util.ehVazio(edtNumeroVoucher.getText().toString())) {
                edtNumeroVoucher.setText(Util.getSafeString(formaPagamentoObj.getNumero()));
            }
            layVoucher.setVisibility(View.VISIBLE);
        } else {
            layVoucher.setVisibility(View.GONE);
        }

        // Visibility depends on the payment type offering tiers, not on a tier having been chosen.
        // A visible but empty row means no tier is selected yet.
        if (tipoPagamento != null && tipoPagamento.hasDesconto()) {
            TipoPagamentoObj.DescontoObj desconto = formaPagamentoObj.getDesconto();
            txtDesconto.setText(desconto != null ? getTextoDesconto(desconto) : "");
            layDesconto.setVisibility(View.VISIBLE);
        } else {
            layDesconto.setVisibility(View.GONE);
        }

        // The category row appears only when the customer has different categories; otherwise
        // getCategoriaId usually yields -1 and no category is sent.
        if (clienteObj.temCategoriasDiferentes()) {
            CategoriaObj categoria = formaPagamentoObj.getCategoria();
            txtCategoria.setText(categoria != null ? categoria.getNome() : "");
            layCategoria.setVisibility(View.VISIBLE);
        } else {
            layCategoria.setVisibility(View.GONE);
        }

        String codigoCupom = getCodigoCupom();
        txtCupom.setText(codigoCupom != null ? getString(R.string.confirmarCorridaCupom, codigoCupom) : "");

        // The server-bound strings use the fixed patterns, while this label follows the device's
        // short date-time style.
        if (dataAgendamento == null) {
            txtAgendamento.setText(R.string.chamarTaxiAgora);
        } else {
            txtAgendamento.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(dataAgendamento));
        }
    }

    /**
     * Falls back in order: the saved nickname, then the street with number, then the full address
     * text, then whatever getSafeString returns for an empty value.
     */
    private String getTextoEndereco(EnderecoObj endereco) {
        if (!Util.ehVazio(endereco.getApelido())) {
            return endereco.getApelido();
        }
        return getLogradouroComNumero(endereco);
    }

    private String getLogradouroComNumero(EnderecoObj endereco) {
        String texto = endereco.recuperarLogradouroComNumero();
        if (Util.ehVazio(texto)) {
            texto = endereco.getEndereco();
        }
        return Util.getSafeString(texto);
    }

    /**
     * A ConfirmarCorridaActivity usa o destino com lat/lng (getLat().toString()).
     */
    private boolean isDestinoOK() {
        // Needs both a street name and coordinates. A destination that has a position but no
        // street still counts as missing, and continuar stops with a warning.
        return !Util.ehVazio(enderecoDestino.getLogradouro()) && enderecoDestino.getLatLng() != null;
    }

    private void escolherTipoPagamento() {
        final TipoPagamentoObj[] tipos = clienteObj.getTiposPagamento();
        // With no payment types at all the method returns without a dialog. Because continuar
        // calls it when no type is set, continuar then also ends silently.
        if (tipos == null || tipos.length == 0) {
            return;
        }

        String[] nomes = new String[tipos.length];
        for (int i = 0; i < tipos.length; i++) {
            nomes[i] = tipos[i].getNome();
        }

        Util.showMultipleOptionsDialogWithMessage(this, getString(R.string.chamarTaxiFormaPagamento), null, nomes, new ICallback() {
            @Override
            public void callback(String msg, Serializable obj) {
                // The dialog reports the chosen position as an Integer. Any index outside the
                // array leaves the current choice untouched.
                int index = (Integer) obj;
                if (index >= 0 && index < tipos.length) {
                    formaPagamentoObj.setTipoPagamento(tipos[index]);
                    // A type with tiers opens the tier picker straight away. Otherwise
                    // getMaiorDesconto is stored in place of whatever tier the previous type had.
                    if (tipos[index].hasDesconto()) {
                        escolherDesconto();
                    } else {
                        formaPagamentoObj.setDesconto(tipos[index].getMaiorDesconto());
                    }
                    preencherTela();
                }
            }
        });
    }

    /**
     * Faixas de desconto da forma de pagamento: quanto maior o desconto, menos taxistas são chamados.
     */
    private void escolherDesconto() {
        // Assumes a payment type with tiers is set. Both callers ensure this:
        // escolherTipoPagamento calls it right after setting a type whose hasDesconto is true, and
        // the discount row is visible only under that same check.
        final TipoPagamentoObj.DescontoObj[] descontos = formaPagamentoObj.getTipoPagamento().getDesconto_app();

        String[] nomes = new String[descontos.length];
        for (int i = 0; i < descontos.length; i++) {
            nomes[i] = getTextoDesconto(descontos[i]);
        }

        Util.showMultipleOptionsDialogWithMessage(this, getString(R.string.chamarTaxiDesconto), null, nomes, new ICallback() {
            @Override
            public void callback(String msg, Serializable obj) {
                int index = (Integer) obj;
                if (index >= 0 && index < descontos.length) {
                    formaPagamentoObj.setDesconto(descontos[index]);
                    preencherTela();
                }
            }
        });
    }

    private String getTextoDesconto(TipoPagamentoObj.DescontoObj desconto) {
        // Each option pairs the formatted discount with the number of drivers that tier calls, in
        // the order the string resource expects.
        return getString(R.string.chamarTaxiDescontoOpcao, desconto.getDescontoString(this), desconto.getQtd_motoristas());
    }

    private void escolherCategoria() {
        // Reached only from the category row, which preencherTela shows only when
        // temCategoriasDiferentes is true.
        final CategoriaObj[] categorias = clienteObj.getCategorias();

        String[] nomes = new String[categorias.length];
        for (int i = 0; i < categorias.length; i++) {
            nomes[i] = categorias[i].getNome();
        }

        Util.showMultipleOptionsDialogWithMessage(this, getString(R.string.chamarTaxiCategoria), null, nomes, new ICallback() {
            @Override
            public void callback(String msg, Serializable obj) {
                int index = (Integer) obj;
                if (index >= 0 && index < categorias.length) {
                    formaPagamentoObj.setCategoria(categorias[index]);
                    preencherTela();
                }
            }
        });
    }

    /**
     * Resgata o cupom digitado; o código resgatado segue na estimativa e na solicitação.
     */
    private void resgatarCupom() {
        // Trimmed so that input made only of spaces counts as empty and no request is sent.
        String codigo = edtCupom.getText().toString().trim();
        if (Util.ehVazio(codigo)) {
            return;
        }

        ResgatarCupomObj cupomObj = new ResgatarCupomObj();
        cupomObj.setUser_id(configObj.getRegistroServidor().getRegistrationID());
        cupomObj.setCliente_id(clienteObj.getClienteID());
        cupomObj.setCodigo_cupom(codigo);

        resgatarCupomService = new ResgatarCupomService(this, new ICallback() {
            @Override
            public void callback(final String msgErro, final Serializable resposta) {
                // Results are handed to handler before views or formaPagamentoObj are touched, so
                // all the screen updates run through that handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ResgatarCupomObj respostaObj = (ResgatarCupomObj) resposta;
                        // On success the returned coupon replaces any earlier one and the input is
                        // cleared, so the code then appears only in txtCupom. A failure that comes
                        // with no message shows nothing.
                        if (respostaObj != null && respostaObj.isSuccess() && respostaObj.getResponse() != null) {
                            formaPagamentoObj.setCupom(respostaObj.getResponse());
                            edtCupom.setText("");
                            preencherTela();
                        } else if (!Util.ehVazio(msgErro)) {
                            Util.showMessageAviso(ChamarTaxiActivity.this, msgErro);
                        }
                    }
                });
            }
        });
        resgatarCupomService.enviar(cupomObj);
    }

    private void selecionarCartao() {
        Intent it = new Intent(this, MeusCartoesActivity.class);
        it.putExtra(MeusCartoesActivity.EXTRA_SELECIONAR_CARTAO, true);
        // Opened for a result, but nothing reads that result here; the card shown afterwards comes
        // from formaPagamentoObj when onResume redraws.
        startActivityForResult(it, REQUEST_SELECIONAR_CARTAO);
    }

    private void escolherBandeiraVoucher() {
        if (bandeiras != null) {
            mostrarBandeirasVoucher();
            return;
        }

        bandeiraService = new BandeiraService(this, new ICallback() {
            @Override
            public void callback(final String msgErro, final Serializable resposta) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        BandeiraObj bandeiraObj = (BandeiraObj) resposta;
                        if (bandeiraObj != null && bandeiraObj.isSuccess() && bandeiraObj.getResponse() != null) {
                            bandeiras = bandeiraObj.getResponse();
                            mostrarBandeirasVoucher();
                        } else if (!Util.ehVazio(msgErro)) {
                            Util.showMessageAviso(ChamarTaxiActivity.this, msgErro);
                        }
                    }
                });
            }
        });
        // The request carries an empty BandeiraObj, and the reply callback stores the list before
        // showing the picker.
        bandeiraService.enviar(new BandeiraObj());
    }

    private void mostrarBandeirasVoucher() {
        String[] nomes = new String[bandeiras.length];
        for (int i = 0; i < bandeiras.length; i++) {
            nomes[i] = bandeiras[i].getNome();
        }

        Util.showMultipleOptionsDialogWithMessage(this, getString(R.string.chamarTaxiBandeiraVoucher), null, nomes, new ICallback() {
            @Override
            public void callback(String msg, Serializable obj) {
                int index = (Integer) obj;
                if (index >= 0 && index < bandeiras.length) {
                    // The id is what continuar checks and agendarTaxi sends; the name is kept only
                    // so preencherTela can show it.
                    formaPagamentoObj.setBandeira_voucher_id(bandeiras[index].getId());
                    formaPagamentoObj.setBandeira_name(bandeiras[index].getNome());
                    preencherTela();
                }
            }
        });
    }

    private void escolherAgendamento() {
        // The picker opens at the current moment. Picking a date makes the ride scheduled, and
        // cancelling makes it immediate again.
        DateTimePicker picker = new DateTimePicker(this, System.currentTimeMillis(), new DateTimePicker.OnDateResultCallback() {
            @Override
            public void onDateSelected(Date date) {
                dataAgendamento = date;
                preencherTela();
            }

            @Override
            public void onCancel() {
                // sem data escolhida: a corrida é para agora
                dataAgendamento = null;
                preencherTela();
            }
        });
        picker.showDialog();
    }

    private String getDataAgendamento() {
        // Returns null for an immediate ride, and so does getHoraAgendamento. Both are formatted
        // again at each call from the same field, so the extras and the later request agree as
        // long as the field is unchanged.
        return dataAgendamento == null ? null : new SimpleDateFormat(FORMATO_DATA, Locale.US).format(dataAgendamento);
    }

    private String getHoraAgendamento() {
        return dataAgendamento == null ? null : new SimpleDateFormat(FORMATO_HORA, Locale.US).format(dataAgendamento);
    }

    private String getCodigoCupom() {
        return formaPagamentoObj.getCupom() != null ? formaPagamentoObj.getCupom().getCodigo_cupom() : null;
    }

    /**
     * Returns 0 when no tier is chosen or the tier has no percentage. The same value goes to
     * ConfirmarCorridaActivity as an extra and into the request.
     */
    private float getPercDesconto() {
        if (formaPagamentoObj.getDesconto() != null && formaPagamentoObj.getDesconto().getPerc_desconto() != null) {
            return formaPagamentoObj.getDesconto().getPerc_desconto();
        }
        return 0f;
    }

    /**
     * Any failure maps to -1: no category chosen, a null id or a non-numeric id. For example "3"
     * gives 3, while "abc" gives -1. agendarTaxi then leaves the category out.
     */
    private int getCategoriaId() {
        try {
            return Integer.parseInt(formaPagamentoObj.getCategoria().getId());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The checks run in a fixed order and stop at the first gap: destination, payment type, card,
     * then voucher data. A missing type or card opens the matching chooser instead of showing a
     * warning.
     */
    private void continuar() {
        if (!isDestinoOK()) {
            Util.showMessageAviso(this, getString(R.string.chamarTaxiInformeDestino));
            return;
        }

        TipoPagamentoObj tipoPagamento = formaPagamentoObj.getTipoPagamento();
        if (tipoPagamento == null) {
            escolherTipoPagamento();
            return;
        }

        if (formaPagamentoObj.isCartaoApp() && formaPagamentoObj.getCartao() == null) {
            selecionarCartao();
            return;
        }

        if (formaPagamentoObj.isVoucher()) {
            // The series and number are copied into the object before they are checked, so they
            // are kept there even when the check fails.
            formaPagamentoObj.setSerie(edtSerieVoucher.getText().toString().trim());
            formaPagamentoObj.setNumero(edtNumeroVoucher.getText().toString().trim());
            if (Util.ehVazio(formaPagamentoObj.getBandeira_voucher_id()) || Util.ehVazio(formaPagamentoObj.getSerie())
                    || Util.ehVazio(formaPagamentoObj.getNumero())) {
                Util.showMessageAviso(this, getString(R.string.chamarTaxiVoucherIncompleto));
                return;
            }
        }

        // Everything ConfirmarCorridaActivity needs for the estimate is passed as extras, under
        // the keys declared at the top of this class.
        Intent it = new Intent(this, ConfirmarCorridaActivity.class);
        it.putExtra(AGENDAMENTO_DATA, getDataAgendamento());
        it.putExtra(AGENDAMENTO_HORA, getHoraAgendamento());
        it.putExtra(TIPO_PAGAMENTO, tipoPagamento.getTipo());
        it.putExtra(DESCONTO_PERC, getPercDesconto());
        it.putExtra(CODIGO_CUPOM, getCodigoCupom());
        it.putExtra(CATEGORIA_ID, getCategoriaId());
        startActivityForResult(it, REQUEST_CONFIRMAR_CORRIDA);
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_no_slide);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_CANCELED: continua nesta tela
        if (requestCode == REQUEST_CONFIRMAR_CORRIDA && resultCode == RESULT_OK) {
            agendarTaxi(data);
        }
    }

    /**
     * Builds the request again from the current state instead of from the returned extras; only
     * the estimated value comes from data. It relies on the payment type that continuar checked
     * still being set.
     */
    private void agendarTaxi(Intent data) {
        AgendarTaxiObj.DadosSolicitacao solicitacao = new AgendarTaxiObj.DadosSolicitacao();
        solicitacao.setCliente_id(clienteObj.getClienteID());
        solicitacao.preencherEnderecos(enderecoOrigem, enderecoDestino);

        solicitacao.setTipo_pagamento(formaPagamentoObj.getTipoPagamento().getTipo());
        if (formaPagamentoObj.isCartaoApp() && formaPagamentoObj.getCartao() != null) {
            solicitacao.setCartao_cliente_id(formaPagamentoObj.getCartao().getId());
        }
        if (formaPagamentoObj.isVoucher()) {
            solicitacao.setBandeira_voucher_id(formaPagamentoObj.getBandeira_voucher_id());
            solicitacao.setSerie_voucher(formaPagamentoObj.getSerie());
            solicitacao.setNumero_voucher(formaPagamentoObj.getNumero());
        }
        int categoriaId = getCategoriaId();
        // Category is sent only for a non-negative id, so "no category" and a malformed id are
        // both left out of the request.
        if (categoriaId >= 0) {
            solicitacao.setCategoria_id(categoriaId);
        }
        solicitacao.setCodigo_cupom(getCodigoCupom());
        solicitacao.setPerc_desconto(getPercDesconto());

        solicitacao.setData_agendamento(getDataAgendamento());
        solicitacao.setHora_agendamento(getHoraAgendamento());

        // ESTIMATIVA_VALOR só vem quando a ConfirmarCorridaActivity exibe a estimativa
        solicitacao.setEstimativa_valor(data != null ? data.getStringExtra(ESTIMATIVA_VALOR) : null);

        AgendarTaxiObj agendarTaxiObj = new AgendarTaxiObj();
        agendarTaxiObj.setUser_id(configObj.getRegistroServidor().getRegistrationID());
        // Each request carries the app version from ManagerUtil alongside the registration id.
        agendarTaxiObj.setVersao(ManagerUtil.getAppVersion(this));
        agendarTaxiObj.setSolicitacao(solicitacao);

        agendarTaxiService = new AgendarTaxiService(this, new ICallback() {
            @Override
            public void callback(final String msgErro, final Serializable resposta) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AgendarTaxiObj respostaObj = (AgendarTaxiObj) resposta;
                        if (respostaObj != null && respostaObj.isSuccess() && respostaObj.getResponse() != null) {
                            solicitacaoCriada(respostaObj.getResponse());
                        } else if (!Util.ehVazio(msgErro)) {
                            Util.showMessageAviso(ChamarTaxiActivity.this, msgErro);
                        }
                    }
                });
            }
        });
        agendarTaxiService.enviar(agendarTaxiObj);
    }

    /**
     * Guarda a nova solicitação; o mapa principal passa a acompanhá-la (polling).
     */
    private void solicitacaoCriada(SolicitarTaxiObj.SolicitacaoJson resposta) {
        // A reply with no status object or an empty status is treated as pending, so tracking
        // always starts from a defined status.
        if (resposta.getStatusSolicitacao() == null) {
            resposta.setStatusSolicitacao(new SolicitarTaxiObj.StatusSolicitacaoObj());
        }
        if (Util.ehVazio(resposta.getStatusSolicitacao().getStatus())) {
            resposta.getStatusSolicitacao().setStatus(StatusSolicitacaoEnum.PENDENTE.getData());
        }

        // Besides the reply, iniciarSolicitacao receives the origin address and the payment type
        // code, which the reply may not carry.
        SolicitacaoSetupObj.carregar(this).iniciarSolicitacao(this, resposta, enderecoOrigem,
                formaPagamentoObj.getTipoPagamento().getTipo());

        // formaPagamentoObj is persisted only here, after a successful request. If the user leaves
        // this screen in any other way, the choices stay in memory and are not saved here.
        formaPagamentoObj.salvar(this);

        finish();
        overridePendingTransition(R.anim.anim_no_slide, R.anim.anim_fade_out);
    }
}
