package br.com.dorteto.passenger.drivermachine.servico.core;

/**
 * Retorno de um POST que pode ter chegado ao servidor sem que a resposta chegasse ao aparelho
 * (tempo esgotado, conexão perdida durante a leitura). Nesse caso é chamado onIncompletePost
 * no lugar de callback, e quem chamou deve consultar o servidor para saber o estado real.
 */
public interface ICallbackIncompletePost extends ICallback {

    void onIncompletePost(Throwable e);
}
