/*
 * Checks pure rules in Util, namely CPF, phone and position validity, and which polling service
 * FactoryPollingService returns for the saved ride status. The polling test writes a ride with a
 * given status through status() before each lookup. It then confirms which server endpoint the
 * returned service calls.
 */
package br.com.dorteto.passenger.drivermachine.util;

import org.junit.Test;

import br.com.dorteto.passenger.drivermachine.TesteBase;
import br.com.dorteto.passenger.drivermachine.gps.GPSDataObj;
import br.com.dorteto.passenger.drivermachine.obj.GCM.Polling.FactoryPollingService;
import br.com.dorteto.passenger.drivermachine.obj.shared.SolicitacaoSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.telas.EnderecoObj;

import static org.junit.Assert.*;

/** Regras do app: CPF, telefone, posição inválida e a escolha da consulta do polling. */
public class RegrasTest extends TesteBase {

    @Test
    public void cpfETelefone() {
        // Both the masked and unmasked forms of one CPF pass. Changing either check digit,
        // repeating one digit, ten digits, letters, empty and null all fail.
        for (String ok : new String[] {"529.982.247-25", "52998224725"}) assertTrue(ok, Util.validarCpf(app, ok));
        for (String ruim : new String[] {"529.982.247-35", "529.982.247-24", "111.111.111-11", "5299822472", "529a982b247", "", null})
            assertFalse(ruim, Util.validarCpf(app, ruim));
        // Accepted phones include 8 and 9 digits without area code, 10 and 11 with it, and
        // prefixes 55 or 0. Each rejected value has a wrong length, a letter, or a digit pattern
        // the rule refuses.
        for (String ok : new String[] {"41987654321", "4133334444", "987654321", "33334444", "5541987654321", "041987654321"})
            assertTrue(ok, Util.validarTelefone(ok));
        for (String ruim : new String[] {"41887654321", "0187654321", "4112345678", "11111111", "1234567", "4198765432a", "4441987654321", ""})
            assertFalse(ruim, Util.validarTelefone(ruim));
    }

    @Test // ordem (longitude, latitude): uma longitude além de 90 é válida
    public void posicaoInvalida() {
        // Arguments are longitude then latitude: -100 passes as a longitude though it would be out
        // of range as a latitude.
        assertFalse(Util.invalidPosition(LNG, LAT));
        assertFalse(Util.invalidPosition(-100d, LAT));
        assertFalse(Util.invalidPosition(new GPSDataObj(LNG, LAT)));
        // null in either slot, the 0,0 point, a latitude below -90, a longitude above 180 and NaN
        // are each invalid.
        for (Double[] p : new Double[][] {{null, LAT}, {LNG, null}, {0d, 0d}, {LNG, -91d}, {181d, LAT}, {Double.NaN, LAT}})
            assertTrue(p[0] + "," + p[1], Util.invalidPosition(p[0], p[1]));
        // A fresh EnderecoObj and a null GPSDataObj are both invalid.
        assertTrue(Util.invalidPosition(new EnderecoObj()));
        assertTrue(Util.invalidPosition((GPSDataObj) null));
    }

    private void status(String s) {
        // Saves a ride with id 4001 and status s, so the factory's choice depends only on s and on
        // the login.
        SolicitacaoSetupObj sol = SolicitacaoSetupObj.carregar(app);
        sol.getSolicitacao().setId("4001");
        sol.getSolicitacao().getStatusSolicitacao().setStatus(s);
        sol.salvar(app);
    }

    @Test // sem login, sem corrida ou com a corrida encerrada não há consulta; aguardando liberação consulta a autorização, senão os detalhes
    public void escolhaDoPolling() {
        FactoryPollingService f = FactoryPollingService.getInstance();
        status("A");
        // Before login, even an open ride gives no service.
        assertNull(f.getService(app));
        entrar();
        // Logged in but with no saved ride, there is still no service.
        SolicitacaoSetupObj.carregar(app).apagar(app);
        assertNull(f.getService(app));
        for (String s : new String[] {"F", "C"}) {
            status(s);
            assertNull(s, f.getService(app));
        }
        // Status AL queries the authorization endpoint, never the details one.
        status("AL");
        assertTrue(f.getService(app).execute());
        esperar("a autorização", () -> servidor.getUltimaRequisicao("solicitacao/pendenteAutorizacao") != null);
        assertNull(servidor.getUltimaRequisicao("solicitacao/detalhesCorridaCliente"));
        status("A");
        // Status A queries the ride details, sending the saved ride id.
        assertTrue(f.getService(app).execute());
        esperar("os detalhes", () -> servidor.getUltimaRequisicao("solicitacao/detalhesCorridaCliente") != null);
        assertEquals("4001", servidor.getUltimaRequisicao("solicitacao/detalhesCorridaCliente").get("id"));
    }
}
