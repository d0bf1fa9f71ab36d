/*
 * Robolectric harness shared by the tests. Before each test it resets the app's static fields,
 * starts a ServidorPassageiro on the port of the app's url_servidor string, and sets a GPS
 * position. After each test it stops the polling service if one was bound, then stops the server.
 * Tests move between screens with abrir and seguir, which turn the Intents the app requested into
 * running activities. They wait for replies from the server's threads with esperar, which idles
 * the main looper in a loop. entrar and pedirCorrida repeat the app's own service calls to reach a
 * logged-in or ride-requested state without going through the screens.
 */
package br.com.dorteto.passenger.drivermachine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import br.com.dorteto.passenger.drivermachine.obj.json.AgendarTaxiObj;
import br.com.dorteto.passenger.drivermachine.obj.json.LoginObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ConfiguracaoObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.SolicitacaoSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.telas.EnderecoObj;
import br.com.dorteto.passenger.drivermachine.servico.AgendarTaxiService;
import br.com.dorteto.passenger.drivermachine.servico.LoginPassageiroService;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback2;
import br.com.dorteto.passenger.drivermachine.util.EnderecoUtil;
import br.com.dorteto.passenger.drivermachine.util.ManagerUtil;
import br.com.dorteto.passenger.drivermachine.obj.GCM.Polling.FactoryPollingService;
import br.com.dorteto.passenger.drivermachine.obj.GCM.SolicitacaoPollingService;
import servidor.ServidorPassageiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base dos testes: o hospedeiro (Robolectric) com o servidor substituto, a posição do aparelho e o fluxo entre telas. */
@RunWith(RobolectricTestRunner.class)
public abstract class TesteBase {

    /**
     * The default device position, used both in setup and as the origin of pedirCorrida.
     */
    public static final double LAT = -25.4284, LNG = -49.2733;

    protected Application app;
    protected ServidorPassageiro servidor;
    /**
     * Set only by ligarPolling. pararHospedeiro stops it when it is not null.
     */
    protected SolicitacaoPollingService polling;

    @Before
    public void iniciarHospedeiro() throws Exception {
        // Runs before anything else so that no static value left by an earlier test leaks into
        // this one.
        limparEstadoEstatico();
        app = RuntimeEnvironment.getApplication();
        // The server takes the port from the app's own server URL, so the app's requests reach it
        // unchanged.
        servidor = new ServidorPassageiro(Uri.parse(app.getString(R.string.url_servidor)).getPort());
        servidor.start();
        definirPosicao(LAT, LNG);
    }

    @After
    public void pararHospedeiro() throws InterruptedException {
        // Stops the polling loop, gives its thread 500 ms to end, and runs what it posted to the
        // main looper before the server is shut down.
        if (polling != null) {
            polling.stopService();
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
        }
        servidor.stop();
    }

