package br.com.dorteto.passenger.drivermachine.obj.GCM;

/**
 * Receptor dos dados entregues pelo MessageController. O usuário da interface não precisa saber
 * se os dados chegaram por GCM ou por Polling; o modo de transporte é de responsabilidade do
 * message controller.
 */
public interface IMessageReceiver
{
    void notificationCallback(final Object data);
}
