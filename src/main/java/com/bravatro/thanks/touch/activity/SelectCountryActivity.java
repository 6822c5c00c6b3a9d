/*
 * Shows a fixed list of two countries and returns the one the user taps to the calling activity.
 * onCreate builds the list, each entry with a name and a number, and hands it to a CountryAdapter;
 * a tap puts the chosen Country into the result intent and closes the screen.
 */
package com.bravatro.thanks.touch.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.bravatro.thanks.touch.R;
import com.bravatro.thanks.touch.adapter.CountryAdapter;
import com.bravatro.thanks.touch.model.Country;
import com.bravatro.thanks.touch.ui.NavigationItemClickListener;

import java.util.ArrayList;

/**
 * 국가 선택 화면
 */
public class SelectCountryActivity extends ListActivity implements
		NavigationItemClickListener {

	/**
	 * Holds the entries in the same order as the list rows, so a tapped position selects the
	 * matching Country.
	 */
	private ArrayList<Country> mList;
	private CountryAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_select_country);

		mList = new ArrayList<Country>();
		Country c = new Country();
		c.setName("대한민국");
		c.setNo("82");
		mList.add(c);
		c = new Country();
		c.setName("일본");
		c.setNo("81");
		mList.add(c);

		// - create adapter
		mAdapter = new CountryAdapter(this, R.layout.row_country, mList);

		// - apply adapter to list
		this.setListAdapter(mAdapter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Intent intent = new Intent();
		// The caller reads the chosen Country from the "selected_country" extra after getting
		// RESULT_OK.
		intent.putExtra("selected_country", mList.get(position));
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onClickNavigationBack(View view) {
		// Closing here returns without a result intent, so the caller gets no selection.
		finish();
	}

	@Override
	public void onClickNavigationLeftButton(View view) {
	}

	@Override
	public void onClickNavigationRightButton(View view) {
	}

}
