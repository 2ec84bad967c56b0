/*
 * Immutable value object for a city: id, name, state, country, time zone and label, all set once
 * in the constructor and read through getters.
 */
package com.evrotia.goscreenlock.theme.album.weather.model;

/**
 * 城市
 */
public class City {
	/**
	 * CityHelper uses this id as the preference key under which the city is saved.
	 */
	private final String id;
	private final String name;
	private final String state;
	private final String country;
	private final String timeZone;
	private final String label;

	public City(String id, String name, String state, String country,
			String timeZone, String label) {
		this.id = id;
		this.name = name;
		this.state = state;
		this.country = country;
		this.timeZone = timeZone;
		this.label = label;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getState() {
		return state;
	}

	public String getCountry() {
		return country;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public String getLabel() {
		return label;
	}
}
