/*
 * Loads the distinct city and neighbourhood pairs from the remote client table and shows them as
 * an expandable list of routes to pick for synchronization. `onCreateView` binds the views first;
 * `onActivityCreated` then hides the content and starts the background load without a registration
 * check. `runInBackground` fills `rotas`, and `onTaskResult` either builds the adapter or shows
 * the offline text and a message. One button toggles selecting every route, and the other hands
 * the adapter's selection to the hosting `Menu` or `ListaCliente`.
 */
package app.ui.fragment;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import app.sales.ColaboradorException;
import app.sales.DatabaseConnection;
import app.sales.ResultCursor;
import app.sales.SalesClient;
import app.data.dao.AppPreferences;
import app.orders.ClientSync;
import app.cache.model.TagGroups;
import app.ui.adapter.CidadeBairroAdapter;

import app.util.ContextUtils;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ListaCliente;
import com.brivono.sysmobile.view.activity.Menu;

import app.exception.SyncException;
import app.task.TaskCallback;

import java.util.ArrayList;
import java.util.List;

public class SincronizacaoRotaFragment extends BaseFragment
		implements TaskCallback, View.OnClickListener, CidadeBairroAdapter.BairroCallback {


	public TagGroups rotas;
	public AlertDialog confirmDialog;
	public CidadeBairroAdapter adapterCidadeBairro;
	public ClientSync tabela;
	public FloatingActionButton fab;
	public FloatingActionButton fabRotas;
	public View textoOffline;
	public ExpandableListView listaRotas;


	/**
	 * Forwards the selection to whichever of the two known host activities is present; any other
	 * host gets nothing.
	 */
	public final void AbreSelecao() {
		if (getActivity() instanceof Menu) {
			((Menu) getActivity()).showSincronizacao(adapterCidadeBairro.selection);
		} else if (getActivity() instanceof ListaCliente) {
			((ListaCliente) getActivity()).aoConcluirSincronizacao(adapterCidadeBairro.selection);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The list and buttons stay hidden until `onTaskResult` has routes to show.
		setContentVisible(false);

		textoOffline.setVisibility(View.GONE);

		tabela = new ClientSync(getActivity());

		try {
			AppPreferences.checkConnectionConfigured(getActivity());
			// Turning this off makes `executeTaskById` start the load directly, without
			// registration.
			checkOnStart = false;
			executeTaskById(this, R.id.progress);
		} catch (SyncException e) {
			// Without a configured connection, no load runs and the offline text is shown.
			showMessageDialog(e.getMessage(), null);
			textoOffline.setVisibility(View.VISIBLE);
		}


	}

	@Override
	public void runInBackground() throws ColaboradorException, SyncException {
		DatabaseConnection connection = AppPreferences.getConnectionConfig(tabela.context);

		try {
			List<String> cidades = null;
			List<List<String>> bairrosPorCidade = null;
			// Only rows with a non-empty city and neighbourhood are returned, sorted by city. This
			// ordering is what lets the loop below append to the last group.
			ResultCursor cursor = new SalesClient(connection).getTabela(
					" SELECT DISTINCT CLI_CIDADE, CLI_BAIRRO " +
					" FROM CLIENTES   " +
					" WHERE (CLI_CIDADE <> '' AND CLI_CIDADE IS NOT NULL)   " +
					" AND   (CLI_BAIRRO <> '' AND CLI_BAIRRO IS NOT NULL) " +
					" ORDER BY CLI_CIDADE");

			if (cursor != null) {
				List<String> bairrosCidade;

				cidades = new ArrayList<>();
				bairrosPorCidade = new ArrayList<>();

				while (cursor.next()) {
					String cidadeAtual = cursor.getColumn(0).asString();
					String bairroAtual = cursor.getColumn(1).asString();

					if (cidadeAtual != null && !cidadeAtual.isEmpty()) {
						cidadeAtual = ContextUtils.format(cidadeAtual);
					}

					if (bairroAtual != null && !bairroAtual.isEmpty()) {
						bairroAtual = ContextUtils.format(bairroAtual);
					}
					//Adiciona a cidade aos ids.
					if (!cidades.contains(cidadeAtual)) {
						cidades.add(cidadeAtual);

						//Adiciona lista de bairros para a nova cidade.
						bairrosPorCidade.add(new ArrayList<>());
						bairrosCidade = bairrosPorCidade.get(bairrosPorCidade.size() - 1);
						bairrosCidade.add("Todos os bairros");
					} else {
						// A city already seen is assumed to be the most recent one, which the
						// `ORDER BY` guarantees for contiguous rows.
						bairrosCidade = bairrosPorCidade.get(bairrosPorCidade.size() - 1);
					} bairrosCidade.add(bairroAtual);
				}
			}
			// A null cursor leaves `rotas` null, which `onTaskResult` reports as no routes. An
			// empty cursor gives empty lists instead.
			rotas = cidades != null ? new TagGroups(cidades, bairrosPorCidade) : null;
		} finally {
			// Runs even on failure, so the connection's session is always cleared.
			connection.session = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.localiza_rotas, container, false);

		textoOffline = v.findViewById(R.id.txt_rotas_off);
		listaRotas = v.findViewById(R.id.expandable);
		fab = v.findViewById(R.id.fab);
		fabRotas = v.findViewById(R.id.fab_rotas);
		ContextUtils.label(fab, v.findViewById(R.id.text_fab));
		ContextUtils.label(fabRotas, v.findViewById(R.id.text_fab_rotas));

		fab.setOnClickListener(this);
		fabRotas.setOnClickListener(this);

		// Reads the theme's expandable list style, then that style's group indicator, so the list
		// uses the theme's default arrow. Both arrays are recycled after use.
		TypedArray expTypedArray = getActivity().getTheme().obtainStyledAttributes(new int[] {android.R.attr
				.expandableListViewStyle});

		TypedArray indTypedArray = getActivity().getTheme().obtainStyledAttributes
				(expTypedArray.getResourceId(0, 0), new int[] {android.R.attr.groupIndicator});

		listaRotas.setGroupIndicator(indTypedArray.getDrawable(0));
		expTypedArray.recycle();
		indTypedArray.recycle();

		listaRotas.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int
					totalItemCount) {

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
					// FLING falls through to the touch case, so both kinds of scrolling hide the
					// buttons and going idle shows them again.
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING:

					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:

						if (fab.getVisibility() == View.VISIBLE) {
							fab.hide();
							fabRotas.hide();
						}

						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						fab.show();
						fabRotas.show();
						break;
				}
			}
		});

		return v;
	}

	@Override
	public void onClick(View view) {

		if (view == fabRotas) {
			// If selection is already on, this clears it. Otherwise it copies every group's
			// entries into a new selection, turning selection on and marking something as
			// selected.
			if (adapterCidadeBairro.selection.enabled) {
				fabRotas.setImageResource(R.drawable.ic_playlist_check_white_24dp);
				adapterCidadeBairro.resetSelection();
			} else {
				fabRotas.setImageResource(R.drawable.ic_playlist_remove_white_24dp);

				//Adiciona todos os grupos:
				CidadeBairroAdapter adapter = adapterCidadeBairro;
				adapter.selection.groups = new ArrayList<>();

				List<List<String>> gruposAux = adapter.dados.groups;

				ArrayList<String> entitiesGroup;
				for (List<String> grupoAux : gruposAux) {
					entitiesGroup = new ArrayList<>();

					for (String entidade : grupoAux) {
						entitiesGroup.add(entidade);
					}

					adapterCidadeBairro.selection.groups.add(entitiesGroup);
				}

				adapterCidadeBairro.selection.enabled = true;
				adapterCidadeBairro.noneSelected = false;
			}

			//Reabre os grupos expandidos para atualizar a selecao
			boolean atualizar = false;

			// Collapsing and re-expanding each open group forces its rows to redraw with the new
			// selection state.
			for(int i = 0; i < rotas.tags.size(); i++) {
				if(listaRotas.isGroupExpanded(i)){
					listaRotas.collapseGroup(i);
					listaRotas.expandGroup(i, true);
					atualizar = true;
				}
			}

			if(atualizar) {
				// Hiding and showing the button again replays its animation as feedback that the
				// list was refreshed.
				fabRotas.hide();
				fabRotas.show();
			}
		} else if(view == fab) {
			// With nothing selected the user is asked to choose. With selection on, confirmation
			// is required first. Otherwise the selection is handed over at once.
			if(adapterCidadeBairro.noneSelected) {
				ContextUtils.showToast(getActivity(), "Escolha a rota");
			} else if(adapterCidadeBairro.selection.enabled){
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.deseja_sincronizar_rotas);
				builder.setPositiveButton(R.string.sim, (dialog, which) -> AbreSelecao());
				builder.setNegativeButton(R.string.nao, null);

				// Any earlier confirmation still showing is dismissed, so at most one is open.
				if(confirmDialog != null) {
					confirmDialog.dismiss();
				}

				confirmDialog = builder.create();
				confirmDialog.show();
			} else {
				AbreSelecao();
			}
		}
	}

	@Override
	public void onTaskResult(Exception e) {

		String mensagem;

		// An error message takes priority. A null `rotas` with no error falls back to the "no
		// routes" text.
		if (e != null) {
			mensagem = e.getMessage();
		} else if (rotas != null) {
			setContentVisible(true);
			textoOffline.setVisibility(View.GONE);
			adapterCidadeBairro = new CidadeBairroAdapter(getActivity(), rotas, this);
			listaRotas.setAdapter(adapterCidadeBairro);
			return;
		} else {
			mensagem = getString(R.string.nenhuma_rota);
		}

		setContentVisible(false);
		textoOffline.setVisibility(View.VISIBLE);
		ContextUtils.showToast(getActivity(), mensagem);
	}

	/**
	 * Shows or hides the list and both buttons together.
	 */
	public final void setContentVisible(boolean visible) {
		int visibilidade = visible ? View.VISIBLE : View.GONE;
		listaRotas.setVisibility(visibilidade);

		if(visible) {
			fabRotas.show();
			fab.show();
		} else {
			fabRotas.hide();
			fab.hide();
		}
	}
}
