package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b.l.a.a_2;
import b.l.a.k;
import b.l.a.s;
import b.r.d.h;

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
	public void a(Bundle savedInstanceBundle) {
		F = true;

		if(menuList.getAdapter() == null) {

			List<Row> dataList = new ArrayList<>();

			dataList.add(new Row(R.drawable.ic_info_white_24dp, "Geral", "Preferências de usuário e senha"));
			dataList.add(new Row(R.drawable.ic_settings_remote_white_24dp, "Rede", "Endereço e porta de conexão"));
			dataList.add(new Row(R.drawable.ic_settings_bluetooth_white_24dp, "Bluetooth", "Impressora portátil"));

			SincronizacaoAdapter adp = new SincronizacaoAdapter(n(), dataList);
			menuList.setAdapter(adp);
		}
	}

	@Override
	public void onItemClick(View view, int position) {

		k fm = s_2;

		if(fm == null) {
			return;
		}

		b.q.f_2 fragment;

		int tag;

		switch (position) {

			case 0:

			    tag = R.string.fragment_config_empresa;

                if(fm.a(d(tag)) != null) {
                    return;
                }

				fragment = new GeneralPreferenceFragment();

				break;

			case 1:

				tag = R.string.fragment_config_rede;

				if(fm.a(d(tag)) != null) {
					return;
				}

				fragment = new NetworkPreferenceFragment();

				break;

			case 2:

				tag = R.string.fragment_config_bluetooth;

				if(fm.a(d(tag)) != null) {
					return;
				}

				fragment = new BluetoothPrefsFragment();

				break;

			default:
				return;
		}

		s transaction = new a_2(fm);
		transaction.a(R.id.layout, fragment, d(tag));
		transaction.a();
	}

	@Override
	public void onItemLongClick(View v, int position) { }

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.recycler_view, container, false);

		menuList = v.findViewById(R.id.recycler_view);
		menuList.setHasFixedSize(true);
		menuList.addItemDecoration(new h(n(), 1));
		menuList.addOnItemTouchListener(new RecyclerItemClickListener(n(), menuList, this));
		
		LinearLayoutManager llm = new LinearLayoutManager(n());
		llm.m(1);
		menuList.setLayoutManager(llm);

        e(true);

        ((Preferencia) n()).setTitle(d(R.string.configuracoes));

		return v;
	}

}
