package br.com.calnovan.mapa;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Balão do táxi da corrida em andamento: mostra título e texto do marcador (dados do táxi) e, ao ser
 * tocado (toque repassado pelo MapWrapperLayout), avisa o listener informado, como um clique no balão.
 * Também é criado antes do onCreate: o construtor só guarda as referências.
 */
public class TaxiEmAndamentoBalloon extends NoButtonBalloon {

    private GoogleMap.OnInfoWindowClickListener clickListener;

    /**
     * @param context          a tela (pode ainda não estar criada)
     * @param clickListener    chamado quando o balão é tocado (pode ser null)
     * @param mapWrapperLayout wrapper do mapa para repassar toques (pode ser null e ser definido depois)
     */
    public TaxiEmAndamentoBalloon(Context context, GoogleMap.OnInfoWindowClickListener clickListener,
                                  MapWrapperLayout mapWrapperLayout) {
        super(context, null, mapWrapperLayout);
        this.clickListener = clickListener;
    }

    @Override
    public View getInfoContents(final Marker marker) {
        LinearLayout conteudo = montarConteudo(marker);
        conteudo.setClickable(true);
        conteudo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onInfoWindowClick(marker);
                }
            }
        });
        if (mapWrapperLayout != null) {
            mapWrapperLayout.setMarkerWithInfoWindow(marker, conteudo);
        }
        return conteudo;
    }
}
