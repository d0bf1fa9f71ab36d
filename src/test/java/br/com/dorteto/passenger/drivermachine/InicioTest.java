/*
 * Checks that the manifest's launcher entry is ChooseActivity and that a passenger who is not
 * logged in goes on through Splash to LoginActivity. Each hop waits for the app to request the
 * next screen and then opens it with seguir.
 */
package br.com.dorteto.passenger.drivermachine;

import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Abertura do app como o manifesto a declara: Choose -> Splash -> Login (passageiro não logado). */
public class InicioTest extends TesteBase {

    @Test
    public void lancadorChegaAoSplashEDepoisAoLogin() {
        Intent lancador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(lancador);
        assertEquals(ChooseActivity.class.getName(), lancador.getComponent().getClassName());
        abrir(ChooseActivity.class, lancador);
        // Choose asks for Splash only after its GCM registration step, so the test polls for the
        // request.
        esperar("o registro no GCM", () -> shadowOf(app).peekNextStartedActivity() != null);
        seguir(SplashActivity.class);
        // Runs Splash's 3.5 s of scheduled work, after which it should request Login.
        avancar(3500);
        esperar("a tela de login", () -> shadowOf(app).peekNextStartedActivity() != null);
        seguir(LoginActivity.class);
    }
}
