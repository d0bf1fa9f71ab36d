/*
 * Holds a latitude and longitude pair whose equality tolerates tiny differences, so nearly
 * identical points compare equal.
 */
package br.com.dorteto.passenger.drivermachine.obj.rota.json;

import java.io.Serializable;

public class LatLongObj implements Serializable {
    private static final long serialVersionUID = 8187825688506032085L;

    private Double lat;
	private Double lng;
	
	/**
	 * Takes primitives, so both coordinates start non-null; the setters accept a Double and can
	 * store null.
	 */
	public LatLongObj(double lat, double lng){
		
		this.lat = lat;
		this.lng = lng;
		
	}
	
	public Double getLat() {
		return this.lat;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public Double getLng() {
		return this.lng;
	}

	public void setLng(Double lng) {
		this.lng = lng;
	}

    @Override
    public boolean equals(Object o) {

        // Each axis must differ by less than 0.00001, so (10.000001, 20.0) equals (10.000008,
        // 20.0), but (10.0, 20.0) does not equal (10.00002, 20.0).
        if (o != null && o.getClass().equals(LatLongObj.class)) {

            LatLongObj other = (LatLongObj) o;
            double latdif = 0.00001;
            double lngdif = 0.00001;

            return Math.abs(other.getLat() - this.getLat()) < latdif && Math.abs(other.getLng() - this.getLng()) < lngdif;

        }

        return false;
    }

    @Override
    public int hashCode() {
        // equals aceita uma diferença de até 0.00001: pontos iguais podem ter coordenadas diferentes, então o hash não depende delas
        return LatLongObj.class.hashCode();
    }
}
