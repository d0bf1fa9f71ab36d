/*
 * Covers the saved-addresses list in two uses: opened from ConfiguracaoActivity it edits and
 * deletes entries, and opened with a plain intent it returns the tapped address as its result.
 * abrirLista builds the activity and keeps ctl and lista for the helpers, so it (directly or
 * through abrirPelaConfiguracao) must run before linhas or detalhar. The server starts with a
 * single address, 301 named Casa, and after each change the tests compare the server list, the
 * visible rows and EnderecoUtil's local cache.
 */
package br.com.dorteto.passenger.drivermachine.passageiro;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.TesteBase;
import br.com.dorteto.passenger.drivermachine.obj.json.ListaEnderecosObj;
import br.com.dorteto.passenger.drivermachine.util.EnderecoUtil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Meus endereços: aberta pela Configuração (modo configuração, edita/exclui) e como seletor. */
public class EnderecosTest extends TesteBase {

    private static final String RUA = "Rua Doutor Claudino dos Santos, 79";
    private GoogleMap mapa;
    private ActivityController<MeusEnderecosActivity> ctl;
    private ListView lista;

    private MeusEnderecosActivity abrirLista(Intent it) {
        ctl = Robolectric.buildActivity(MeusEnderecosActivity.class, it).setup();
        lista = ctl.get().findViewById(R.id.listaEnderecos);
        // The list is filled later, so this waits until an adapter has been set.
        esperar("a lista", () -> lista.getAdapter() != null);
        return ctl.get();
    }

    private List<String> linhas() {
        // populateItems lays out the rows so that their texts can be read; an address with a
        // nickname shows it before the street, and one without shows only the street.
        shadowOf(lista).populateItems();
        return textosVisiveis(lista);
    }

    private MeusEnderecosDetalhesActivity detalhar(String id) {
        // Clicks the row whose address id matches, then follows the started details screen; an
        // unknown id clicks nothing.
        for (int i = 0; i < lista.getCount(); i++)
            if (((ListaEnderecosObj.EnderecoJson) lista.getItemAtPosition(i)).getId().equals(id)) shadowOf(lista).performItemClick(i);
        return seguir(MeusEnderecosDetalhesActivity.class);
    }

    private MeusEnderecosActivity abrirPelaConfiguracao() {
        clicar(abrir(ConfiguracaoActivity.class), R.id.txtMeusEnderecos);
        // Uses the intent started by the Configuração link unchanged, so the list opens in its
        // configuration mode.
        return abrirLista(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void favoritoDoMapaRenomearEExcluir() {
        entrar();
        MainPassageiroActivity main = abrir(MainPassageiroActivity.class);
        ((SupportMapFragment) main.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> mapa = m);
        esperar("o mapa", () -> mapa != null);
        avancar(2000);
        esperar("a partida", () -> texto(main, R.id.txtSnippet).startsWith(RUA));
        clicar(main, R.id.imgFavoritar);
        esperar("o favorito", () -> servidor.getEnderecos().size() == 2);
        // The new favourite is the second server entry, and its generated id is read back for the
        // later checks.
        String novo = servidor.getEnderecos().get(1).getAsJsonObject().get("id").getAsString();
        abrirPelaConfiguracao();
        assertEquals("[Casa, Rua Comendador Araújo, 143, Apto 52, " + RUA + "]", linhas().toString());
        MeusEnderecosDetalhesActivity d = detalhar(novo);
        assertEquals(RUA, texto(d, R.id.edtEndereco));
        ((EditText) d.findViewById(R.id.edtApelido)).setText("Trabalho");
        clicar(d, R.id.btnSalvar);
        esperar("o salvamento", d::isFinishing);
        // The saved record is matched in the server JSON by its id, client 2001 and new nickname.
        assertTrue(servidor.getEnderecos().toString().contains("\"id\":\"" + novo + "\",\"cliente_id\":\"2001\",\"apelido\":\"Trabalho\""));
        // Pause and resume make the list reload from the server.
        ctl.pause().resume();
        esperar("o novo nome", () -> linhas().contains("Trabalho"));
        MeusEnderecosDetalhesActivity casa = detalhar("301");
        clicar(casa, R.id.btnExcluir);
        assertEquals(app.getString(R.string.excluirEnderecoMessage), aviso());
        ok();
        esperar("a exclusão", casa::isFinishing);
        assertEquals(1, servidor.getEnderecos().size());
        ctl.pause().resume();
        esperar("a lista sem Casa", () -> !linhas().contains("Casa"));
        assertEquals("[Trabalho, " + RUA + "]", linhas().toString());
        // Only the renamed address remains in the local cache.
        ListaEnderecosObj.EnderecoJson[] cache = EnderecoUtil.getMeusEnderecos(app);
        assertEquals(1, cache.length);
        assertEquals("Trabalho", cache[0].getApelido());
    }

    @Test
    public void ruaVaziaRecusadaEListaVaziaAvisa() {
        entrar();
        MeusEnderecosActivity t = abrirPelaConfiguracao();
        MeusEnderecosDetalhesActivity casa = detalhar("301");
        ((EditText) casa.findViewById(R.id.edtEndereco)).setText(" ");
        clicar(casa, R.id.btnSalvar);
        // A blank street is refused with a notice before any endereco/tratar request is made.
        assertEquals(app.getString(R.string.enderecoInvalido), aviso());
        assertNull(servidor.getUltimaRequisicao("endereco/tratar"));
        ok();
        clicar(casa, R.id.btnExcluir);
        ok();
        esperar("a exclusão", casa::isFinishing);
        ctl.pause().resume();
        // Deleting the only address and reloading shows the empty-list notice, and its OK finishes
        // the list screen.
        esperar("o aviso", () -> app.getString(R.string.nenhumEnderecoCadastrado).equals(aviso()));
        ok();
        assertTrue(t.isFinishing());
    }

    @Test
    public void seletorDevolveEnderecoTocado() {
        entrar();
        MeusEnderecosActivity t = abrirLista(new Intent(app, MeusEnderecosActivity.class));
        shadowOf(lista).performItemClick(0);
        // In selector mode, tapping row 0 returns address 301 in EXTRA_INTENT with RESULT_OK,
        // finishes the screen and starts nothing else.
        assertEquals(MeusEnderecosActivity.RESULT_OK, shadowOf(t).getResultCode());
        assertEquals("301", ((ListaEnderecosObj.EnderecoJson) shadowOf(t).getResultIntent().getSerializableExtra(Intent.EXTRA_INTENT)).getId());
        assertTrue(t.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        MeusEnderecosActivity t2 = abrirLista(new Intent(app, MeusEnderecosActivity.class));
        clicar(t2, R.id.btnBackHeader);
        // The back button leaves the selector with RESULT_CANCELED.
        assertEquals(MeusEnderecosActivity.RESULT_CANCELED, shadowOf(t2).getResultCode());
    }
}
