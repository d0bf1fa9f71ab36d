package br.com.dorteto.passenger.drivermachine.passageiro;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.TesteBase;
import br.com.dorteto.passenger.drivermachine.obj.GCM.GCMPushListenerService;
import br.com.dorteto.passenger.drivermachine.obj.shared.MessageVoiceSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.SolicitacaoSetupObj;
import br.com.dorteto.passenger.drivermachine.util.Util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Mensagens do taxista por push. */
public class MensagensTest extends TesteBase {

    /**
     * Id of the ride requested in the test. mensagem compares each push's sid against it.
     */
    private String id;

    /** O taxista da corrida sid manda a mensagem (servidor) e o push chega ao receptor do app com os campos do GCM. */
    private void mensagem(String sid, String texto) {
        // Only a push for the test's own ride is stored on the fake server. A push with another
        // sid reaches the app without any server change, so the app alone must filter it.
        if (sid.equals(id)) servidor.enviarMensagem(texto);
        Bundle b = new Bundle();
        b.putString("pid", "211"); b.putString("sid", sid); b.putString("message", texto);
        // nl is the server's message count for the current ride after the send, so "1" after the
        // first message of the ride.
        b.putString("nl", String.valueOf(servidor.getCorridaAtual().getMensagens().size()));
        // The push goes straight to the GCM listener with the fields it reads (pid, sid, message,
        // nl), the same as a real delivery.
        Robolectric.buildService(GCMPushListenerService.class).create().get().onMessageReceived("gcm", b);
        // Runs the main-thread work the listener posted (dialog, list, notification) before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Corrida aceita guardada no aparelho (o mapa não está aberto). */
    private void corridaAceita() {
        entrar();
        id = pedirCorrida();
        servidor.aceitarCorrida("101");
        // Sets status "A" on the loaded request without opening the map, so the tests start with
        // no screen in front.
        sol().getSolicitacao().getStatusSolicitacao().setStatus("A");
    }

    private SolicitacaoSetupObj sol() {
        return SolicitacaoSetupObj.carregar(app);
    }

    /** O mapa acompanha a corrida aceita pelo polling (um ciclo = o que o serviço roda a cada 10 s). */
    private ActivityController<MainPassageiroActivity> mapaComCorridaAceita() {
        entrar();
        ligarPolling();
        id = pedirCorrida();
        ActivityController<MainPassageiroActivity> c = Robolectric.buildActivity(MainPassageiroActivity.class).setup();
        avancar(1300);
        // Accepts the ride only once the app holds it as active ("AA"), so the acceptance is seen
        // as a change by the next polling cycle.
        esperar("a corrida ativa", () -> "AA".equals(sol().getSolicitacao().getStatusSolicitacao().getStatus()));
        servidor.aceitarCorrida("101");
        cicloPolling();
        // Unread count "0" shows that the driver details have been read.
        esperar("os detalhes do taxista (conversa_nao_lidas)", () -> "0".equals(sol().getNaoLidas()));
        avancar(500);
        return c;
    }

    @Test
    public void mensagemNoMapaMostraAvisoEConversaZeraNaoLidas() {
        ActivityController<MainPassageiroActivity> mainCtl = mapaComCorridaAceita();
        MainPassageiroActivity main = mainCtl.get();
        mensagem(id, "Estou chegando, carro prata");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.conversaNovaMensagem), shadowOf(d).getMessage().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layNovaMensagem).getVisibility());
        assertEquals("1", texto(main, R.id.txtQtdNovaMensagem));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The map is paused before the messages screen takes over, as in a real screen change. The
        // map is resumed only after that screen is closed.
        mainCtl.pause();
        MensagensActivity msgs = seguir(MensagensActivity.class);
        ListView lista = msgs.findViewById(R.id.listaMensagens);
        assertEquals("Estou chegando, carro prata", lista.getAdapter().getItem(0));
        assertEquals("0", sol().getNaoLidas());
        msgs.finish();
        mainCtl.resume();
        avancar(500);
        // The badge is hidden after resume because the conversation set the unread count to "0".
        assertEquals(View.GONE, main.findViewById(R.id.layNovaMensagem).getVisibility());
    }

    /** Tela de mensagens aberta: a nova mensagem entra na lista, é falada (voz ligada) e não vira notificação. */
    @Test
    public void conversaAbertaListaEFalaSemNotificar() {
        corridaAceita();
        MessageVoiceSetupObj.carregar(app).setAtivo(true);
        // Registered before the screen opens, so pt-BR is available when the screen sets the voice
        // language.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("pt", "BR"));
        MensagensActivity msgs = abrir(MensagensActivity.class);
        // Robolectric never calls onInit by itself. Without this call the voice is never ready and
        // nothing is spoken.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(View.VISIBLE, msgs.findViewById(R.id.txtMensagem).getVisibility());
        mensagem(id, "Cheguei");
        assertEquals("Cheguei", ((ListView) msgs.findViewById(R.id.listaMensagens)).getAdapter().getItem(0));
        assertEquals("0", sol().getNaoLidas());
        assertEquals("Cheguei", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(Util.NOVA_MENSAGEM_NOTIFICATION_ID));
    }

    /** Nenhuma tela aberta: push de outra corrida é ignorado; o da corrida vira notificação e selo no rodapé, e a notificação abre as mensagens. */
    @Test
    public void semTelaAbertaNotificaEIgnoraOutraCorrida() {
        corridaAceita();
        // A push for ride 999 must leave the stored messages empty.
        mensagem("999", "De outra corrida");
        assertTrue(sol().getMensagens().isEmpty());
        mensagem(id, "Estou na esquina");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(Util.NOVA_MENSAGEM_NOTIFICATION_ID);
        assertEquals(app.getString(R.string.conversaNovaMensagem), shadowOf(n).getContentText());
        MeusTaxistasFavoritosActivity fav = abrir(MeusTaxistasFavoritosActivity.class);
        assertEquals(View.VISIBLE, fav.findViewById(R.id.layNovaMensagem).getVisibility());
        assertEquals("1", texto(fav, R.id.txtQtdNovaMensagem));
        // Opening with the notification's saved intent stands in for a tap. The assert below
        // expects that opening it cancels the notification.
        MensagensActivity msgs = abrir(MensagensActivity.class, shadowOf(n.contentIntent).getSavedIntent());
        assertEquals("Estou na esquina", ((ListView) msgs.findViewById(R.id.listaMensagens)).getAdapter().getItem(0));
        assertNull(shadowOf(nm).getNotification(Util.NOVA_MENSAGEM_NOTIFICATION_ID));
    }
}
