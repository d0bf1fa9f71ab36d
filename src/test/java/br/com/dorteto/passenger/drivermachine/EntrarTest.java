/*
 * Exercises the passenger sign-in flow through real activities driven by the TesteBase harness.
 * Private helpers launch the app from its launcher intent through Splash, read and answer the
 * latest alert dialog, and fill the personal-data form. The tests then assert the screen
 * transitions, the dialog messages and the client record read through cliente(). Most tests start
 * from entrar(), change one saved field (name, password, client id, CPF or the logout flag) and
 * open a screen, so what gets checked is the app's own reaction to that state. Every step that
 * waits on a server reply is followed by esperar, because those replies arrive on another thread
 * and only take effect once the main looper runs.
 */
package br.com.dorteto.passenger.drivermachine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.dorteto.passenger.drivermachine.obj.GCM.MessageController;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.MessageVoiceSetupObj;
import br.com.dorteto.passenger.drivermachine.passageiro.ConfiguracaoActivity;
import br.com.dorteto.passenger.drivermachine.passageiro.DadosPessoaisActivity;
import br.com.dorteto.passenger.drivermachine.passageiro.MainPassageiroActivity;
import br.com.dorteto.passenger.drivermachine.passageiro.MeusCartoesActivity;
import br.com.dorteto.passenger.drivermachine.passageiro.MeusEnderecosActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Entrar, dados pessoais, CPF exigido, configurações e sair. */
public class EntrarTest extends TesteBase {

