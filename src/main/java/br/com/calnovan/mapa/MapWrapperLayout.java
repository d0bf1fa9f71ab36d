package br.com.calnovan.mapa;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Layout que envolve o mapa e repassa os toques ao balão (info window) aberto, permitindo balões com
 * elementos clicáveis: o balão desenhado pelo mapa é só uma imagem, então o toque é traduzido para a
 * posição do balão acima do marcador e entregue à view real.
 */
public class MapWrapperLayout extends RelativeLayout {

    private GoogleMap map;
    private int bottomOffsetPixels;
    private Marker marker;
    private View infoWindow;

    public MapWrapperLayout(Context context) {
        super(context);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param map                o mapa envolvido
     * @param bottomOffsetPixels distância entre a base do balão e a posição do marcador (altura do ícone + margem)
     */
    public void init(GoogleMap map, int bottomOffsetPixels) {
        this.map = map;
        this.bottomOffsetPixels = bottomOffsetPixels;
    }

    public GoogleMap getMap() {
        return map;
    }

    /**
     * Registra o balão aberto agora (chamado pelo InfoWindowAdapter ao montar a view do marcador).
     */
    public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
        this.marker = marker;
        this.infoWindow = infoWindow;
    }

    public View getInfoWindow() {
        return infoWindow;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean consumido = false;
        if (marker != null && marker.isInfoWindowShown() && map != null && infoWindow != null && marker.getPosition() != null) {
            try {
                Point ponto = map.getProjection().toScreenLocation(marker.getPosition());
                MotionEvent copia = MotionEvent.obtain(ev);
                copia.offsetLocation(-ponto.x + (infoWindow.getWidth() / 2f),
                        -ponto.y + infoWindow.getHeight() + bottomOffsetPixels);
                consumido = infoWindow.dispatchTouchEvent(copia);
                copia.recycle();
            } catch (Exception ignored) {
                consumido = false;
            }
        }
        return consumido || super.dispatchTouchEvent(ev);
    }

    /**
     * @return dp convertido em pixels na densidade da tela
     */
    public static int getPixelsFromDp(Context context, float dp) {
        final float escala = context.getResources().getDisplayMetrics().density;
        return (int) (dp * escala + 0.5f);
    }
}
