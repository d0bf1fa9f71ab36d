package br.com.dorteto.passenger.drivermachine.obj.enumerator;

import android.content.Context;

import br.com.dorteto.passenger.drivermachine.R;

/**
 * Estados do botão principal da barra inferior (MapControllerActivity / FooterControllerActivity):
 * imagem, texto, cor do texto (id de recurso de cor) e fundo com ripple.
 */
public enum StatusMainButtonEnum {

    CHAMAR(R.drawable.ic_main_button_chamar, R.string.mainButtonChamar,
            R.color.main_button_font_color, R.drawable.ripple_main_button),
    CANCELAR(R.drawable.ic_main_button_cancelar, R.string.mainButtonCancelar,
            R.color.main_button_font_color_cancelar, R.drawable.ripple_main_button_cancelar),
    INFO(R.drawable.ic_main_button_info, R.string.mainButtonInfo,
            R.color.main_button_font_color, R.drawable.ripple_main_button),
    MAPA(R.drawable.ic_main_button_mapa, R.string.mainButtonMapa,
            R.color.main_button_font_color, R.drawable.ripple_main_button);

    private final int drawable;
    private final int texto;
    private final int corTexto;
    private final int rippleDrawable;

    StatusMainButtonEnum(int drawable, int texto, int corTexto, int rippleDrawable) {
        this.drawable = drawable;
        this.texto = texto;
        this.corTexto = corTexto;
        this.rippleDrawable = rippleDrawable;
    }

    /** @return id do drawable do ícone do botão */
    public int getDrawable(Context context) {
        return drawable;
    }

    /** @return texto exibido abaixo do botão */
    public String getText(Context context) {
        return context.getString(texto);
    }

    /** @return id do recurso de cor do texto (para ContextCompat.getColor) */
    public int getTextColor(Context context) {
        return corTexto;
    }

    /** @return id do drawable de fundo (ripple) do botão */
    public int getRippleDrawable(Context context) {
        return rippleDrawable;
    }

}