    /** O serviço de polling que o MessageController liga: o hospedeiro o cria e o entrega no bind. */
    protected void ligarPolling() {
        // The service is created by hand and registered as the result of binding its Intent, so a
        // bindService on that Intent receives this instance's binder.
        polling = Robolectric.buildService(SolicitacaoPollingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SolicitacaoPollingService.class),
                new ComponentName(app, SolicitacaoPollingService.class), polling.onBind(null));
    }

    /** Um ciclo do polling (o laço do serviço o roda a cada 10 s). */
    protected void cicloPolling() {
        // Runs one polling pass synchronously through the factory's service for this instance.
        // ligarPolling must have run first.
        FactoryPollingService.getInstance().getService(polling).execute();
    }

    /** Posição do aparelho (o GPS é um dispositivo: a posição vem do LocationManager da plataforma). */
    protected void definirPosicao(double lat, double lng) {
        // The location permissions and an enabled GPS provider must be in place before the fix is
        // simulated.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setAccuracy(5f);
        loc.setTime(System.currentTimeMillis());
        // A 5 m accuracy and the current time are set on the fix before it is handed to the
        // LocationManager.
        shadowOf(lm).simulateLocation(loc);
    }

    /** Passageiro logado como Splash/Login o deixam: registro GCM no ConfiguracaoObj, login no servidor, ClienteSetupObj e favoritos. */
    protected void entrar() {
        ConfiguracaoObj conf = ConfiguracaoObj.carregar(app);
        // The same id is sent below as user_id, so the saved registration and the login request
        // match.
        conf.getRegistroServidor().setRegistrationID("gcm-teste");
        conf.salvar(app);
        LoginObj login = new LoginObj();
        login.setUser_id("gcm-teste");
        login.setLogin("passageiro@exemplo.com.br");
        login.setSenha("senha123");
        login.setVersao(ManagerUtil.getAppVersion(app));
        // A one-element array lets the lambda store the reply. The callback runs later, so esperar
        // polls until it is set.
        final LoginObj[] resp = new LoginObj[1];
        LoginPassageiroService s = new LoginPassageiroService(app, (ICallback2) (msg, r, semNet) -> resp[0] = (LoginObj) r);
        // Progress and error dialogs are turned off so they cannot become the dialog that aviso()
        // reads.
        s.setShowProgress(false);
        s.setShowError(false);
        s.enviar(login);
        esperar("o login", () -> resp[0] != null);
        // Stores the server's reply and the credentials the same way a successful login does.
        ClienteSetupObj.carregar(app).carregarFromLoginObj(app, resp[0], "passageiro@exemplo.com.br", "senha123");
        EnderecoUtil.setMeusEnderecos(app);
        // The favorites load asynchronously, so this waits until at least one address is present.
        esperar("os favoritos", () -> EnderecoUtil.getMeusEnderecos(app).length > 0);
    }

    /** Corrida pedida como a ChamarTaxiActivity a pede (AgendarTaxiService, depois SolicitacaoSetupObj); devolve o id. */
    protected String pedirCorrida() {
        EnderecoObj origem = new EnderecoObj();
        origem.setLat(LAT); origem.setLng(LNG); origem.setLogradouro("Rua XV de Novembro"); origem.setNumero("100");
        AgendarTaxiObj.DadosSolicitacao s = new AgendarTaxiObj.DadosSolicitacao();
        s.setCliente_id(ClienteSetupObj.carregar(app).getClienteID());
        // Only an origin is given; the destination is left null.
        s.preencherEnderecos(origem, null);
        AgendarTaxiObj pedido = new AgendarTaxiObj();
        pedido.setUser_id("gcm-teste");
        pedido.setSolicitacao(s);
        final AgendarTaxiObj[] r = new AgendarTaxiObj[1];
        new AgendarTaxiService(app, (msg, resp) -> r[0] = (AgendarTaxiObj) resp).enviar(pedido);
        esperar("a corrida", () -> r[0] != null);
        // Records the server's reply as the current request, so screens opened afterwards find an
        // active ride.
        SolicitacaoSetupObj.carregar(app).iniciarSolicitacao(app, r[0].getResponse(), origem, null);
        return r[0].getResponse().getId();
    }

    /** Roda a fila principal até a condição valer (as respostas do servidor chegam de outra thread). */
    protected void esperar(String oQue, BooleanSupplier condicao) {
        // Each pass gives a 15 s budget: it idles the main looper so that callbacks posted from
        // server threads run, checks the condition, and sleeps 20 ms so those threads can
        // progress. fail throws, which ends the loop.
        long fim = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) return;
            if (System.currentTimeMillis() > fim) fail("Tempo esgotado esperando: " + oQue);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Avança o relógio da fila principal (tarefas agendadas com postDelayed). */
    protected void avancar(long ms) {
        // Runs the main-looper tasks that fall due within the given span, such as postDelayed
        // work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected <T extends Activity> T abrir(Class<T> tela, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views can
        // be used right away.
        return Robolectric.buildActivity(tela, intent).setup().get();
    }

    protected <T extends Activity> T abrir(Class<T> tela) {
        return abrir(tela, new Intent(app, tela));
    }

    /** O hospedeiro abre a próxima tela que o app pediu. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T seguir(Class<T> tela) {
        // Consumes the pending start, so a second seguir needs a new request. It fails if the
        // requested class differs.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("nenhuma tela foi aberta", intent);
        assertEquals(tela.getName(), intent.getComponent().getClassName());
        return abrir(tela, intent);
    }

    /** A linha da lista de endereços (BuscarEnderecoActivity) que mostra o texto. */
    protected View linha(Activity a, String primeira) {
        // Waits until the row appears, then searches again to return it.
        esperar(primeira, () -> achar(a, primeira) != null);
        return achar(a, primeira);
    }

    protected View achar(Activity a, String primeira) {
        // Only the direct children of layLista are searched, each matched by exact equality
        // against its trimmed visible texts.
        ViewGroup l = a.findViewById(R.id.layLista);
        for (int i = 0; i < l.getChildCount(); i++) if (textosVisiveis(l.getChildAt(i)).contains(primeira)) return l.getChildAt(i);
        return null;
    }

    protected void clicar(Activity tela, int id) {
        View v = tela.findViewById(id);
        assertNotNull("view não encontrada", v);
        v.performClick();
        // Idles the looper so that work posted by the click has run when clicar returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A mensagem do aviso aberto (null se nenhum). */
    protected String aviso() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a null message into the text "null" instead of returning null.
        return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : null;
    }

    /** Toca OK no aviso aberto. */
    protected void ok() {
        // Unlike aviso(), this does not check that the dialog is still showing. With no dialog at
        // all it throws.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /** Textos visíveis de uma tela, como a pessoa os vê. */
    public static List<String> textosVisiveis(View v) {
        List<String> textos = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree, so none of its texts are collected.
        if (v.getVisibility() != View.VISIBLE) return textos;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty field shows its hint in brackets: an empty field with the hint "Senha"
            // gives "[Senha]". Whitespace-only results are dropped.
            String s = t.getText().length() > 0 ? t.getText().toString() : (t.getHint() != null ? "[" + t.getHint() + "]" : "");
            if (!s.trim().isEmpty()) textos.add(s.trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) textos.addAll(textosVisiveis(g.getChildAt(i)));
        }
        return textos;
    }

    /** Os singletons do app vivem entre testes no mesmo carregador: voltam ao estado de um app recém-instalado. */
    private void limparEstadoEstatico() throws Exception {
        ClassLoader cl = getClass().getClassLoader();
        // R.class sits in the app's package folder. Climbing five more parents from that folder
        // goes past drivermachine, passenger, dorteto, com and br to the root of the compiled
        // classes.
        File raiz = new File(cl.getResource("br/com/dorteto/passenger/drivermachine/R.class").toURI()).getParentFile();
        for (int i = 0; i < 5; i++) raiz = raiz.getParentFile();
        List<String> nomes = new ArrayList<>();
        listarClasses(raiz, "", nomes);
        for (String nome : nomes) {
            // The resource classes are skipped.
            if (nome.endsWith(".R") || nome.contains(".R$")) continue;
            Class<?> c;
            // Loads the class without initializing it, and skips any class that fails to load.
            try { c = Class.forName(nome, false, cl); } catch (Throwable e) { continue; }
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                // Skips fields that are not static, final fields, synthetic fields, and fields
                // whose name is all upper case.
                if (!Modifier.isStatic(m) || Modifier.isFinal(m) || f.isSynthetic() || f.getName().equals(f.getName().toUpperCase())) continue;
                f.setAccessible(true);
                Class<?> t = f.getType();
                // boolean, int and long are reset to zero or false. Other primitives and Context
                // references keep their values. Collections and maps are emptied in place, and any
                // other reference is set to null.
                if (t == boolean.class) f.setBoolean(null, false);
                else if (t == int.class) f.setInt(null, 0);
                else if (t == long.class) f.setLong(null, 0L);
                else if (t.isPrimitive() || Context.class.isAssignableFrom(t)) continue;
                else if (f.get(null) instanceof java.util.Collection) ((java.util.Collection<?>) f.get(null)).clear();
                else if (f.get(null) instanceof java.util.Map) ((java.util.Map<?, ?>) f.get(null)).clear();
                else f.set(null, null);
            }
        }
    }

    private static void listarClasses(File dir, String pacote, List<String> nomes) {
        // listFiles returns null for a file that is not a directory or cannot be read, and that
        // case ends this branch.
        File[] arquivos = dir.listFiles();
        if (arquivos == null) return;
        for (File f : arquivos) {
            if (f.isDirectory()) listarClasses(f, pacote + f.getName() + ".", nomes);
            else if (f.getName().endsWith(".class")) nomes.add(pacote + f.getName().substring(0, f.getName().length() - 6));
        }
    }
}
