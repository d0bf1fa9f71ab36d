/*
 * Shows the chat messages of the current ride and keeps the unread counter at zero while the
 * screen is visible. onResume reloads the stored request, registers with MessageController,
 * rebuilds the list and marks everything read; onPause unregisters. While registered,
 * notificationCallback receives new-message pushes, posts the work through handler, redraws the
 * list, marks it read again and speaks the text when voice is enabled. Text-to-speech is created
 * in onCreate only if the voice setting is on and is shut down in onDestroy.
 */
package br.com.dorteto.passenger.drivermachine.passageiro;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import br.com.dorteto.passenger.drivermachine.BaseFragmentActivity;
import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.obj.GCM.GCMConstants;
import br.com.dorteto.passenger.drivermachine.obj.GCM.IChatReceiver;
import br.com.dorteto.passenger.drivermachine.obj.GCM.MessageController;
import br.com.dorteto.passenger.drivermachine.obj.GCM.PushPayloadObj;
import br.com.dorteto.passenger.drivermachine.obj.enumerator.AppTypeEnum;
import br.com.dorteto.passenger.drivermachine.obj.shared.MessageVoiceSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.SolicitacaoSetupObj;
import br.com.dorteto.passenger.drivermachine.util.Util;
import br.com.dorteto.passenger.drivermachine.util.tts.TextToSpeechInitializer;
import br.com.dorteto.passenger.drivermachine.util.tts.TextToSpeechStartupListener;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Conversa com o taxista da corrida atual: mostra as mensagens recebidas por push (guardadas na
 * SolicitacaoSetupObj), zera as não lidas e, se configurado, lê as novas mensagens em voz alta.
 * Registrada no MessageController enquanto visível, para que a chegada de uma mensagem não gere notificação.
 */
public class MensagensActivity extends BaseFragmentActivity implements IChatReceiver {

    private SolicitacaoSetupObj solObj;
    private MessageController mc;

    private ListView listaMensagens;
    private TextView txtMensagem;
    private ArrayAdapter<String> adapter;

    /**
     * Null until the initializer reports success; it stays null on failure or unsupported
     * language, and falar then does nothing.
     */
    private TextToSpeech tts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mensagens);

        mc = MessageController.getInstance(this, AppTypeEnum.APP_PASSAGEIRO);

        inicializarView();

        // The voice setting is read here and again in falar, so switching it off stops speech, but
        // switching it on after the screen was created starts none.
        if (MessageVoiceSetupObj.carregar(this).isAtivo()) {
            inicializarVoz();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloaded on every resume so messages that arrived while the screen was paused are shown.
        solObj = SolicitacaoSetupObj.carregar(this);

        // recebe as mensagens enquanto a tela está aberta (sem notificação)
        mc.addClientReceiver(this);

        mostrarMensagens();
        marcarComoLidas();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so the receiver is attached only while the
        // screen is in the foreground.
        mc.removeClientReceiver(this);
    }

    @Override
    protected void onDestroy() {
        // Releases the speech engine and drops the reference so a late falar call finds null.
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        super.onDestroy();
    }

    private void inicializarView() {
        TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtHeader.setTypeface(Util.getCustomFontCondensed(this));
        txtHeader.setText(R.string.conversas);

        Button btnBack = (Button) findViewById(R.id.btnBackHeader);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_slide_left, R.anim.anim_slide_exit_left);
            }
        });

        txtMensagem = (TextView) findViewById(R.id.txtMensagem);
        txtMensagem.setTypeface(Util.getCustomFontNext(this));

        listaMensagens = (ListView) findViewById(R.id.listaMensagens);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listaMensagens.setAdapter(adapter);
    }

    private void inicializarVoz() {
        new TextToSpeechInitializer(this, new Locale("pt", "BR"), null, new TextToSpeechStartupListener() {
            @Override
            public void onSuccessfulInit(TextToSpeech textToSpeech) {
                tts = textToSpeech;
            }

            @Override
            public void onFailedToInit() {
            }

            @Override
            public void onRequireLanguageData() {
            }

            @Override
            public void onLanguageNotSupported() {
            }
        });
    }

    private void mostrarMensagens() {
        // The list is rebuilt from scratch each time, so repeated calls never duplicate rows; a
        // null message text becomes an empty row.
        adapter.clear();

        ArrayList<PushPayloadObj> mensagens = solObj.getMensagens();
        if (mensagens != null) {
            for (PushPayloadObj mensagem : mensagens) {
                adapter.add(Util.getSafeString(mensagem.getMessage()));
            }
        }
        adapter.notifyDataSetChanged();

        // The empty-state text appears only with zero rows; otherwise the list scrolls to the
        // last, newest row.
        txtMensagem.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        if (adapter.getCount() > 0) {
            listaMensagens.setSelection(adapter.getCount() - 1);
        }
    }

    private void marcarComoLidas() {
        // The unread count is stored as the string "0", and the pending new-message notification
        // is removed with it.
        solObj.setNaoLidas("0");
        solObj.salvar(this);
        Util.hideNotification(this, Util.NOVA_MENSAGEM_NOTIFICATION_ID);
    }

    private void falar(String texto) {
        if (tts != null && !Util.ehVazio(texto) && MessageVoiceSetupObj.carregar(this).isAtivo()) {
            // QUEUE_ADD lets consecutive messages be spoken one after another instead of cutting
            // each other off; the current time in milliseconds serves as the utterance ID.
            tts.speak(texto, TextToSpeech.QUEUE_ADD, null, String.valueOf(System.currentTimeMillis()));
        }
    }

    @Override
    public void notificationCallback(final Object data) {
        // Ignores any data that is not a PushPayloadObj and any push type other than a new
        // message.
        if (!(data instanceof PushPayloadObj)
                || !GCMConstants.GCM_TIPO_PUSH_MENSAGEM_NOVA.equals(((PushPayloadObj) data).getTipoPush())) {
            return;
        }

        // The view updates are posted through handler rather than run directly in the caller of
        // this callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The posted work may run after the screen started closing; it is skipped then.
                if (isFinishing()) {
                    return;
                }

                mostrarMensagens();
                marcarComoLidas();
                falar(((PushPayloadObj) data).getMessage());
            }
        });
    }
}
