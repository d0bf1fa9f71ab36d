package br.com.dorteto.passenger.drivermachine.obj.rota.json;

import java.io.Serializable;

/**
 * Par texto/valor do Google Directions (distance / duration):
 * {"text": "1,2 km", "value": 1200} (value em metros ou segundos).
 */
public class TextValueObj implements Serializable {

	private static final long serialVersionUID = 3619473204519908821L;

	private String text;
	private Long value;

	public String getText() {
		return this.text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Long getValue() {
		return this.value;
	}

	public void setValue(Long value) {
		this.value = value;
	}

}
