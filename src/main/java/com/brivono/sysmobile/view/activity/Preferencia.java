/*
 * Hosts the settings screens in one container. It starts with the SettingsFragment list, and any
 * other preference screen replaces it in the same container. Back, and the toolbar's up arrow,
 * return from such a screen to the list, and only leave the activity when the list is showing.
 */
package com.brivono.sysmobile.view.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import app.activity.ConnectActivity;
import app.ui.fragment.SettingsFragment;

import com.brivono.sysmobile.R;

/**
 * Configurações: a lista (Geral, Rede, Bluetooth) e as telas de preferências.
 */
public class Preferencia extends ConnectActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// On recreation the fragment manager restores the shown screen. Replacing it here would
		// throw away a preference screen that was open.
		if (savedInstanceState == null)
			showSettings();
	}

	public void showSettings()
	{
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.layout, new SettingsFragment())
				.commit();
	}

	@Override
	public void onBackPressed()
	{
		// Volta de uma tela de preferências para a lista
		if (getSupportFragmentManager().findFragmentById(R.id.layout) instanceof SettingsFragment)
			super.onBackPressed();
		else
			showSettings();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The method returns true for every item, not just the up arrow.
		super.onOptionsItemSelected(item);

		if (item.getItemId() == android.R.id.home)
			onBackPressed();

		return true;
	}
}
