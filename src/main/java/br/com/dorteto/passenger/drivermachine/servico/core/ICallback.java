package br.com.dorteto.passenger.drivermachine.servico.core;

import java.io.Serializable;

/**
 * Retorno de um serviço (ou de qualquer tarefa assíncrona).
 * msgErro é nulo quando não houve erro; resposta é nula quando a comunicação falhou.
 */
public interface ICallback extends BaseCallback {

    void callback(String msgErro, Serializable resposta);
}
