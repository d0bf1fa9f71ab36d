/*
 * Marker subtype of IMessageReceiver with no added methods, so chat receivers are told apart by
 * type only.
 */
package br.com.dorteto.passenger.drivermachine.obj.GCM;

public interface IChatReceiver extends IMessageReceiver {}
