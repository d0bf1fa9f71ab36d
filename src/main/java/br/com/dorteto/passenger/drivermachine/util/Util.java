package br.com.dorteto.passenger.drivermachine.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.dorteto.passenger.drivermachine.BuildConfig;
import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.gps.GPSDataObj;
import br.com.dorteto.passenger.drivermachine.obj.telas.EnderecoObj;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.Tracker;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Utilitários gerais do aplicativo do passageiro: diálogos, validações, formatações,
 * cálculos de distância, fontes, notificações e recursos do tema.
 */
public class Util {

    //----------------------------------------------------------------------------------------------
    // constantes
    //----------------------------------------------------------------------------------------------
    /** identificador da notificação de nova mensagem do chat (a de status da corrida é 115, MessageController) */
    public static final int NOVA_MENSAGEM_NOTIFICATION_ID = 116;
    /** canal de notificações criado pelo CustomApplication */
    public static final String NOTIFICATION_CHANNEL_ID = "TXM_NOTIFICATION_CHANNEL_ID";
    /** código da requisição de permissão de localização (tratado em MapControllerActivity.onRequestPermissionsResult) */
    public static final int REQUEST_CODE_PERMISSAO_LOCALIZACAO = 1508;
    /** raio médio da Terra em metros (haversine) */
    public static final double RAIO_TERRA_METROS = 6371000d;

    /**
     * These are compared with the lowercased R.string.tipo_frota. Any other value counts as
     * neither executivo nor mototaxi, so it behaves as taxi.
     */
    public static final String TIPO_FROTA_TAXI = "taxi";
    public static final String TIPO_FROTA_EXECUTIVO = "executivo";
    public static final String TIPO_FROTA_MOTOTAXI = "mototaxi";

