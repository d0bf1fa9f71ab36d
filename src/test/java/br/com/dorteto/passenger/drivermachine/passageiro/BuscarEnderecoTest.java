package br.com.dorteto.passenger.drivermachine.passageiro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.TesteBase;
import br.com.dorteto.passenger.drivermachine.obj.telas.DadosEnderecoObj;
import br.com.dorteto.passenger.drivermachine.obj.telas.EnderecoObj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** BuscarEnderecoActivity (J25-J33), aberta como Main (partida) e ChamarTaxi (destino) a abrem, com o passageiro logado. */
public class BuscarEnderecoTest extends TesteBase {

    private BuscarEnderecoActivity abrirBusca(boolean origem) {
        entrar();
        EnderecoObj o = EnderecoObj.getInstanceOrigem();
        o.setLogradouro("Rua Doutor Claudino dos Santos"); o.setNumero("79"); o.setEndereco("Rua Doutor Claudino dos Santos, 79");
        o.setBairro("São Francisco"); o.setCidade("Curitiba"); o.setUf("PR"); o.setLat(LAT); o.setLng(LNG); o.setFromGPS(true);
        Intent it = new Intent(app, BuscarEnderecoActivity.class);
        it.putExtra(Intent.EXTRA_INTENT, origem ? o : EnderecoObj.getInstanceDestino());
        return abrir(BuscarEnderecoActivity.class, it);
    }

    private View linha(Activity a, String primeira) {
        ViewGroup lista = a.findViewById(R.id.layLista);
        for (int i = 0; i < lista.getChildCount(); i++)
            if (((TextView) lista.getChildAt(i).findViewById(R.id.txtEndereco)).getText().toString().equals(primeira)) return lista.getChildAt(i);
        return null;
    }

    private View esperarLinha(Activity a, String primeira) {
        esperar("a linha " + primeira, () -> linha(a, primeira) != null);
        return linha(a, primeira);
    }

