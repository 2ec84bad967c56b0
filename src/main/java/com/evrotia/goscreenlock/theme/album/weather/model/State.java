/*
 * Holds a state's id, name and label, a raw list of its cities and a list of first letters, both
 * returned without copying, and a flag for whether a letter list applies.
 */
package com.evrotia.goscreenlock.theme.album.weather.model;

import java.util.ArrayList;

/**
 * 州
 */
public class State {
	private final int id;
	private final String name;
	private final String label;
	private final ArrayList cities = new ArrayList();
	/**
	 * 城市首字母表，有字母表时按字母加载城市
	 */
	private final ArrayList letters = new ArrayList();
	/**
	 * Starts false; only setHasFilterList changes it.
	 */
	private boolean hasFilterList = false;

	public State(int id, String name, String label) {
		this.id = id;
		this.name = name;
		this.label = label;
	}

	public int getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public ArrayList getCities() {
		return cities;
	}

	public ArrayList getLetters() {
		return letters;
	}

	public boolean hasFilterList() {
		return hasFilterList;
	}

	public void setHasFilterList(boolean hasFilterList) {
		this.hasFilterList = hasFilterList;
	}
}
