/*
 * Shows a fixed menu of three settings sections and opens the matching preference screen when one
 * is tapped. onActivityCreated fills the list only when it has no adapter yet. onItemClick maps
 * positions 0, 1 and 2 to the general, network and bluetooth preference fragments and swaps the
 * chosen one into R.id.layout under its own tag. The host must be a Preferencia activity, because
 * onCreateView casts to it to set the title.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.DividerItemDecoration;

import app.cache.model.Row;
import app.ui.adapter.SincronizacaoAdapter;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.Preferencia;

import app.listener.ClienteClickListener;
import app.util.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends BaseFragment implements ClienteClickListener {

	public RecyclerView menuList;

	@Override
	public void onActivityCreated(Bundle savedInstanceBundle) {
		super.onActivityCreated(savedInstanceBundle);

		// Row order defines the positions handled in onItemClick: 0 opens general, 1 opens network
		// and 2 opens bluetooth. Skipping the build when an adapter exists keeps the rows from
		// being recreated.
		if(menuList.getAdapter() == null) {

			List<Row> dataList = new ArrayList<>();

			dataList.add(new Row(R.drawable.ic_info_white_24dp, "Geral", "Preferências de usuário e senha"));
			dataList.add(new Row(R.drawable.ic_settings_remote_white_24dp, "Rede", "Endereço e porta de conexão"));
			dataList.add(new Row(R.drawable.ic_settings_bluetooth_white_24dp, "Bluetooth", "Impressora portátil"));

			SincronizacaoAdapter adp = new SincronizacaoAdapter(getActivity(), dataList);
			menuList.setAdapter(adp);
		}
	}

	/**
	 * A section whose tag is already in the fragment manager is not opened again, so repeated taps
	 * do not stack the same screen. Any position outside 0 to 2 also returns without a
	 * transaction.
	 */
	@Override
	public void onItemClick(View view, int position) {

		FragmentManager fm = getFragmentManager();

		if(fm == null) {
			return;
		}

		PreferenceFragmentCompat fragment;

		int tag;

		switch (position) {

			case 0:

			    tag = R.string.fragment_config_empresa;

                if(fm.findFragmentByTag(getString(tag)) != null) {
                    return;
                }

				fragment = new GeneralPreferenceFragment();

				break;

			case 1:

				tag = R.string.fragment_config_rede;

				if(fm.findFragmentByTag(getString(tag)) != null) {
					return;
				}

				fragment = new NetworkPreferenceFragment();

				break;

			case 2:

				tag = R.string.fragment_config_bluetooth;

				if(fm.findFragmentByTag(getString(tag)) != null) {
					return;
				}

				fragment = new BluetoothPrefsFragment();

				break;

			default:
				return;
		}

		// The fragment is stored under the same tag that the check above looks for on the next
		// tap.
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.layout, fragment, getString(tag));
		transaction.commit();
	}

	@Override
	public void onItemLongClick(View v, int position) { }

	/**
	 * Taps on the rows reach onItemClick through RecyclerItemClickListener, and the rows are laid
	 * out in a vertical list with dividers.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.recycler_view, container, false);

		menuList = v.findViewById(R.id.recycler_view);
		menuList.setHasFixedSize(true);
		menuList.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
		menuList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), menuList, this));
		
		LinearLayoutManager llm = new LinearLayoutManager(getActivity());
		llm.setOrientation(RecyclerView.VERTICAL);
		menuList.setLayoutManager(llm);

        setHasOptionsMenu(true);

        ((Preferencia) getActivity()).setTitle(getString(R.string.configuracoes));

		return v;
	}

}
