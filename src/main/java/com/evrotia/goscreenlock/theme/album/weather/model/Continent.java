/*
 * Holds a continent's id, name and label, plus a raw ArrayList of countries that getCountries
 * returns without copying, so callers fill and change it in place.
 */
package com.evrotia.goscreenlock.theme.album.weather.model;

import java.util.ArrayList;

/**
 * 大洲
 */
public class Continent {
	private final int id;
	private final String name;
	private final String label;
	private final ArrayList countries = new ArrayList();

	public Continent(int id, String name, String label) {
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

	public ArrayList getCountries() {
		return countries;
	}
}
