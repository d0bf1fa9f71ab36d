/*
 * Sends a login POST and a finished-rides history GET through the app's services, and records each
 * outcome in a Retorno. Each test waits for that object's veio flag before asserting both the
 * callback fields and what the server recorded. The tests cover a refused login and a normal GET,
 * no network at all, and a connection that is accepted but closed without a reply.
 */
package br.com.dorteto.passenger.drivermachine.servico.core;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import br.com.dorteto.passenger.drivermachine.LoginActivity;
import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.TesteBase;
import br.com.dorteto.passenger.drivermachine.obj.json.HistoricoCorridasFinalizadasObj;
import br.com.dorteto.passenger.drivermachine.obj.json.LoginObj;
import br.com.dorteto.passenger.drivermachine.servico.HistoricoCorridasFinalizadasService;
import br.com.dorteto.passenger.drivermachine.servico.LoginPassageiroService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** As regras de CoreCommJ, com serviços reais do app: texto de erro, sem conexão, GET/POST e POST sem resposta. */
public class CoreCommJTest extends TesteBase {

    /**
     * Implements both callback interfaces so one object can record any outcome. Every path sets
     * veio, which is what esperar waits on. The incomplete-POST path leaves msg and resp null.
     */
    private static class Retorno implements ICallbackIncompletePost, ICallback2 {
        String msg; Serializable resp; boolean semInternet, incompleto, veio;
        public void callback(String m, Serializable r) { msg = m; resp = r; veio = true; }
        /**
         * Delegates to the two-argument form, so veio is set there, then records the no-internet
         * flag.
         */
        public void callback(String m, Serializable r, boolean s) { callback(m, r); semInternet = s; }
        public void onIncompletePost(Throwable e) { incompleto = veio = true; }
    }

    private Retorno login(String senha) {
        LoginObj o = new LoginObj();
        o.setUser_id("gcm-teste"); o.setLogin("passageiro@exemplo.com.br"); o.setSenha(senha);
        Retorno r = new Retorno();
        new LoginPassageiroService(app, r).enviar(o);
        return r;
    }

    private Retorno historico() {
        HistoricoCorridasFinalizadasObj o = new HistoricoCorridasFinalizadasObj();
        o.setCliente_id("2001");
        Retorno r = new Retorno();
        new HistoricoCorridasFinalizadasService(app, r).enviar(o);
        return r;
    }

    /**
     * Blocks until any callback path has fired.
     */
    private Retorno esperar(Retorno r) {
        esperar("o retorno", () -> r.veio);
        return r;
    }

    @Test // POST leva o formulário (UTF-8) e a recusa traz o texto do servidor com o objeto lido; GET leva a query e lê a resposta
    public void postEGetLevamParametrosERecusaTrazTextoDoServidor() {
        // The accented password with "&" checks that the form is UTF-8 encoded. The server must
        // read it back whole, so the "&" does not split the field.
        Retorno r = esperar(login("açaí 1&2"));
        assertEquals("E-mail ou senha inválidos.", r.msg);
        // Even when the login is refused, the parsed LoginObj reaches the callback, with success
        // false.
        assertFalse(((LoginObj) r.resp).isSuccess());
        assertEquals("açaí 1&2", servidor.getUltimaRequisicao("passageiro/login").get("senha"));
        r = esperar(historico());
        // A successful GET brings no message, only the parsed object.
        assertNull(r.msg);
        assertEquals(2, ((HistoricoCorridasFinalizadasObj) r.resp).getResponse().length);
        assertEquals("2001", servidor.getUltimaRequisicao("solicitacao/historicoFinalizadas").get("cliente_id"));
    }

    @Test // sem conexão nada sai: ICallback2 recebe semInternet; ICallback não é chamado e a tela mostra o aviso
    public void semConexaoNadaEEnviado() {
        // With no active network, the service is expected to refuse to send anything.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Retorno r = esperar(login("senha123"));
        assertTrue(r.semInternet);
        assertNull(r.resp);
        LoginActivity tela = abrir(LoginActivity.class);
        // With an activity as context, enviar returns false and never calls the ICallback, which
        // would fail the test. The screen shows the no-internet alert instead.
        assertFalse(new HistoricoCorridasFinalizadasService(tela, (m, o) -> fail()).enviar(new HistoricoCorridasFinalizadasObj()));
        avancar(100);
        assertEquals(app.getString(R.string.internetNOK), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // Neither endpoint was ever reached.
        assertNull(servidor.getUltimaRequisicao("passageiro/login"));
        assertNull(servidor.getUltimaRequisicao("solicitacao/historicoFinalizadas"));
    }

    @Test // conexão aceita e fechada sem resposta: o POST fica incompleto, o GET é falha de conexão; servidor fora do ar não é POST incompleto
    public void postSemRespostaFicaIncompleto() throws Exception {
        // With the server stopped, a raw socket accepts two connections, reads only the request
        // line and closes without replying.
        servidor.stop();
        List<String> pedidos = new ArrayList<>();
        try (ServerSocket ss = new ServerSocket(18095)) {
            new Thread(() -> {
                for (int i = 0; i < 2; i++) {
                    try (Socket s = ss.accept()) { pedidos.add(new Scanner(s.getInputStream()).nextLine()); } catch (Exception e) { return; }
                }
            }).start();
            // The POST was sent but got no reply, so it counts as incomplete.
            assertTrue(esperar(login("senha123")).incompleto);
            // The GET gets the same treatment, but it is reported as a connection error, not as
            // incomplete.
            Retorno r = esperar(historico());
            assertFalse(r.incompleto);
            assertEquals(app.getString(R.string.erroConexao), r.msg);
            assertEquals("POST /passageiro/login HTTP/1.1", pedidos.get(0));
            assertEquals("GET /solicitacao/historicoFinalizadas?cliente_id=2001 HTTP/1.1", pedidos.get(1));
        }
        // The socket is now closed and nothing listens, so the login fails to connect and is not
        // counted as an incomplete POST.
        Retorno r = esperar(login("senha123"));
        assertFalse(r.incompleto);
        assertEquals(app.getString(R.string.erroConexao), r.msg);
    }
}
