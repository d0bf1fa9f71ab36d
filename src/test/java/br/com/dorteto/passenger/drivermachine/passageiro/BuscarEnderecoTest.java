/*
 * Exercises the address search screen as both the departure picker and the destination picker,
 * checking where a chosen address lands in the shared EnderecoObj origin and destination
 * instances. abrirBusca seeds the origin singleton with a fixed GPS address and passes a clone as
 * the extra. Each test then compares the singleton with those seeded values to see whether the
 * screen wrote back. Cases cover the recent, nearby and favourites tabs, starring with and without
 * network, typed addresses checked by the geocoder, autocomplete, picking on the map, and leaving
 * with or without a discard prompt.
 */
package br.com.dorteto.passenger.drivermachine.passageiro;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.TesteBase;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.telas.DadosEnderecoObj;
import br.com.dorteto.passenger.drivermachine.obj.telas.EnderecoObj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** BuscarEnderecoActivity aberta como Main (partida) e ChamarTaxi (destino) a abrem. */
public class BuscarEnderecoTest extends TesteBase {

    /**
     * The origin singleton is read again after each action because the screen writes the chosen
     * address into it.
     */
    private static EnderecoObj org() {
        return EnderecoObj.getInstanceOrigem();
    }

    /**
     * Logs in only when not already logged in, since entrada opens the screen twice in one test.
     */
    private BuscarEnderecoActivity abrirBusca(boolean origem) {
        if (!ClienteSetupObj.carregar(app).getLogado()) entrar();
        EnderecoObj o = org();
        // Seeds the origin with a known address at LAT/LNG, marked as from GPS. digitadoRecusado
        // and sair assert that these values survive a refused or discarded edit.
        o.setLogradouro("Rua Doutor Claudino dos Santos"); o.setNumero("79"); o.setEndereco("Rua Doutor Claudino dos Santos, 79");
        o.setBairro("São Francisco"); o.setCidade("Curitiba"); o.setUf("PR"); o.setLat(LAT); o.setLng(LNG); o.setFromGPS(true);
        // The screen receives a separate object, so its choice reaches the test only through the
        // singletons.
        return abrir(BuscarEnderecoActivity.class, new Intent(app, BuscarEnderecoActivity.class)
                .putExtra(Intent.EXTRA_INTENT, (origem ? o : EnderecoObj.getInstanceDestino()).clone())); // cópia, como entre processos
    }

    /**
     * Each row's star image carries its DadosEnderecoObj as the view tag, and that object's
     * favourite flag is the row's starred state.
     */
    private boolean favorito(View linha) {
        return ((DadosEnderecoObj) linha.findViewById(R.id.imgStar).getTag()).isFavorito();
    }

    private void campo(Activity a, int id, String v) {
        ((EditText) a.findViewById(id)).setText(v);
    }

    /**
     * The neighbourhood is cleared so it must come back from the geocoder, as digitadoViraPartida
     * expects Centro Cívico.
     */
    private void digitar(Activity a, String rua, String numero, String cidade) {
        campo(a, R.id.edtLogradouro, rua); campo(a, R.id.edtNumero, numero); campo(a, R.id.edtBairro, ""); campo(a, R.id.edtCidade, cidade);
        clicar(a, R.id.btnEscolher);
    }

    @Test // cabeçalho e abas por tipo; sem endereço a tela fecha
    public void entrada() {
        BuscarEnderecoActivity d = abrirBusca(false), o = abrirBusca(true);
        assertEquals("Endereço de destino|Favoritos", texto(d, R.id.txtHeader) + "|" + texto(d, R.id.tabDireita));
        assertEquals("Endereço de partida|Redondezas", texto(o, R.id.txtHeader) + "|" + texto(o, R.id.tabDireita));
        // Started without an address extra, the screen is already finishing after create().
        assertTrue(Robolectric.buildActivity(BuscarEnderecoActivity.class).create().get().isFinishing());
    }

    @Test
    public void recenteViraPartida() {
        BuscarEnderecoActivity a = abrirBusca(true);
        // The recent tab of the origin screen already shows a starred entry, read from its star
        // tag.
        assertTrue(favorito(linha(a, "Rua Comendador Araújo, 143")));
        // Tapping a row selects it at once: the screen closes and the origin takes the row's
        // street, number, neighbourhood and latitude.
        linha(a, "Rua XV de Novembro, 1299").performClick();
        assertTrue(a.isFinishing());
        EnderecoObj o = org();
        assertEquals("Rua XV de Novembro|1299|Centro", o.getLogradouro() + "|" + o.getNumero() + "|" + o.getBairro());
        assertEquals(-25.4275, o.getLat(), 1e-6);
    }

