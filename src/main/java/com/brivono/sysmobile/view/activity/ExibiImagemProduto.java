/*
 * Shows a product image screen. It puts the product name from the intent extras into the toolbar,
 * enables the Up button and adds ImagemProdutoFragment, passing it the same extras.
 */
package com.brivono.sysmobile.view.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.activity.ConnectActivity;
import app.ui.fragment.ImagemProdutoFragment;
import app.model.Product;

import com.brivono.sysmobile.R;

public class ExibiImagemProduto extends ConnectActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		Bundle bundle = getIntent().getExtras();

		// If the extras or the product key are missing, the toolbar keeps no title or subtitle,
		// and the fragment gets null arguments.
		if (bundle != null && bundle.containsKey(getString(R.string.key_produto)))
		{
			Product product = (Product) bundle.getParcelable(getString(R.string.key_produto));
			toolbar.setTitle(R.string.app_name);
			toolbar.setSubtitle(product.name);
		}

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		FragmentManager fragmentManager = getSupportFragmentManager();
		// Looking the fragment up by tag lets a recreated activity reuse the restored fragment
		// instead of adding a second one.
		Fragment fragment = fragmentManager.findFragmentByTag(getString(R.string.fragment_imagem));

		if (fragment == null)
		{
			fragment = new ImagemProdutoFragment();
			fragment.setArguments(bundle);

			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(R.id.layout, fragment, getString(R.string.fragment_imagem));
			transaction.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);

		// The Up button closes the screen; true is returned for every item, including items not
		// handled here.
		if (item.getItemId() ==  android.R.id.home)
			finish();

		return true;
	}
}
