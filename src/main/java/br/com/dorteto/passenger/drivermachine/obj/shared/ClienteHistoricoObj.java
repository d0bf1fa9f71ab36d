/*
 * Keeps the client's recent departure and destination addresses in one process-wide instance that
 * getInstance creates lazily. The setters replace each array whole, and nothing here writes the
 * arrays to storage. getBestLimitedPositionFrom scans both arrays for the entry closest to a given
 * point that is still within a distance limit. It measures with Android's Location.distanceBetween
 * and returns only a copy of the winning coordinates.
 */
package br.com.dorteto.passenger.drivermachine.obj.shared;

import android.location.Location;

import br.com.dorteto.passenger.drivermachine.obj.rota.json.LatLongObj;

import java.io.Serializable;

/**
 * Endereços recentes do cliente (partidas e destinos), em memória.
 * Preenchido por ClienteSetupObj.carregarFromLoginObj (historico_partida / historico_desejado do login).
 */
public class ClienteHistoricoObj {

    /**
     * Created on the first getInstance call and kept for the life of the process; since it is
     * never saved, both lists are null again after a restart until something sets them.
     */
    private static ClienteHistoricoObj me;

    private HistoricoEndereco[] historicoPartida;
    private HistoricoEndereco[] historicoDesejado;

    private ClienteHistoricoObj() {

    }

    public static ClienteHistoricoObj getInstance() {

        if (me == null) {
            me = new ClienteHistoricoObj();
        }

        return me;

    }

    public HistoricoEndereco[] getHistoricoPartida() {
        return historicoPartida;
    }

    /**
     * Stores the array reference as given; a null array is allowed, and the search simply skips
     * it.
     */
    public void setHistoricoPartida(HistoricoEndereco[] historicoPartida) {
        this.historicoPartida = historicoPartida;
    }

    public HistoricoEndereco[] getHistoricoDesejado() {
        return historicoDesejado;
    }

    public void setHistoricoDesejado(HistoricoEndereco[] historicoDesejado) {
        this.historicoDesejado = historicoDesejado;
    }

    /**
     * Procura, entre os endereços recentes (partidas e destinos), o mais próximo da posição dada.
     *
     * @param posicao          posição medida
     * @param distanciaMaxima  distância máxima em metros
     * @return a posição do endereço recente mais próximo dentro da distância máxima, ou null
     */
    public LatLongObj getBestLimitedPositionFrom(LatLongObj posicao, float distanciaMaxima) {

        if (posicao == null || posicao.getLat() == null || posicao.getLng() == null) {
            return null;
        }

        HistoricoEndereco melhor = null;
        // Starting at the limit means only entries within distanciaMaxima can be picked, and each
        // pick lowers the bar for the entries still to come.
        float menorDistancia = distanciaMaxima;

        // Departures are scanned before destinations, and the test below uses <=, so the later
        // entry wins a tie, e.g. a destination at the same distance as a departure.
        for (HistoricoEndereco[] lista : new HistoricoEndereco[][]{historicoPartida, historicoDesejado}) {

            if (lista == null) {
                continue;
            }

            for (HistoricoEndereco endereco : lista) {

                // Entries without both coordinates cannot be measured and are passed over rather
                // than failing the whole search.
                if (endereco == null || endereco.getLat() == null || endereco.getLng() == null) {
                    continue;
                }

                // Location.distanceBetween writes the distance in meters into resultado[0].
                float[] resultado = new float[1];
                Location.distanceBetween(posicao.getLat(), posicao.getLng(), endereco.getLat(), endereco.getLng(), resultado);

                // With distanciaMaxima 100 and entries at 120, 80 and 50 m, the first is skipped,
                // 80 is taken, then 50 replaces it; an entry exactly 100 m away would also
                // qualify, and a negative limit matches nothing.
                if (resultado[0] <= menorDistancia) {
                    menorDistancia = resultado[0];
                    melhor = endereco;
                }

            }

        }

        // Returns a new LatLongObj built from the entry's coordinates, not the entry itself; null
        // when nothing was in range or both lists were null or empty.
        return melhor != null ? new LatLongObj(melhor.getLat(), melhor.getLng()) : null;

    }

    /**
     * Endereço recente: {endereco, bairro, nome_cidade, nome_uf, apelido, lat, lng}
     */
    public static class HistoricoEndereco implements Serializable {

        private static final long serialVersionUID = -118806617043296925L;
        private String endereco;
        private String bairro;
        private String nome_cidade;
        private String nome_uf;
        private String apelido;
        /**
         * lat and lng are boxed, so a coordinate missing from the login data stays null and
         * getBestLimitedPositionFrom skips the address.
         */
        private Double lat;
        private Double lng;

        public String getEndereco() {
            return endereco;
        }

        public void setEndereco(String endereco) {
            this.endereco = endereco;
        }

        public String getBairro() {
            return bairro;
        }

        public void setBairro(String bairro) {
            this.bairro = bairro;
        }

        public String getNome_cidade() {
            return nome_cidade;
        }

        public void setNome_cidade(String nome_cidade) {
            this.nome_cidade = nome_cidade;
        }

        public String getNome_uf() {
            return nome_uf;
        }

        public void setNome_uf(String nome_uf) {
            this.nome_uf = nome_uf;
        }

        public String getApelido() {
            return apelido;
        }

        public void setApelido(String apelido) {
            this.apelido = apelido;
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

    }

}
