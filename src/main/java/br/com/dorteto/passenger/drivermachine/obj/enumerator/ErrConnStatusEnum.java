package br.com.dorteto.passenger.drivermachine.obj.enumerator;

/**
 * Resultado da conferência feita após um POST incompleto
 * (ObterCorridaAtivaClienteService.checkStatusSolicitacao / checkStatusRegistroCorrida):
 * DIFF_STATUS = o estado no servidor mudou (a requisição chegou lá);
 * SAME_STATUS = o estado continua o mesmo (a requisição deve ser reenviada).
 */
public enum ErrConnStatusEnum {

    DIFF_STATUS,
    SAME_STATUS

}
