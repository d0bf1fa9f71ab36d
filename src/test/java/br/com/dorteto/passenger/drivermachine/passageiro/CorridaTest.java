package br.com.dorteto.passenger.drivermachine.passageiro;

import android.content.ComponentName;
import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.TesteBase;
import br.com.dorteto.passenger.drivermachine.obj.GCM.Polling.FactoryPollingService;
import br.com.dorteto.passenger.drivermachine.obj.GCM.SolicitacaoPollingService;
import br.com.dorteto.passenger.drivermachine.obj.json.AgendarTaxiObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.SolicitacaoSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.telas.EnderecoObj;
import br.com.dorteto.passenger.drivermachine.servico.AgendarTaxiService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Acompanhar e cancelar a corrida (issue 12): o servidor substituto move o status pelo lado do taxista. */
public class CorridaTest extends TesteBase {

    private SolicitacaoPollingService polling;
    private MainPassageiroActivity main;

    @After
    public void pararPolling() {
        if (polling != null) polling.stopService();
    }

    /** Pede a corrida como a ChamarTaxiActivity (AgendarTaxiService + SolicitacaoSetupObj) e abre o mapa, que a recupera (J8). */
    private void pedirEAbrirMapa() {
        long t0=System.currentTimeMillis(); entrar(); System.err.println("T entrar "+(System.currentTimeMillis()-t0));
        polling = Robolectric.buildService(SolicitacaoPollingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SolicitacaoPollingService.class),
                new ComponentName(app, SolicitacaoPollingService.class), polling.onBind(null));
        EnderecoObj origem = new EnderecoObj();
        origem.setLat(LAT); origem.setLng(LNG); origem.setLogradouro("Rua XV de Novembro"); origem.setNumero("100");
        AgendarTaxiObj.DadosSolicitacao s = new AgendarTaxiObj.DadosSolicitacao();
        s.setCliente_id(ClienteSetupObj.carregar(app).getClienteID());
        s.preencherEnderecos(origem, null);
        AgendarTaxiObj pedido = new AgendarTaxiObj();
        pedido.setUser_id("gcm-teste");
        pedido.setSolicitacao(s);
        final AgendarTaxiObj[] r = new AgendarTaxiObj[1];
        new AgendarTaxiService(app, (msg, resp) -> r[0] = (AgendarTaxiObj) resp).enviar(pedido);
        esperar("a corrida", () -> r[0] != null);
        SolicitacaoSetupObj.carregar(app).iniciarSolicitacao(app, r[0].getResponse(), origem, null);
        System.err.println("T pedido "+(System.currentTimeMillis()-t0)); main = abrir(MainPassageiroActivity.class); System.err.println("T abrir "+(System.currentTimeMillis()-t0));
        avancar(1300);
        esperar("a corrida ativa", () -> "AA".equals(status())); System.err.println("T ativa "+(System.currentTimeMillis()-t0));
    }

    private String status() {
        return SolicitacaoSetupObj.carregar(app).getSolicitacao().getStatusSolicitacao().getStatus();
    }

    /** Um ciclo do polling (o que o laço do serviço roda a cada 10 s). */
    private void ciclo(String esperado) {
        FactoryPollingService.getInstance().getService(polling).execute();
        esperar("o status " + esperado, () -> esperado.equals(status()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void mapaRecuperaCorridaAguardandoEMostraTaxistasChamados() {
        pedirEAbrirMapa();
        assertEquals("Procurando um táxi perto de você.", texto(main, R.id.txtRegistroCorridaHeader));
    }

    @Test
    public void aceiteMostraCarroDoTaxistaEAndamentoMudaCabecalho() {
        pedirEAbrirMapa();
        servidor.aceitarCorrida("101");
        ciclo("A");
        esperar("o carro", () -> texto(main, R.id.txtPlaca).contains("AYX3F21"));
        assertEquals("Seu táxi está a caminho.", texto(main, R.id.txtRegistroCorridaHeader));
        servidor.iniciarCorrida();
        ciclo("E");
        assertEquals("Corrida em andamento. Boa viagem!", texto(main, R.id.txtRegistroCorridaHeader));
    }
}
