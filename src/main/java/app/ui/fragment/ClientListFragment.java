/*
 * Shows a vertical list of clients filtered by debt status, date range and location, and opens the
 * chosen client's installments. The filters and, when present, a ready list come from the fragment
 * arguments in onActivityCreated; with no list, runInBackground queries ClientDao into clients and
 * onTaskResult turns the outcome into an adapter, a message dialog or a finished activity. A tap
 * on a client with debts either replaces the right-hand container with ParcelasFragment or starts
 * ListaParcela, depending on whether a fragment tagged fragment_busca_debitos is present in the
 * fragment manager.
 */
package app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.dialog.MessageDialog;
import app.task.TaskCallback;
import app.data.dao.ClientDao;
import app.util.RecyclerItemClickListener;
import app.model.Client;
import app.model.DebtStatus;
import app.orders.ClientSync;
import app.ui.adapter.ClienteAdapter;
import app.listener.ClienteClickListener;
import app.util.ContextUtils;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ApplicationSysMobile;
import com.brivono.sysmobile.view.activity.ListaParcela;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ClientListFragment extends BaseFragment implements TaskCallback,
		MessageDialog.DismissListener, ClienteClickListener {

	/**
	 * Reads every filter from the arguments, each under a string-resource key. A non-empty client
	 * list passed in is shown at once with no query; a null or empty list starts the background
	 * fetch instead. With no arguments at all, nothing is loaded and the list stays without an
	 * adapter.
	 */
	public void loadArguments() {
		Bundle arguments = getArguments();
		if (arguments != null) {
			group = (DebtStatus) arguments.getSerializable(getString(R.string.key_grupo_clientes));
			startDate = (Date) arguments.getSerializable(getString(R.string.key_data_inicial));
			endDate = (Date) arguments.getSerializable(getString(R.string.key_data_final));
			city = arguments.getString(getString(R.string.key_cidade));
			neighborhood = arguments.getString(getString(R.string.key_bairro));
			street = arguments.getString(getString(R.string.key_logradouro));
			clients = arguments.getParcelableArrayList(getString(R.string.key_clientes));
			if (clients == null || clients.isEmpty()) {
				// fetch clients from an asynchronous thread
				executeTaskById(this, R.id.progress);
			} else {
				adapter = new ClienteAdapter(getActivity(), clients);
				recyclerView.setAdapter(adapter);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onActivityCreated follows onCreateView, so recyclerView already exists when
		// loadArguments sets an adapter on it.
		loadArguments();
	}

	@Override
	public void onMessageDismissed(DialogFragment dialog) {
		// close the activity when the search fragment is not present
		Fragment busca = getFragmentManager().findFragmentByTag(getString(R.string.fragment_busca_debitos));
		if (busca == null) {
			getActivity().finish();
		}
	}

	/**
	 * Shared state: the filters below are set by loadArguments and read by runInBackground, while
	 * clients is written by loadArguments or runInBackground and read by onTaskResult and
	 * onItemClick.
	 */
	public RecyclerView recyclerView;
	public List<Client> clients;
	public ClienteAdapter adapter;
	public DebtStatus group;
	public Date startDate, endDate;
	public String city, neighborhood, street;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// inflate the RecyclerView layout
		View fragmentView = inflater.inflate(R.layout.recycler_view, container, false);
		recyclerView = fragmentView.findViewById(R.id.recycler_view);
		// set this list of clients to a vertical list view
		recyclerView.setHasFixedSize(true);
		recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
		// This fragment is passed as the listener, so taps reach onItemClick and onItemLongClick
		// below.
		recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(),
				recyclerView, this));
		LinearLayoutManager llm = new LinearLayoutManager(getActivity());
		llm.setOrientation(RecyclerView.VERTICAL);
		recyclerView.setLayoutManager(llm);
		return fragmentView;
	}

	@Override
	public void onTaskResult(Exception e) {
		// An exception takes precedence over the list check; its message is shown with this
		// fragment as the dismiss listener.
		if (e != null) {
			showMessageDialog(e.getMessage(), this);
		} else if (clients == null || clients.isEmpty()) {
			recyclerView.setAdapter(null); // no items to show
			// check layout resource and respond accordingly
			if (getResources().getBoolean(R.bool.large_layout)) {
				// show message to the user with nothing to do
				showMessageDialog("Não foram encontrados clientes!", this);
			} else {
				// When large_layout is false a toast replaces the dialog and the activity closes
				// at once.
				ContextUtils.showToast(getActivity(), "Não foram encontrados clientes!");
				getActivity().finish();
			}
		} else {
			adapter = new ClienteAdapter(getActivity(), clients);
			recyclerView.setAdapter(adapter);
		}
	}

	@Override
	public void onItemClick(View view, int position) {
		// position indexes clients, the same list object the adapter was built with.
		Client client = clients.get(position); // current item selected
		// set currently selected item, before any transaction
		((ApplicationSysMobile) getActivity().getApplication()).setSelectedIndex(position);
		// sanity check
		if (!client.hasDebts()) {
			// A client without debts is reported and removed from the adapter's list at that
			// position, and the adapter is told so the row disappears.
			showMessageDialog("O cliente selecionado não possui débitos nesse período!", this);
			adapter.clientes.remove(position);
			adapter.notifyItemRemoved(position);
		} else {
			// Starts from a copy of the current arguments so the filters, the chosen client and
			// the full list travel together to the next screen.
			Bundle arguments = new Bundle(getArguments());
			arguments.putParcelable(getString(R.string.key_cliente), client);
			// user selected a client from the list, need to call ParcelasFragment
			arguments.putParcelableArrayList(getString(R.string.key_clientes),
					(ArrayList<? extends Parcelable>) clients); // send also the client list to fragment
			FragmentManager fm = getFragmentManager();
			// evaluate the list fragment to see what to do before starting a new transaction
			Fragment busca = fm.findFragmentByTag(getString(R.string.fragment_busca_debitos));
			// No search fragment: the installments open in the ListaParcela activity and this
			// activity finishes. Otherwise ParcelasFragment replaces the right-hand container
			// under the fragment_parcelas tag.
			if (busca == null) {
				Intent intent = new Intent(getActivity(), ListaParcela.class);
				intent.putExtras(arguments);
				startActivity(intent);
				getActivity().finish();
			} else {
				Fragment parcelas = new ParcelasFragment();
				parcelas.setArguments(arguments);
				fm.beginTransaction()
						.replace(R.id.layout_right_generic, parcelas, getString(R.string.fragment_parcelas))
						.commit();
			}
		}
	}

	@Override
	public void onItemLongClick(View view, int position) {
		// no action set
	}

	@Override
	public void runInBackground() {
		// The ClientSync worker provides the store that is cast to ClientDao and the reportError
		// call used on failure; showOnUi is cleared before either is used.
		ClientSync worker = new ClientSync(getActivity());
		worker.showOnUi = false;
		List<Client> list = null;
		try {
			list = ((ClientDao) worker.clientStore).searchByStatus(group, startDate, endDate, city, neighborhood, street);
		} catch (Exception e) {
			worker.reportError("Erro ao recuperar os clientes e seus débitos!", e);
		}
		// If the query throws, list is still null, so clients becomes null as well; onTaskResult
		// then treats it like an empty result unless an exception reaches it.
		clients = list;
	}
}
