package br.com.dorteto.passenger.drivermachine.obj.json;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;

/**
 * Configuração do passageiro para a área de uma posição (ConfiguracaoAreaService, GET passageiro/configuracao).
 * Requisição: user_id, lat, lng (lat/lng podem faltar).
 * Resposta: {"success":true,"response":<mesma configuração do login (LoginJson)>}.
 */
public class ConfiguracaoAreaObj extends DefaultObj {

	private static final long serialVersionUID = 8126379947261518820L;
	private transient String user_id;
	private transient Double lat;
	private transient Double lng;
	private LoginJson response;

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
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

	public LoginJson getResponse() {
		return response;
	}

	public void setResponse(LoginJson response) {
		this.response = response;
	}
}
