/*
 * Walks a ride request from the map through ChamarTaxiActivity and ConfirmarCorridaActivity to the
 * server, then checks the JSON it received under "solicitacao". Screens are driven by hand through
 * Robolectric controllers kept in fields. abrirComDestino opens the map and the request screen,
 * continuar opens the confirmation for result, and voltar feeds the confirmation's result back, so
 * within a test they run in that order. opcao picks dialog entries by text, and confirmar chains
 * the confirmation with the server request. Cases cover the estimate, scheduling, card, discount,
 * coupon, category, voucher, missing data and server refusals.
 */
package br.com.dorteto.passenger.drivermachine.passageiro;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.TesteBase;
import br.com.dorteto.passenger.drivermachine.obj.shared.SolicitacaoSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.telas.EnderecoObj;
import br.com.dorteto.passenger.drivermachine.util.Util;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Pedir corrida: Main -> ChamarTaxi (BuscarEndereco, MeusCartoes, agenda) -> ConfirmarCorrida -> solicitacao20/nova. */
public class ChamarTaxiTest extends TesteBase {

    /**
     * The map controller is kept so the map can be paused and stopped on leaving, then restarted
     * after the request as if the user returned to it.
     */
    private ActivityController<MainPassageiroActivity> main;
    private ActivityController<ChamarTaxiActivity> ctl;
    private ChamarTaxiActivity chamar;
    /**
     * The last confirmation started for result; voltar uses it to deliver the result to chamar.
     */
    private ShadowActivity.IntentForResult pedido;

