/*
 * Checks the past-rides history and its details screen. historico opens MinhasCorridasActivity and
 * waits for a given number of rows in the RecyclerView kept in lista, which the click tests then
 * use. Rows come newest first under month headings; a cancelled ride only shows a toast, while a
 * finished one opens MinhasCorridasDetalhesActivity with the ride in EXTRA_INTENT. Detail screens
 * are also fed hand-built CorridaFinalizadaJson objects to reach the discount, coupon,
 * missing-value and favourite-star cases, and star taps are checked against the server's saved
 * addresses.
 */
package br.com.dorteto.passenger.drivermachine.passageiro;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.TesteBase;
import br.com.dorteto.passenger.drivermachine.obj.json.HistoricoCorridasFinalizadasObj.CorridaFinalizadaJson;
import br.com.dorteto.passenger.drivermachine.obj.json.TratarPassageiroObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.servico.TratarPassageiroService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Histórico de corridas e detalhes de uma corrida passada (o servidor semeia 4001 finalizada e 4002 cancelada). */
public class HistoricoTest extends TesteBase {

    private RecyclerView lista;

    private MinhasCorridasActivity historico(int linhas) {
        MinhasCorridasActivity tela = abrir(MinhasCorridasActivity.class);
        lista = tela.findViewById(R.id.recyclerViewHistorico);
        // Counts laid-out children, so with linhas = 0 it can return before loading ends; callers
        // passing 0 then wait separately for the dialog or message.
        esperar("o histórico", () -> lista.getChildCount() == linhas);
        return tela;
    }

    @Test
    public void listaCorridasComMesStatusEValor() {
        entrar();
        MinhasCorridasActivity tela = historico(2);
        assertEquals(Arrays.asList("Abril de 2024", "Origem", "Rua XV de Novembro, 1299", "Destino", "Avenida Sete de Setembro, 2775",
                "Data", "02/04/2024 19:40", "Status", "Cancelada"), textosVisiveis(lista.getChildAt(0)));
        // Only the finished ride has the Valor final pair, formatted as R$ 18,40.
        assertEquals(Arrays.asList("Março de 2024", "Origem", "Rua Comendador Araújo, 143", "Destino", "Rua Marechal Hermes, 999",
                "Data", "12/03/2024 08:15", "Status", "Finalizada", "Valor final", "R$ 18,40"), textosVisiveis(lista.getChildAt(1)));
        // The request is made with the logged-in client id, 2001.
        assertEquals("2001", servidor.getUltimaRequisicao("solicitacao/historicoFinalizadas").get("cliente_id"));
        assertEquals(View.GONE, tela.findViewById(R.id.txtMensagem).getVisibility());
    }

