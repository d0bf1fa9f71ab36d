package br.com.dorteto.passenger.drivermachine.passageiro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.TesteBase;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.telas.EnderecoObj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Mapa principal (issue 9): posição -> partida, táxis próximos, favoritar, assistente sem localização, posicionar no mapa. */
public class MapaPrincipalTest extends TesteBase {

    private static final String MEMORIAL = "Rua Doutor Claudino dos Santos, 79 - São Francisco", CASA = "Rua Comendador Araújo, 143";
    private ActivityController<MainPassageiroActivity> tela;
    private MainPassageiroActivity main;
    private GoogleMap mapa;
    private ShadowActivity.IntentForResult pedido;

    private void abrirMapa(boolean aguardarEndereco) {
        long t0 = System.nanoTime();
        entrar();
        System.out.println("DBG entrar " + (System.nanoTime() - t0) / 1000000);
        tela = Robolectric.buildActivity(MainPassageiroActivity.class).setup();
        main = tela.get();
        ((SupportMapFragment) main.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> mapa = m);
        System.out.println("DBG setup " + (System.nanoTime() - t0) / 1000000);
        if (aguardarEndereco) ate("o endereço", () -> MEMORIAL.equals(endereco()));
        System.out.println("DBG endereco " + (System.nanoTime() - t0) / 1000000);
    }

    /** esperar(...) com o relógio da fila principal andando (postDelayed do app). */
    private void ate(String oQue, BooleanSupplier c) {
        esperar(oQue, () -> { avancar(50); return c.getAsBoolean(); });
    }

    private String endereco() { return texto(main, R.id.txtSnippet); }

    private int estrela() { return shadowOf(((ImageView) main.findViewById(R.id.imgFavoritar)).getDrawable()).getCreatedFromResId(); }

    private List<Marker> marcas(int icone) {
        List<Marker> r = new ArrayList<>();
        for (Marker m : mapa.getMarkers()) if (!m.isRemoved() && m.getIcon().getResourceId() == icone) r.add(m);
        return r;
    }

