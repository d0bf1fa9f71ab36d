package br.com.dorteto.passenger.drivermachine.obj.json;

import android.util.Base64;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;

/**
 * Foto do rosto do taxista.
 * Requisição: user_id, id (foto_rosto_id).
 * Resposta: response = {id, foto} com foto = imagem (JPEG/PNG) em Base64.
 */
public class ObterFotoObj extends DefaultObj {

	private static final long serialVersionUID = 3310863017640339512L;
	private transient String user_id;
	private transient String id;
	private FotoJson response;

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public FotoJson getResponse() {
		return response;
	}

	public void setResponse(FotoJson response) {
		this.response = response;
	}

	/**
	 * @return os bytes da imagem, ou null se a resposta não trouxe foto válida
	 */
	public byte[] getImageBytes() {
		if (response == null || response.getFoto() == null || response.getFoto().length() == 0) {
			return null;
		}
		try {
			return Base64.decode(response.getFoto(), Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static class FotoJson implements java.io.Serializable {

		private static final long serialVersionUID = -6632781853212302467L;
		private String id;
		private String foto;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getFoto() {
			return foto;
		}

		public void setFoto(String foto) {
			this.foto = foto;
		}
	}
}