    /**
     * Opens ChooseActivity with the real launcher intent and waits until it requests Splash. It
     * then opens Splash and lets it request the next screen, which the caller must consume with
     * seguir.
     */
    private void lancar() {
        abrir(ChooseActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        esperar("o splash", () -> shadowOf(app).peekNextStartedActivity() != null);
        seguir(SplashActivity.class);
        avancarAteAbrir();
    }

    /**
     * Runs 3500 ms of scheduled main-looper work, then keeps idling until an activity start is
     * pending. It only peeks, so the pending intent is left for seguir to consume.
     */
    private void avancarAteAbrir() {
        avancar(3500);
        esperar("a tela seguinte", () -> shadowOf(app).peekNextStartedActivity() != null);
    }

    /**
     * Returns the latest AlertDialog only while it is still showing, so a dismissed one counts as
     * null. In that case responder throws a NullPointerException, which fails the test.
     */
    private AlertDialog dialogo() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /**
     * Presses the given button on the open dialog, then runs 10 ms of main-looper time so the
     * click's effects (dismissal, a follow-up dialog) are in place before the next assertion.
     */
    private void responder(int botao) {
        dialogo().getButton(botao).performClick();
        avancar(10);
    }

    /**
     * The values and the ids must stay index-aligned in the order name, e-mail, phone, CPF. clicar
     * idles the looper, so checks made on the device show their dialog on return, while server
     * replies still need esperar.
     */
    private void salvar(Activity a, String nome, String email, String tel, String cpf) {
        String[] v = {nome, email, tel, cpf};
        int[] ids = {R.id.edtNome, R.id.edtEmail, R.id.edtTelefone, R.id.edtCpf};
        for (int i = 0; i < 4; i++) ((EditText) a.findViewById(ids[i])).setText(v[i]);
        clicar(a, R.id.btnSalvar);
    }

    /**
     * Each call goes through ClienteSetupObj.carregar(app) anew. The tests also use setters on the
     * returned object to change the state the screens will find next.
     */
    private ClienteSetupObj cliente() {
        return ClienteSetupObj.carregar(app);
    }

    /** Login pelo formulário (campo vazio e senha errada ficam na tela) e a abertura seguinte entra direto no mapa. */
    @Test
    public void entraPeloFormularioEDepoisDireto() {
        lancar();
        // A Splash run with no logged passenger leads to LoginActivity.
        LoginActivity login = seguir(LoginActivity.class);
        ((EditText) login.findViewById(R.id.edtEmail)).setText("passageiro@exemplo.com.br");
        clicar(login, R.id.btnEntrar);
        // Only the e-mail is filled, and the message is read right after the click without
        // esperar.
        assertEquals("Informe o e-mail e a senha.", aviso());
        responder(DialogInterface.BUTTON_POSITIVE);
        ((EditText) login.findViewById(R.id.edtSenha)).setText("errada");
        clicar(login, R.id.btnEntrar);
        // A wrong password is only rejected after a server round trip, and the login screen must
        // stay open.
        esperar("a recusa", () -> "E-mail ou senha inválidos.".equals(aviso()));
        assertFalse(login.isFinishing());
        responder(DialogInterface.BUTTON_POSITIVE);
        ((EditText) login.findViewById(R.id.edtSenha)).setText("senha123");
        clicar(login, R.id.btnEntrar);
        esperar("o mapa", () -> shadowOf(app).peekNextStartedActivity() != null);
        seguir(MainPassageiroActivity.class);
        // The client id stored on success comes from the server's login reply.
        assertEquals("2001", cliente().getClienteID());
        // A second launch with the saved session skips Login and goes straight to the map.
        lancar();
        seguir(MainPassageiroActivity.class);
        // The last request to passageiro/login must carry the password that succeeded.
        assertEquals("senha123", servidor.getUltimaRequisicao("passageiro/login").get("senha"));
    }

    /** Aberto pela notificação refaz o login calado; senha lembrada recusada (aqui e no Splash) volta ao login. */
    @Test
    public void notificacaoRefazLoginESenhaRecusadaVoltaAoLogin() {
        entrar();
        // Blanking the name lets the wait below detect the silent re-login, which restores the
        // name from the server's reply.
        cliente().setNome("");
        // CHAMAR_LOGIN makes the map log in again with the remembered credentials. The same intent
        // is reused for the refusal case below.
        Intent it = new Intent(app, MainPassageiroActivity.class).putExtra(MessageController.CHAMAR_LOGIN, true);
        abrir(MainPassageiroActivity.class, it);
        esperar("o novo login", () -> "Ana Paula Ferreira".equals(cliente().getNome()));
        // A silent login that succeeds opens no other screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        // With a remembered password the server refuses, the map hands over to LoginActivity and
        // clears the logged flag.
        cliente().setSenha("trocada");
        abrir(MainPassageiroActivity.class, it);
        esperar("o login", () -> shadowOf(app).peekNextStartedActivity() != null);
        seguir(LoginActivity.class);
        assertFalse(cliente().getLogado());
        // Logs in again so that the same refusal can be checked when it arrives through Splash.
        entrar();
        cliente().setSenha("trocada");
        abrir(SplashActivity.class);
        avancarAteAbrir();
        seguir(LoginActivity.class);
        assertFalse(cliente().getLogado());
    }

    /** Sem cliente_id o mapa exige os dados pessoais; telefone, CPF e recusa do servidor são mostrados; os dados voltam no login. */
    @Test
    public void cadastroIncompletoPedeDadosPessoais() {
        entrar();
        // An empty client id makes the map send the passenger to DadosPessoaisActivity.
        cliente().setClienteID("");
        abrir(MainPassageiroActivity.class);
        DadosPessoaisActivity dados = seguir(DadosPessoaisActivity.class);
        // The "#" extra and the hidden back button are what this forced entry is expected to
        // carry.
        assertEquals("#", dados.getIntent().getStringExtra(Intent.EXTRA_INTENT));
        assertEquals(View.GONE, dados.findViewById(R.id.btnBackHeader).getVisibility());
        assertEquals("Ana Paula Ferreira", ((EditText) dados.findViewById(R.id.edtNome)).getText().toString());
        // Each row holds a phone, a CPF and the message expected after saving. Every message is
        // read right after the click, without waiting.
        String[][] erros = {{"", "529.982.247-25", "Preencha todos os campos."}, {"123", "529.982.247-25", "Telefone inválido."},
                {"(41) 99999-0000", "123.456.789-00", "CPF inválido."}};
        for (String[] e : erros) {
            salvar(dados, "Ana Paula Souza", "passageiro@exemplo.com.br", e[0], e[1]);
            assertEquals(e[2], aviso());
            responder(DialogInterface.BUTTON_POSITIVE);
        }
        // These fields pass the checks on the device, so the form is sent. The server's rejection
        // of the e-mail arrives later, hence esperar.
        salvar(dados, "Ana Paula Souza", "ana@", "(41) 99999-0000", "111.444.777-35");
        esperar("a recusa", () -> "E-mail inválido.".equals(aviso()));
        responder(DialogInterface.BUTTON_POSITIVE);
        salvar(dados, "Ana Paula Souza", "passageiro@exemplo.com.br", "(41) 99999-0000", "111.444.777-35");
        // A successful save finishes the screen and stores the client id and the e-mail.
        esperar("salvar", dados::isFinishing);
        assertEquals("2001", cliente().getClienteID());
        assertEquals("passageiro@exemplo.com.br", cliente().getEmail());
        // Name and CPF are cleared and the passenger logs in again. Seeing both restored from the
        // login reply shows the save reached the server.
        cliente().setNome("");
        cliente().setCpf("");
        entrar();
        assertEquals("Ana Paula Souza", cliente().getNome());
        assertEquals("111.444.777-35", cliente().getCpf());
    }

    /** A área exige CPF e o passageiro não tem: o mapa pede, recusa um inválido e envia o válido. */
    @Test
    public void mapaPedeCpfExigido() {
        entrar();
        // With no CPF saved, the map asks for one because the area requires it.
        cliente().setCpf("");
        abrir(MainPassageiroActivity.class);
        // Lets 1.5 s of scheduled work run, including the active-ride query that shows the second
        // prompt.
        avancar(1500);
        // o pedido aparece no onResume e de novo quando a corrida ativa é consultada
        esperar("o pedido de CPF", () -> org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.editText) != null).count() == 2);
        // dialogo() returns the latest of the two prompts, which is the one answered.
        EditText cpf = dialogo().findViewById(R.id.editText);
        cpf.setText("11144477700");
        // The field formats the digits as they are typed: 11144477700 is shown as 111.444.777-00.
        assertEquals("111.444.777-00", cpf.getText().toString());
        responder(DialogInterface.BUTTON_POSITIVE);
        // This CPF is rejected without any wait, and the prompt comes back with the typed text
        // kept.
        assertEquals("CPF inválido.", aviso());
        responder(DialogInterface.BUTTON_POSITIVE);
        cpf = dialogo().findViewById(R.id.editText);
        assertEquals("111.444.777-00", cpf.getText().toString());
        cpf.setText("");
        cpf.setText("11144477735");
        responder(DialogInterface.BUTTON_POSITIVE);
        // The accepted CPF is saved formatted and sent inside the cliente field of
        // passageiro/tratar.
        esperar("o CPF salvo", () -> "111.444.777-35".equals(cliente().getCpf()));
        assertTrue(servidor.getUltimaRequisicao("passageiro/tratar").get("cliente").contains("111.444.777-35"));
    }

    /** Configurações: as entradas, a voz das mensagens e sair (volta ao login e a próxima abertura também). */
    @Test
    public void configuracaoESair() {
        entrar();
        MainPassageiroActivity main = abrir(MainPassageiroActivity.class);
        Rect naTela = new Rect(); // a barra de abas e as entradas cabem na tela, onde a pessoa as toca
        assertTrue(main.findViewById(R.id.imgConfig).getGlobalVisibleRect(naTela));
        clicar(main, R.id.imgConfig);
        ConfiguracaoActivity conf = seguir(ConfiguracaoActivity.class);
        // ids and telas are index-aligned: each entry must open the screen at the same position.
        int[] ids = {R.id.txtDadosPessoais, R.id.txtMeusCartoes, R.id.txtMeusEnderecos};
        Class<?>[] telas = {DadosPessoaisActivity.class, MeusCartoesActivity.class, MeusEnderecosActivity.class};
        for (int i = 0; i < 3; i++) {
            assertTrue(conf.findViewById(ids[i]).getGlobalVisibleRect(naTela));
            clicar(conf, ids[i]);
            // getNextStartedActivity consumes each intent, so every loop pass checks only the
            // screen its own click requested. None of these screens is actually opened.
            Intent it = shadowOf(app).getNextStartedActivity();
            assertEquals(telas[i].getName(), it.getComponent().getClassName());
        }
        clicar(conf, R.id.txtMensagemVoz);
        // Tapping the voice-message entry turns that option on.
        assertTrue(MessageVoiceSetupObj.carregar(app).isAtivo());
        clicar(conf, R.id.txtSair);
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // CLEAR_TOP sends the passenger back to Login with the screens above it cleared from the
        // stack.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(cliente().getLogado());
        // After signing out, a fresh launch through Splash must also land on Login.
        abrir(SplashActivity.class);
        avancarAteAbrir();
        seguir(LoginActivity.class);
    }

    /** Sessão encerrada pelo servidor: a próxima tela mostra a mensagem e, no OK, volta ao login. */
    @Test
    public void logoutForcado() {
        entrar();
        // A forced-logout flag with its message is set on the saved client before a screen opens.
        cliente().setForceLogout(true);
        cliente().setMessageLogout("Sua sessão foi encerrada.");
        abrir(MainPassageiroActivity.class);
        // The message is already showing once setup returns, so no wait is needed.
        assertEquals("Sua sessão foi encerrada.", aviso());
        responder(DialogInterface.BUTTON_POSITIVE);
        seguir(LoginActivity.class);
        assertFalse(cliente().getLogado());
    }
}
