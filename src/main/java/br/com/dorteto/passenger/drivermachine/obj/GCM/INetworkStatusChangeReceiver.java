/*
 * Single-callback contract receiving network status as a boxed Boolean, so null can arrive.
 */
package br.com.dorteto.passenger.drivermachine.obj.GCM;

public interface INetworkStatusChangeReceiver
{
    void networkStatusChangeCallback(Boolean status);
}
