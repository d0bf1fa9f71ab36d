/*
 * Holds the display text and full address for one row of an address list, plus favorite and recent
 * flags that callers set. The seven-argument constructor builds a row from separate address
 * fields. It fills a ListaEnderecosObj.EnderecoJson and then chooses the two display lines
 * according to whether a nickname is present.
 */
package br.com.dorteto.passenger.drivermachine.obj.telas;

import br.com.dorteto.passenger.drivermachine.obj.json.ListaEnderecosObj;
import br.com.dorteto.passenger.drivermachine.util.Util;

import java.io.Serializable;

/**
 * Uma linha das listas de endereços da busca (favoritos, recentes, pontos de interesse):
 * duas linhas de texto e o endereço completo.
 */
public class DadosEnderecoObj implements Serializable {

    private static final long serialVersionUID = 6262470916359286015L;

    private String primeiraLinha;
    private String segundaLinha;
    private ListaEnderecosObj.EnderecoJson enderecoCompleto;
    private boolean favorito;
    private boolean recente;

    public DadosEnderecoObj() {

    }

    /**
     * Monta a linha a partir de um endereço recente: a primeira linha é o apelido (ou o endereço)
     * e a segunda, o restante do endereço.
     */
    public DadosEnderecoObj(String endereco, String bairro, String nomeCidade, String nomeUf,
                            String apelido, Double lat, Double lng) {

        // Every argument is copied into enderecoCompleto whichever branch below runs, so nomeUf
        // and the coordinates are kept even when they are not shown; favorito and recente stay
        // false.
        enderecoCompleto = new ListaEnderecosObj.EnderecoJson();
        enderecoCompleto.setEndereco(endereco);
        enderecoCompleto.setBairro(bairro);
        enderecoCompleto.setNomeCidade(nomeCidade);
        enderecoCompleto.setNomeUf(nomeUf);
        enderecoCompleto.setApelido(apelido);
        enderecoCompleto.setLat(lat);
        enderecoCompleto.setLng(lng);

        // Without a nickname, the second line adds " - " only when both bairro and city are
        // non-empty, e.g. "Centro" and "Recife" give "Centro - Recife", and an empty bairro gives
        // just "Recife"; nomeUf is not shown.
        if (Util.ehVazio(apelido)) {
            primeiraLinha = Util.getSafeString(endereco);
            StringBuilder segunda = new StringBuilder(Util.getSafeString(bairro));
            if (!Util.ehVazio(nomeCidade)) {
                if (segunda.length() > 0) {
                    segunda.append(" - ");
                }
                segunda.append(nomeCidade);
            }
            segundaLinha = segunda.toString();
        } else {
            // With a nickname, the second line is built by getEnderecoParaVisualizar from the
            // address filled in just above.
            primeiraLinha = apelido;
            segundaLinha = enderecoCompleto.getEnderecoParaVisualizar();
        }

    }

    public String getPrimeiraLinha() {
        return primeiraLinha;
    }

    public void setPrimeiraLinha(String primeiraLinha) {
        this.primeiraLinha = primeiraLinha;
    }

    public String getSegundaLinha() {
        return segundaLinha;
    }

    public void setSegundaLinha(String segundaLinha) {
        this.segundaLinha = segundaLinha;
    }

    public ListaEnderecosObj.EnderecoJson getEnderecoCompleto() {
        return enderecoCompleto;
    }

    public void setEnderecoCompleto(ListaEnderecosObj.EnderecoJson enderecoCompleto) {
        this.enderecoCompleto = enderecoCompleto;
    }

    public boolean isFavorito() {
        return favorito;
    }

    public void setFavorito(boolean favorito) {
        this.favorito = favorito;
    }

    public boolean isRecente() {
        return recente;
    }

    public void setRecente(boolean recente) {
        this.recente = recente;
    }

}