    @Test // favoritos a 400 m (Casa fica a ~900 m) + lugares a 200 m
    public void redondezaViraPartida() {
        BuscarEnderecoActivity a = abrirBusca(true);
        clicar(a, R.id.tabDireita);
        linha(a, "Memorial de Curitiba").performClick();
        // Casa, about 900 m away, does not appear in the nearby tab.
        assertNull(achar(a, "Casa"));
        // Choosing a nearby place finishes asynchronously, unlike a recent row, so the test waits.
        esperar("voltar", a::isFinishing);
        assertEquals("Memorial de Curitiba", org().getApelido());
        assertEquals(-25.4283, org().getLat(), 1e-6);
    }

    @Test
    public void favoritoViraDestino() {
        BuscarEnderecoActivity a = abrirBusca(false);
        clicar(a, R.id.tabDireita);
        linha(a, "Casa").performClick();
        assertTrue(a.isFinishing());
        EnderecoObj d = EnderecoObj.getInstanceDestino();
        assertEquals("Casa|Rua Comendador Araújo|143", d.getApelido() + "|" + d.getLogradouro() + "|" + d.getNumero());
        assertEquals(-25.4349, d.getLat(), 1e-6);
    }

    @Test // sem internet avisa; um lugar das redondezas (sem bairro) passa antes pelo geocode; grava e exclui
    public void estrela() {
        BuscarEnderecoActivity a = abrirBusca(true);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo rede = cm.getActiveNetworkInfo();
        // Network is cut by clearing the active NetworkInfo and later restored from the saved
        // value, so the rest of the test runs online.
        shadowOf(cm).setActiveNetworkInfo(null);
        linha(a, "Rua XV de Novembro, 1299").findViewById(R.id.imgStar).performClick();
        esperar("o aviso", () -> "Sem conexão com a internet.".equals(aviso()));
        shadowOf(cm).setActiveNetworkInfo(rede);
        clicar(a, R.id.tabDireita);
        View m = linha(a, "Memorial de Curitiba");
        m.findViewById(R.id.imgStar).performClick();
        // A nearby place has no neighbourhood, so it goes through endereco/tratar before being
        // stored. The request must carry the nickname and São Francisco as the neighbourhood.
        esperar("o favorito gravado", () -> favorito(m));
        String enviado = servidor.getUltimaRequisicao("endereco/tratar").get("endereco");
        assertTrue(enviado, enviado.contains("\"apelido\":\"Memorial de Curitiba\"") && enviado.contains("\"bairro\":\"São Francisco\""));
        clicar(a, R.id.tabEsquerda);
        View l = linha(a, "Rua XV de Novembro, 1299");
        l.findViewById(R.id.imgStar).performClick();
        // The server count goes from 2 (Casa and the Memorial) to 3 when the recent address is
        // starred, and back to 2 when the same star is tapped again.
        esperar("o favorito gravado", () -> favorito(l) && servidor.getEnderecos().size() == 3);
        l.findViewById(R.id.imgStar).performClick();
        esperar("o favorito excluído", () -> !favorito(l) && servidor.getEnderecos().size() == 2);
    }

    @Test
    public void digitadoViraPartida() {
        BuscarEnderecoActivity a = abrirBusca(true);
        // The typed address is resolved by the geocoder: the neighbourhood Centro Cívico and the
        // latitude come from its answer, not from the form.
        digitar(a, "Rua Marechal Hermes", "999", "Curitiba");
        esperar("voltar", a::isFinishing);
        EnderecoObj o = org();
        assertEquals("Rua Marechal Hermes|999|Centro Cívico", o.getLogradouro() + "|" + o.getNumero() + "|" + o.getBairro());
        assertEquals(-25.4101, o.getLat(), 1e-6);
    }

    @Test // cidade vazia e endereço desconhecido recusados
    public void digitadoRecusado() {
        BuscarEnderecoActivity a = abrirBusca(true);
        // An empty city is refused on the device, so the message is there without waiting. An
        // unknown street is refused only after the server round trip.
        digitar(a, "Rua Marechal Hermes", "999", "");
        assertEquals("Endereço inválido.", aviso());
        ok();
        digitar(a, "Rua que Nao Existe", "10", "Curitiba");
        esperar("o aviso", () -> "Endereço inválido.".equals(aviso()));
        ok();
        // Both refusals leave the origin at the seeded street.
        assertEquals("Rua Doutor Claudino dos Santos", org().getLogradouro());
    }

    @Test // rua conhecida com número que o geocode não tem: pede confirmação e fica o digitado, na posição da rua
    public void numeroNaoEncontradoPedeConfirmacao() {
        BuscarEnderecoActivity a = abrirBusca(true);
        digitar(a, "Rua João Gava", "500", "Curitiba");
        // A known street with an unknown number raises a confirmation that keeps the screen open.
        // After ok(), the typed number 500 is kept with the street's latitude -25.3849.
        esperar("a confirmação", () -> aviso() != null && aviso().startsWith("Não encontramos o número"));
        assertFalse(a.isFinishing());
        ok();
        assertTrue(a.isFinishing());
        assertEquals("Rua João Gava|500", org().getLogradouro() + "|" + org().getNumero());
        assertEquals(-25.3849, org().getLat(), 1e-6);
    }