    private static final String TAG = "TXM";
    /**
     * A fixed locale, so dates and numbers come out in Brazilian form whatever the device language
     * is.
     */
    private static final Locale LOCALE_BRASIL = new Locale("pt", "BR");
    private static final String[] NOMES_MESES = {"Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho",
            "Julho", "Agosto", "Setembro", "Outubro", "Novembro", "Dezembro"};
    /**
     * Order matters. The full "yyyy-MM-dd HH:mm:ss" is tried first, and a shorter pattern only
     * wins when it consumes the whole text, so "2024-03-05 14:07" falls through to "yyyy-MM-dd
     * HH:mm".
     */
    private static final String[] FORMATOS_DATA_HORA = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd'T'HH:mm", "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "yyyy-MM-dd", "dd/MM/yyyy"};

    /**
     * Guards the uncaught-exception handler so initCrashlytics installs it only once per process.
     */
    private static final AtomicBoolean crashlyticsIniciado = new AtomicBoolean(false);
    private static Typeface fonteCondensada, fonteNext;

    private Util() {
    }

    //----------------------------------------------------------------------------------------------
    // textos
    //----------------------------------------------------------------------------------------------

    /**
     * @return true quando o texto é nulo ou só tem espaços
     */
    public static boolean ehVazio(String texto) {
        // Text made only of spaces counts as empty too.
        return texto == null || texto.trim().length() == 0;
    }

    /**
     * @return o próprio texto, ou "" quando nulo
     */
    public static String getSafeString(String texto) {
        return texto == null ? "" : texto;
    }

    /**
     * log de depuração do aplicativo
     */
    public static void log(String mensagem) {
        Log.d(TAG, mensagem == null ? "null" : mensagem);
    }

    /**
     * @return somente as letras e dígitos do texto ("(21) 99876-5432" -> "21998765432"); nulo vira ""
     */
    public static String apenasAlfanumericos(String texto) {
        if (texto == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(texto.length());
        for (int i = 0; i < texto.length(); i++) {
            // Only ASCII letters and digits pass, so accented letters such as "ç" or "ã" are
            // dropped as well.
            char c = texto.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Encurta um endereço (ou apelido) para caber em tamanhoMaximo caracteres: primeiro junta espaços,
     * depois abrevia os termos usuais de logradouro e títulos (Avenida -> Av., Doutor -> Dr. ...)
     * e, se ainda passar do limite, corta no limite (de preferência num espaço, sem partir palavra ou número, e sem deixar vírgula ou espaço no fim).
     *
     * @return texto com no máximo tamanhoMaximo caracteres (nulo continua nulo)
     */
    public static String addressCompressor(String endereco, int tamanhoMaximo) {
        if (endereco == null) {
            return null;
        }
        // Runs of spaces, tabs or line breaks collapse to one space before the length is measured.
        String resultado = endereco.trim().replaceAll("\\s+", " ");
        // Checked before the cut below, which reads charAt(tamanhoMaximo - 1) and would fail at
        // zero.
        if (tamanhoMaximo <= 0) {
            return "";
        }
        if (resultado.length() <= tamanhoMaximo) {
            return resultado;
        }
        // Entry order matters: "Nossa Senhora" must come before "Senhora", otherwise it becomes
        // "Nossa Sra." and the two-word form never matches. Abbreviations are applied one at a
        // time, stopping as soon as the text fits.
        String[][] abreviacoes = {
                {"Avenida", "Av."}, {"Rua", "R."}, {"Travessa", "Tv."}, {"Alameda", "Al."}, {"Estrada", "Estr."},
                {"Rodovia", "Rod."}, {"Praça", "Pç."}, {"Largo", "Lgo."}, {"Ladeira", "Ld."}, {"Parque", "Pq."},
                {"Jardim", "Jd."}, {"Condomínio", "Cond."}, {"Conjunto", "Cj."}, {"Residencial", "Res."},
                {"Nossa Senhora", "N. Sra."}, {"Senhora", "Sra."}, {"Senhor", "Sr."}, {"Doutora", "Dra."},
                {"Doutor", "Dr."}, {"Professora", "Profa."}, {"Professor", "Prof."}, {"Engenheiro", "Eng."},
                {"General", "Gen."}, {"Coronel", "Cel."}, {"Capitão", "Cap."}, {"Marechal", "Mal."},
                {"Presidente", "Pres."}, {"Governador", "Gov."}, {"Deputado", "Dep."}, {"Senador", "Sen."},
                {"Vereador", "Ver."}, {"Almirante", "Alm."}, {"Brigadeiro", "Brig."}, {"Santa", "Sta."},
                {"Santo", "Sto."}, {"São", "S."}, {"Número", "Nº"}, {"Apartamento", "Ap."}, {"Bloco", "Bl."}
        };
        for (String[] abreviacao : abreviacoes) {
            // Case-insensitive. The lookarounds only match a term not glued to another letter, so
            // "Rua" inside "Ruas" stays. quote and quoteReplacement keep the terms literal.
            resultado = resultado.replaceAll("(?i)(?<![\\p{L}])" + java.util.regex.Pattern.quote(abreviacao[0]) + "(?![\\p{L}])",
                    java.util.regex.Matcher.quoteReplacement(abreviacao[1]));
            if (resultado.length() <= tamanhoMaximo) {
                return resultado;
            }
        }
        // Decided before cutting. The text is still longer than tamanhoMaximo here, so both
        // indices exist. With limit 20, "Av. Pres. Vargas 1000" (21 chars) is cut to "Av. Pres.
        // Vargas 100" and then back to the space, giving "Av. Pres. Vargas".
        boolean cortaPalavra = Character.isLetterOrDigit(resultado.charAt(tamanhoMaximo))
                && Character.isLetterOrDigit(resultado.charAt(tamanhoMaximo - 1));
        resultado = resultado.substring(0, tamanhoMaximo);
        if (cortaPalavra) {
            // não deixa pedaço de palavra (ou de número) no fim, se der para cortar num espaço
            int espaco = resultado.lastIndexOf(' ');
            // Only backs up to a space in the second half. Otherwise the partial word is kept
            // rather than losing more than half the text.
            if (espaco > tamanhoMaximo / 2) {
                resultado = resultado.substring(0, espaco);
            }
        }
        // não deixa separadores soltos no fim
        while (resultado.length() > 0 && ", -".indexOf(resultado.charAt(resultado.length() - 1)) >= 0) {
            resultado = resultado.substring(0, resultado.length() - 1);
        }
        return resultado;
    }

    //----------------------------------------------------------------------------------------------
    // validações
    //----------------------------------------------------------------------------------------------

    /**
     * Valida um CPF pelos dígitos verificadores. Aceita o número puro ("52998224725") ou com a máscara
     * ("529.982.247-25"); rejeita outros caracteres, tamanho diferente de 11 dígitos e CPFs de dígitos
     * todos iguais ("111.111.111-11").
     */
    public static boolean validarCpf(Context context, String cpf) {
        if (ehVazio(cpf)) {
            return false;
        }
        String texto = cpf.trim();
        // Only digits, dots, hyphens and whitespace are allowed, so "529 982 247 25" is accepted
        // as well.
        if (!texto.matches("[0-9.\\-\\s]+")) {
            return false;
        }
        String numeros = texto.replaceAll("[^0-9]", "");
        if (numeros.length() != 11) {
            return false;
        }
        // Needed because repeated digits pass the check-digit math. For "111.111.111-11" the first
        // sum is 54 and 540 % 11 = 1, which matches.
        boolean todosIguais = true;
        for (int i = 1; i < 11; i++) {
            if (numeros.charAt(i) != numeros.charAt(0)) {
                todosIguais = false;
                break;
            }
        }
        if (todosIguais) {
            return false;
        }
        int[] d = new int[11];
        for (int i = 0; i < 11; i++) {
            d[i] = numeros.charAt(i) - '0';
        }
        // First check digit: weights 10 down to 2 over the first nine digits. For 529982247-25 the
        // sum is 295, and 2950 % 11 = 2.
        int soma = 0;
        for (int i = 0; i < 9; i++) {
            soma += d[i] * (10 - i);
        }
        int dv1 = (soma * 10) % 11;
        // A remainder of 10 maps to check digit 0.
        if (dv1 == 10) {
            dv1 = 0;
        }
        if (dv1 != d[9]) {
            return false;
        }
        soma = 0;
        // Second check digit: weights 11 down to 2 over the first ten digits, including the first
        // check digit. For 529982247-25 the sum is 347, and 3470 % 11 = 5.
        for (int i = 0; i < 10; i++) {
            soma += d[i] * (11 - i);
        }
        int dv2 = (soma * 10) % 11;
        if (dv2 == 10) {
            dv2 = 0;
        }
        return dv2 == d[10];
    }

    /**
     * Valida um telefone brasileiro já reduzido a dígitos (como DetalhesTaxistaActivity faz com apenasAlfanumericos):
     * <ul>
     * <li>8 ou 9 dígitos: número local (9 dígitos = celular, começa com 9);</li>
     * <li>10 ou 11 dígitos: DDD (dois dígitos de 1 a 9, 11..99) + número (11 dígitos = celular, começa com 9);</li>
     * <li>12 ou 13 dígitos começando com 55: o mesmo com o código do Brasil;</li>
     * <li>um 0 inicial (prefixo de discagem "0 + DDD") é ignorado.</li>
     * </ul>
     * Letras, outros tamanhos e números de dígitos todos iguais são inválidos.
     */
    public static boolean validarTelefone(String telefone) {
        if (ehVazio(telefone)) {
            return false;
        }
        String numero = telefone.trim();
        // Formatting must already be removed. Spaces, parentheses or "+" inside make the number
        // invalid; only the ends are trimmed.
        if (!numero.matches("[0-9]+")) {
            return false;
        }
        // The leading 0 is tested first, so a 12-digit number starting with 0 is read as 0 + DDD +
        // 9 digits, never as a country code. "021998765432" becomes "21998765432".
        if ((numero.length() == 11 || numero.length() == 12) && numero.startsWith("0")) {
            numero = numero.substring(1);
        } else if (numero.length() == 12 || numero.length() == 13) {
            if (!numero.startsWith("55")) {
                return false;
            }
            numero = numero.substring(2);
        }
        if (numero.length() == 10 || numero.length() == 11) {
            char d1 = numero.charAt(0), d2 = numero.charAt(1);
            // Each area-code digit must be 1 to 9, so "10" and "01" are rejected.
            if (d1 == '0' || d2 == '0') {
                return false;
            }
            numero = numero.substring(2);
        }
        if (numero.length() != 8 && numero.length() != 9) {
            return false;
        }
        // A nine-digit number must start with 9: "998765432" passes, "898765432" does not.
        if (numero.length() == 9 && numero.charAt(0) != '9') {
            return false;
        }
        // This matters for eight-digit numbers; a nine-digit one already had to start with 9.
        if (numero.charAt(0) == '0' || numero.charAt(0) == '1') {
            return false;
        }
        boolean todosIguais = true;
        for (int i = 1; i < numero.length(); i++) {
            if (numero.charAt(i) != numero.charAt(0)) {
                todosIguais = false;
                break;
            }
        }
        return !todosIguais;
    }

    //----------------------------------------------------------------------------------------------
    // posições e distâncias
    //----------------------------------------------------------------------------------------------

    /**
     * @return true quando a coordenada não serve: nula, NaN/infinita, fora de [-90,90] x [-180,180] ou exatamente (0,0).
     * Atenção à ordem: longitude primeiro.
     */
    public static boolean invalidPosition(Double longitude, Double latitude) {
        // Null check first, because the unboxing below would otherwise throw.
        if (longitude == null || latitude == null) {
            return true;
        }
        double lng = longitude, lat = latitude;
        if (Double.isNaN(lat) || Double.isNaN(lng) || Double.isInfinite(lat) || Double.isInfinite(lng)) {
            return true;
        }
        if (lat < -90d || lat > 90d || lng < -180d || lng > 180d) {
            return true;
        }
        // Exactly (0,0) counts as missing. A point merely near it, such as (0.0001, 0), is
        // accepted.
        return lat == 0d && lng == 0d;
    }

    public static boolean invalidPosition(EnderecoObj endereco) {
        return endereco == null || invalidPosition(endereco.getLng(), endereco.getLat());
    }

    public static boolean invalidPosition(GPSDataObj gps) {
        if (gps == null) {
            return true;
        }
        Double lng = gps.getLongitude();
        Double lat = gps.getLatitude();
        return invalidPosition(lng, lat);
    }

    /**
     * Distância em metros entre dois pontos (haversine, raio 6.371 km). Ordem dos parâmetros: longitude 1,
     * longitude 2, latitude 1, latitude 2.
     */
    public static Double calcularDistanciaMetrosByLongLat(double longitude1, double longitude2, double latitude1, double latitude2) {
        // Parameter order is longitude 1, longitude 2, latitude 1, latitude 2. Swapping latitude
        // and longitude gives a plausible but different distance.
        double lat1 = Math.toRadians(latitude1);
        double lat2 = Math.toRadians(latitude2);
        double dLat = Math.toRadians(latitude2 - latitude1);
        double dLng = Math.toRadians(longitude2 - longitude1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // max(0, 1 - a) keeps rounding from producing the root of a negative number (NaN) for
        // near-antipodal points. One degree of latitude along a meridian gives 6371000 × π/180 ≈
        // 111195 m.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(Math.max(0d, 1 - a)));
        return RAIO_TERRA_METROS * c;
    }

    /**
     * Distância em metros entre duas posições de GPS; 0 quando alguma delas falta (não há o que comparar).
     */
    public static Double calcularDistanciaMetrosByLongLat(GPSDataObj origem, GPSDataObj destino) {
        // Zero for a missing point, so the result matches that of two equal positions.
        if (origem == null || destino == null) {
            return 0d;
        }
        return calcularDistanciaMetrosByLongLat(origem.getLongitude(), destino.getLongitude(),
                origem.getLatitude(), destino.getLatitude());
    }

    /**
     * @return segundos decorridos desde dataHora ("yyyy-MM-dd HH:mm:ss", também aceita "T", sem segundos,
     * "dd/MM/yyyy HH:mm[:ss]" ou só a data), no fuso do aparelho. Datas futuras dão valor negativo.
     * Texto vazio ou ilegível dá Long.MAX_VALUE (idade desconhecida = tratada como antiga).
     */
    public static long calcularIntervaloTempo(String dataHora) {
        Date data = parseDataHora(dataHora);
        if (data == null) {
            return Long.MAX_VALUE;
        }
        // Integer division truncates toward zero: 1999 ms ago gives 1, and 1500 ms in the future
        // gives -1.
        return (System.currentTimeMillis() - data.getTime()) / 1000L;
    }

    private static Date parseDataHora(String dataHora) {
        if (ehVazio(dataHora)) {
            return null;
        }
        String texto = dataHora.trim();
        for (String formato : FORMATOS_DATA_HORA) {
            // A new SimpleDateFormat for each attempt, since the class is not thread-safe. It is
            // non-lenient, so "2024-02-30" or month 13 is rejected instead of rolling over.
            SimpleDateFormat sdf = new SimpleDateFormat(formato, LOCALE_BRASIL);
            sdf.setLenient(false);
            java.text.ParsePosition pos = new java.text.ParsePosition(0);
            // Parsing with a ParsePosition reads a prefix and returns null instead of throwing.
            // The index tells how much text was consumed.
            Date data = sdf.parse(texto, pos);
            if (data == null) {
                continue;
            }
            String resto = texto.substring(pos.getIndex());
            // aceita frações de segundo e fuso no fim ("...:33.000", "...:33Z", "...:33-03:00"), que são ignorados
            if (resto.length() == 0 || (formato.endsWith("ss") && resto.matches("(\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})?"))) {
                return data;
            }
        }
        return null;
    }

    //----------------------------------------------------------------------------------------------
    // formatações
    //----------------------------------------------------------------------------------------------

    /**
     * @return "850 m" abaixo de 1 km, senão "1,2 km" (uma casa decimal, vírgula)
     */
    public static String getDistanciaFormatada(double metros) {
        // NaN and negative distances print as "0 m".
        if (Double.isNaN(metros) || metros < 0) {
            metros = 0;
        }
        // The test uses the unrounded value, so 999.6 prints "1000 m". 1234 m gives "1,2 km" and
        // 1250 m gives "1,3 km" (half up), with no thousands separator.
        if (metros < 1000d) {
            return Math.round(metros) + " m";
        }
        return formatarNumero(metros / 1000d, 1, false, false) + " km";
    }

    /**
     * Formata uma distância dada em km, sem unidade (o chamador acrescenta " m" quando km < 1 e " km" senão):
     * abaixo de 1 km devolve os metros inteiros ("450"), senão uma casa decimal ("1,2"). Nulo dá "".
     */
    public static String formatarKilometragem(Double km) {
        if (km == null || Double.isNaN(km)) {
            return "";
        }
        if (km < 1d) {
            // Negative values clamp to 0, so 0.4504 km gives "450". From 1 km on, 12.34 gives
            // "12,3" and 1234.5 gives "1234,5" (no grouping).
            return String.valueOf(Math.round(Math.max(0d, km) * 1000d));
        }
        return formatarNumero(km, 1, false, false);
    }

    /**
     * Segundos -> texto: "5 min" (arredonda para cima, mínimo 1 min para valores positivos; "0 min" para 0),
     * "1 h" ou "1 h 05 min" a partir de uma hora. Vazio/ilegível dá "".
     */
    public static String formataTempo(Context context, String segundos) {
        if (ehVazio(segundos)) {
            return "";
        }
        double valor;
        try {
            // A decimal comma is accepted: "90,5" is read as 90.5 seconds.
            valor = Double.parseDouble(segundos.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return "";
        }
        if (Double.isNaN(valor) || valor < 0) {
            return "";
        }
        String min = "min";
        if (context != null) {
            try {
                // Falls back to "min" when the resource cannot be read.
                min = context.getString(R.string.min);
            } catch (Exception ignored) {
            }
        }
        // Rounded up: 61 s gives "2 min", 3600 s gives "1 h", and 3900 s (65 min) gives "1 h 05
        // min".
        long minutos = (long) Math.ceil(valor / 60d);
        if (minutos < 60) {
            return minutos + " " + min;
        }
        long horas = minutos / 60;
        long resto = minutos % 60;
        if (resto == 0) {
            return horas + " h";
        }
        return horas + " h " + (resto < 10 ? "0" : "") + resto + " " + min;
    }

    /**
     * Formata um valor monetário no padrão brasileiro: "R$ 1.234,50".
     *
     * @param valor              número em texto com ponto decimal (ex. String.valueOf(Double)); pode começar com "-"
     *                           (e "--5" conta como negativo uma só vez); vazio ou ilegível conta como 0
     * @param siglaMoeda         código ISO ("BRL" -> "R$", "USD" -> "US$") ou o próprio símbolo ("R$"); vazio -> "R$"
     * @param casasDecimaisFixas true: sempre 2 casas ("R$ 25,00"); false: omite ",00" de valores inteiros ("R$ 25", "R$ 25,50")
     * @return ex. "R$ 12,50", "-R$ 3,00"
     */
    public static String getCurrencyValue(String valor, String siglaMoeda, boolean casasDecimaisFixas) {
        BigDecimal numero = BigDecimal.ZERO;
        if (!ehVazio(valor)) {
            String texto = valor.trim().replace(" ", "");
            boolean negativo = false;
            // Every leading "-" is removed, but the sign flips only once.
            while (texto.startsWith("-")) {
                negativo = true;
                texto = texto.substring(1);
            }
            // A comma is the decimal mark only when there is no dot. "12,5" is 12.50, while
            // "1.234,50" fails to parse and becomes 0.
            if (texto.indexOf(',') >= 0 && texto.indexOf('.') < 0) {
                texto = texto.replace(',', '.');
            }
            try {
                numero = new BigDecimal(texto);
                if (negativo) {
                    numero = numero.negate();
                }
            } catch (NumberFormatException e) {
                numero = BigDecimal.ZERO;
            }
        }
        // Rounded half up to cents before the sign is taken. "12.345" gives 12.35, and "-0.004"
        // rounds to 0 and prints without a minus.
        numero = numero.setScale(2, RoundingMode.HALF_UP);
        boolean negativo = numero.signum() < 0;
        BigDecimal absoluto = numero.abs();
        boolean inteiro = absoluto.remainder(BigDecimal.ONE).signum() == 0;
        // "25.00" prints "R$ 25" unless casasDecimaisFixas is set. "1234.5" prints "R$ 1.234,50".
        int casas = (casasDecimaisFixas || !inteiro) ? 2 : 0;
        String formatado = formatarNumero(absoluto.doubleValue(), casas, true, false);
        return (negativo ? "-" : "") + getSimboloMoeda(siglaMoeda) + " " + formatado;
    }

    private static String getSimboloMoeda(String siglaMoeda) {
        if (ehVazio(siglaMoeda)) {
            return "R$";
        }
        String sigla = siglaMoeda.trim();
        // Three letters are tried as an ISO 4217 code. An unknown code makes getInstance throw,
        // and the code itself is returned, e.g. "XYZ".
        if (sigla.matches("[A-Za-z]{3}")) {
            try {
                String simbolo = Currency.getInstance(sigla.toUpperCase(Locale.US)).getSymbol(LOCALE_BRASIL);
                // BRL is always "R$", whatever symbol the locale data gives.
                if ("BRL".equalsIgnoreCase(sigla)) {
                    return "R$";
                }
                return simbolo;
            } catch (Exception ignored) {
            }
        }
        // Anything else, such as "R$" or "US$", is used as given.
        return sigla;
    }

    /**
     * Formata um número no padrão brasileiro (vírgula decimal, ponto de milhar).
     *
     * @param casasDecimais     número de casas decimais fixas
     * @param arredondarParaCima true: arredonda para cima (ex. minutos estimados: 12,1 -> "13"); false: arredondamento comum
     */
    public static String getNumberFormattedValue(Number valor, int casasDecimais, boolean arredondarParaCima) {
        double numero = valor == null ? 0d : valor.doubleValue();
        // CEILING rounds toward positive infinity: 12.1 gives "13", but -12.1 gives "-12".
        // Thousands are grouped, so 1234 gives "1.234".
        return formatarNumero(numero, casasDecimais, true, arredondarParaCima);
    }

    public static String getNumberFormattedValue(String valor, int casasDecimais, boolean arredondarParaCima) {
        double numero = 0d;
        if (!ehVazio(valor)) {
            try {
                // A decimal comma is accepted; unreadable text stays 0.
                numero = Double.parseDouble(valor.trim().replace(',', '.'));
            } catch (NumberFormatException ignored) {
            }
        }
        return formatarNumero(numero, casasDecimais, true, arredondarParaCima);
    }

    private static String formatarNumero(double numero, int casasDecimais, boolean agruparMilhar, boolean arredondarParaCima) {
        // NaN and infinities print as zero.
        if (Double.isNaN(numero) || Double.isInfinite(numero)) {
            numero = 0d;
        }
        int casas = Math.max(0, casasDecimais);
        // Built from Double.toString, so the decimal written is the one rounded. 1.005 becomes
        // 1.01, whereas new BigDecimal(1.005) holds 1.00499… and would give 1.00.
        BigDecimal bd = new BigDecimal(Double.toString(numero))
                .setScale(casas, arredondarParaCima ? RoundingMode.CEILING : RoundingMode.HALF_UP);
        DecimalFormatSymbols simbolos = new DecimalFormatSymbols(LOCALE_BRASIL);
        simbolos.setDecimalSeparator(',');
        simbolos.setGroupingSeparator('.');
        // For example, two places with grouping give the pattern "#,##0.00".
        StringBuilder padrao = new StringBuilder(agruparMilhar ? "#,##0" : "0");
        if (casas > 0) {
            padrao.append('.');
            for (int i = 0; i < casas; i++) {
                padrao.append('0');
            }
        }
        DecimalFormat df = new DecimalFormat(padrao.toString(), simbolos);
        // bd already has exactly the requested scale, so the formatter does no further rounding.
        df.setRoundingMode(RoundingMode.HALF_UP);
        String resultado = df.format(bd);
        // A result that is zero never carries a minus sign.
        if (resultado.startsWith("-") && bd.signum() == 0) {
            resultado = resultado.substring(1);
        }
        return resultado;
    }

    /**
     * "2024-03-05 14:07:33" -> "05/03/2024 14:07" (só a data quando não há hora). Texto ilegível volta como veio (nulo -> "").
     */
    public static String formataDiaMesAnoHoraMinuto(String dataHora) {
        Date data = parseDataHora(dataHora);
        if (data == null) {
            return getSafeString(dataHora);
        }
        String texto = dataHora.trim();
        // Decided by length. "05/03/2024" and "2024-03-05" (10 chars) print the date only;
        // anything longer prints hour and minute and drops the seconds.
        boolean temHora = texto.length() > 10;
        return new SimpleDateFormat(temHora ? "dd/MM/yyyy HH:mm" : "dd/MM/yyyy", LOCALE_BRASIL).format(data);
    }

    /**
     * "2024-03" (ou uma data "2024-03-05 ...") -> "Março de 2024". Texto ilegível volta como veio (nulo -> "").
     */
    public static String formataMesAno(String mesAno) {
        if (ehVazio(mesAno)) {
            return "";
        }
        String texto = mesAno.trim();
        try {
            // The year is chars 0–3 and the month chars 5–6, whatever the separator. "2024/03"
            // works; "03/2024" fails to parse and is returned unchanged, as is any text shorter
            // than 7.
            int ano = Integer.parseInt(texto.substring(0, 4));
            int mes = Integer.parseInt(texto.substring(5, 7));
            if (mes < 1 || mes > 12) {
                return texto;
            }
            return NOMES_MESES[mes - 1] + " de " + ano;
        } catch (Exception e) {
            return texto;
        }
    }

    /**
     * @return a linguagem usada nas chamadas às APIs web do Google
     */
    public static String getBrasilLocale() {
        return "pt-BR";
    }

    //----------------------------------------------------------------------------------------------
    // diálogos
    //----------------------------------------------------------------------------------------------

    private static String getTexto(Context context, int res) {
        // Resource id 0 means none, and the callers then skip the title or message.
        if (res == 0) {
            return null;
        }
        try {
            return context.getString(res);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * Callbacks from this class always get null as the first argument and the answer as the
     * second.
     */
    private static void chamar(ICallback callback, Integer valor) {
        if (callback != null) {
            callback.callback(null, valor);
        }
    }

    private static void chamar(ICallback callback, Boolean valor) {
        if (callback != null) {
            callback.callback(null, valor);
        }
    }

    /**
     * Finishing or destroyed Activities cannot show dialogs. Any other non-null context passes
     * here and is handled by each caller.
     */
    private static boolean podeExibir(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return context != null;
    }

    /**
     * Aviso (título R.string.aviso) só com OK. A mensagem pode ser nula (mostra só o título).
     */
    public static AlertDialog showMessageAviso(Context context, String mensagem) {
        return showMessageAviso(context, mensagem, null);
    }

    public static AlertDialog showMessageAviso(Context context, int mensagem) {
        return showMessageAviso(context, getTexto(context, mensagem), null);
    }

    public static AlertDialog showMessageAviso(Context context, int mensagem, ICallback callback) {
        return showMessageAviso(context, getTexto(context, mensagem), callback);
    }

    /**
     * Aviso com OK; o callback é chamado uma vez ao tocar em OK (callback(null, Boolean.TRUE)).
     * Com callback o diálogo não é cancelável (só sai pelo OK, para o fluxo continuar).
     * Contexto que não é Activity: mostra a mensagem num Toast e chama o callback na hora.
     */
    public static AlertDialog showMessageAviso(Context context, String mensagem, final ICallback callback) {
        if (!podeExibir(context)) {
            return null;
        }
        // On this path the callback runs before the method returns, and the caller gets null
        // instead of a dialog.
        if (!(context instanceof Activity)) {
            // sem tela não há como exibir diálogo: avisa por Toast e segue o fluxo
            if (mensagem != null) {
                Toast.makeText(context, mensagem, Toast.LENGTH_LONG).show();
            }
            chamar(callback, Boolean.TRUE);
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.aviso)
                .setCancelable(callback == null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        chamar(callback, Boolean.TRUE);
                    }
                });
        if (mensagem != null) {
            builder.setMessage(mensagem);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Confirmação com OK e Cancelar.
     *
     * @param cancelavel true: o diálogo também fecha com voltar/toque fora (conta como Cancelar); false: só pelos botões
     * @param callbackOk chamado ao tocar OK (callback(null, Boolean.TRUE))
     * @param callbackCancelar chamado ao tocar Cancelar ou cancelar o diálogo (callback(null, Boolean.FALSE)); pode ser nulo
     */
    public static AlertDialog showMessageAviso(Context context, String mensagem, boolean cancelavel,
                                               final ICallback callbackOk, final ICallback callbackCancelar) {
        if (!podeExibir(context)) {
            return null;
        }
        // Set by either button so that no second answer is reported; each dialog yields exactly
        // one callback.
        final boolean[] respondido = {false};
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.aviso)
                .setCancelable(cancelavel)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        respondido[0] = true;
                        dialog.dismiss();
                        chamar(callbackOk, Boolean.TRUE);
                    }
                })
                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        respondido[0] = true;
                        dialog.dismiss();
                        chamar(callbackCancelar, Boolean.FALSE);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (!respondido[0]) {
                            respondido[0] = true;
                            chamar(callbackCancelar, Boolean.FALSE);
                        }
                    }
                });
        if (mensagem != null) {
            builder.setMessage(mensagem);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Mensagem com título próprio e OK.
     *
     * @param icone drawable do título (0 = sem ícone)
     */
    public static AlertDialog showMessage(Context context, int titulo, int icone, int mensagem) {
        return showMessage(context, getTexto(context, titulo), icone, getTexto(context, mensagem), null);
    }

    public static AlertDialog showMessage(Context context, int titulo, int icone, int mensagem, ICallback callback) {
        return showMessage(context, getTexto(context, titulo), icone, getTexto(context, mensagem), callback);
    }

    public static AlertDialog showMessage(Context context, String titulo, int icone, String mensagem) {
        return showMessage(context, titulo, icone, mensagem, null);
    }

    public static AlertDialog showMessage(Context context, String titulo, int icone, String mensagem, final ICallback callback) {
        if (!podeExibir(context)) {
            return null;
        }
        // Same rule as showMessageAviso: cancelable only when there is no callback.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setCancelable(callback == null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        chamar(callback, Boolean.TRUE);
                    }
                });
        if (titulo != null) {
            builder.setTitle(titulo);
        }
        if (icone != 0) {
            builder.setIcon(icone);
        }
        if (mensagem != null) {
            builder.setMessage(mensagem);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Erro fatal: aviso não cancelável; o OK chama o callback (os chamadores encerram a tela).
     */
    public static AlertDialog showAbortMessage(Context context, int mensagem, ICallback callback) {
        return showAbortMessage(context, getTexto(context, mensagem), callback);
    }

    public static AlertDialog showAbortMessage(Context context, String mensagem, final ICallback callback) {
        // When no dialog can be shown, the callback runs at once so the caller's flow still goes
        // on.
        if (!podeExibir(context)) {
            chamar(callback, Boolean.TRUE);
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.aviso)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        chamar(callback, Boolean.TRUE);
                    }
                });
        if (mensagem != null) {
            builder.setMessage(mensagem);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Diálogo com título, mensagem e uma lista de opções (uma linha clicável por opção, texto = toString()).
     * O callback é chamado uma única vez: callback(null, Integer índice da opção) ao tocar uma opção, ou
     * callback(null, Integer -1) quando o diálogo é cancelado (voltar / toque fora).
     */
    public static Dialog showMultipleOptionsDialogWithMessage(Context context, String titulo, String mensagem,
                                                              Object[] opcoes, final ICallback callback) {
        if (!podeExibir(context)) {
            return null;
        }
        final float densidade = context.getResources().getDisplayMetrics().density;
        // 16 dp converted to pixels and rounded; at density 2.0 this is 32 px.
        final int padding = (int) (16 * densidade + 0.5f);
        LinearLayout conteudo = new LinearLayout(context);
        conteudo.setOrientation(LinearLayout.VERTICAL);
        conteudo.setPadding(padding, padding / 2, padding, 0);
        if (mensagem != null) {
            TextView txtMensagem = new TextView(context);
            txtMensagem.setText(mensagem);
            txtMensagem.setPadding(0, 0, 0, padding / 2);
            txtMensagem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            conteudo.addView(txtMensagem);
        }
        // Shared by the rows and the cancel listener, so only the first tap or cancel reaches the
        // callback.
        final boolean[] respondido = {false};
        // The dialog is created after the row listeners, so they reach it through this holder at
        // click time.
        final Dialog[] referencia = new Dialog[1];
        if (opcoes != null) {
            for (int i = 0; i < opcoes.length; i++) {
                final int indice = i;
                TextView opcao = new TextView(context);
                // A null option shows as an empty row but still reports its index.
                opcao.setText(opcoes[i] == null ? "" : opcoes[i].toString());
                opcao.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                opcao.setGravity(Gravity.CENTER_VERTICAL);
                // Each row is at least 48 dp tall.
                opcao.setMinHeight((int) (48 * densidade + 0.5f));
                opcao.setPadding(0, padding / 2, 0, padding / 2);
                opcao.setClickable(true);
                opcao.setFocusable(true);
                TypedValue fundo = new TypedValue();
                if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, fundo, true)) {
                    opcao.setBackgroundResource(fundo.resourceId);
                }
                opcao.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (respondido[0]) {
                            return;
                        }
                        respondido[0] = true;
                        if (referencia[0] != null) {
                            referencia[0].dismiss();
                        }
                        chamar(callback, Integer.valueOf(indice));
                    }
                });
                conteudo.addView(opcao, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        ScrollView rolagem = new ScrollView(context);
        rolagem.addView(conteudo);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(rolagem)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (!respondido[0]) {
                            respondido[0] = true;
                            chamar(callback, Integer.valueOf(-1));
                        }
                    }
                });
        if (titulo != null) {
            builder.setTitle(titulo);
        }
        AlertDialog dialog = builder.create();
        // Set before show(), so a tap never finds the holder empty.
        referencia[0] = dialog;
        dialog.show();
        return dialog;
    }

    /**
     * Diálogo com um campo de texto (R.id.editText, layout R.layout.dialog_edittext), já exibido.
     * Botão positivo: fecha e chama callbackPositivo(null, String digitada). Negativo: fecha e chama
     * callbackNegativo(null, null). Não é cancelável (só sai pelos botões).
     *
     * @return o diálogo exibido; findViewById(R.id.editText) devolve o EditText
     */
    public static Dialog showEditTextDialog(Context context, int titulo, int mensagem, String textoInicial,
                                           int botaoPositivo, final ICallback callbackPositivo,
                                           int botaoNegativo, final ICallback callbackNegativo) {
        // The layout must contain R.id.editText; the message view is optional.
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_edittext, null);
        final EditText editText = layout.findViewById(R.id.editText);
        TextView txtMensagem = layout.findViewById(R.id.txtMensagemDialogo);
        String textoMensagem = getTexto(context, mensagem);
        if (txtMensagem != null) {
            if (textoMensagem != null) {
                txtMensagem.setText(textoMensagem);
                txtMensagem.setVisibility(View.VISIBLE);
            } else {
                txtMensagem.setVisibility(View.GONE);
            }
        }
        editText.setText(getSafeString(textoInicial));
        // Places the cursor after the initial text.
        editText.setSelection(editText.getText().length());

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(botaoPositivo != 0 ? botaoPositivo : R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String texto = editText.getText() == null ? "" : editText.getText().toString();
                        // Hidden while the field is still in the dialog window, before dismiss
                        // removes it.
                        hideKeyboard(editText);
                        dialog.dismiss();
                        if (callbackPositivo != null) {
                            callbackPositivo.callback(null, texto);
                        }
                    }
                });
        // Without a negative label there is no second button. Since the dialog is not cancelable,
        // the positive button is then the only way out.
        if (botaoNegativo != 0) {
            builder.setNegativeButton(botaoNegativo, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hideKeyboard(editText);
                    dialog.dismiss();
                    if (callbackNegativo != null) {
                        callbackNegativo.callback(null, null);
                    }
                }
            });
        }
        String textoTitulo = getTexto(context, titulo);
        if (textoTitulo != null) {
            builder.setTitle(textoTitulo);
        }
        AlertDialog dialog = builder.create();
        // The dialog is built and returned even when the context cannot show it; it is then not
        // displayed.
        if (podeExibir(context)) {
            dialog.show();
        }
        return dialog;
    }

    /**
     * @return um ProgressDialog ainda não exibido (o chamador define título/mensagem e chama show())
     */
    public static ProgressDialog getProgressDialog(Context context) {
        ProgressDialog pd = new ProgressDialog(context);
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        return pd;
    }

    public static void showToast(Context context, int mensagem, int duracao) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, mensagem, duracao).show();
    }

    public static void showToast(Context context, String mensagem, int duracao) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, mensagem, duracao).show();
    }

    /**
     * Esconde o teclado virtual aberto para a janela da view.
     */
    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        try {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * @return true se a tela ainda pode exibir diálogos (Activity viva); para outros contextos, se o app está em primeiro plano
     */
    public static boolean isRunning(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return context != null && CheckApp.isRunning();
    }

    /**
     * Alterna o "checkbox" feito com ImageView: o estado é o Boolean da tag (nula = desmarcado);
     * a tag é invertida e a imagem passa a mostrar o novo estado.
     */
    public static void atualizarCheckbox(Context context, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        Object tag = imageView.getTag();
        // Any tag that is not a Boolean also counts as unchecked, so the first toggle marks it.
        boolean marcado = tag instanceof Boolean && (Boolean) tag;
        boolean novoEstado = !marcado;
        imageView.setTag(Boolean.valueOf(novoEstado));
        imageView.setImageResource(novoEstado ? android.R.drawable.checkbox_on_background
                : android.R.drawable.checkbox_off_background);
    }

    //----------------------------------------------------------------------------------------------
    // imagens, tema e fontes
    //----------------------------------------------------------------------------------------------

    /**
     * Infla o layout, mede, desenha num Bitmap e devolve como BitmapDrawable (ícone de marcador do mapa).
     */
    public static Drawable generateMarker(Context context, int layoutRes) {
        // infla com um pai provisório para manter os layout_width/height do XML
        android.widget.FrameLayout paiProvisorio = new android.widget.FrameLayout(context);
        View marcador = LayoutInflater.from(context).inflate(layoutRes, paiProvisorio, false);
        int padrao = 0;
        try {
            padrao = (int) context.getResources().getDimension(R.dimen.custom_marker_width);
        } catch (Exception ignored) {
        }
        ViewGroup.LayoutParams lp = marcador.getLayoutParams();
        // A fixed positive size from the XML is used exactly. wrap_content and match_parent
        // (negative constants) measure at natural size.
        int specLargura = lp != null && lp.width > 0
                ? View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int specAltura = lp != null && lp.height > 0
                ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        marcador.measure(specLargura, specAltura);
        int w = marcador.getMeasuredWidth();
        int h = marcador.getMeasuredHeight();
        // Falls back to R.dimen.custom_marker_width, or 1 px, because Bitmap.createBitmap throws
        // for a zero size.
        if (w <= 0) {
            w = padrao > 0 ? padrao : 1;
        }
        if (h <= 0) {
            h = padrao > 0 ? padrao : 1;
        }
        marcador.layout(0, 0, w, h);
        // ARGB_8888 keeps the transparency around the marker shape.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        marcador.draw(canvas);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * @return o bitmap decodificado dos bytes (nulo/vazio/inválido -> null)
     */
    public static Bitmap getBitmapFromBlob(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static int resolverAtributo(Context context, int atributo) {
        if (context == null) {
            return 0;
        }
        TypedValue valor = new TypedValue();
        // A resolution with resourceId 0 (a literal value, not a reference) falls through to the
        // app theme.
        if (context.getTheme().resolveAttribute(atributo, valor, true) && valor.resourceId != 0) {
            return valor.resourceId;
        }
        // contexto sem o tema do app (ex. Application): usa o tema do app conforme a frota
        Context comTema = new ContextThemeWrapper(context, isTaxiExecutivo(context)
                ? R.style.AppTheme_BlueTheme : R.style.AppTheme_YellowTheme);
        valor = new TypedValue();
        // Taxi and mototaxi both take the yellow theme here. This result is returned even when its
        // resourceId is 0.
        if (comTema.getTheme().resolveAttribute(atributo, valor, true)) {
            return valor.resourceId;
        }
        return 0;
    }

    /**
     * @return o id do drawable referenciado pelo atributo do tema (ex. R.attr.icFavoriteFull); 0 se não houver
     */
    public static int getAttributeDrawable(Context context, int atributo) {
        return resolverAtributo(context, atributo);
    }

    /**
     * @return o id do recurso de cor referenciado pelo atributo do tema (para ContextCompat.getColor); 0 se não houver
     */
    public static int getAttributeColor(Context context, int atributo) {
        return resolverAtributo(context, atributo);
    }

    /** fonte de texto comum (não há arquivos de fonte próprios: fontes do sistema) */
    public static Typeface getCustomFontMedium(Context context) {
        return Typeface.DEFAULT;
    }

    /** fonte de destaque: negrito (getStyle() == Typeface.BOLD, usado como estilo pelos chamadores) */
    public static Typeface getCustomFontHeavy(Context context) {
        return Typeface.DEFAULT_BOLD;
    }

    /** fonte condensada dos títulos */
    public static Typeface getCustomFontCondensed(Context context) {
        if (fonteCondensada == null) {
            // Created once and reused for later calls.
            fonteCondensada = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
        }
        return fonteCondensada;
    }

    /** fonte dos rótulos pequenos */
    public static Typeface getCustomFontNext(Context context) {
        if (fonteNext == null) {
            fonteNext = Typeface.create("sans-serif-light", Typeface.NORMAL);
        }
        return fonteNext;
    }

    //----------------------------------------------------------------------------------------------
    // configuração do aplicativo
    //----------------------------------------------------------------------------------------------

    /**
     * @return o tipo de frota configurado na string R.string.tipo_frota ("taxi", "executivo" ou "mototaxi"); padrão "taxi"
     */
    public static String getTipoFrota(Context context) {
        if (context == null) {
            return TIPO_FROTA_TAXI;
        }
        try {
            String tipo = context.getString(R.string.tipo_frota);
            // Lowercased with Locale.US, so "TAXI" becomes "taxi" in any device language; a
            // Turkish locale would turn "I" into a dotless "ı". Unknown values are returned as
            // they are.
            return ehVazio(tipo) ? TIPO_FROTA_TAXI : tipo.trim().toLowerCase(Locale.US);
        } catch (Exception e) {
            return TIPO_FROTA_TAXI;
        }
    }

    /** app de táxi executivo (tema azul, ícones de carro) */
    public static boolean isTaxiExecutivo(Context context) {
        return TIPO_FROTA_EXECUTIVO.equals(getTipoFrota(context));
    }

    /** app de mototáxi (ícones de moto) */
    public static boolean isMotoTaxi(Context context) {
        return TIPO_FROTA_MOTOTAXI.equals(getTipoFrota(context));
    }

    /**
     * Chave do aplicativo (R.string.app_key, ex. "txdorteto-passageiro"). Sempre tem ao menos 2 caracteres e
     * nenhum '-' antes da posição 2 (BaseFragmentActivity faz substring(2, indexOf('-'))). Sem a string,
     * é derivada do pacote: "tx" + terceiro segmento + "-" + último ("txdorteto-drivermachine").
     */
    public static String getAppKey(Context context) {
        String chave = null;
        if (context != null) {
            try {
                chave = context.getString(R.string.app_key);
            } catch (Exception ignored) {
            }
        }
        if (ehVazio(chave)) {
            // With APPLICATION_ID "br.com.dorteto.passenger.drivermachine", the parts br, com,
            // dorteto, passenger, drivermachine give "txdorteto-drivermachine". With fewer than
            // three parts, the first one is used.
            String[] partes = BuildConfig.APPLICATION_ID.split("\\.");
            String empresa = partes.length > 2 ? partes[2] : partes[0];
            chave = "tx" + empresa + "-" + partes[partes.length - 1];
        }
        chave = chave.trim();
        int idx = chave.indexOf('-');
        // Prefixing "tx" restores the rule. "tx" has no '-', so afterwards the length is at least
        // 2 and the first '-' is at position 2 or later; "a-b" becomes "txa-b".
        if (chave.length() < 2 || (idx >= 0 && idx < 2)) {
            chave = "tx" + chave;
        }
        return chave;
    }

    /**
     * Verifica as permissões de localização (fina e aproximada). Quando faltam e solicitar == true,
     * pede as duas ao usuário com o código 1508 (resposta em onRequestPermissionsResult).
     */
    public static boolean hasLocationPermission(Activity activity, boolean solicitar) {
        if (activity == null) {
            return false;
        }
        boolean fina = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean aproximada = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Both permissions are required; coarse alone counts as missing.
        if (fina && aproximada) {
            return true;
        }
        if (solicitar) {
            // The request is asynchronous. This call still returns false, and the answer arrives
            // in onRequestPermissionsResult with code 1508.
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_PERMISSAO_LOCALIZACAO);
        }
        return false;
    }

    //----------------------------------------------------------------------------------------------
    // notificações, estatísticas e falhas
    //----------------------------------------------------------------------------------------------

    private static int getIconeNotificacao(Context context) {
        if (isTaxiExecutivo(context)) {
            return R.drawable.ic_carro_white_24;
        } else if (isMotoTaxi(context)) {
            return R.drawable.ic_moto_machine_white_24;
        }
        return R.drawable.ic_taxi_white_24;
    }

    private static void garantirCanal(NotificationManager manager) {
        // Channels exist only from Android O. An existing channel is left as it is, so changes to
        // name, description or importance here do not apply to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            NotificationChannel canal = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Notificações gerais",
                    NotificationManager.IMPORTANCE_HIGH);
            canal.setShowBadge(false);
            canal.setDescription("Avisos e alertas da corrida em andamento");
            manager.createNotificationChannel(canal);
        }
    }

    /**
     * Exibe (ou substitui) a notificação de id informado no canal "TXM_NOTIFICATION_CHANNEL_ID": título app_name,
     * texto = mensagem; tocar abre a activity informada.
     */
    public static void showNotification(Context context, String mensagem, int id, Class<?> activity) {
        if (context == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        garantirCanal(manager);
        // Before Android O the builder takes no channel.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                : new Notification.Builder(context);
        builder.setSmallIcon(getIconeNotificacao(context))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(mensagem)
                .setTicker(mensagem)
                .setStyle(new Notification.BigTextStyle().bigText(mensagem))
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis());
        if (activity != null) {
            Intent intent = new Intent(context, activity);
            // NEW_TASK because the context may not be an Activity. CLEAR_TOP with SINGLE_TOP
            // reuses an open instance instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The notification id doubles as the request code, so each id keeps its own
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes its intent, and FLAG_IMMUTABLE is
            // required when targeting Android 12.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }
        // Calling again with the same id replaces the notification already shown.
        manager.notify(id, builder.build());
    }

    public static void hideNotification(Context context, int id) {
        if (context == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(id);
        }
    }

    /**
     * Envia um evento ao Google Analytics (hit "event": categoria, ação, rótulo e valor opcionais).
     */
    public static void logGAEvent(Tracker tracker, String categoria, String acao, String rotulo, Long valor) {
        // Logged even when there is no tracker.
        log("GA evento: " + categoria + " / " + acao + " / " + rotulo + (valor != null ? " / " + valor : ""));
        if (tracker == null) {
            return;
        }
        Map<String, String> hit = new HashMap<>();
        // Measurement Protocol keys for hit type, category, action, label and value. Absent fields
        // are left out of the hit.
        hit.put("&t", "event");
        if (categoria != null) {
            hit.put("&ec", categoria);
        }
        if (acao != null) {
            hit.put("&ea", acao);
        }
        if (rotulo != null) {
            hit.put("&el", rotulo);
        }
        if (valor != null) {
            hit.put("&ev", String.valueOf(valor));
        }
        try {
            tracker.send(hit);
        } catch (Exception e) {
            // A failed send is only logged, never thrown to the caller.
            log("GA: falha ao enviar evento: " + e);
        }
    }

    /**
     * Prepara o relatório de falhas: identifica app/versão no Crashlytics e registra as exceções não tratadas
     * (uma vez por processo) antes de repassá-las ao tratador anterior.
     */
    public static void initCrashlytics(Context context) {
        // Uses the application context when one can be obtained. A null context reaches getAppKey
        // as null, and the package-derived key is used.
        Context app = context instanceof Application ? context : (context != null ? context.getApplicationContext() : null);
        // These keys are set on every call; only the handler below is guarded.
        Crashlytics.setString("app_key", getAppKey(app != null ? app : context));
        Crashlytics.setString("versao", BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
        // compareAndSet makes any later call skip this block, so the handler is never chained to
        // itself.
        if (crashlyticsIniciado.compareAndSet(false, true)) {
            final Thread.UncaughtExceptionHandler anterior = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable erro) {
                    try {
                        // Logged before handing on, because the previous handler normally ends the
                        // process.
                        Crashlytics.log("Falha não tratada em " + thread.getName() + ": " + Log.getStackTraceString(erro));
                    } catch (Throwable ignored) {
                    }
                    // Chaining keeps the previous handler's behavior, such as the system crash
                    // handling, intact.
                    if (anterior != null) {
                        anterior.uncaughtException(thread, erro);
                    }
                }
            });
        }
    }
}
