package br.com.dorteto.passenger.drivermachine.passageiro;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.TesteBase;

import static org.junit.Assert.*;

/** Histórico de corridas e detalhes de uma corrida passada (issue 17). */
public class HistoricoTest extends TesteBase {

    @Test
    public void explorar() {
        entrar();
        MinhasCorridasActivity tela = abrir(MinhasCorridasActivity.class);
        RecyclerView lista = tela.findViewById(R.id.recyclerViewHistorico);
        esperar("o histórico", () -> lista.getChildCount() == 2);
        System.out.println("LINHA0 " + textosVisiveis(lista.getChildAt(0)));
        System.out.println("LINHA1 " + textosVisiveis(lista.getChildAt(1)));
        lista.getChildAt(1).performClick();
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        lista.getChildAt(0).performClick();
        MinhasCorridasDetalhesActivity det = seguir(MinhasCorridasDetalhesActivity.class);
        System.out.println("DET " + textosVisiveis(det.getWindow().getDecorView()));
        System.out.println("ESTRELAS " + det.findViewById(R.id.imgEstrelaOrigem).isEnabled() + " " + det.findViewById(R.id.imgEstrelaDestino).isEnabled());
        servidor.setLog(true);
        int antes = servidor.getEnderecos().size();
        clicar(det, R.id.imgEstrelaDestino);
        esperar("o favorito", () -> servidor.getEnderecos().size() > antes);
        System.out.println("END " + servidor.getEnderecos() + " " + servidor.getUltimaRequisicao("endereco/tratar"));
        esperar("a estrela", () -> !det.findViewById(R.id.imgEstrelaDestino).isEnabled());
    }
}
