/*
 * Marker subtype of IMessageReceiver with no added methods, so instance-id receivers are told
 * apart by type only.
 */
package br.com.dorteto.passenger.drivermachine.obj.GCM;

public interface IInstanceIdReceiver extends IMessageReceiver {}
