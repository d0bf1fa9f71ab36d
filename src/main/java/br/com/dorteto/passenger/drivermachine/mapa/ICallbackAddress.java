package br.com.dorteto.passenger.drivermachine.mapa;

import br.com.dorteto.passenger.drivermachine.obj.telas.EnderecoObj;

/**
 * Retorno de uma busca de endereço (geocodificação). O endereço é null quando a busca falha.
 */
public interface ICallbackAddress {

    void callback(EnderecoObj endereco);

}
