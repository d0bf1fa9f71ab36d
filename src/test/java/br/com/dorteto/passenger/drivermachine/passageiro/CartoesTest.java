/*
 * Covers the saved-cards screen opened from settings, adding cards through CartaoActivity, making
 * one card the main card, removing one, and the selection mode used when paying. ctl is kept so
 * the list can be paused and resumed after each add, which is when new rows appear. preencher
 * fills the five card fields from two parallel arrays and taps save. linhas flattens the visible
 * texts of the list, two per card, so the expected content can be compared as one string.
 */
package br.com.dorteto.passenger.drivermachine.passageiro;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.TesteBase;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteCartoesObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.FormaPagamentoSetupObj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Meus cartões: aberta pela Configuração e, em modo seleção, pelo pedido; CartaoActivity adiciona. */
public class CartoesTest extends TesteBase {

    /**
     * Controller of the list screen, kept so tests can pause and resume it.
     */
    private ActivityController<MeusCartoesActivity> ctl;

    private MeusCartoesActivity abrirCartoes() {
        entrar();
        clicar(abrir(ConfiguracaoActivity.class), R.id.txtMeusCartoes);
        // The intent that the settings screen started is built into a full lifecycle with setup().
        ctl = Robolectric.buildActivity(MeusCartoesActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return ctl.get();
    }

    private CartaoActivity preencher(CartaoActivity c, String numero, String mes) {
        // Values line up by index with ids. The holder, year 2031 and code 123 are fixed; only the
        // number and month vary.
        String[] v = {numero, "Ana Paula", mes, "2031", "123"};
        int[] ids = {R.id.edtNumeroCartao, R.id.edtNomePortador, R.id.edtMesExpiracao, R.id.edtAnoExpiracao, R.id.edtCodigoSeguranca};
        for (int i = 0; i < ids.length; i++) ((EditText) c.findViewById(ids[i])).setText(v[i]);
        clicar(c, R.id.btnSalvar);
        return c;
    }

    private View linha(MeusCartoesActivity t, int i) { return ((ViewGroup) t.findViewById(R.id.layCartoes)).getChildAt(i); }

    private String linhas(MeusCartoesActivity t) { return textosVisiveis(t.findViewById(R.id.layCartoes)).toString(); }

    @Test
    public void adicionarDoisDefinirPrincipalERemover() {
        MeusCartoesActivity t = abrirCartoes();
        // The list starts with one card, the main Visa 4242.
        assertEquals("[Visa **** **** **** 4242, Cartão principal / ANA P FERREIRA]", linhas(t));
        for (String numero : new String[] {"5555 5555 5555 4444", "4012 8888 8888 1881"}) {
            clicar(t, R.id.btnAdicionarCartao);
            CartaoActivity c = preencher(seguir(CartaoActivity.class), numero, "12");
            esperar("o cadastro", () -> app.getString(R.string.cartaoCriadoOk).equals(aviso()));
            ok();
            assertTrue(c.isFinishing());
            // Resuming the list after CartaoActivity finishes is what makes the new card show up.
            ctl.pause().resume();
        }
        assertEquals("[Visa **** **** **** 4242, Cartão principal / ANA P FERREIRA, Mastercard **** **** **** 4444, ANA PAULA, "
                + "Visa **** **** **** 1881, ANA PAULA]", linhas(t));
        // After the two adds, row 2 is the Visa 1881. Tapping it asks whether to make it main, and
        // after ok() the server holds it with principal 1.
        linha(t, 2).performClick();
        assertEquals(app.getString(R.string.definirCartaoPrincipalMessage), aviso());
        ok();
        esperar("o principal", () -> linhas(t).contains("1881, Cartão principal / ANA PAULA"));
        assertTrue(servidor.getCartoes().toString().contains("\"ultimos_digitos\":\"1881\",\"nome_portador\":\"ANA PAULA\",\"operadora\":\"Visa\",\"principal\":1"));
        // Row 1 is the Mastercard 4444. Its bin asks for confirmation, and after ok() the card
        // leaves both the list and the server, leaving 2 cards.
        linha(t, 1).findViewById(R.id.layLixeiraCartao).performClick();
        assertEquals(app.getString(R.string.removerCartaoMessage), aviso());
        ok();
        esperar("a remoção", () -> app.getString(R.string.removerCartaoOk).equals(aviso()));
        assertFalse(linhas(t).contains("4444"));
        assertEquals(2, servidor.getCartoes().size());
        assertFalse(servidor.getCartoes().toString().contains("4444"));
    }

    /** Campo vazio e dados inválidos não saem do aparelho; a recusa do servidor e a falta de rede aparecem. */
    @Test
    public void cartaoInvalidoRecusadoESemInternet() {
        MeusCartoesActivity t = abrirCartoes();
        clicar(t, R.id.btnAdicionarCartao);
        // An empty number and month 13 are caught on the device, so no cartao/cadastrar20 request
        // is made. The number ending 4445 is refused by the server, the form stays open and one
        // card remains locally.
        CartaoActivity c = preencher(seguir(CartaoActivity.class), "", "12");
        assertEquals(app.getString(R.string.camposObrigatorios), aviso());
        ok();
        preencher(c, "5555555555554444", "13");
        assertEquals(app.getString(R.string.cartaoDadosInvalidos), aviso());
        ok();
        assertNull(servidor.getUltimaRequisicao("cartao/cadastrar20"));
        preencher(c, "5555555555554445", "12");
        esperar("a recusa", () -> "Número do cartão inválido.".equals(aviso()));
        assertFalse(c.isFinishing());
        assertEquals(1, ClienteCartoesObj.getInstance().getCartoes().length);
        // With no network, confirming a new main card shows internetNOK and sends no
        // definirPrincipal request.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        linha(t, 0).performClick();
        ok();
        assertEquals(app.getString(R.string.internetNOK), aviso());
        assertNull(servidor.getUltimaRequisicao("cartao/definirPrincipal"));
    }

    @Test
    public void selecaoDevolveCartaoTocado() {
        entrar();
        // Adds a second, non-main card with id 9 locally so the selection screen has two rows.
        ClienteCartoesObj.CartaoObj outro = new ClienteCartoesObj.CartaoObj();
        outro.setId("9");
        outro.setUltimos_digitos("4444");
        outro.setPrincipal(false);
        ClienteCartoesObj.getInstance().addCartao(outro);
        MeusCartoesActivity t = abrir(MeusCartoesActivity.class,
                new Intent(app, MeusCartoesActivity.class).putExtra(MeusCartoesActivity.EXTRA_SELECIONAR_CARTAO, true));
        // Selection mode hides the bin on the rows. Tapping row 1 returns RESULT_OK and saves that
        // card as the payment card.
        assertEquals(View.GONE, linha(t, 1).findViewById(R.id.layLixeiraCartao).getVisibility());
        linha(t, 1).performClick();
        assertEquals(MeusCartoesActivity.RESULT_OK, shadowOf(t).getResultCode());
        assertTrue(t.isFinishing());
        assertEquals("9", FormaPagamentoSetupObj.carregar(app).getCartao().getId());
    }
}