    private static void moverCamera(GoogleMap m, double lat, double lng) {
        m.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));
    }

    private View assistente() {
        ate("o assistente", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    private static boolean escolher(View v, String t) {
        if (v instanceof TextView && t.equals(((TextView) v).getText().toString())) return v.performClick();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (escolher(((ViewGroup) v).getChildAt(i), t)) return true;
        return false;
    }

    private void semGps() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
    }

    @Test // J9: posição -> endereço e marca do passageiro, configuração da área, botão Chamar; mover o aparelho muda o endereço
    public void posicaoViraEnderecoDePartida() {
        abrirMapa(true);
        assertEquals("Localização atual|Chamar", texto(main, R.id.txtTitle) + "|" + texto(main, R.id.txtMainButton));
        assertEquals(String.valueOf(LAT), servidor.getUltimaRequisicao("passageiro/configuracao").get("lat"));
        Marker eu = marcas(R.drawable.ic_user_pin_yellow).get(0);
        assertEquals(new LatLng(LAT, LNG), eu.getPosition());
        definirPosicao(-25.4275, -49.2609);
        ate("o novo endereço", () -> { System.out.println("DBG " + endereco() + " " + mapa.getCameraPosition().target); return "Rua XV de Novembro, 1299 - Centro".equals(endereco()); });
        assertEquals(new LatLng(-25.4275, -49.2609), eu.getPosition());
        definirPosicao(-25.09, -50.16);
        ate("fora da área", () -> "-25.09".equals(servidor.getUltimaRequisicao("passageiro/configuracao").get("lat"))
                && app.getString(R.string.enderecoindisponivel).equals(endereco()));
        ate("só dinheiro", () -> ClienteSetupObj.carregar(app).getTiposPagamento().length == 1);
    }

    @Test // J12
    public void taxisProximosLivresEOcupadosAtualizadosAoMoverOMapa() throws Exception {
        abrirMapa(true);
        ate("os táxis", () -> marcas(R.drawable.ic_pin_cab_free).size() == 2);
        assertEquals(new LatLng(-25.4250, -49.2580), marcas(R.drawable.ic_pin_cab_busy).get(0).getPosition());
        Thread.sleep(1100);
        moverCamera(mapa, -25.5, -49.3);
        ate("o táxi longe", () -> marcas(R.drawable.ic_pin_cab_free).size() == 3);
        assertEquals("-25.5", servidor.getUltimaRequisicao("taxista/proximos").get("lat"));
    }

    @Test // J10
    public void recentralizarVoltaAMinhaPosicao() {
        abrirMapa(true);
        moverCamera(mapa, -25.5, -49.3);
        clicar(main, R.id.imgBtnLocal);
        ate("a câmera na posição", () -> new LatLng(LAT, LNG).equals(mapa.getCameraPosition().target));
        assertEquals(MEMORIAL, endereco());
    }

    @Test // J14: a Casa já salva tem estrela cheia; desfavoritar exclui, favoritar salva de novo
    public void favoritarEDesfavoritarAPartida() {
        definirPosicao(-25.4349, -49.2786);
        abrirMapa(false);
        ate("a casa com estrela cheia", () -> endereco().startsWith(CASA) && estrela() == R.drawable.ic_favorite_full_yellow);
        clicar(main, R.id.imgFavoritar);
        ate("a estrela vazia", () -> estrela() == R.drawable.ic_favorite);
        assertEquals("301", servidor.getUltimaRequisicao("endereco/excluir").get("id"));
        assertEquals(0, servidor.getEnderecos().size());
        clicar(main, R.id.imgFavoritar);
        ate("a estrela cheia", () -> estrela() == R.drawable.ic_favorite_full_yellow);
        assertTrue(servidor.getEnderecos().get(0).toString().contains(CASA));
    }

    @Test // J14: falha do servidor é avisada e a estrela não muda
    public void favoritarSemServidorAvisa() {
        abrirMapa(true);
        servidor.stop();
        clicar(main, R.id.imgFavoritar);
        ate("o aviso", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(textosVisiveis(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains(app.getString(R.string.erroConexao)));
        assertEquals(R.drawable.ic_favorite, estrela());
    }

    @Test // J4 + J11: GPS desligado pede ativar (1001); o assistente volta se ninguém escolhe, ativa o GPS (1000) ou abre a busca
    public void semGpsPedeAtivarEAssistenteOfereceOpcoes() {
        semGps();
        abrirMapa(false);
        ShadowActivity.IntentForResult ativar = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1001, ativar.requestCode);
        shadowOf(main).receiveResult(ativar.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(app.getString(R.string.mensagemDemoraGPS), "Ativar GPS", "Digitar endereço"), textosVisiveis(assistente()).subList(1, 4));
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        avancar(5000);
        assertTrue(escolher(assistente(), "Ativar GPS"));
        ate("o pedido de ativar", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ativar = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1000, ativar.requestCode);
        shadowOf(main).receiveResult(ativar.intent, Activity.RESULT_CANCELED, null);
        assertTrue(escolher(assistente(), "Digitar endereço"));
        seguir(BuscarEnderecoActivity.class);
    }

    @Test // J4 + J10 + J11: sem permissão, recentralizar pede acesso; recusado, o assistente oferece permitir
    public void semPermissaoRecentralizarPedeAcesso() {
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        abrirMapa(false);
        clicar(main, R.id.imgBtnLocal);
        assertEquals(1508, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(1508, shadowOf(main).getLastRequestedPermission().requestedPermissions, new int[]{-1, -1});
        tela.pause().resume();
        assertTrue(textosVisiveis(assistente()).containsAll(Arrays.asList(app.getString(R.string.mensagemSemAcessoLocalizacao), "Permitir acesso à localização")));
    }

    /** Partida digitada antes (Casa), sem GPS: o assistente oferece posicionar no mapa (pedido 1). */
    private LocalizacaoAtualActivity abrirPosicionarNoMapa() {
        semGps();
        EnderecoObj o = EnderecoObj.getInstanceOrigem();
        o.setLogradouro("Rua Comendador Araújo"); o.setNumero("143"); o.setBairro("Batel"); o.setCidade("Curitiba"); o.setUf("PR");
        o.montarEnderecoCompleto(); o.setLat(-25.4349); o.setLng(-49.2786); o.setNovo(false);
        abrirMapa(false);
        assertTrue(escolher(assistente(), "Posicionar no mapa"));
        pedido = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, pedido.requestCode);
        tela.pause().stop();
        return abrir(LocalizacaoAtualActivity.class, pedido.intent);
    }

    private void voltarAoMapa(Activity loc) {
        shadowOf(main).receiveResult(pedido.intent, shadowOf(loc).getResultCode(), null);
        tela.restart().resume();
    }

    @Test // Parte 3: o mapa parte da partida, o centro vira endereço e confirmar muda a partida
    public void posicionarNoMapaMudaAPartida() {
        LocalizacaoAtualActivity loc = abrirPosicionarNoMapa();
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) loc.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> m[0] = g);
        ate("o mapa na partida", () -> m[0] != null && new LatLng(-25.4349, -49.2786).equals(m[0].getCameraPosition().target));
        moverCamera(m[0], -25.4101, -49.2670);
        ate("o endereço do centro", () -> texto(loc, R.id.txtEndereco).startsWith("Rua Marechal Hermes, 999"));
        clicar(loc, R.id.btnConfirmar);
        assertEquals(Activity.RESULT_OK, shadowOf(loc).getResultCode());
        voltarAoMapa(loc);
        ate("a nova partida", () -> endereco().startsWith("Rua Marechal Hermes, 999"));
    }

    @Test // Parte 3: voltar devolve RESULT_CANCELED e a partida fica (a Main copia a busca mesmo assim)
    public void voltarDoMapaMantemAPartida() {
        LocalizacaoAtualActivity loc = abrirPosicionarNoMapa();
        ate("o endereço do centro", () -> texto(loc, R.id.txtEndereco).startsWith(CASA));
        loc.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(loc).getResultCode());
        voltarAoMapa(loc);
        ate("a partida", () -> endereco().startsWith(CASA));
        assertEquals(CASA + " - Batel, Curitiba - PR", EnderecoObj.getInstanceOrigem().getEndereco());
    }

    @Test // J3 + J13 + J24: abas, toque no endereço (busca com a partida) e tecla voltar (tela inicial)
    public void abasEnderecoEVoltar() {
        abrirMapa(false);
        clicar(main, R.id.locationContent);
        Intent busca = shadowOf(app).getNextStartedActivity();
        assertEquals(BuscarEnderecoActivity.class.getName(), busca.getComponent().getClassName());
        assertSame(EnderecoObj.getInstanceOrigem(), busca.getSerializableExtra(Intent.EXTRA_INTENT));
        int[] abas = {R.id.imgHistorico, R.id.imgConfig, R.id.imgFavoritos};
        Class<?>[] telas = {MinhasCorridasActivity.class, ConfiguracaoActivity.class, MeusTaxistasFavoritosActivity.class};
        for (int i = 0; i < abas.length; i++) {
            clicar(main, abas[i]);
            assertEquals(telas[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
