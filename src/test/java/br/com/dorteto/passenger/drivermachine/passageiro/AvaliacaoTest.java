/*
 * Drives the post-ride rating screen and the favourite-driver search against the test server,
 * checking both what the screens show and the requests the server received. Ride setup goes
 * through corridaAceita, which accepts the ride for driver "101", and abrirAvaliacao, which can
 * first finish the ride on the server before opening the rating screen. Each test taps hearts, the
 * checkbox and send, then reads back the stored rating and observation and the last
 * "taxista/marcar" request, whose tipo_relacionamento is expected to be "F", "B" or "R" depending
 * on the path.
 */
package br.com.dorteto.passenger.drivermachine.passageiro;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

import java.util.Map;

import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.TesteBase;
import br.com.dorteto.passenger.drivermachine.obj.shared.AvaliacaoSetupObj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Avaliar o taxista ao fim da corrida e meus taxistas favoritos. */
public class AvaliacaoTest extends TesteBase {

    /**
     * Logs in, requests a ride and has the server accept it for driver "101". Returns the ride id
     * so the caller can hand it to the rating screen.
     */
    private String corridaAceita() {
        entrar();
        String id = pedirCorrida();
        servidor.aceitarCorrida("101");
        return id;
    }

    /** A tela de avaliação com os extras que o mapa lhe dá (id da corrida, id do taxista). */
    private AvaliarTaxistaActivity abrirAvaliacao(String corridaId, boolean finalizada) {
        // When finalizada is false the ride stays only accepted. The screen's finalization step is
        // then refused by the server, which recusaDoServidorApareceEATelaFica relies on.
        if (finalizada) servidor.finalizarCorrida(25.0);
        Intent it = new Intent(app, AvaliarTaxistaActivity.class);
        // The ride id travels under Intent.EXTRA_INITIAL_INTENTS and the driver id under
        // Intent.EXTRA_INTENT. The first test asserts the same key on the intent the map starts,
        // so both places must stay in step.
        it.putExtra(Intent.EXTRA_INITIAL_INTENTS, corridaId);
        it.putExtra(Intent.EXTRA_INTENT, "101");
        return abrir(AvaliarTaxistaActivity.class, it);
    }