    /**
     * Runs queued main-looper work so dialog clicks take effect before the next step.
     */
    private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Checks that the next started intent targets the expected screen, then builds that screen
     * with setup(), so a wrong navigation fails here.
     */
    private <T extends Activity> ActivityController<T> seguirCtl(Class<T> tela) {
        Intent it = shadowOf(app).getNextStartedActivity();
        assertEquals(tela.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(tela, it).setup();
    }

    /** Logado no mapa, com a partida do GPS; o botão Chamar abre a tela; destino "Casa" pela aba Favoritos da busca. */
    private void abrirComDestino(boolean comDestino) {
        entrar();
        main = Robolectric.buildActivity(MainPassageiroActivity.class).setup();
        // Advances the clock and waits until the origin singleton has an address before tapping
        // the call button.
        avancar(1300);
        esperar("a partida", () -> !Util.ehVazio(EnderecoObj.getInstanceOrigem().getEndereco()));
        clicar(main.get(), R.id.imgMainBotao);
        // The map is paused and stopped as if the request screen covered it.
        main.pause().stop();
        ctl = seguirCtl(ChamarTaxiActivity.class);
        chamar = ctl.get();
        if (comDestino) escolherDestino();
    }

    private void escolherDestino() {
        clicar(chamar, R.id.layDestino);
        // The first row of the Favoritos tab is Casa, which the tests expect as the destination.
        BuscarEnderecoActivity busca = seguirCtl(BuscarEnderecoActivity.class).get();
        clicar(busca, R.id.tabDireita);
        ((ViewGroup) busca.findViewById(R.id.layLista)).getChildAt(0).performClick();
        assertTrue(busca.isFinishing());
        // Pausing and resuming the request screen makes it show the destination picked in the
        // search screen.
        ctl.pause().resume();
    }

    private ConfirmarCorridaActivity continuar(boolean esperarEstimativa) {
        // The confirmation intent is built into a screen by hand. esperarEstimativa is false only
        // when the server is down and no estimate can arrive.
        clicar(chamar, R.id.btnContinuar);
        pedido = shadowOf(chamar).getNextStartedActivityForResult();
        ConfirmarCorridaActivity conf = Robolectric.buildActivity(ConfirmarCorridaActivity.class, pedido.intent).setup().get();
        if (esperarEstimativa) esperar("a estimativa", () -> !texto(conf, R.id.txtEstimativaKm).isEmpty());
        return conf;
    }

    private void voltar(ConfirmarCorridaActivity conf, int botao) {
        clicar(conf, botao);
        // Delivers the confirmation's result code and intent to the request screen by hand.
        shadowOf(chamar).receiveResult(pedido.intent, shadowOf(conf).getResultCode(), shadowOf(conf).getResultIntent());
    }

    /** Confirma a estimativa e devolve o JSON "solicitacao" que o servidor recebeu. */
    private String confirmar() {
        voltar(continuar(true), R.id.btnConfirmarCorrida);
        // Waits for the request to reach the server, then idles the looper so the screen finishes
        // handling the reply before the JSON is read.
        esperar("o pedido", () -> servidor.getUltimaRequisicao("solicitacao20/nova") != null);
        idle();
        return servidor.getUltimaRequisicao("solicitacao20/nova").get("solicitacao");
    }

    private void escolherOpcao(int campo, String opcao) {
        clicar(chamar, campo);
        opcao(opcao);
    }

    /** Toca a opção no diálogo de opções aberto. */
    private void opcao(String opcao) {
        // Waits for a dialog, then clicks the first view whose text matches opcao. If nothing
        // matches, v.get(0) throws.
        esperar("as opções", () -> aviso() != null);
        ArrayList<View> v = new ArrayList<>();
        ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewsWithText(v, opcao, View.FIND_VIEWS_WITH_TEXT);
        v.get(0).performClick();
        idle();
    }

    @Test
    public void pedidoDoMapaMostraEstimativaECriaCorridaAguardandoTaxista() {
        abrirComDestino(true);
        assertEquals(EnderecoObj.getInstanceOrigem().recuperarLogradouroComNumero(), texto(chamar, R.id.txtEnderecoOrigem));
        assertEquals("Casa", texto(chamar, R.id.txtEnderecoDestino));
        ConfirmarCorridaActivity conf = continuar(true);
        // For the Casa destination, the expected estimate is 0,9 km and R$ 9, sent as
        // estimativa_valor "9.0" with latitude -25.4349.
        assertEquals("0,9 km", texto(conf, R.id.txtEstimativaKm));
        assertEquals("R$ 9", texto(conf, R.id.txtValorValue));
        voltar(conf, R.id.btnConfirmarCorrida);
        esperar("o pedido", chamar::isFinishing);
        String sol = servidor.getUltimaRequisicao("solicitacao20/nova").get("solicitacao");
        assertTrue(sol, sol.contains("\"lat_desejado\":-25.4349") && sol.contains("\"tipo_pagamento\":\"D\"") && sol.contains("\"estimativa_valor\":\"9.0\""));
        // With polling on and the map resumed, the main button offers cancel. One polling cycle
        // then brings status AA and the searching header.
        ligarPolling();
        main.restart().resume();
        assertEquals("Cancelar", texto(main.get(), R.id.txtMainButton));
        cicloPolling();
        esperar("o status AA", () -> "AA".equals(SolicitacaoSetupObj.carregar(app).getSolicitacao().getStatusSolicitacao().getStatus()));
        assertEquals("Procurando um táxi perto de você.", texto(main.get(), R.id.txtRegistroCorridaHeader));
    }

    @Test
    public void corridaAgendadaLevaDataEHora() {
        abrirComDestino(true);
        // Scheduling opens a date picker and then a time picker; the test picks tomorrow at 14:30.
        clicar(chamar, R.id.btnAgendar);
        Calendar amanha = Calendar.getInstance();
        amanha.add(Calendar.DATE, 1);
        DatePickerDialog data = (DatePickerDialog) ShadowDialog.getLatestDialog();
        data.updateDate(amanha.get(Calendar.YEAR), amanha.get(Calendar.MONTH), amanha.get(Calendar.DAY_OF_MONTH));
        data.getButton(BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog hora = (TimePickerDialog) ShadowDialog.getLatestDialog();
        hora.updateTime(14, 30);
        hora.getButton(BUTTON_POSITIVE).performClick();
        idle();
        // Formatted as dd/MM/yyyy, the same date must appear in the estimate request and, together
        // with 14:30, in the ride JSON.
        String dia = new SimpleDateFormat("dd/MM/yyyy").format(amanha.getTime());
        String sol = confirmar();
        assertEquals(dia, servidor.getUltimaRequisicao("solicitacao/estimativa").get("data"));
        assertTrue(sol, sol.contains("\"data_agendamento\":\"" + dia + "\",\"hora_agendamento\":\"14:30\""));
    }

    @Test
    public void cartaoEscolhidoVaiNoPedido() {
        abrirComDestino(true);
        // Paying by card in the app shows a card row. Tapping it starts MeusCartoesActivity for
        // result in selection mode, and the first card, shown ending 4242, is expected in the
        // request as cartao_cliente_id "401".
        escolherOpcao(R.id.txtTipoPagamento, "Cartão pelo app");
        clicar(chamar, R.id.layCartao);
        ShadowActivity.IntentForResult sel = shadowOf(chamar).getNextStartedActivityForResult();
        assertTrue(sel.intent.getBooleanExtra(MeusCartoesActivity.EXTRA_SELECIONAR_CARTAO, false));
        MeusCartoesActivity cartoes = Robolectric.buildActivity(MeusCartoesActivity.class, sel.intent).setup().get();
        ((ViewGroup) cartoes.findViewById(R.id.layCartoes)).getChildAt(0).performClick();
        shadowOf(chamar).receiveResult(sel.intent, shadowOf(cartoes).getResultCode(), null);
        ctl.pause().resume();
        assertTrue(texto(chamar, R.id.txtCartao).endsWith("4242"));
        String sol = confirmar();
        assertTrue(sol, sol.contains("\"tipo_pagamento\":\"A\",\"cartao_cliente_id\":\"401\""));
    }

    /** Faixa de desconto da forma de pagamento (também a única), cupom resgatado e 2ª categoria: confirmação, pedido e histórico da corrida finalizada. */
    @Test
    public void descontoCupomECategoriaVaoNaConfirmacaoNoPedidoENoHistorico() {
        abrirComDestino(true);
        escolherOpcao(R.id.txtTipoPagamento, "Cartão de crédito no táxi");
        // The discount options depend on the payment type: 3% for a card in the taxi and 5% for a
        // card in the app. Only the last choice, 5%, is sent.
        opcao("3% de desconto (8 motoristas)");
        assertEquals("3% de desconto (8 motoristas)", texto(chamar, R.id.txtDesconto));
        escolherOpcao(R.id.txtTipoPagamento, "Cartão pelo app");
        opcao("5% de desconto (5 motoristas)");
        ((EditText) chamar.findViewById(R.id.edtCupom)).setText(" bemvindo ");
        // The coupon is typed with spaces and in lower case; the screen shows it trimmed and in
        // upper case as BEMVINDO.
        clicar(chamar, R.id.btnResgatarCupom);
        esperar("o cupom", () -> texto(chamar, R.id.txtCupom).equals("Cupom BEMVINDO"));
        escolherOpcao(R.id.layCategoria, "Executivo");
        assertEquals("5% de desconto (5 motoristas)|Executivo", texto(chamar, R.id.txtDesconto) + "|" + texto(chamar, R.id.txtCategoria));
        ConfirmarCorridaActivity conf = continuar(true);
        assertEquals("Desconto (5)|Cupom BEMVINDO|Executivo", texto(conf, R.id.txtDescontoLabel) + "|" + texto(conf, R.id.txtCupomLabel) + "|" + texto(conf, R.id.txtCategoria));
        assertEquals(View.VISIBLE, conf.findViewById(R.id.layCategoria).getVisibility());
        // Worked values: base R$ 15, 5% discount R$ 0,75, coupon R$ 1,50, so 15 - 0,75 - 1,50 = R$
        // 12,75.
        assertEquals("R$ 15|-R$ 0,75|-R$ 1,50|R$ 12,75", texto(conf, R.id.txtValorInicialValue) + "|" + texto(conf, R.id.txtDescontoValue) + "|"
                + texto(conf, R.id.txtCupomValue) + "|" + texto(conf, R.id.txtValorValue));
        voltar(conf, R.id.btnConfirmarCorrida);
        esperar("o pedido", chamar::isFinishing);
        String sol = servidor.getUltimaRequisicao("solicitacao20/nova").get("solicitacao");
        assertTrue(sol, sol.contains("\"categoria_id\":2") && sol.contains("\"codigo_cupom\":\"BEMVINDO\"") && sol.contains("\"perc_desconto\":5.0"));
        // The server accepts, starts and finishes the ride at 20.0 so that it appears in the
        // history. The test waits for three rows and opens the first.
        servidor.aceitarCorrida("101");
        servidor.iniciarCorrida();
        servidor.finalizarCorrida(20.0);
        RecyclerView lista = abrir(MinhasCorridasActivity.class).findViewById(R.id.recyclerViewHistorico);
        esperar("o histórico", () -> lista.getChildCount() == 3);
        lista.getChildAt(0).performClick();
        assertEquals("R$ 2,00 BEMVINDO", texto(seguir(MinhasCorridasDetalhesActivity.class), R.id.txtCupom));
    }

    /** Cupom vazio não é enviado; cupom desconhecido e voucher desconhecido são recusados com a mensagem do servidor. */
    @Test
    public void cupomEVoucherRecusados() {
        abrirComDestino(true);
        clicar(chamar, R.id.btnResgatarCupom);
        // For an empty coupon, the clock advances 500 and still no cupom/resgatar request has been
        // made.
        avancar(500);
        assertNull(servidor.getUltimaRequisicao("cupom/resgatar"));
        ((EditText) chamar.findViewById(R.id.edtCupom)).setText("NAOEXISTE");
        clicar(chamar, R.id.btnResgatarCupom);
        esperar("a recusa do cupom", () -> "Cupom inválido ou expirado.".equals(aviso()));
        ok();
        // After the refusal, no coupon is shown.
        assertEquals("", texto(chamar, R.id.txtCupom));
        escolherOpcao(R.id.txtTipoPagamento, "Voucher");
        escolherOpcao(R.id.txtBandeiraVoucher, "Alelo");
        ((EditText) chamar.findViewById(R.id.edtSerieVoucher)).setText("A1");
        ((EditText) chamar.findViewById(R.id.edtNumeroVoucher)).setText("111111");
        // The unknown voucher 111111 is refused only at the final request, and the request screen
        // stays open.
        voltar(continuar(true), R.id.btnConfirmarCorrida);
        esperar("a recusa do voucher", () -> "Voucher não encontrado. Confira a série e o número.".equals(aviso()));
        assertFalse(chamar.isFinishing());
    }

    @Test
    public void voucherPedeBandeiraSerieENumero() {
        abrirComDestino(true);
        escolherOpcao(R.id.txtTipoPagamento, "Voucher");
        // Choosing voucher without a brand, series and number blocks Continue on the device.
        clicar(chamar, R.id.btnContinuar);
        assertEquals(app.getString(R.string.chamarTaxiVoucherIncompleto), aviso());
        ok();
        escolherOpcao(R.id.txtBandeiraVoucher, "Alelo");
        ((EditText) chamar.findViewById(R.id.edtSerieVoucher)).setText("A1");
        ((EditText) chamar.findViewById(R.id.edtNumeroVoucher)).setText("778899");
        String sol = confirmar();
        // Alelo is expected to travel as bandeira_voucher_id "2".
        assertTrue(sol, sol.contains("\"tipo_pagamento\":\"V\",\"bandeira_voucher_id\":\"2\",\"serie_voucher\":\"A1\",\"numero_voucher\":\"778899\""));
    }

    @Test
    public void semDestinoOuVoltandoDaConfirmacaoNadaEPedido() {
        abrirComDestino(false);
        // Without a destination, Continue shows chamarTaxiInformeDestino.
        clicar(chamar, R.id.btnContinuar);
        assertEquals(app.getString(R.string.chamarTaxiInformeDestino), aviso());
        escolherDestino();
        ConfirmarCorridaActivity conf = continuar(true);
        // Header back on the confirmation returns RESULT_CANCELED. The request screen stays open
        // and no ride is created.
        voltar(conf, R.id.btnBackHeader);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(conf).getResultCode());
        assertFalse(chamar.isFinishing());
        assertNull(servidor.getUltimaRequisicao("solicitacao20/nova"));
    }

    @Test
    public void confirmacaoSemPartidaVoltaAoMapa() {
        // Opened with no intent data, the confirmation reports an expired request. ok() returns to
        // the map, and no estimate is requested.
        abrir(ConfirmarCorridaActivity.class);
        assertEquals(app.getString(R.string.pedido_expirado_message), aviso());
        ok();
        Intent it = shadowOf(app).getNextStartedActivity();
        assertEquals(MainPassageiroActivity.class.getName(), it.getComponent().getClassName());
        assertNull(servidor.getUltimaRequisicao("solicitacao/estimativa"));
    }

    @Test
    public void recusasDoServidorSaoMostradas() {
        abrirComDestino(true);
        confirmar();
        // A second request screen is built with no extras. Its request is refused because a ride
        // already exists, and the wait matches the server's text rather than the progress dialog.
        ctl = Robolectric.buildActivity(ChamarTaxiActivity.class).setup();
        chamar = ctl.get();
        confirmar();
        esperar("a recusa", () -> "Você já tem uma corrida em andamento.".equals(aviso())); // não o progresso "Aguarde…"
        assertFalse(chamar.isFinishing());
        // With the server stopped, the estimate fails with erroConexao, and after ok() the
        // confirmation closes.
        servidor.stop();
        ConfirmarCorridaActivity conf = continuar(false);
        esperar("o erro", () -> app.getString(R.string.erroConexao).equals(aviso()));
        ok();
        assertTrue(conf.isFinishing());
    }

    @Test
    public void favoritosEEnderecoNaConfirmacao() {
        abrirComDestino(true);
        ConfirmarCorridaActivity conf = continuar(true);
        // Tapping the destination icon removes Casa from the server (count 0), and the origin icon
        // adds the departure as a favourite (count 1). Tapping the origin row shows the origin's
        // display address.
        clicar(conf, R.id.imgIconDestino);
        esperar("a exclusão da Casa", () -> servidor.getEnderecos().size() == 0);
        clicar(conf, R.id.imgIconOrigem);
        esperar("a partida favorita", () -> servidor.getEnderecos().size() == 1);
        clicar(conf, R.id.layOrigem);
        assertEquals(EnderecoObj.getInstanceOrigem().recuperarMelhorEnderecoParaVisualizar(), aviso());
    }
}
