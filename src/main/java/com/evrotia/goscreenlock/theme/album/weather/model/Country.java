/*
 * Holds a country's id, name and label, plus a raw ArrayList of states that getStates returns
 * without copying, for callers to fill in place.
 */
package com.evrotia.goscreenlock.theme.album.weather.model;

import java.util.ArrayList;

/**
 * 国家
 */
public class Country {
	private final int id;
	private final String name;
	private final String label;
	private final ArrayList states = new ArrayList();

	public Country(int id, String name, String label) {
		this.id = id;
		this.name = name;
		this.label = label;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public ArrayList getStates() {
		return states;
	}
}
