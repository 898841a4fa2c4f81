/*
 * Builds the network settings screen from an XML resource, shows each stored connection value as
 * its summary and keeps summaries current on edits. Clicking the test preference turns off auto
 * sync and passes this fragment as the TaskCallback to the host activity's syncOrRegister. The
 * background step builds a client from the stored config and makes one call, and the result step
 * shows a toast chosen by whether an exception came back.
 */
package app.ui.fragment;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.data.dao.AppPreferences;
import app.sales.ColaboradorException;
import app.sales.DatabaseConnection;
import app.sales.SalesClient;
import app.exception.SyncException;
import app.task.TaskCallback;
import app.activity.ConnectActivity;
import app.util.ContextUtils;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.Preferencia;

public class NetworkPreferenceFragment extends PreferenceFragmentCompat implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, TaskCallback {

	public Preference testPref;
	public Preference addressListPref;
	public Preference dnsPref;
	public Preference ipPref;
	public Preference portPref;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Load preference
		setPreferencesFromResource(R.xml.pref_network, rootKey);

		((Preferencia) getActivity()).setTitle("Rede");

		// Every key must exist in pref_network, or the listener setup below throws
		// NullPointerException.
		testPref = findPreference(getString(R.string.key_processo_test));
		addressListPref = findPreference(getString(R.string.key_lista_enderecos));
		dnsPref = findPreference(getString(R.string.key_dns));
		ipPref = findPreference(getString(R.string.key_ip));
		portPref = findPreference(getString(R.string.key_porta));

		testPref.setOnPreferenceClickListener(this);
		addressListPref.setOnPreferenceChangeListener(this);
		dnsPref.setOnPreferenceChangeListener(this);
		ipPref.setOnPreferenceChangeListener(this);
		portPref.setOnPreferenceChangeListener(this);

		// Summaries are seeded from stored values because the change listener only fires on later
		// edits.
		addressListPref.setSummary(AppPreferences.getConnectionType(getActivity()));
		dnsPref.setSummary(AppPreferences.getDns(getActivity()));
		ipPref.setSummary(AppPreferences.getIp(getActivity()));
		portPref.setSummary(String.valueOf(AppPreferences.getPort(getActivity())));
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning true lets the new value be saved.
		preference.setSummary(newValue.toString());
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Preferência: Processo de conexão do teste
		if (preference == testPref) {
			// The host activity must be a Preferencia, or this cast throws ClassCastException.
			ConnectActivity preferenciaA = (Preferencia) getActivity();
			preferenciaA.setAutoSync(false);
			preferenciaA.syncOrRegister(this, getString(R.string.aguarde));
		}
		return true;
	}

	@Override
	public void runInBackground() throws ColaboradorException, SyncException {
		DatabaseConnection databaseConnection = AppPreferences.getConnectionConfig(getActivity());
		// The returned value is ignored, so the test passes or fails only on whether this call
		// throws.
		new SalesClient(databaseConnection).reverseString("arara");
	}

	@Override
	public void onTaskResult(Exception ex) {
		// A null exception means the connection succeeded.
		ContextUtils.showToast(getActivity(), (ex == null) ? R.string.conexao_estabelecida : R.string.conexao_nao_estabelecida);
	}
}
