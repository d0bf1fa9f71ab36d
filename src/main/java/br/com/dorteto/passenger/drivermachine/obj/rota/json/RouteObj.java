/*
 * Groups one route's bounding area, its ordered array of legs and a summary string, all null until
 * their setters run.
 */
package br.com.dorteto.passenger.drivermachine.obj.rota.json;

import java.io.Serializable;

public class RouteObj implements Serializable {
	
	private static final long serialVersionUID = 3903623469032533071L;
	
	private BoundsObj bounds;
	private LegsObj[] legs;
	private String summary;
	
	public BoundsObj getBounds() {
		return this.bounds;
	}

	public void setBounds(BoundsObj bounds) {
		this.bounds = bounds;
	}

	/**
	 * Returns the stored array itself, not a copy, so changes to its elements show through this
	 * object.
	 */
	public LegsObj[] getLegs() {
		return this.legs;
	}

	public void setLegs(LegsObj[] legs) {
		this.legs = legs;
	}
	
	public String getSummary() {
		return this.summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}
	
}
