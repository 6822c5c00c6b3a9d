/*
 * Binds a list of Country objects to rows of the given layout, writing each one's toString, the
 * name plus the calling code, into the row's text_view_country_name view.
 */
package com.bravatro.thanks.touch.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.bravatro.thanks.touch.R;
import com.bravatro.thanks.touch.model.Country;

import java.util.List;

/**
 * Country rows: each row's text_view_country_name shows the country's toString.
 */
public class CountryAdapter extends ArrayAdapter<Country> {

	public CountryAdapter(Context context, int resource, List<Country> objects) {
		super(context, resource, R.id.text_view_country_name, objects);
	}
}
