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

import common.util.ContextUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ListaCliente;
import com.brivono.sysmobile.view.activity.Menu;

import core.error.SyncException;
import core.task.TaskCallback;

import java.util.ArrayList;
import java.util.List;

public class SincronizacaoRotaFragment extends BaseFragment
		implements TaskCallback, View.OnClickListener, CidadeBairroAdapter.SelectionListener {


	public TagGroups rotas;
	public b.b.k.m https;
	public CidadeBairroAdapter adapterCidadeBairro;
	public ClientSync tabela;
	public FloatingActionButton fab;
	public FloatingActionButton fabRotas;
	public View textoOffline;
	public ExpandableListView listaRotas;


	public final void AbreSelecao() {
		if (n() instanceof Menu) {
			((Menu) n()).showSincronizacao(adapterCidadeBairro.selection);
		} else if (n() instanceof ListaCliente) {
			((ListaCliente) n()).aoConcluirSincronizacao(adapterCidadeBairro.selection);
		}
	}

	@Override
	public void a(Bundle savedInstanceState) {
		F = true;

		setContentVisible(false);

		textoOffline.setVisibility(View.GONE);

		tabela = new ClientSync(n());

		try {
			AppPreferences.checkConnectionConfigured(n());
			checkOnStart = false;
			executeTaskById(this, R.id.progress);
		} catch (SyncException e) {
			showMessageDialog(e.getMessage(), null);
			textoOffline.setVisibility(View.VISIBLE);
		}


	}

	@Override
	public void runInBackground() throws ColaboradorException, SyncException {
		DatabaseConnection connection = AppPreferences.getConnectionConfig(tabela.context);

		try {
			List<String> cidades = null;
			List<List<String>> nomeCidadeBarros = null;
			ResultCursor cursor = new SalesClient(connection).getTabela(
					" SELECT DISTINCT CLI_CIDADE, CLI_BAIRRO " +
					" FROM CLIENTES   " +
					" WHERE (CLI_CIDADE <> '' OR CLI_CIDADE IS NOT NULL)   " +
					" AND   (CLI_BAIRRO <> '' OR CLI_BAIRRO IS NOT NULL) " +
					" ORDER BY CLI_CIDADE");

			if (cursor != null) {
				List<String> bairrosDesString;

				cidades = new ArrayList<>();
				nomeCidadeBarros = new ArrayList<>();

				while (cursor.next()) {
					String cidadeAtual = cursor.getColumn(0).asString();
					String bairroAtual = cursor.getColumn(1).asString();

					if (cidadeAtual != null && !cidadeAtual.isEmpty()) {
						cidadeAtual = ContextUtils.normalize(cidadeAtual);
					}

					if (bairroAtual != null && !bairroAtual.isEmpty()) {
						bairroAtual = ContextUtils.normalize(bairroAtual);
					}
					//Adiciona a cidade aos ids.
					if (!cidades.contains(cidadeAtual)) {
						cidades.add(cidadeAtual);

						//Adiciona lista de bairros para a nova cidade.
						nomeCidadeBarros.add(new ArrayList<>());
						bairrosDesString = nomeCidadeBarros.get(nomeCidadeBarros.size() - 1);
						bairrosDesString.add("Todos os bairros");
					} else {
						bairrosDesString = nomeCidadeBarros.get(nomeCidadeBarros.size() - 1);
					} bairrosDesString.add(bairroAtual);
				}
			}
			rotas = cidades != null ? new TagGroups(cidades, nomeCidadeBarros) : null;
		} finally {
			connection.current = null;
		}
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.localiza_rotas, container, false);

		textoOffline = v.findViewById(R.id.txt_rotas_off);
		listaRotas = (ExpandableListView) v.findViewById(R.id.expandable);
		fab = (FloatingActionButton) v.findViewById(R.id.fab);
		fabRotas = (FloatingActionButton) v.findViewById(R.id.fab_rotas);

		fab.setOnClickListener(this);
		fabRotas.setOnClickListener(this);

		TypedArray expTypedArray = n().getTheme().obtainStyledAttributes(new int[] {android.R.attr
				.expandableListViewStyle});

		TypedArray indTypedArray = n().getTheme().obtainStyledAttributes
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
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING:

					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:

						if (fab.getVisibility() == View.VISIBLE) {
							fab.b();
							fabRotas.b();
						}

						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						fab.f();
						fabRotas.f();
						break;
				}
			}
		});

		return v;
	}

	@Override
	public void onClick(View view) {

		if (view == fabRotas) {
			if (adapterCidadeBairro.selection.allSelected) {
				fabRotas.setImageResource(R.drawable.ic_playlist_check_white_24dp);
				adapterCidadeBairro.resetSelection();
			} else {
				fabRotas.setImageResource(R.drawable.ic_playlist_remove_white_24dp);

				//Adiciona todos os grupos:
				CidadeBairroAdapter adapter = adapterCidadeBairro;
				adapter.selection.entities = new ArrayList<>();

				List<List<String>> gruposAux = adapter.dados.groups;

				ArrayList<String> entitiesGroup;
				for (List<String> grupoAux : gruposAux) {
					entitiesGroup = new ArrayList<>();

					for (String entidade : grupoAux) {
						entitiesGroup.add(entidade);
					}

					adapterCidadeBairro.selection.entities.add(entitiesGroup);
				}

				adapterCidadeBairro.selection.allSelected = true;
				adapterCidadeBairro.noneSelected = false;
			}

			//Reabre os grupos expandidos para atualizar a selecao
			boolean atualizar = false;

			for(int i = 0; i < rotas.tags.size(); i++) {
				if(listaRotas.isGroupExpanded(i)){
					listaRotas.collapseGroup(i);
					listaRotas.expandGroup(i, true);
					atualizar = true;
				}
			}

			if(atualizar) {
				fabRotas.b();
				fabRotas.f();
			}
		} else if(view == fab) {
			if(adapterCidadeBairro.noneSelected) {
				ContextUtils.showMessage(n(), "Escolha a rota");
			} else if(adapterCidadeBairro.selection.allSelected){
				b.b.k.m.a_2 builder = new b.b.k.m.a_2(n());
				builder.b(R.string.app_name);
				builder.a(R.string.deseja_sincronizar_rotas);
				builder.b(R.string.sim, (dialog, which) -> AbreSelecao());
				builder.a(R.string.nao, null);

				if(https != null) {
					https.dismiss();
				}

				https = builder.a();
				https.show();
			} else {
				AbreSelecao();
			}
		}
	}

	@Override
	public void onTaskResult(Exception e) {

		String mensagem;

		if (e != null) {
			mensagem = e.getMessage();
		} else if (rotas != null) {
			setContentVisible(true);
			textoOffline.setVisibility(View.GONE);
			adapterCidadeBairro = new CidadeBairroAdapter(n(), rotas, this);
			listaRotas.setAdapter(adapterCidadeBairro);
			return;
		} else {
			mensagem = d(R.string.nenhuma_rota);
		}

		setContentVisible(false);
		textoOffline.setVisibility(View.VISIBLE);
		ContextUtils.showMessage(n(), mensagem);
	}

	public final void setContentVisible(boolean visible) {
		int visibilidade = visible ? View.VISIBLE : View.GONE;
		listaRotas.setVisibility(visibilidade);

		if(visible) {
			fabRotas.f();
			fab.f();
		} else {
			fabRotas.b();
			fab.b();
		}
	}
}