    @Test // com a configuração ligada lista lugares (o texto vai inteiro; sugestão sem secondary_text) e o escolhido preenche o formulário; desligada não há lista
    public void autocomplete() {
        BuscarEnderecoActivity a = abrirBusca(true);
        EditText rua = a.findViewById(R.id.edtLogradouro);
        rua.requestFocus();
        ListView lista = a.findViewById(R.id.listAutocomplete);
        rua.setText("Pães & Doces");
        // Each poll advances the clock 300 so that delayed suggestion work can run. The whole
        // text, including the ampersand and accents, must reach the autocomplete request as input.
        esperar("a sugestão", () -> { avancar(300); return lista.getAdapter().getCount() > 0; });
        assertEquals("Pães & Doces", servidor.getUltimaRequisicao("google/maps/api/place/autocomplete/json").get("input"));
        assertEquals("Pães & Doces Santa Felicidade", lista.getAdapter().getItem(0).toString());
        rua.setText("Jardim Botânico");
        esperar("as sugestões", () -> { avancar(300); return lista.getAdapter().getItem(0).toString().startsWith("Jardim Botânico"); });
        // Picking a suggestion fills the form. The place name becomes the nickname and the
        // latitude becomes -25.4419.
        shadowOf(lista).performItemClick(0);
        esperar("o formulário", () -> "690".equals(texto(a, R.id.edtNumero)));
        assertEquals("Rua Engenheiro Ostoja Roguski|Jardim Botânico", texto(a, R.id.edtLogradouro) + "|" + texto(a, R.id.edtBairro));
        clicar(a, R.id.btnEscolher);
        assertTrue(a.isFinishing());
        assertEquals("Jardim Botânico de Curitiba", org().getApelido());
        assertEquals(-25.4419, org().getLat(), 1e-6);
        ClienteSetupObj c = ClienteSetupObj.carregar(app);
        // With habilita_auto_complete_app turned off and saved, a new screen built from the same
        // intent sets no adapter on the suggestion list.
        c.setHabilita_auto_complete_app(false);
        c.salvar(app);
        assertNull(((ListView) abrir(BuscarEnderecoActivity.class, a.getIntent()).findViewById(R.id.listAutocomplete)).getAdapter());
    }

    @Test // o endereço do centro do mapa volta pela requisição 1 (voltar do mapa não muda nada)
    public void posicionarNoMapa() {
        BuscarEnderecoActivity a = abrirBusca(true);
        // The first pass leaves the map with back and the second confirms. Only the confirming
        // pass may close the search screen and change the origin street.
        for (boolean confirmar : new boolean[] {false, true}) {
            clicar(a, R.id.btnLocalizacao);
            // The map screen is started for result with request code 1.
            ShadowActivity.IntentForResult pedido = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(1, pedido.requestCode);
            LocalizacaoAtualActivity mapa = abrir(LocalizacaoAtualActivity.class, pedido.intent);
            ((SupportMapFragment) mapa.getFragmentManager().findFragmentById(R.id.map))
                    .getMapAsync(m -> m.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-25.4101, -49.2670), 17)));
            // Confirm becomes enabled only after the address of the camera centre has been
            // resolved.
            esperar("o endereço do centro", () -> mapa.findViewById(R.id.btnConfirmar).isEnabled());
            if (confirmar) clicar(mapa, R.id.btnConfirmar); else mapa.onBackPressed();
            // Robolectric does not pass results between activities, so the map's result code is
            // delivered to the search screen by hand.
            shadowOf(a).receiveResult(pedido.intent, shadowOf(mapa).getResultCode(), null);
            assertEquals(confirmar, a.isFinishing());
            assertEquals(confirmar ? "Rua Marechal Hermes" : "Rua Doutor Claudino dos Santos", org().getLogradouro());
        }
        // After the confirmed pass, the origin latitude equals the camera target -25.4101.
        assertEquals(-25.4101, org().getLat(), 1e-6);
    }

    @Test // Voltar do cabeçalho confirma o descarte se algo mudou; a tecla voltar sai direto
    public void sair() {
        BuscarEnderecoActivity a = abrirBusca(true);
        // Any edit, here changing the number from 79 to 80, makes the header back button ask
        // before discarding. After ok(), the origin number is still 79.
        campo(a, R.id.edtNumero, "80");
        clicar(a, R.id.btnBackHeader);
        assertEquals("As alterações serão descartadas", aviso());
        assertFalse(a.isFinishing());
        ok();
        assertTrue(a.isFinishing());
        assertEquals("79", org().getNumero());
        BuscarEnderecoActivity b = abrirBusca(true);
        campo(b, R.id.edtNumero, "80");
        // The hardware back key closes the screen without a prompt, even with an edit pending.
        b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(b.isFinishing());
        assertNull(aviso());
        BuscarEnderecoActivity c = abrirBusca(true);
        // With no edit, the header back button closes the screen directly.
        clicar(c, R.id.btnBackHeader);
        assertTrue(c.isFinishing());
    }
}
