/*
 * Exercises the passenger's active-ride screen end to end. Each test logs in, starts polling and
 * requests a ride through pedir, then moves the ride status from the driver's side with servidor
 * calls and lets one polling cycle carry the change into the app. The fields ctl and main hold the
 * map activity that pedir builds and are shared by the helpers, so pedir (or aceitar) must run
 * before mapa, marcadores, chamarDeNovo or any lifecycle call on ctl. Status checks read the saved
 * request from SolicitacaoSetupObj, and cancellation, notifications while paused, the
 * driver-details screen and rating submission all build on these same helpers.
 */
package br.com.dorteto.passenger.drivermachine.passageiro;

import android.app.*;
import android.content.*;
import android.view.View;
import android.widget.*;

import com.google.android.gms.maps.*;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.net.*;

import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.TesteBase;
import br.com.dorteto.passenger.drivermachine.obj.GCM.*;
import br.com.dorteto.passenger.drivermachine.obj.shared.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Acompanhar e cancelar a corrida; o servidor substituto move o status pelo lado do taxista. */
public class CorridaTest extends TesteBase {
    /**
     * Controller of the map activity built by pedir; tests pause and resume through it to replay
     * the activity's lifecycle mid-ride.
     */
    private ActivityController<MainPassageiroActivity> ctl;
    private MainPassageiroActivity main;

    /** Pede a corrida como a ChamarTaxiActivity e abre o mapa, que a recupera do servidor; o bind do polling dá o serviço. */
    private void pedir(boolean comServidor) {
        entrar();
        ligarPolling();
        pedirCorrida();
        // Stopping the server before the map opens makes the ride recovery fail, which
        // semServidorTentaDeNovoEm10s needs in order to see the retry countdown.
        if (!comServidor) servidor.stop();
        main = (ctl = Robolectric.buildActivity(MainPassageiroActivity.class).setup()).get();
        // Gives the map's startup work time to run; the saved status is expected to reach AA only
        // when the server is up.
        avancar(1300);
        if (comServidor) esperar("a corrida ativa", () -> "AA".equals(status()));
    }

    private String status() {
        // Reads the status from the persisted request rather than from the screen, and maps null
        // to "" so that ciclo("") matches a ride that was closed and cleared.
        String s = SolicitacaoSetupObj.carregar(app).getSolicitacao().getStatusSolicitacao().getStatus();
        return s == null ? "" : s;
    }

    /** Um ciclo do polling (o laço do serviço o roda a cada 10 s); "" = corrida encerrada e apagada. */
    private void ciclo(String esperado) {
        // Runs one polling pass directly instead of waiting for the 10 s loop, then waits for the
        // saved status; the extra 100 ms lets the screen react before the caller asserts.
        cicloPolling();
        esperar("o status " + esperado, () -> esperado.equals(status()));
        avancar(100);
    }

    private void aceitar() {
        // Shared starting point for most tests: a ride accepted through aceitarCorrida("101"),
        // whose status is already A when this returns; the same "101" later reappears in the
        // rating screen's extras.
        pedir(true);
        servidor.aceitarCorrida("101");
        ciclo("A");
    }

