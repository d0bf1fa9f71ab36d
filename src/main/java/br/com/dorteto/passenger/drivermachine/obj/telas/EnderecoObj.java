package br.com.dorteto.passenger.drivermachine.obj.telas;

import android.content.Context;
import android.location.Address;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.mapa.ICallbackAddress;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;
import br.com.dorteto.passenger.drivermachine.util.LocationGooglePlayRetriever;
import br.com.dorteto.passenger.drivermachine.util.Util;
import br.com.calnovan.google.CustomPlace;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Locale;

/**
 * Um endereço das telas: partes (logradouro, número, bairro, cidade, UF...), coordenadas e o texto montado.
 * Há três instâncias compartilhadas: origem (partida), destino e busca (resultado das geocodificações).
 * É Serializable: é passado às telas em Intents (EXTRA_INTENT).
 */
public class EnderecoObj implements Serializable, Cloneable {

    private static final long serialVersionUID = -4264590133497622218L;

    private static final String URL_GEOCODE_ENDERECO =
            "https://maps.googleapis.com/maps/api/geocode/json?address=%1$s&sensor=true&key=%2$s&language=";

    /**
     * Shared, process-wide instances, so a screen that edits one changes it for every other user.
     */
    private static EnderecoObj instanceOrigem;
    private static EnderecoObj instanceDestino;
    private static EnderecoObj instanceSearch;

    private String endereco;
    private String logradouro;
    private String numero;
    private String bairro;
    private String cep;
    private String complemento;
    private String cidade;
    private String uf;
    private String pais;
    private String apelido;
    private Integer cidadeID;
    private Double lat;
    private Double lng;

    /**
     * Set only at creation for the origin instance or by setIsEnderecoOrigem. Neither apagar nor
     * copyDataFrom touches it.
     */
    private boolean isEnderecoOrigem;
    private boolean fromGPS;
    /**
     * Starts true because a fresh object has not been handled yet.
     */
    private boolean novo = true;

    public EnderecoObj() {

    }

    private EnderecoObj(boolean isEnderecoOrigem) {
        this.isEnderecoOrigem = isEnderecoOrigem;
    }

    /** @return o endereço de partida da corrida */
    public static synchronized EnderecoObj getInstanceOrigem() {
        if (instanceOrigem == null) {
            instanceOrigem = new EnderecoObj(true);
        }
        return instanceOrigem;
    }

    /** @return o endereço de destino da corrida */
    public static synchronized EnderecoObj getInstanceDestino() {
        if (instanceDestino == null) {
            instanceDestino = new EnderecoObj(false);
        }
        return instanceDestino;
    }

    /** @return o endereço resultado da última busca (geocodificação, Places, localização atual) */
    public static synchronized EnderecoObj getInstanceSearch() {
        if (instanceSearch == null) {
            instanceSearch = new EnderecoObj(false);
        }
        return instanceSearch;
    }

    /**
     * Limpa o endereço (mantém se é de origem) e o marca como novo.
     */
    public void apagar() {
        limparDados();
        // Unlike limparDados, apagar also resets the flags. copyDataFrom(null) keeps them.
        fromGPS = false;
        novo = true;
    }

    private void limparDados() {
        endereco = null;
        logradouro = null;
        numero = null;
        bairro = null;
        cep = null;
        complemento = null;
        cidade = null;
        uf = null;
        pais = null;
        apelido = null;
        cidadeID = null;
        lat = null;
        lng = null;
    }

