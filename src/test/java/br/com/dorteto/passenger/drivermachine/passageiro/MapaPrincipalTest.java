package br.com.dorteto.passenger.drivermachine.passageiro;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.TesteBase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MapaPrincipalTest extends TesteBase {

    private MainPassageiroActivity main;
    private GoogleMap mapa;

    private void abrirMapa() {
        entrar();
        main = abrir(MainPassageiroActivity.class);
        ((SupportMapFragment) main.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> mapa = m);
        esperar("o mapa", () -> mapa != null);
    }

    @Test
    public void explorar() {
        abrirMapa();
        avancar(2000);
        esperar("x", () -> !texto(main, R.id.txtSnippet).isEmpty() && !texto(main, R.id.txtSnippet).contains("guarde"));
        avancar(2000);
        esperar("y", () -> servidor.getUltimaRequisicao("taxista/proximos") != null);
        avancar(2000);
        System.out.println("TXT " + textosVisiveis(main.getWindow().getDecorView()));
        for (Marker m : mapa.getMarkers()) System.out.println("MK " + m.getPosition() + " " + m.getTitle() + " " + m.getIcon().getResourceId() + " " + m.isVisible());
        System.out.println("REQ " + servidor.getUltimaRequisicao("taxista/proximos") + " " + servidor.getUltimaRequisicao("passageiro/configuracao"));
    }

    @Test
    public void explorarSemGps() {
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, null);
        abrirMapa();
        android.content.Intent it = shadowOf(app).getNextStartedActivity();
        System.out.println("IT1 " + it);
        System.out.println("FORRES " + shadowOf(main).peekNextStartedActivityForResult());
        avancar(6000);
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("DLG " + (d == null ? null : textosVisiveis(d.getWindow().getDecorView())));
        System.out.println("TXT " + textosVisiveis(main.getWindow().getDecorView()));
    }
}
