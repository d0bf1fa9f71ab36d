package br.com.dorteto.passenger.drivermachine.servico.core;

/**
 * Tipo base dos retornos dos serviços ({@link ICallback} e {@link ICallback2}).
 */
public interface BaseCallback {
}
