package br.com.dorteto.passenger.drivermachine.passageiro;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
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

/** Mensagens do taxista por push (issue 14). */
public class MensagensTest extends TesteBase {

    private String id;

    /** O taxista da corrida sid manda a mensagem (servidor) e o push chega ao receptor do app com os campos do GCM. */
    private void mensagem(String sid, String texto) {
        if (sid.equals(id)) servidor.enviarMensagem(texto);
        Bundle b = new Bundle();
        b.putString("pid", "211");
        b.putString("sid", sid);
        b.putString("message", texto);
        b.putString("nl", String.valueOf(servidor.getCorridaAtual().getMensagens().size()));
        Robolectric.buildService(GCMPushListenerService.class).create().get().onMessageReceived("gcm", b);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SolicitacaoSetupObj sol() {
        return SolicitacaoSetupObj.carregar(app);
    }

    private ActivityController<MainPassageiroActivity> mapaComCorridaAceita() {
        entrar();
        id = pedirCorrida();
        servidor.aceitarCorrida("101");
        ActivityController<MainPassageiroActivity> c = Robolectric.buildActivity(MainPassageiroActivity.class).setup();
        servidor.setLog(true);
        avancar(1300);
        for (int i = 0; i < 20; i++) { avancar(500); System.out.println("DBG " + sol().getSolicitacao().getStatusSolicitacao().getStatus() + " " + sol().getNaoLidas()); try { Thread.sleep(200); } catch (Exception e) {} }
        esperar("os detalhes do taxista", () -> "A".equals(sol().getSolicitacao().getStatusSolicitacao().getStatus()) && sol().getNaoLidas() != null);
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
        mainCtl.pause();
        MensagensActivity msgs = seguir(MensagensActivity.class);
        ListView lista = msgs.findViewById(R.id.listaMensagens);
        assertEquals("Estou chegando, carro prata", lista.getAdapter().getItem(0));
        assertEquals("0", sol().getNaoLidas());
        msgs.finish();
        mainCtl.resume();
        avancar(500);
        assertEquals(View.GONE, main.findViewById(R.id.layNovaMensagem).getVisibility());
    }

    /** Tela de mensagens aberta: a nova mensagem entra na lista, é falada (voz ligada) e não vira notificação. */
    @Test
    public void conversaAbertaListaEFalaSemNotificar() {
        entrar();
        id = pedirCorrida();
        servidor.aceitarCorrida("101");
        sol().getSolicitacao().getStatusSolicitacao().setStatus("A");
        MessageVoiceSetupObj.carregar(app).setAtivo(true);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("pt", "BR"));
        MensagensActivity msgs = abrir(MensagensActivity.class);
        assertEquals(View.VISIBLE, msgs.findViewById(R.id.txtMensagem).getVisibility());
        mensagem(id, "Cheguei");
        assertEquals("Cheguei", ((ListView) msgs.findViewById(R.id.listaMensagens)).getAdapter().getItem(0));
        assertEquals("0", sol().getNaoLidas());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        System.out.println("TTS " + tts + " " + (tts == null ? "" : shadowOf(tts).getOnInitListener() + " " + shadowOf(tts).getCurrentLanguage()+" "+shadowOf(tts).getSpokenTextList()));
        assertEquals("Cheguei", shadowOf(tts).getLastSpokenText());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(Util.NOVA_MENSAGEM_NOTIFICATION_ID));
    }

    /** Nenhuma tela aberta: o push vira notificação que abre as mensagens; push de outra corrida é ignorado. */
    @Test
    public void semTelaAbertaNotificaEIgnoraOutraCorrida() {
        entrar();
        id = pedirCorrida();
        servidor.aceitarCorrida("101");
        sol().getSolicitacao().getStatusSolicitacao().setStatus("A");
        mensagem("999", "De outra corrida");
        assertTrue(sol().getMensagens().isEmpty());
        mensagem(id, "Estou na esquina");
        assertEquals("1", sol().getNaoLidas());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(Util.NOVA_MENSAGEM_NOTIFICATION_ID);
        assertNotNull(n);
        assertEquals(app.getString(R.string.conversaNovaMensagem), shadowOf(n).getContentText());
        Intent it = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MensagensActivity.class.getName(), it.getComponent().getClassName());
    }
}
