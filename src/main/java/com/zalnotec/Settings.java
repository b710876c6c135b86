/*
 * Shows three saved preferences: a theme, an action bar color and the "VOD" checkbox. They come
 * from the "MY_PORTFOLIO_TITLES" preferences in two spinners and a checkbox. OK writes the
 * selected spinner positions and the checkbox state back, commits them and starts BestDeals with
 * the back stack cleared above it. Cancel finishes with RESULT_CANCELED, and the back key finishes
 * with RESULT_OK without saving.
 */
package com.zalnotec;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

public class Settings extends AppCompatActivity {

	private Context myApp = this;
	/**
	 * The spinner position is what gets stored under THEME_INT, so reordering this array changes
	 * what saved values mean.
	 */
	private String[] themeArr = { "Theme.Light", "Theme.Dark" };
	Spinner actionBarSpinner, themeSpinner;
	CheckBox enableValueOfDay;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		Util.setThemeActionBar(this, true);
		setTitle("Settings");
		setContentView(R.layout.settings);		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
		
		final SharedPreferences mPrefs = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
		// Created once here and shared by the OK listener, which puts all three values on it
		// before a single commit.
		final SharedPreferences.Editor editor = mPrefs.edit();			
	
		// Default 0 selects "Theme.Light" when nothing has been saved.
		int selectedTheme = mPrefs.getInt("THEME_INT", 0);		
		ArrayAdapter<String> themeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, themeArr);
		themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		themeSpinner = (Spinner) findViewById(R.id.themeSpinner);
		themeSpinner.setAdapter(themeAdapter);
		themeSpinner.setSelection(selectedTheme);		
		
	    // Stored by position under ACTIONBAR_ID; the default of 1 selects "Blue", and reordering
	    // entries changes what saved values mean.
	    String[] colorsSpinner =  {"Black", "Blue", "Green", "Slate Blue", "Red", "Yellow", "Android Default"};		
	
		ArrayAdapter<String> actionBarAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, colorsSpinner);
		int selectedActionBarId = mPrefs.getInt("ACTIONBAR_ID", 1);
		actionBarSpinner = (Spinner) findViewById(R.id.actionBarColorSpinner);	
		actionBarSpinner.setAdapter(actionBarAdapter);	
		actionBarSpinner.setSelection(selectedActionBarId);
		
		enableValueOfDay =(CheckBox) findViewById(R.id.enableValueOfDay);
		enableValueOfDay.setChecked(mPrefs.getBoolean("VOD", false));
		
		Button cancelBtn = (Button) findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				setResult(RESULT_CANCELED, i);
				finish();
			}
		});

		Button okBtn = (Button) findViewById(R.id.okBtn);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				int themeId = themeSpinner.getSelectedItemPosition();			
				editor.putInt("THEME_INT", themeId);

				int actionBarId = actionBarSpinner.getSelectedItemPosition();			
				editor.putInt("ACTIONBAR_ID", actionBarId);
				
				editor.putBoolean("VOD", enableValueOfDay.isChecked());				
				
				// commit writes synchronously, so the values are stored before BestDeals is
				// started and reads them.
				editor.commit();				
				
				Intent i = new Intent(myApp, BestDeals.class);
				// If BestDeals is already on the back stack, the activities above it, this one
				// included, are finished.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  //clear stack 
				startActivity(i);
			}
		});

		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Leaves with RESULT_OK and does not write the spinner or checkbox state; false is
		// returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent();
			this.setResult(RESULT_OK, i);
			finish();
		}

		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The action bar's up arrow is handled as a back press.
	    if (item.getItemId() == android.R.id.home) {
	        onBackPressed();
	        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}

	
}
