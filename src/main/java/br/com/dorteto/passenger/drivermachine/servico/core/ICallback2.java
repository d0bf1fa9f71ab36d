package br.com.dorteto.passenger.drivermachine.servico.core;

import java.io.Serializable;

/**
 * Retorno de um serviço que também informa se a falha foi por falta de conexão do aparelho.
 */
public interface ICallback2 extends BaseCallback {

    void callback(String msgErro, Serializable resposta, boolean semInternet);
}