    private String aviso() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : null;
    }

    private void digitar(Activity a, String rua, String numero, String cidade) {
        ((EditText) a.findViewById(R.id.edtLogradouro)).setText(rua);
        ((EditText) a.findViewById(R.id.edtNumero)).setText(numero);
        ((EditText) a.findViewById(R.id.edtBairro)).setText("");
        ((EditText) a.findViewById(R.id.edtCidade)).setText(cidade);
        clicar(a, R.id.btnEscolher);
    }

    @Test // J25
    public void entradaPartidaDestinoESemEndereco() {
        BuscarEnderecoActivity d = abrirBusca(false);
        assertEquals("Endereço de destino", texto(d, R.id.txtHeader));
        assertEquals("Favoritos", texto(d, R.id.tabDireita));
        BuscarEnderecoActivity o = abrir(BuscarEnderecoActivity.class, new Intent(app, BuscarEnderecoActivity.class).putExtra(Intent.EXTRA_INTENT, EnderecoObj.getInstanceOrigem()));
        assertEquals("Endereço de partida", texto(o, R.id.txtHeader));
        assertEquals("Redondezas", texto(o, R.id.tabDireita));
        assertTrue(Robolectric.buildActivity(BuscarEnderecoActivity.class).create().get().isFinishing());
    }

    @Test // J26
    public void recenteEscolhidoViraPartida() {
        BuscarEnderecoActivity a = abrirBusca(true);
        assertTrue(((DadosEnderecoObj) esperarLinha(a, "Rua Comendador Araújo, 143").findViewById(R.id.imgStar).getTag()).isFavorito());
        esperarLinha(a, "Rua XV de Novembro, 1299").performClick();
        esperar("voltar", a::isFinishing);
        EnderecoObj o = EnderecoObj.getInstanceOrigem();
        assertEquals("Rua XV de Novembro", o.getLogradouro());
        assertEquals("1299", o.getNumero());
        assertEquals(-25.4275, o.getLat(), 1e-6);
    }

    @Test // J27
    public void redondezaEscolhidaViraPartida() {
        BuscarEnderecoActivity a = abrirBusca(true);
        clicar(a, R.id.tabDireita);
        assertNull(linha(a, "Casa"));
        esperarLinha(a, "Memorial de Curitiba").performClick();
        esperar("voltar", a::isFinishing);
        EnderecoObj o = EnderecoObj.getInstanceOrigem();
        assertEquals("Memorial de Curitiba", o.getApelido());
        assertEquals(-25.4283, o.getLat(), 1e-6);
    }

    @Test // J28
    public void favoritoEscolhidoViraDestino() {
        BuscarEnderecoActivity a = abrirBusca(false);
        clicar(a, R.id.tabDireita);
        esperarLinha(a, "Casa").performClick();
        esperar("voltar", a::isFinishing);
        EnderecoObj d = EnderecoObj.getInstanceDestino();
        assertEquals("Casa", d.getApelido());
        assertEquals("Rua Comendador Araújo", d.getLogradouro());
        assertEquals(-25.4349, d.getLat(), 1e-6);
    }

    @Test // J29
    public void estrelaFavoritaEDesfavorita() {
        BuscarEnderecoActivity a = abrirBusca(true);
        View estrela = esperarLinha(a, "Rua XV de Novembro, 1299").findViewById(R.id.imgStar);
        estrela.performClick();
        esperar("o favorito gravado", () -> ((DadosEnderecoObj) estrela.getTag()).isFavorito());
        assertEquals(2, servidor.getEnderecos().size());
        assertTrue(servidor.getUltimaRequisicao("endereco/tratar").get("endereco").contains("\"endereco\":\"Rua XV de Novembro, 1299\""));
        estrela.performClick();
        esperar("o favorito excluído", () -> !((DadosEnderecoObj) estrela.getTag()).isFavorito());
        assertEquals(1, servidor.getEnderecos().size());
    }

    @Test // J30
    public void enderecoDigitadoViraPartida() {
        BuscarEnderecoActivity a = abrirBusca(true);
        digitar(a, "Rua Marechal Hermes", "999", "Curitiba");
        esperar("voltar", a::isFinishing);
        EnderecoObj o = EnderecoObj.getInstanceOrigem();
        assertEquals("Rua Marechal Hermes", o.getLogradouro());
        assertEquals("999", o.getNumero());
        assertEquals(-25.4101, o.getLat(), 1e-6);
    }

    @Test // J30: cidade vazia, endereço desconhecido, número não achado
    public void enderecoDigitadoRecusadoOuConfirmado() {
        BuscarEnderecoActivity a = abrirBusca(true);
        digitar(a, "Rua Marechal Hermes", "999", "");
        assertEquals("Endereço inválido.", aviso());
        digitar(a, "Rua que Nao Existe", "10", "Curitiba");
        esperar("o aviso", () -> "Endereço inválido.".equals(aviso()));
        assertFalse(a.isFinishing());
        assertEquals(LAT, EnderecoObj.getInstanceOrigem().getLat(), 1e-9);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).dismiss();
        digitar(a, "Rua Marechal Hermes", "5", "Curitiba");
        esperar("a confirmação", () -> aviso() != null && aviso().startsWith("Não encontramos o número"));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar("voltar", a::isFinishing);
        assertEquals("5", EnderecoObj.getInstanceOrigem().getNumero());
        assertEquals(-25.4101, EnderecoObj.getInstanceOrigem().getLat(), 1e-6);
    }

    @Test // J31
    public void autocompletePreencheOFormulario() {
        BuscarEnderecoActivity a = abrirBusca(true);
        EditText rua = a.findViewById(R.id.edtLogradouro);
        rua.requestFocus();
        rua.setText("Jardim Botânico");
        ListView lista = a.findViewById(R.id.listAutocomplete);
        esperar("as sugestões", () -> { avancar(300); return lista.getAdapter().getCount() > 0; });
        shadowOf(lista).performItemClick(0);
        esperar("o formulário", () -> "690".equals(texto(a, R.id.edtNumero)));
        assertEquals("Rua Engenheiro Ostoja Roguski", texto(a, R.id.edtLogradouro));
        assertEquals("Jardim Botânico", texto(a, R.id.edtBairro));
        assertTrue(a.findViewById(R.id.edtNumero).hasFocus());
    }

    @Test // J32
    public void posicionarNoMapa() {
        BuscarEnderecoActivity a = abrirBusca(true);
        clicar(a, R.id.btnLocalizacao);
        ShadowActivity.IntentForResult pedido = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LocalizacaoAtualActivity.class.getName(), pedido.intent.getComponent().getClassName());
        assertEquals(1, pedido.requestCode);
        LocalizacaoAtualActivity mapa = abrir(LocalizacaoAtualActivity.class, pedido.intent);
        esperar("o endereço do centro", () -> mapa.findViewById(R.id.btnConfirmar).isEnabled());
        clicar(mapa, R.id.btnConfirmar);
        shadowOf(a).receiveResult(pedido.intent, shadowOf(mapa).getResultCode(), null);
        assertTrue(a.isFinishing());
        assertEquals("Rua Doutor Claudino dos Santos", EnderecoObj.getInstanceOrigem().getLogradouro());
        assertFalse(EnderecoObj.getInstanceOrigem().isFromGPS());
    }

    @Test // J33
    public void sairComESemAlteracoes() {
        BuscarEnderecoActivity a = abrirBusca(true);
        ((EditText) a.findViewById(R.id.edtNumero)).setText("80");
        clicar(a, R.id.btnBackHeader);
        assertEquals("As alterações serão descartadas", aviso());
        assertFalse(a.isFinishing());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        avancar(0);
        assertTrue(a.isFinishing());
        assertEquals("79", EnderecoObj.getInstanceOrigem().getNumero());
        BuscarEnderecoActivity b = abrirBusca(true);
        clicar(b, R.id.btnBackHeader);
        assertTrue(b.isFinishing());
    }
}