    @Override
    public EnderecoObj clone() {
        try {
            // A shallow copy is enough because every field is an immutable value (String, Integer,
            // Double, boolean).
            return (EnderecoObj) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Copia os dados de outro endereço (não copia se é de origem).
     * Com null, apaga os dados do endereço (a busca falhou).
     */
    public void copyDataFrom(EnderecoObj outro) {
        if (outro == this) {
            return;
        }
        if (outro == null) {
            // Only the address data is cleared; fromGPS and novo keep their values.
            limparDados();
            return;
        }
        endereco = outro.endereco;
        logradouro = outro.logradouro;
        numero = outro.numero;
        bairro = outro.bairro;
        cep = outro.cep;
        complemento = outro.complemento;
        cidade = outro.cidade;
        uf = outro.uf;
        pais = outro.pais;
        apelido = outro.apelido;
        cidadeID = outro.cidadeID;
        lat = outro.lat;
        lng = outro.lng;
        fromGPS = outro.fromGPS;
        novo = outro.novo;
    }

    /**
     * @return a posição, ou null se falta latitude ou longitude
     */
    public LatLng getLatLng() {
        if (lat == null || lng == null) {
            return null;
        }
        return new LatLng(lat, lng);
    }

    /**
     * @return o texto do campo de logradouro: o logradouro; sem ele, o endereço ou o apelido
     */
    public String getDisplayName() {
        if (!Util.ehVazio(logradouro)) {
            return logradouro;
        }
        if (!Util.ehVazio(endereco)) {
            return endereco;
        }
        return Util.getSafeString(apelido);
    }

    /**
     * Monta o texto do endereço: "logradouro, numero - bairro, cidade - UF" (partes vazias omitidas).
     */
    public void montarEnderecoCompleto() {
        // Example: "Rua A", "10", "Centro", "Campinas", "SP" gives "Rua A, 10 - Centro, Campinas -
        // SP". Without bairro it gives "Rua A, 10, Campinas - SP". It overwrites endereco,
        // including text that came from formatted_address or a place.
        StringBuilder texto = new StringBuilder(Util.getSafeString(logradouro).trim());
        if (!Util.ehVazio(numero)) {
            texto.append(", ").append(numero.trim());
        }
        if (!Util.ehVazio(bairro)) {
            texto.append(" - ").append(bairro.trim());
        }
        if (!Util.ehVazio(cidade)) {
            texto.append(", ").append(cidade.trim());
        }
        if (!Util.ehVazio(uf)) {
            texto.append(" - ").append(uf.trim());
        }
        endereco = texto.toString();
    }

    /**
     * @return "logradouro, numero"; sem logradouro, o endereço (ou o apelido)
     */
    public String recuperarLogradouroComNumero() {
        // Example: "Rua A" with "10" gives "Rua A, 10". With no number it gives "Rua A".
        if (Util.ehVazio(logradouro)) {
            return !Util.ehVazio(endereco) ? endereco : Util.getSafeString(apelido);
        }
        if (Util.ehVazio(numero)) {
            return logradouro;
        }
        return logradouro + ", " + numero;
    }

    /**
     * @return o melhor texto para mostrar: "logradouro, numero - bairro" (ou o endereço, ou o apelido)
     * @throws IllegalStateException se o endereço está vazio
     */
    public String recuperarMelhorEnderecoParaVisualizar() {
        String texto = recuperarLogradouroComNumero();
        if (Util.ehVazio(texto)) {
            throw new IllegalStateException("Endereço indisponível");
        }
        // Bairro is appended only after a street. An endereco or apelido fallback is returned as
        // is.
        if (!Util.ehVazio(logradouro) && !Util.ehVazio(bairro)) {
            texto += " - " + bairro;
        }
        return texto;
    }

    /**
     * Lê o primeiro resultado de uma resposta do Google Geocoding (status, results[0]:
     * address_components, formatted_address, geometry.location) neste objeto.
     * Se a resposta não tem resultado, o endereço fica vazio (sem coordenadas).
     *
     * @return este objeto
     */
    public EnderecoObj carregarJsonFromGeocode(JSONObject json, boolean ehGps) {
        // Cleared first, so a failed lookup leaves no data from the previous address, only fromGPS
        // set.
        limparDados();
        fromGPS = ehGps;

        // Any status other than OK (for example ZERO_RESULTS) is treated as no result.
        if (json == null || !"OK".equalsIgnoreCase(json.optString("status"))) {
            return this;
        }

        JSONArray resultados = json.optJSONArray("results");
        JSONObject resultado = resultados != null ? resultados.optJSONObject(0) : null;
        if (resultado == null) {
            return this;
        }

        String cidadeLocality = null;
        String cidadeArea = null;
        JSONArray componentes = resultado.optJSONArray("address_components");
        if (componentes != null) {
            for (int i = 0; i < componentes.length(); i++) {
                JSONObject componente = componentes.optJSONObject(i);
                if (componente == null) {
                    continue;
                }
                JSONArray tipos = componente.optJSONArray("types");
                // A missing long_name gives null, and short_name falls back to it.
                String nomeLongo = componente.optString("long_name", null);
                String nomeCurto = componente.optString("short_name", nomeLongo);
                for (int j = 0; tipos != null && j < tipos.length(); j++) {
                    String tipo = tipos.optString(j);
                    if ("street_number".equals(tipo)) {
                        numero = nomeLongo;
                    } else if ("route".equals(tipo)) {
                        logradouro = nomeLongo;
                    } else if (("sublocality".equals(tipo) || "sublocality_level_1".equals(tipo)
                            || "neighborhood".equals(tipo)) && Util.ehVazio(bairro)) {
                        // The first sublocality or neighborhood found wins; later ones are
                        // ignored.
                        bairro = nomeLongo;
                    } else if ("locality".equals(tipo)) {
                        cidadeLocality = nomeLongo;
                    } else if ("administrative_area_level_2".equals(tipo)) {
                        cidadeArea = nomeLongo;
                    } else if ("administrative_area_level_1".equals(tipo)) {
                        // The short name is used for the state, e.g. "SP" instead of the full
                        // name.
                        uf = nomeCurto;
                    } else if ("country".equals(tipo)) {
                        pais = nomeLongo;
                    } else if ("postal_code".equals(tipo)) {
                        cep = nomeLongo;
                    }
                }
            }
        }
        // City prefers locality and falls back to administrative_area_level_2.
        cidade = !Util.ehVazio(cidadeLocality) ? cidadeLocality : cidadeArea;

        if (!Util.ehVazio(logradouro)) {
            endereco = recuperarLogradouroComNumero();
        } else {
            // sem logradouro: usa o começo do endereço formatado ("Praça X - Bairro, Cidade - UF, ...")
            String formatado = resultado.optString("formatted_address", "");
            // Example: "Praça X - Centro, Cidade - UF, Brasil" gives "Praça X", and "Praça X,
            // Cidade" also gives "Praça X". Text that starts with the separator (index 0) is kept
            // whole.
            int fim = formatado.indexOf(" - ");
            if (fim < 0) {
                fim = formatado.indexOf(',');
            }
            endereco = fim > 0 ? formatado.substring(0, fim).trim() : formatado.trim();
        }

        JSONObject geometria = resultado.optJSONObject("geometry");
        JSONObject local = geometria != null ? geometria.optJSONObject("location") : null;
        // Coordinates are set only when both keys exist. Otherwise getLatLng() stays null, which
        // carregarCoordenadasFromEndereco reads as not found.
        if (local != null && local.has("lat") && local.has("lng")) {
            lat = local.optDouble("lat");
            lng = local.optDouble("lng");
        }

        return this;
    }

    /**
     * Lê um android.location.Address (Geocoder do aparelho) neste objeto.
     *
     * @return este objeto
     */
    public EnderecoObj carregarFromGeocodeAddress(Address address, boolean ehGps) {
        limparDados();
        fromGPS = ehGps;

        if (address == null) {
            return this;
        }

        logradouro = address.getThoroughfare();
        numero = address.getSubThoroughfare();
        bairro = address.getSubLocality();
        // Same city fallback as the JSON geocoding: locality first, then the sub-admin area.
        cidade = !Util.ehVazio(address.getLocality()) ? address.getLocality() : address.getSubAdminArea();
        uf = address.getAdminArea();
        pais = address.getCountryName();
        cep = address.getPostalCode();

        if (!Util.ehVazio(logradouro)) {
            endereco = recuperarLogradouroComNumero();
        } else if (address.getMaxAddressLineIndex() >= 0) {
            // getMaxAddressLineIndex() is -1 when the Address has no lines.
            endereco = address.getAddressLine(0);
        }

        // getLatitude()/getLongitude() throw when the value is not set, hence the has checks.
        if (address.hasLatitude() && address.hasLongitude()) {
            lat = address.getLatitude();
            lng = address.getLongitude();
        }

        return this;
    }

    /**
     * Lê um local do Google Places (nome e posição) neste objeto: o nome vira apelido e endereço.
     *
     * @return este objeto
     */
    public EnderecoObj carregarFromPlace(CustomPlace place, boolean ehGps) {
        limparDados();
        fromGPS = ehGps;

        if (place == null) {
            return this;
        }

        apelido = place.getName() != null ? place.getName().toString() : null;
        // Without an address, the place name is also used as the address text.
        endereco = place.getAddress() != null ? place.getAddress().toString() : apelido;
        if (place.getLatLng() != null) {
            lat = place.getLatLng().latitude;
            lng = place.getLatLng().longitude;
        }

        return this;
    }

    /**
     * Preenche este endereço com o endereço da posição atual do GPS (geocodificação reversa).
     * O callback recebe este objeto, ou null se não foi possível.
     */
    public void carregarFromGPS(Context context, final ICallbackAddress callback) {
        LocationGooglePlayRetriever.getInstance(context).getEndereco(context, new ICallbackAddress() {
            @Override
            public void callback(EnderecoObj encontrado) {
                if (encontrado != null) {
                    // copyDataFrom copies the found object's fromGPS, so it is forced true
                    // afterwards. On failure this object is left unchanged.
                    copyDataFrom(encontrado);
                    fromGPS = true;
                }
                if (callback != null) {
                    // The callback gets this object, not the found one, so the caller works with
                    // the updated instance.
                    callback.callback(encontrado != null ? EnderecoObj.this : null);
                }
            }
        });
    }

    /**
     * Busca as coordenadas do texto do endereço (getEndereco(); ver montarEnderecoCompleto) pela
     * API de geocodificação do Google, numa thread à parte. O resultado fica em getInstanceSearch().
     * O callback é chamado na thread principal com Boolean.TRUE se achou coordenadas, senão Boolean.FALSE.
     */
    public void carregarCoordenadasFromEndereco(final Context context, final ICallback callback) {
        // Read on the calling thread before the thread starts, so later changes to endereco do not
        // affect this lookup.
        final String texto = Util.getSafeString(endereco).trim();
        final String chave = context.getString(R.string.map_key_gaudium_get);
        final String idioma = Util.getBrasilLocale();

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean achou = false;
                if (!Util.ehVazio(texto)) {
                    try {
                        // The language code is appended because the URL ends with "language=".
                        // Uri.encode percent-encodes the address text.
                        String url = String.format(Locale.ENGLISH, URL_GEOCODE_ENDERECO, Uri.encode(texto), chave) + idioma;
                        JSONObject json = LocationGooglePlayRetriever.ParserJson.getJSONfromURL(url);
                        EnderecoObj busca = getInstanceSearch();
                        // The search instance is shared; locking it keeps another lookup from
                        // running between the load and the check.
                        synchronized (busca) {
                            busca.carregarJsonFromGeocode(json, false);
                            achou = busca.getLatLng() != null;
                        }
                    } catch (Exception e) {
                        // Any network or parse error is reported as not found.
                        achou = false;
                    }
                }

                final Boolean resultado = achou;
                // The callback always runs on the main thread, even for empty text or an error, so
                // it may touch views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.callback(null, resultado);
                        }
                    }
                });
            }
        }).start();
    }

    public String getEndereco() {
        return endereco;
    }

    public void setEndereco(String endereco) {
        this.endereco = endereco;
    }

    public String getLogradouro() {
        return logradouro;
    }

    public void setLogradouro(String logradouro) {
        this.logradouro = logradouro;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getBairro() {
        return bairro;
    }

    public void setBairro(String bairro) {
        this.bairro = bairro;
    }

    public String getCep() {
        return cep;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    public String getComplemento() {
        return complemento;
    }

    public void setComplemento(String complemento) {
        this.complemento = complemento;
    }

    public String getCidade() {
        return cidade;
    }

    public void setCidade(String cidade) {
        this.cidade = cidade;
    }

    /** @return a sigla da UF (ex.: "SP") */
    public String getUf() {
        return uf;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }

    public String getPais() {
        return pais;
    }

    public void setPais(String pais) {
        this.pais = pais;
    }

    public String getApelido() {
        return apelido;
    }

    public void setApelido(String apelido) {
        this.apelido = apelido;
    }

    public Integer getCidadeID() {
        return cidadeID;
    }

    public void setCidadeID(Integer cidadeID) {
        this.cidadeID = cidadeID;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public boolean isEnderecoOrigem() {
        return isEnderecoOrigem;
    }

    public void setIsEnderecoOrigem(boolean isEnderecoOrigem) {
        this.isEnderecoOrigem = isEnderecoOrigem;
    }

    public boolean isFromGPS() {
        return fromGPS;
    }

    public void setFromGPS(boolean fromGPS) {
        this.fromGPS = fromGPS;
    }

    /** @return true se o endereço ainda não foi tratado pela tela principal (novo ou apagado) */
    public boolean isNovo() {
        return novo;
    }

    public void setNovo(boolean novo) {
        this.novo = novo;
    }

}
