/*
 * Sends a position with a user id and receives the nearby taxis as an array. Each record gives an
 * integer id, coordinates and a status code string.
 */
package br.com.dorteto.passenger.drivermachine.obj.json;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;

import java.io.Serializable;

/**
 * Táxis próximos de uma posição.
 * Requisição: user_id (id do aparelho), latitude, longitude.
 * Resposta: response = [{id (inteiro), lat, lng, status_taxi (código de StatusTaxiEnum: "L" livre, "O" ocupado)}].
 */
public class TaxiProximoObj extends DefaultObj {

	private static final long serialVersionUID = -3447150393961283402L;
	private transient String user_id;
	/**
	 * These are boxed Doubles, so an unset coordinate is null and unboxing it to double throws
	 * NullPointerException. Like user_id, they are transient and left out of Java serialization.
	 */
	private transient Double latitude;
	private transient Double longitude;
	private TaxisProximosJson[] response;

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public TaxisProximosJson[] getResponse() {
		return response;
	}

	public void setResponse(TaxisProximosJson[] response) {
		this.response = response;
	}

	public static class TaxisProximosJson implements Serializable {

		private static final long serialVersionUID = 7848392561700931453L;
		/**
		 * This id is an Integer, while the ids elsewhere in these payloads are Strings. lat and
		 * lng are likewise nullable boxed values.
		 */
		private Integer id;
		private Double lat;
		private Double lng;
		private String status_taxi;

		public Integer getId() {
			return id;
		}

		public void setId(Integer id) {
			this.id = id;
		}

		public Double getLat() {
			return lat;
		}

		public void setLat(Double lat) {
			this.lat = lat;
		}

		public Double getLng() {
			return lng;
		}

		public void setLng(Double lng) {
			this.lng = lng;
		}

		/**
		 * Getter only: the status comes from the reply, and nothing in this class sets it.
		 */
		public String getStatus_taxi() {
			return status_taxi;
		}
	}
}
