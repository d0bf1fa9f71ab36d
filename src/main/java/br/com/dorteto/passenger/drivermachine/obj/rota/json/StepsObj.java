/*
 * Describes one step as a distance, a duration, start and end points and an instruction string,
 * each kept exactly as its setter received it, with no checks or conversion.
 */
package br.com.dorteto.passenger.drivermachine.obj.rota.json;

import java.io.Serializable;

public class StepsObj implements Serializable {
	
	private static final long serialVersionUID = -3627710682966728269L;
	
	private TextValueObj distance;
	private TextValueObj duration;
	/**
	 * Nothing here checks that the end and start points differ or that the distance agrees with
	 * them.
	 */
	private LatLongObj end_location;
	private LatLongObj start_location;
	private String html_instructions;
	
	public TextValueObj getDistance() {
		return this.distance;
	}

	public void setDistance(TextValueObj distance) {
		this.distance = distance;
	}

	public TextValueObj getDuration() {
		return this.duration;
	}

	public void setDuration(TextValueObj duration) {
		this.duration = duration;
	}

	public LatLongObj getEnd_location() {
		return this.end_location;
	}

	public void setEnd_location(LatLongObj end_location) {
		this.end_location = end_location;
	}

	public LatLongObj getStart_location() {
		return this.start_location;
	}

	public void setStart_location(LatLongObj start_location) {
		this.start_location = start_location;
	}
	
	/**
	 * Returns the instruction text as set, without stripping or escaping any markup it may hold.
	 */
	public String getHtml_instructions() {
		return this.html_instructions;
	}

	public void setHtml_instructions(String html_instructions) {
		this.html_instructions = html_instructions;
	}

}
