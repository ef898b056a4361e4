// Stands in for the "CityList" city-picker library activity (com.city.list.views.CityList): lists
// the city names of the app's AddressData, keeps those containing the typed text, and returns the
// tapped one as extra "city" with result code 8.
package com.city.list.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.example.timemarket.R;
import com.example.timemarket.constant.AddressData;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CityList extends Activity {

	/** The result code UserInfoUpdateActivity reads the chosen city under. */
	public static final int RESULT_CITY = 8;

	private final List<String> allCities = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private EditText et;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_list);

		Set<String> names = new LinkedHashSet<String>();
		for (String[] cities : AddressData.CITIES) {
			for (String city : cities) {
				names.add(city);
			}
		}
		allCities.addAll(names);

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				new ArrayList<String>(allCities));
		ListView list = (ListView) findViewById(R.id.city_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setResult(RESULT_CITY, new Intent().putExtra("city", adapter.getItem(position)));
				finish();
			}
		});

		et = (EditText) findViewById(R.id.et);
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				filter(s.toString().trim());
			}
		});
		findViewById(R.id.ib_del).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				et.setText("");
			}
		});
	}

	private void filter(String text) {
		adapter.clear();
		for (String city : allCities) {
			if (city.contains(text)) {
				adapter.add(city);
			}
		}
	}
}
