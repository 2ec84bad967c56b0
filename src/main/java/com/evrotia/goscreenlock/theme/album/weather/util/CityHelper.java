/*
 * Saves a City in the default SharedPreferences under its id, as a JSON string of name, state,
 * country and time zone.
 */
package com.evrotia.goscreenlock.theme.album.weather.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.evrotia.goscreenlock.theme.album.weather.model.City;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已添加城市的存取：应用的SharedPreferences中每个城市id一项
 */
public class CityHelper {
	public static void addCity(Context context, City city) {
		try {
			// The label is not saved; with org.json, putting a null value removes the key, so a
			// null field is just left out.
			final String value = new JSONObject().put("name", city.getName())
					.put("state", city.getState())
					.put("country", city.getCountry())
					.put("timeZone", city.getTimeZone()).toString();
			// apply writes in the background; a city with the same id replaces the earlier entry.
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putString(city.getId(), value).apply();
		} catch (JSONException e) {
			// On a JSONException nothing is stored and the error is only printed.
			e.printStackTrace();
		}
	}
}
