package br.com.calnovan.mapa;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Balão (info window) simples, sem botões: título e texto do marcador, ou uma view fixa informada.
 * É criado antes do onCreate da tela (inicialização de campo): o construtor só guarda as referências;
 * as views são montadas quando o mapa pede o conteúdo.
 */
public class NoButtonBalloon implements GoogleMap.InfoWindowAdapter {

    protected final Context context;
    protected View conteudoFixo;
    protected MapWrapperLayout mapWrapperLayout;

    /**
     * @param context          a tela (pode ainda não estar criada)
     * @param conteudoFixo     view a exibir em todo balão; null = montar com título e texto do marcador
     * @param mapWrapperLayout wrapper do mapa para repassar toques (pode ser null e ser definido depois)
     */
    public NoButtonBalloon(Context context, View conteudoFixo, MapWrapperLayout mapWrapperLayout) {
        this.context = context;
        this.conteudoFixo = conteudoFixo;
        this.mapWrapperLayout = mapWrapperLayout;
    }

    /** usa a moldura padrão do mapa */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View conteudo = conteudoFixo != null ? conteudoFixo : montarConteudo(marker);
        if (mapWrapperLayout != null) {
            mapWrapperLayout.setMarkerWithInfoWindow(marker, conteudo);
        }
        return conteudo;
    }

    /**
     * Monta o conteúdo padrão: título em negrito e o texto (snippet) abaixo, quando houver.
     */
    protected LinearLayout montarConteudo(Marker marker) {
        float densidade = context.getResources().getDisplayMetrics().density;
        int padding = (int) (8 * densidade + 0.5f);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding / 2, padding, padding / 2);

        TextView titulo = new TextView(context);
        titulo.setTypeface(Typeface.DEFAULT_BOLD);
        titulo.setTextColor(Color.BLACK);
        titulo.setText(marker != null ? marker.getTitle() : null);
        titulo.setVisibility(marker == null || TextUtils.isEmpty(marker.getTitle()) ? View.GONE : View.VISIBLE);
        layout.addView(titulo);

        TextView texto = new TextView(context);
        texto.setTextColor(Color.DKGRAY);
        texto.setText(marker != null ? marker.getSnippet() : null);
        texto.setVisibility(marker == null || TextUtils.isEmpty(marker.getSnippet()) ? View.GONE : View.VISIBLE);
        layout.addView(texto);

        return layout;
    }
}