    /**
     * Full path from the map: the finished ride makes MainPassageiroActivity start the rating
     * screen, 4 hearts plus the checkbox send "F", and the locally saved rating reads 0
     * afterwards.
     */
    @Test
    public void corridaFinalizadaAbreAvaliacaoQueGuardaNotaObservacaoEFavorito() {
        String id = corridaAceita();
        servidor.finalizarCorrida(25.0);
        abrir(MainPassageiroActivity.class);
        // One-slot array so the lambda can keep the matching intent once it is found.
        final Intent[] it = new Intent[1];
        esperar("a avaliação", () -> {
            avancar(100);
            // getNextStartedActivity removes each intent from the queue, so intents for other
            // screens are dropped while polling. The clock advances 100 each round until the
            // rating screen's intent turns up.
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.getComponent().getClassName().equals(AvaliarTaxistaActivity.class.getName())) it[0] = i;
            return it[0] != null;
        });
        assertEquals(id, it[0].getStringExtra(Intent.EXTRA_INITIAL_INTENTS));
        AvaliarTaxistaActivity aval = abrir(AvaliarTaxistaActivity.class, it[0]);
        // Sending before the server accepts the finalization would be refused, so the taps wait
        // for isFinalizacaoAceita.
        esperar("o aceite da finalização", () -> servidor.getCorridaAtual().isFinalizacaoAceita());
        clicar(aval, R.id.imgAvalCoracao4);
        // With 4 hearts, tapping the checkbox label leads to the "F" relationship asserted below.
        clicar(aval, R.id.txtCheckAval);
        ((EditText) aval.findViewById(R.id.edtObservacao)).setText("Muito educado");
        clicar(aval, R.id.btnEnviar);
        // Both conditions are needed: the screen must have finished and the marcar request must
        // have arrived before the server state is read.
        esperar("o fim da avaliação", () -> aval.isFinishing() && servidor.getUltimaRequisicao("taxista/marcar") != null);
        assertEquals(Integer.valueOf(4), servidor.getCorridaAtual().getAvaliacao());
        assertEquals("Muito educado", servidor.getCorridaAtual().getObservacaoAvaliacao());
        Map<String, String> m = servidor.getUltimaRequisicao("taxista/marcar");
        assertEquals("101", m.get("taxista_id"));
        assertEquals("F", m.get("tipo_relacionamento"));
        assertEquals(Integer.valueOf(0), AvaliacaoSetupObj.carregar(app).getNota());
    }

    /** Sem coração o envio é barrado; com 1 coração a caixa vira "bloquear" e bloqueia o taxista. */
    @Test
    public void semNotaNaoEnviaENotaUmBloqueia() {
        // The ride is finished on the server first, so only the client-side checks are in play at
        // the start.
        AvaliarTaxistaActivity aval = abrirAvaliacao(corridaAceita(), true);
        esperar("o aceite da finalização", () -> servidor.getCorridaAtual().isFinalizacaoAceita());
        // With no heart chosen, the send is blocked on the device and only the avaliacaoSemNota
        // message appears.
        clicar(aval, R.id.btnEnviar);
        assertEquals(app.getString(R.string.avaliacaoSemNota), aviso());
        clicar(aval, R.id.imgAvalCoracao1);
        assertEquals(app.getString(R.string.bloquearTaxista), texto(aval, R.id.txtCheckAval));
        // Checking the box after choosing 1 heart yields tipo_relacionamento "B" instead of "F".
        clicar(aval, R.id.imgCheckAval);
        clicar(aval, R.id.btnEnviar);
        esperar("o bloqueio", () -> servidor.getUltimaRequisicao("taxista/marcar") != null);
        assertEquals(Integer.valueOf(1), servidor.getCorridaAtual().getAvaliacao());
        assertEquals("B", servidor.getUltimaRequisicao("taxista/marcar").get("tipo_relacionamento"));
        assertTrue(aval.isFinishing());
    }

    /** Recusa do servidor (corrida ainda não finalizada): a mensagem aparece e a tela fica aberta; o reenvio com outra nota marca por ela. */
    @Test
    public void recusaDoServidorApareceEATelaFica() {
        // The ride is not finished on the server: first the finalization acceptance is refused,
        // then the rating itself.
        AvaliarTaxistaActivity aval = abrirAvaliacao(corridaAceita(), false);
        esperar("a recusa do aceite", () -> "A corrida ainda não foi finalizada.".equals(aviso()));
        clicar(aval, R.id.imgAvalCoracao3);
        clicar(aval, R.id.btnEnviar);
        esperar("a recusa da avaliação", () -> "Só é possível avaliar corridas finalizadas.".equals(aviso()));
        assertFalse(aval.isFinishing());
        // Nothing was stored, so the rating is still null.
        assertNull(servidor.getCorridaAtual().getAvaliacao());
        // Dismisses the refusal, then finishes the ride and retries on the same screen, showing
        // that the screen stays usable after a refusal.
        ok();
        servidor.finalizarCorrida(25.0);
        // The retry uses 1 heart and the checkbox, so the request carries "B".
        clicar(aval, R.id.imgAvalCoracao1);
        clicar(aval, R.id.imgCheckAval);
        clicar(aval, R.id.btnEnviar);
        esperar("o bloqueio", () -> servidor.getUltimaRequisicao("taxista/marcar") != null);
        assertEquals("B", servidor.getUltimaRequisicao("taxista/marcar").get("tipo_relacionamento"));
    }

    /**
     * Searching code "101" fills the card with name and plate. Favouriting and then removing each
     * send a taxista/marcar request, expected as "F" and then "R".
     */
    @Test
    public void meusTaxistasBuscaPeloCodigoEFavoritaOuRemove() {
        entrar();
        MainPassageiroActivity main = abrir(MainPassageiroActivity.class);
        clicar(main, R.id.imgFavoritos);
        MeusTaxistasFavoritosActivity fav = seguir(MeusTaxistasFavoritosActivity.class);
        ((EditText) fav.findViewById(R.id.edtIdTaxista)).setText("101");
        clicar(fav, R.id.btnBuscar);
        esperar("o taxista", () -> fav.findViewById(R.id.layTaxista).getVisibility() == View.VISIBLE);
        assertEquals("João Carlos Pereira", texto(fav, R.id.txtNome));
        assertTrue(texto(fav, R.id.txtVeiculo).contains("AYX3F21"));
        clicar(fav, R.id.btnFavoritar);
        esperar("o favorito", () -> app.getString(R.string.taxistaFavoritado).equals(aviso()));
        assertEquals("F", servidor.getUltimaRequisicao("taxista/marcar").get("tipo_relacionamento"));
        clicar(fav, R.id.btnRemoverMarcacao);
        esperar("a remoção", () -> app.getString(R.string.taxistaMarcacaoRemovida).equals(aviso()));
        assertEquals("R", servidor.getUltimaRequisicao("taxista/marcar").get("tipo_relacionamento"));
    }

    /** Código vazio é barrado no aparelho; código desconhecido mostra a mensagem do servidor e nada para marcar. */
    @Test
    public void codigoVazioOuDesconhecido() {
        entrar();
        MeusTaxistasFavoritosActivity fav = abrir(MeusTaxistasFavoritosActivity.class);
        // An empty code is caught on the device by informeIdTaxista, and no taxista/pesquisa
        // request is made.
        clicar(fav, R.id.btnBuscar);
        assertEquals(app.getString(R.string.informeIdTaxista), aviso());
        assertNull(servidor.getUltimaRequisicao("taxista/pesquisa"));
        ((EditText) fav.findViewById(R.id.edtIdTaxista)).setText("999");
        clicar(fav, R.id.btnBuscar);
        esperar("a recusa", () -> "Taxista não encontrado.".equals(aviso()));
        // The unknown code "999" keeps the driver card hidden.
        assertEquals(View.GONE, fav.findViewById(R.id.layTaxista).getVisibility());
        // With no driver found, tapping favourite sends nothing.
        clicar(fav, R.id.btnFavoritar);
        assertNull(servidor.getUltimaRequisicao("taxista/marcar"));
    }
}