    @Test // sem login o servidor recusa e o aviso mostra o texto dele; um passageiro novo vê a mensagem de histórico vazio
    public void recusaDoServidorEHistoricoVazio() {
        // Without entrar there is no logged-in client, so the server's refusal text is awaited
        // after historico returns.
        historico(0);
        esperar("o aviso", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Passageiro não encontrado. Faça o login novamente.", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        TratarPassageiroObj novo = new TratarPassageiroObj();
        novo.setOp("cadastro"); novo.setNome_razao("Bia"); novo.setEmail("bia@exemplo.com.br"); novo.setSenha("x1");
        TratarPassageiroObj[] r = new TratarPassageiroObj[1];
        // Registers a new passenger through TratarPassageiroService and stores the returned client
        // id, so the next history request runs as a client with no rides.
        new TratarPassageiroService(app, (m, o) -> r[0] = (TratarPassageiroObj) o).enviar(novo);
        esperar("o cadastro", () -> r[0] != null);
        ClienteSetupObj.carregar(app).setClienteID(r[0].getResponse().getCliente_id());
        MinhasCorridasActivity tela = historico(0);
        esperar("a mensagem", () -> tela.findViewById(R.id.txtMensagem).getVisibility() == View.VISIBLE);
    }

    @Test
    public void canceladaMostraAvisoEFinalizadaAbreDetalhes() {
        entrar();
        historico(2);
        lista.getChildAt(0).performClick();
        assertEquals(app.getString(R.string.solicitacao_nao_aceita_taxista), ShadowToast.getTextOfLatestToast());
        // The cancelled row shows the not-accepted toast and starts no activity.
        assertNull(shadowOf(app).peekNextStartedActivity());
        lista.getChildAt(1).performClick();
        Intent it = shadowOf(app).peekNextStartedActivity();
        // The finished row passes ride 4001 as a serializable extra, which seguir then opens.
        assertEquals("4001", ((CorridaFinalizadaJson) it.getSerializableExtra(Intent.EXTRA_INTENT)).getId());
        MinhasCorridasDetalhesActivity det = seguir(MinhasCorridasDetalhesActivity.class);
        assertTrue(textosVisiveis(det.getWindow().getDecorView()).containsAll(Arrays.asList("Rua Comendador Araújo, 143", "Rua Marechal Hermes, 999",
                "Finalizada", "R$ 18,40", "Dinheiro")));
    }

    @Test // sem valor final a linha some; desconto e cupom aparecem; sem destino ou cidade desconhecida nada é gravado
    public void detalhesComDescontoECupomSemValor() {
        entrar();
        // Has no destination and no final value, payment type A and a start city without an id,
        // which the assertions below rely on.
        CorridaFinalizadaJson c = new Gson().fromJson("{id:'9',status_solicitacao:'F',endereco_partida:'Rua Nova, 1',lat_partida:-25.44,lng_partida:-49.25,"
                + "tipo_pagamento:'A',valor_desconto:2.5,valor_cupom:3,codigo_cupom:'PROMO10',cidadePartida:{nome_cidade:'Atlantis',uf:{sigla:'PR',nome:'Paraná'}}}",
                CorridaFinalizadaJson.class);
        MinhasCorridasDetalhesActivity det = abrir(MinhasCorridasDetalhesActivity.class,
                new Intent(app, MinhasCorridasDetalhesActivity.class).putExtra(Intent.EXTRA_INTENT, c));
        // Without a final value the row is hidden; type A reads Cartão pelo app, and the coupon
        // shows its value followed by its code.
        assertEquals(View.GONE, det.findViewById(R.id.layValorFinal).getVisibility());
        assertEquals("Cartão pelo app", texto(det, R.id.txtTipoPagamento));
        assertEquals("R$ 2,50", texto(det, R.id.txtDesconto));
        assertEquals("R$ 3,00 PROMO10", texto(det, R.id.txtCupom));
        clicar(det, R.id.imgEstrelaDestino);
        clicar(det, R.id.imgEstrelaOrigem);
        // Waits 1.5 s of wall-clock time, then requires that neither star tap sent endereco/tratar
        // and that the origin star is still enabled.
        long fim = System.currentTimeMillis() + 1500;
        esperar("um tempo", () -> System.currentTimeMillis() > fim);
        assertNull(servidor.getUltimaRequisicao("endereco/tratar"));
        assertTrue(det.findViewById(R.id.imgEstrelaOrigem).isEnabled());
    }

    @Test // a origem já é o favorito Casa; a estrela do destino grava o endereço do destino (CEP, complemento e cidade) no servidor
    public void estrelaDoDestinoGravaFavorito() {
        entrar();
        historico(2);
        lista.getChildAt(1).performClick();
        MinhasCorridasDetalhesActivity det = seguir(MinhasCorridasDetalhesActivity.class);
        // The origin star starts disabled because the origin already matches the Casa favourite.
        assertFalse(det.findViewById(R.id.imgEstrelaOrigem).isEnabled());
        clicar(det, R.id.imgEstrelaDestino);
        esperar("a estrela marcada", () -> !det.findViewById(R.id.imgEstrelaDestino).isEnabled());
        JsonObject e = servidor.getEnderecos().get(servidor.getEnderecos().size() - 1).getAsJsonObject();
        // The new record is the last server entry: client, street and city id as saved, with cep
        // and complemento both printed as null.
        assertEquals("2001 Rua Marechal Hermes, 999 4106902 null null", e.get("cliente_id").getAsString() + " " + e.get("endereco").getAsString() + " "
                + e.getAsJsonObject("cidade").get("id").getAsString() + " " + e.get("cep") + " " + e.get("complemento"));
        // corrida que terminou em outra cidade
        CorridaFinalizadaJson c = new Gson().fromJson("{id:'9',status_solicitacao:'F',endereco_partida:'Rua XV de Novembro, 1299',lat_partida:-25.4275,"
                + "lng_partida:-49.2609,endereco_destino:'Avenida Rui Barbosa, 8000',lat_destino:-25.5305,lng_destino:-49.2034,"
                + "cidadePartida:{id:'4106902',nome_cidade:'Curitiba',uf:{sigla:'PR',nome:'Paraná'}},"
                + "cidadeDestino:{id:'4125506',nome_cidade:'São José dos Pinhais',uf:{sigla:'PR',nome:'Paraná'}}}", CorridaFinalizadaJson.class);
        MinhasCorridasDetalhesActivity outra = abrir(MinhasCorridasDetalhesActivity.class,
                new Intent(app, MinhasCorridasDetalhesActivity.class).putExtra(Intent.EXTRA_INTENT, c));
        // The destination star must save the destination city, not the start city, for a ride that
        // ended elsewhere.
        clicar(outra, R.id.imgEstrelaDestino);
        esperar("a estrela marcada", () -> !outra.findViewById(R.id.imgEstrelaDestino).isEnabled());
        e = servidor.getEnderecos().get(servidor.getEnderecos().size() - 1).getAsJsonObject();
        assertEquals("Avenida Rui Barbosa, 8000 São José dos Pinhais", e.get("endereco").getAsString() + " " + e.getAsJsonObject("cidade").get("nome_cidade").getAsString());
    }
}
