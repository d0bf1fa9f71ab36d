package br.com.dorteto.passenger.drivermachine.passageiro;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import android.content.ComponentName;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.TesteBase;
import br.com.dorteto.passenger.drivermachine.obj.GCM.Polling.FactoryPollingService;
import br.com.dorteto.passenger.drivermachine.obj.GCM.SolicitacaoPollingService;
import br.com.dorteto.passenger.drivermachine.obj.shared.SolicitacaoSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.telas.EnderecoObj;
import br.com.dorteto.passenger.drivermachine.util.Util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ChamarTaxiTest extends TesteBase {

    private ActivityController<MainPassageiroActivity> mainCtl;
    private ActivityController<ChamarTaxiActivity> chamarCtl;

    private <T extends Activity> ActivityController<T> seguirCtl(Class<T> tela) {
        Intent it = shadowOf(app).getNextStartedActivity();
        assertNotNull("nenhuma tela foi aberta", it);
        assertEquals(tela.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(tela, it).setup();
    }

    private ChamarTaxiActivity abrirChamarTaxi() {
        entrar();
        mainCtl = Robolectric.buildActivity(MainPassageiroActivity.class).setup();
        MainPassageiroActivity main = mainCtl.get();
        avancar(1300);
        esperar("a partida", () -> !Util.ehVazio(EnderecoObj.getInstanceOrigem().getEndereco()));
        System.out.println("MAIN " + textosVisiveis(main.getWindow().getDecorView()));
        clicar(main, R.id.imgMainBotao);
        mainCtl.pause().stop();
        chamarCtl = seguirCtl(ChamarTaxiActivity.class);
        return chamarCtl.get();
    }

    private void escolherDestinoCasa() {
        ChamarTaxiActivity chamar = chamarCtl.get();
        clicar(chamar, R.id.layDestino);
        chamarCtl.pause();
        BuscarEnderecoActivity busca = seguirCtl(BuscarEnderecoActivity.class).get();
        clicar(busca, R.id.tabDireita);
        System.out.println("BUSCA " + textosVisiveis(busca.getWindow().getDecorView()));
        ((ViewGroup) busca.findViewById(R.id.layLista)).getChildAt(0).performClick();
        esperar("a volta da busca", busca::isFinishing);
        chamarCtl.resume();
    }

    @Test
    public void pedirCorrida() {
        ChamarTaxiActivity chamar = abrirChamarTaxi();
        System.out.println("CHAMAR " + textosVisiveis(chamar.getWindow().getDecorView()));
        escolherDestinoCasa();
        System.out.println("CHAMAR2 " + textosVisiveis(chamar.getWindow().getDecorView()));
        clicar(chamar, R.id.btnContinuar);
        ShadowActivity.IntentForResult ifr = shadowOf(chamar).getNextStartedActivityForResult();
        assertNotNull(ifr);
        ActivityController<ConfirmarCorridaActivity> confCtl = Robolectric.buildActivity(ConfirmarCorridaActivity.class, ifr.intent).setup();
        ConfirmarCorridaActivity conf = confCtl.get();
        esperar("a estimativa", () -> !texto(conf, R.id.txtEstimativaKm).isEmpty());
        System.out.println("CONF " + textosVisiveis(conf.getWindow().getDecorView()));
        System.out.println("REQ " + servidor.getUltimaRequisicao("solicitacao/estimativa"));
        clicar(conf, R.id.btnConfirmarCorrida);
        System.out.println("RES " + shadowOf(conf).getResultCode() + " " + shadowOf(conf).getResultIntent().getExtras());
        shadowOf(chamar).receiveResult(ifr.intent, shadowOf(conf).getResultCode(), shadowOf(conf).getResultIntent());
        esperar("a corrida", chamar::isFinishing);
        System.out.println("NOVA " + servidor.getUltimaRequisicao("solicitacao20/nova"));
        SolicitacaoPollingService polling = Robolectric.buildService(SolicitacaoPollingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SolicitacaoPollingService.class),
                new ComponentName(app, SolicitacaoPollingService.class), polling.onBind(null));
        mainCtl.restart().resume();
        avancar(1300);
        System.out.println("MAIN1 " + textosVisiveis(mainCtl.get().getWindow().getDecorView()));
        FactoryPollingService.getInstance().getService(polling).execute();
        esperar("x", () -> "AA".equals(SolicitacaoSetupObj.carregar(app).getSolicitacao().getStatusSolicitacao().getStatus()));
        avancar(1300);
        polling.stopService();
        System.out.println("MAIN2 " + textosVisiveis(mainCtl.get().getWindow().getDecorView()));
    }
}
