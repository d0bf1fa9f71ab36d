/*
 * Tests the passenger's main map screen under Robolectric: the device position becoming the pickup
 * address, nearby taxi markers, favoriting the pickup, the assistant shown when GPS is off,
 * choosing the pickup on a separate map screen, and the tab and back-key navigation. Each test
 * opens the screen through abrirMapa, which logs in, sets up the activity and captures its
 * GoogleMap. Conditions that settle asynchronously are polled with ate, and the screen is read
 * through small helpers for the address, star, markers and dialog. When a test leaves for another
 * activity, it pauses and stops the controller and later restarts and resumes it. Results of
 * activities started for a result are delivered back with the shadow's receiveResult.
 */
package br.com.dorteto.passenger.drivermachine.passageiro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.TesteBase;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.telas.EnderecoObj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Mapa principal. */
public class MapaPrincipalTest extends TesteBase {

    /**
     * MEMORIAL is the full address expected at the default LAT/LNG position. CASA is only the
     * street and number of the saved home, so tests match it with startsWith.
     */
    private static final String MEMORIAL = "Rua Doutor Claudino dos Santos, 79 - São Francisco", CASA = "Rua Comendador Araújo, 143";
    /**
     * The controller is kept, not just the activity, so tests can drive pause, stop, restart and
     * resume around trips to other screens.
     */
    private ActivityController<MainPassageiroActivity> tela;
    private MainPassageiroActivity main;
    /**
     * Set only inside the getMapAsync callback, so it stays null until that callback runs.
     */
    private GoogleMap mapa;
    /**
     * Holds the request started by "Posicionar no mapa", so voltarAoMapa can answer that same
     * intent.
     */
    private ShadowActivity.IntentForResult pedido;

    /**
     * Pass false when the default address will never appear, for example with GPS off or a
     * position set before opening; waiting for MEMORIAL would then time out.
     */
    private void abrirMapa(boolean aguardarEndereco) {
        entrar();
        // setup() takes the activity through create, start and resume, so the map fragment already
        // exists on the next line.
        tela = Robolectric.buildActivity(MainPassageiroActivity.class).setup();
        main = tela.get();
        ((SupportMapFragment) main.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> mapa = m);
        if (!aguardarEndereco) return;
        ate("o endereço", () -> MEMORIAL.equals(endereco()));
        boolean[] fila = {false}; // a abertura busca o endereço 2 vezes: espera a 2ª
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this flag task runs only after
        // every AsyncTask queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> fila[0] = true);
        ate("as buscas", () -> fila[0]);
    }

    /**
     * Advances with avancar(50) before each check so scheduled work can progress between polls,
     * instead of re-reading a frozen state.
     */
    private void ate(String oQue, BooleanSupplier c) {
        esperar(oQue, () -> { avancar(50); return c.getAsBoolean(); });
    }

    private String endereco() { return texto(main, R.id.txtSnippet); }
    /**
     * Compares the resource id the star drawable was created from, so tests check which icon is
     * shown without comparing pixels.
     */
    private int estrela() { return shadowOf(((ImageView) main.findViewById(R.id.imgFavoritar)).getDrawable()).getCreatedFromResId(); }

    private Marker[] marcas(int icone) {
        // Skips removed markers so counts reflect only the markers still on the map. The icon id
        // tells the user pin from the free and busy taxi pins.
        return mapa.getMarkers().stream().filter(m -> !m.isRemoved() && m.getIcon().getResourceId() == icone).toArray(Marker[]::new);
    }