    private GoogleMap mapa() {
        // getMapAsync answers through a callback, so the map is captured in a one-element array
        // and avancar(0) runs pending work first; m[0] stays null if the callback has not fired.
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) main.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> m[0] = g);
        avancar(0);
        return m[0];
    }

    private long marcadores(int icone) {
        // Counts markers by icon resource and skips markers without an icon, so getResourceId is
        // never called on null; for example, it returns 2 for the free-cab pins while the ride
        // waits.
        return mapa().getMarkers().stream().filter(k -> k.getIcon() != null && k.getIcon().getResourceId() == icone).count();
    }

    /** O aviso aberto (não os de progresso). */
    private String avisoEsperado() {
        String[] m = new String[1];
        // Scans every shown dialog and keeps the message of a showing AlertDialog that is not a
        // ProgressDialog, since progress dialogs also appear during loading; when several match,
        // the last one wins.
        esperar("o aviso", () -> { for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d instanceof AlertDialog && !(d instanceof ProgressDialog))
            m[0] = String.valueOf(shadowOf((AlertDialog) d).getMessage()); return m[0] != null; });
        return m[0];
    }

    private AlertDialog motivos() {
        // The reasons dialog is told apart from a plain message alert by having a list view.
        esperar("os motivos", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** OK sem motivo não faz nada; depois escolhe o motivo e confirma. */
    private void cancelarCom(int motivo) {
        AlertDialog d = motivos();
        d.findViewById(R.id.btnOK).performClick();
        avancar(500);
        // The first OK, with no reason selected, must not send any cancel request to the server.
        assertNull(servidor.getUltimaRequisicao("solicitacao/cancelarPassageiro"));
        ((ListView) d.findViewById(R.id.list)).performItemClick(null, motivo, motivo);
        d.findViewById(R.id.btnOK).performClick();
        avancar(500);
    }

    private Intent proxima(Class<?> tela) {
        // Peeks so that the wait does not consume the intent, checks its target class, then pops
        // it so the next call sees the following started activity.
        esperar(tela.getSimpleName(), () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(tela.getName(), shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
        return shadowOf(app).getNextStartedActivity();
    }

    /** Encerrada a corrida, a partida volta ao endereço do aparelho (geocodificador) e Chamar abre de novo a ChamarTaxiActivity. */
    private void chamarDeNovo() {
        // Advances 50 ms per check because the geocoded start address arrives later; the start
        // field then shows the device's street.
        esperar("a partida", () -> { avancar(50); return texto(main, R.id.txtSnippet).startsWith("Rua Doutor Claudino dos Santos, 79"); });
        clicar(main, R.id.imgMainBotao);
        proxima(ChamarTaxiActivity.class);
    }

    /** Aguardando (taxistas chamados), aceita (carro, placa, nome, rota), chegada e em andamento, a cada ciclo. */
    @Test
    public void mapaAcompanhaACorrida() {
        pedir(true);
        // Header and button text are joined so that one assertion covers the whole waiting state.
        assertEquals("Procurando um táxi perto de você. Cancelar", texto(main, R.id.txtRegistroCorridaHeader) + " " + texto(main, R.id.txtMainButton));
        assertEquals(2, marcadores(R.drawable.ic_pin_cab_free));
        servidor.aceitarCorrida("101");
        ciclo("A");
        esperar("o carro", () -> texto(main, R.id.txtPlaca).equals("Placa: AYX3F21"));
        assertEquals("Nome: João Carlos Pereira", texto(main, R.id.txtNomeMotorista));
        assertTrue(texto(main, R.id.txtDistancia).startsWith("Distância: ") && texto(main, R.id.txtPrevisao).startsWith("Previsão: "));
        assertEquals(1, marcadores(R.drawable.ic_pin_cab_in_progress));
        esperar("a rota", () -> !mapa().getPolylines().isEmpty());
        assertEquals("Seu táxi está a caminho. Detalhes", texto(main, R.id.txtRegistroCorridaHeader) + " " + texto(main, R.id.txtMainButton));
        servidor.motoristaChegou();
        // Arrival is checked only on the header text; unlike ciclo, the saved status is not
        // awaited here.
        cicloPolling();
        esperar("a chegada", () -> texto(main, R.id.txtRegistroCorridaHeader).equals("O taxista chegou ao local de partida."));
        servidor.iniciarCorrida();
        ciclo("E");
        assertEquals("Corrida em andamento. Boa viagem!", texto(main, R.id.txtRegistroCorridaHeader));
        // Polls in 50 ms steps until the in-progress cab marker's snippet starts with the geocoded
        // street of the start point.
        esperar("o endereço do carro", () -> { avancar(50); return mapa().getMarkers().stream().anyMatch(k -> k.getIcon() != null
                && k.getIcon().getResourceId() == R.drawable.ic_pin_cab_in_progress && String.valueOf(k.getSnippet()).startsWith("Rua Doutor Claudino dos Santos, 79")); }); // chegou à partida
    }

    @Test
    public void semServidorTentaDeNovoEm10s() {
        pedir(false);
        // With the server stopped, the failed recovery shows a 10-second retry countdown in the
        // header.
        esperar("a nova tentativa", () -> texto(main, R.id.txtRegistroCorridaHeader).equals("Nova tentativa em 10s"));
        servidor.start();
        // Restarting the server and advancing 10 000 ms reaches the retry, which then recovers the
        // active ride.
        avancar(10000);
        esperar("a corrida ativa", () -> "AA".equals(status()));
    }

    /** Sem tela ouvindo, a mudança de status vira notificação; de volta ao mapa, a corrida finalizada abre a avaliação. */
    @Test
    public void notificacaoSemTelaEFimAbreAvaliacao() {
        aceitar();
        // Once paused, no screen is listening, so the next status change is expected as
        // notification 115 rather than as a map update.
        ctl.pause();
        servidor.iniciarCorrida();
        ciclo("E");
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification n = nm.getNotification(115);
        assertEquals("Corrida em andamento. Boa viagem!", n.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification must carry CHAMAR_LOGIN set to true.
        assertTrue(shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra(MessageController.CHAMAR_LOGIN, false));
        servidor.finalizarCorrida(25.0);
        ciclo("F");
        // Reaching status F removes the ride notification.
        assertNull(nm.getNotification(115));
        ctl.resume();
        avancar(1000);
        Intent it = proxima(AvaliarTaxistaActivity.class);
        // The rating screen gets the ride id in EXTRA_INITIAL_INTENTS and "101" in EXTRA_INTENT,
        // joined here into one comparison.
        assertEquals(servidor.getCorridaAtual().getId() + " 101", it.getStringExtra(Intent.EXTRA_INITIAL_INTENTS) + " " + it.getStringExtra(Intent.EXTRA_INTENT));
    }

    @Test
    public void cancelarCorridaAguardandoComMotivo() {
        pedir(true);
        clicar(main, R.id.imgMainBotao);
        cancelarCom(2);
        esperar("o botão chamar", () -> texto(main, R.id.txtMainButton).equals("Chamar"));
        // Server-side status C and the reason text chosen at list position 2.
        assertEquals("C Chamei por engano", servidor.getCorridaAtual().getStatus() + " " + servidor.getCorridaAtual().getMotivoCancelamento());
        chamarDeNovo();
    }

    @Test
    public void motoristaCancelaMostraMotivoUmaVez() {
        aceitar();
        servidor.motoristaCancela("Pneu furado");
        // A driver cancel clears the saved ride, so the cycle waits for the empty status.
        ciclo("");
        assertEquals("O taxista cancelou a corrida. Motivo: Pneu furado", avisoEsperado());
        assertEquals("Chamar", texto(main, R.id.txtMainButton));
        // Clearing the recorded dialogs leaves only those shown after pause and resume, so the
        // reason must not be shown a second time.
        ShadowDialog.reset();
        ctl.pause().resume();
        avancar(400);
        // Waits until the loading spinner is gone so the recovery has finished before checking
        // that no non-progress dialog is open.
        esperar("a recuperação", () -> { avancar(50); return main.findViewById(R.id.loadingProgress).getVisibility() == View.GONE; });
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && !(d instanceof ProgressDialog)));
        chamarDeNovo();
        // outra corrida no mesmo mapa, aceita por outro taxista: o nome é o do dono da placa
        pedirCorrida();
        // A ride requested outside the map is picked up on resume; accepting with "102" must show
        // that driver's plate and name, not the previous driver's.
        ctl.pause().resume();
        esperar("a nova corrida", () -> { avancar(50); return "AA".equals(status()); });
        servidor.aceitarCorrida("102");
        ciclo("A");
        esperar("o carro", () -> texto(main, R.id.txtPlaca).equals("Placa: BEE2J45"));
        assertEquals("Nome: Maria Aparecida Souza", texto(main, R.id.txtNomeMotorista));
    }

    /** Botão Detalhes, dados do taxista e foto, ligar, conversar, cancelar com motivo. */
    @Test
    public void detalhesMostramTaxistaLigamConversamECancelam() {
        aceitar();
        clicar(main, R.id.imgMainBotao);
        // Opens the details activity with the very intent the Detalhes button started.
        DetalhesTaxistaActivity det = abrir(DetalhesTaxistaActivity.class, proxima(DetalhesTaxistaActivity.class));
        esperar("os detalhes", () -> texto(det, R.id.txtNome).equals("João Carlos Pereira"));
        assertEquals("OS nº " + servidor.getCorridaAtual().getId(), texto(det, R.id.txtNumOs));
        assertEquals("Rádio Táxi Curitiba CWB-1021", texto(det, R.id.txtBandeiraTaxista) + " " + texto(det, R.id.txtCodAutorizacao));
        esperar("a foto", () -> ((ImageView) det.findViewById(R.id.imgFoto)).getDrawable() != null);
        clicar(det, R.id.btnLigar);
        // The call button starts an intent whose data is a tel: URI with the driver's phone.
        assertEquals("tel:41998765432", shadowOf(app).getNextStartedActivity().getDataString());
        clicar(det, R.id.btnConversa);
        proxima(MensagensActivity.class);
        clicar(det, R.id.btnCancelar);
        cancelarCom(0);
        // Cancelling from the details screen finishes it and leaves the server ride at C.
        esperar("o cancelamento", () -> det.isFinishing());
        assertEquals("C", servidor.getCorridaAtual().getStatus());
    }

    /** O POST do cancelamento fica sem resposta e o taxista já cancelou: volta ao mapa. */
    @Test
    public void cancelamentoIncompletoComStatusMudadoVoltaAoMapa() throws Exception {
        aceitar();
        DetalhesTaxistaActivity det = abrir(DetalhesTaxistaActivity.class);
        clicar(det, R.id.btnCancelar);
        motivos();
        servidor.motoristaCancela("Pneu furado");
        servidor.stop();
        // The server is stopped and a raw ServerSocket on 18095 answers every connection with 503
        // until one whose first 40 bytes contain cancelarPassageiro arrives; any exception ends
        // the thread silently.
        ServerSocket ss = new ServerSocket(18095);
        new Thread(() -> { try { Socket c; while (!new String((c = ss.accept()).getInputStream().readNBytes(40)).contains("cancelarPassageiro")) {
            c.getOutputStream().write("HTTP/1.1 503 X\r\nContent-Length: 0\r\n\r\n".getBytes()); c.close(); }
            // After the cancel request arrives, the listener closes, the server restarts and that
            // connection is closed without any reply, leaving the cancel incomplete while the
            // driver has already cancelled.
            ss.close(); servidor.start(); c.close(); } catch (Exception e) { } }).start();
        cancelarCom(0);
        Intent it = proxima(MainPassageiroActivity.class);
        // The app must reopen MainPassageiroActivity with EXTRA_INTENT true and
        // FLAG_ACTIVITY_CLEAR_TOP, and finish the details screen.
        assertTrue(it.getBooleanExtra(Intent.EXTRA_INTENT, false) && (it.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && det.isFinishing());
    }

    /** Botões que o onResume esconde: a anotação e os corações (mesmo tocado de novo) vão na avaliação, e o favorito na marcação, ao sair. */
    @Test
    public void avaliacaoEAnotacaoSaoEnviadasAoSair() {
        aceitar();
        // Built directly rather than through abrir so that its controller can be paused later;
        // pausing is what triggers the uploads.
        ActivityController<DetalhesTaxistaActivity> dc = Robolectric.buildActivity(DetalhesTaxistaActivity.class).setup();
        clicar(dc.get(), R.id.btnContinueHeader);
        AnotacoesActivity an = abrir(AnotacoesActivity.class, proxima(AnotacoesActivity.class));
        ((EditText) an.findViewById(R.id.edtAnotacao)).setText("Motorista educado");
        assertEquals("Salvar", texto(an, R.id.btnContinueHeader));
        assertEquals(View.VISIBLE, an.findViewById(R.id.btnContinueHeader).getVisibility());
        clicar(an, R.id.btnContinueHeader);
        // A freshly opened notes screen shows the text, so Salvar kept the note before any upload
        // happened.
        assertEquals("Motorista educado", texto(abrir(AnotacoesActivity.class), R.id.edtAnotacao));
        clicar(dc.get(), R.id.imgAvalCoracao5);
        clicar(dc.get(), R.id.imgCheckAval);
        // The fifth heart is tapped again after the favourite check, and the rating sent must
        // still be 5.
        clicar(dc.get(), R.id.imgAvalCoracao5);
        dc.pause();
        esperar("o envio", () -> servidor.getUltimaRequisicao("taxista/marcar") != null && servidor.getUltimaRequisicao("solicitacao/avaliacaoTaxista") != null);
        // The favourite mark is sent with tipo_relacionamento F, and the rating JSON must carry
        // avaliacao 5 followed by the note.
        assertEquals("F", servidor.getUltimaRequisicao("taxista/marcar").get("tipo_relacionamento"));
        assertTrue(servidor.getUltimaRequisicao("solicitacao/avaliacaoTaxista").get("solicitacao").matches(".*\"avaliacao\":\"5\".*Motorista educado.*"));
    }
}
