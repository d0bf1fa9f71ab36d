package br.com.dorteto.passenger.drivermachine;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * O início do app (fora dos padrões de nome dos testes): sobe o servidor substituto, define a posição do aparelho,
 * abre a tela lançadora do manifesto e deixa o fluxo do próprio app seguir, imprimindo cada tela e seus textos.
 * Rodar: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
public class AppStart extends TesteBase {

    @Test
    public void iniciar() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A 30 s wall-clock cap, so a flow that keeps opening screens in a loop still ends.
        long fim = System.currentTimeMillis() + 30000;
        ActivityController<? extends Activity> anterior = null;
        while (intent != null && System.currentTimeMillis() < fim) {
            Class<? extends Activity> tela = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> atual = Robolectric.buildActivity(tela, intent).setup();
            // The previous screen is torn down only after the next one is set up, and only if it
            // called finish. Screens it left open stay alive.
            if (anterior != null && anterior.get().isFinishing()) anterior.pause().stop().destroy();
            intent = null;
            // Allows up to 20 rounds of 500 ms of looper time (10 s of app time) for a next
            // screen. If none starts, the flow ends here.
            for (int i = 0; i < 20 && intent == null; i++) {
                avancar(500);
                Thread.sleep(50);
                intent = shadowOf(app).getNextStartedActivity();
            }
            System.out.println("== Tela: " + tela.getSimpleName());
            for (String t : textosVisiveis(atual.get().getWindow().getDecorView())) System.out.println("   " + t);
            anterior = atual;
        }
    }
}