    /**
     * The fixed zoom of 15 keeps every camera move at the same scale. The sleep comes before the
     * move so each move triggers a new taxi query.
     */
    private static void mover(GoogleMap m, double lat, double lng) throws InterruptedException {
        Thread.sleep(1100); // táxis: no máximo 1 consulta por segundo de câmera
        m.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));
    }

    /**
     * Returns the most recently created dialog, which may be null or already hidden, so callers
     * check isShowing.
     */
    private static android.app.AlertDialog dialogo() { return ShadowAlertDialog.getLatestAlertDialog(); }

    private View assistente() {
        ate("o assistente", () -> dialogo() != null && dialogo().isShowing());
        // The decor view is the root that escolher and textosVisiveis walk.
        return dialogo().getWindow().getDecorView();
    }

    /**
     * Searches depth-first for the first TextView whose text equals t exactly, clicks it and
     * returns performClick's result. It returns false when no view matches, so callers wrap it in
     * assertTrue.
     */
    private static boolean escolher(View v, String t) {
        if (v instanceof TextView && t.equals(((TextView) v).getText().toString())) return v.performClick();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (escolher(((ViewGroup) v).getChildAt(i), t)) return true;
        return false;
    }

    private void semGps() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A disabled provider and no last known location leave the screen with no fix, which makes
        // it ask for GPS to be turned on.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
    }

    @Test // endereço, marca, configuração da área e botão; mover o aparelho muda o endereço (e, longe, a configuração)
    public void posicaoViraEnderecoDePartida() {
        abrirMapa(true);
        assertEquals("Localização atual|Chamar", texto(main, R.id.txtTitle) + "|" + texto(main, R.id.txtMainButton));
        // The area configuration is requested with the device latitude, sent as the text of the
        // double.
        assertEquals(String.valueOf(LAT), servidor.getUltimaRequisicao("passageiro/configuracao").get("lat"));
        // The first yellow user pin is the device marker. The same Marker object is checked again
        // after the move, so the screen moves it rather than replacing it.
        Marker eu = marcas(R.drawable.ic_user_pin_yellow)[0];
        assertEquals(new LatLng(LAT, LNG), eu.getPosition());
        definirPosicao(-25.4275, -49.2609);
        ate("o novo endereço", () -> "Rua XV de Novembro, 1299 - Centro".equals(endereco()));
        assertEquals(new LatLng(-25.4275, -49.2609), eu.getPosition());
        // A position outside the service area triggers a new configuration request and shows the
        // unavailable-address text. The saved setup then offers a single payment type.
        definirPosicao(-25.09, -50.16);
        ate("fora da área", () -> "-25.09".equals(servidor.getUltimaRequisicao("passageiro/configuracao").get("lat"))
                && app.getString(R.string.enderecoindisponivel).equals(endereco()));
        ate("só dinheiro", () -> ClienteSetupObj.carregar(app).getTiposPagamento().length == 1);
    }

    @Test // táxis livres/ocupados ao mover a câmera; recentralizar
    public void taxisProximosAoMoverOMapaERecentralizar() throws Exception {
        abrirMapa(true);
        // A small move north of the default point should bring two free taxis and one busy one
        // into the results.
        mover(mapa, LAT + 0.001, LNG);
        ate("os táxis", () -> marcas(R.drawable.ic_pin_cab_free).length == 2);
        assertEquals(new LatLng(-25.4250, -49.2580), marcas(R.drawable.ic_pin_cab_busy)[0].getPosition());
        mover(mapa, -25.5, -49.3);
        ate("só o táxi longe", () -> marcas(R.drawable.ic_pin_cab_free).length == 1 && marcas(R.drawable.ic_pin_cab_busy).length == 0);
        // The taxi query follows the camera center, not the device position.
        assertEquals("-25.5", servidor.getUltimaRequisicao("taxista/proximos").get("lat"));
        // Recentering returns the camera to the device position, and the address goes back to
        // MEMORIAL.
        clicar(main, R.id.imgBtnLocal);
        ate("a câmera na posição", () -> new LatLng(LAT, LNG).equals(mapa.getCameraPosition().target));
        assertEquals(MEMORIAL, endereco());
    }

    @Test // a Casa salva tem estrela cheia; desfavoritar, favoritar; sem servidor avisa
    public void favoritarEDesfavoritarAPartida() {
        // The position is set before opening, so the first address is the saved home. For that
        // reason abrirMapa must not wait for MEMORIAL.
        definirPosicao(-25.4349, -49.2786);
        abrirMapa(false);
        ate("a casa com estrela cheia", () -> endereco().startsWith(CASA) && estrela() == R.drawable.ic_favorite_full_yellow);
        clicar(main, R.id.imgFavoritar);
        ate("a estrela vazia", () -> estrela() == R.drawable.ic_favorite);
        // Unfavoriting sends the saved address id to the delete endpoint and leaves the server
        // list empty.
        assertEquals("301|0", servidor.getUltimaRequisicao("endereco/excluir").get("id") + "|" + servidor.getEnderecos().size());
        clicar(main, R.id.imgFavoritar);
        ate("a estrela cheia", () -> estrela() == R.drawable.ic_favorite_full_yellow);
        assertTrue(servidor.getEnderecos().get(0).toString().contains(CASA));
        // partida escolhida na busca: a estrela segue a partida, e o toque age sobre o que ela mostra
        partidaDaBusca("Rua XV de Novembro, 1299");
        ate("a estrela vazia", () -> estrela() == R.drawable.ic_favorite);
        clicar(main, R.id.imgFavoritar);
        ate("a XV salva", () -> servidor.getEnderecos().size() == 2 && estrela() == R.drawable.ic_favorite_full_yellow);
        partidaDaBusca(CASA);
        ate("a estrela cheia", () -> estrela() == R.drawable.ic_favorite_full_yellow);
        clicar(main, R.id.imgFavoritar);
        ate("a casa excluída", () -> servidor.getEnderecos().size() == 1 && estrela() == R.drawable.ic_favorite);
        assertTrue(servidor.getEnderecos().get(0).toString().contains("Rua XV de Novembro"));
        // With the server stopped, tapping the star shows the connection error, and the star keeps
        // its previous empty state.
        servidor.stop();
        clicar(main, R.id.imgFavoritar);
        ate("o aviso", () -> dialogo() != null && textosVisiveis(dialogo().getWindow().getDecorView()).contains(app.getString(R.string.erroConexao)));
        assertEquals(R.drawable.ic_favorite, estrela());
    }

    /** Abre a busca pelo endereço do mapa, escolhe a linha em Recentes e volta ao mapa. */
    private void partidaDaBusca(String primeira) {
        // Tapping the address opens the search screen for the pickup.
        clicar(main, R.id.locationContent);
        // The main screen is stopped while the search is in front, so its return goes through
        // restart and resume, as on a device.
        tela.pause().stop();
        // seguir yields the search activity just started, and the row whose text starts with
        // primeira is tapped from its Recentes list.
        linha(seguir(BuscarEnderecoActivity.class), primeira).performClick();
        tela.restart().resume();
        ate("a partida", () -> endereco().startsWith(primeira));
    }

    @Test // GPS desligado: pedido 1001; o assistente volta, ativa o GPS (1000) ou abre a busca
    public void semGpsPedeAtivarEAssistenteOfereceOpcoes() {
        semGps();
        abrirMapa(false);
        // The first request started at opening uses code 1001.
        ShadowActivity.IntentForResult ativar = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1001, ativar.requestCode);
        shadowOf(main).receiveResult(ativar.intent, Activity.RESULT_CANCELED, null);
        // Skips the first visible text and checks the next three, in order: the delay message and
        // the two options.
        assertEquals(Arrays.asList(app.getString(R.string.mensagemDemoraGPS), "Ativar GPS", "Digitar endereço"), textosVisiveis(assistente()).subList(1, 4));
        // After the dialog is cancelled and time advances, the assistant is expected to show again
        // without any user action.
        dialogo().cancel();
        avancar(5000);
        assertTrue(escolher(assistente(), "Ativar GPS"));
        ate("o pedido de ativar", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ativar = shadowOf(main).getNextStartedActivityForResult();
        // Choosing "Ativar GPS" starts a second request, this time with code 1000.
        assertEquals(1000, ativar.requestCode);
        shadowOf(main).receiveResult(ativar.intent, Activity.RESULT_CANCELED, null);
        // After that request is cancelled, the assistant comes back, and "Digitar endereço" opens
        // the address search.
        assertTrue(escolher(assistente(), "Digitar endereço"));
        seguir(BuscarEnderecoActivity.class);
    }

    private LocalizacaoAtualActivity abrirPosicionarNoMapa() {
        semGps();
        // The shared origin is filled in before opening, so the pickup map screen starts from
        // these coordinates.
        EnderecoObj o = EnderecoObj.getInstanceOrigem();
        o.setLogradouro("Rua Comendador Araújo"); o.setNumero("143"); o.setBairro("Batel"); o.setCidade("Curitiba"); o.setUf("PR");
        o.montarEnderecoCompleto(); o.setLat(-25.4349); o.setLng(-49.2786); o.setNovo(false);
        abrirMapa(false);
        // With GPS off the assistant appears, and "Posicionar no mapa" starts request code 1.
        assertTrue(escolher(assistente(), "Posicionar no mapa"));
        pedido = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, pedido.requestCode);
        tela.pause().stop();
        // The pickup screen is opened with the very intent the main screen sent.
        return abrir(LocalizacaoAtualActivity.class, pedido.intent);
    }

    private void voltarAoMapa(Activity loc) {
        // Only the result code is passed back, with null data. The main screen must therefore find
        // the chosen pickup somewhere other than the intent extras.
        shadowOf(main).receiveResult(pedido.intent, shadowOf(loc).getResultCode(), null);
        tela.restart().resume();
    }

    @Test // o mapa parte da partida; confirmar o centro muda a partida
    public void posicionarNoMapaMudaAPartida() throws Exception {
        LocalizacaoAtualActivity loc = abrirPosicionarNoMapa();
        // A one-slot array lets the callback lambda store the map.
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) loc.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> m[0] = g);
        ate("o mapa na partida", () -> m[0] != null && new LatLng(-25.4349, -49.2786).equals(m[0].getCameraPosition().target));
        // Moving the camera makes the center's address the candidate pickup. Confirming it must
        // then set RESULT_OK.
        mover(m[0], -25.4101, -49.2670);
        ate("o endereço do centro", () -> texto(loc, R.id.txtEndereco).startsWith("Rua Marechal Hermes, 999"));
        clicar(loc, R.id.btnConfirmar);
        assertEquals(Activity.RESULT_OK, shadowOf(loc).getResultCode());
        voltarAoMapa(loc);
        ate("a nova partida", () -> endereco().startsWith("Rua Marechal Hermes, 999"));
    }

    @Test // voltar (RESULT_CANCELED) mantém a partida
    public void voltarDoMapaMantemAPartida() {
        LocalizacaoAtualActivity loc = abrirPosicionarNoMapa();
        ate("o endereço do centro", () -> texto(loc, R.id.txtEndereco).startsWith(CASA));
        // Back leaves the result as RESULT_CANCELED, and the pickup stays the saved home.
        loc.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(loc).getResultCode());
        voltarAoMapa(loc);
        ate("a partida", () -> endereco().startsWith(CASA));
    }

    @Test // aba, endereço (busca da partida), tecla voltar
    public void abasEnderecoEVoltar() {
        abrirMapa(false);
        clicar(main, R.id.locationContent);
        Intent busca = shadowOf(app).getNextStartedActivity();
        assertEquals(BuscarEnderecoActivity.class.getName(), busca.getComponent().getClassName());
        // assertSame requires the extra to be the origin object itself, not an equal copy.
        assertSame(EnderecoObj.getInstanceOrigem(), busca.getSerializableExtra(Intent.EXTRA_INTENT));
        clicar(main, R.id.imgHistorico);
        assertEquals(MinhasCorridasActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Both key down and key up are sent. The screen is then expected to start a HOME-category
        // intent, not just finish.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
