/*
 * Runs the app's home screen: a toolbar with a navigation drawer whose item handler either swaps a
 * fragment into the content frame or starts another activity. Fragments are reused by looking them
 * up by tag, and onBackPressed uses the same tags to decide where to go back to. onResume shows or
 * hides drawer items by the configured module. If no collaborator is stored and the device is
 * online, it starts a collaborator search through the TaskCallback pair
 * runInBackground/onTaskResult, which ends in a selection dialog; otherwise it offers to reopen a
 * pending order. agendarSincronizacao enqueues a network-bound WorkManager job and shows
 * progressBar until that job finishes.
 */
package com.brivono.sysmobile.view.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.orders.DataSync;
import app.orders.PaymentFormSync;
import app.orders.ProductService;
import app.cache.model.PageInfo;
import app.cache.model.TagGroups;
import app.data.dao.AppPreferences;
import app.activity.ConnectActivity;
import app.sales.ColaboradorException;
import app.ui.dialog.CollaboratorDialog;
import app.ui.fragment.ContactFragment;
import app.ui.fragment.EmpresaFragment;
import app.ui.fragment.ReportListFragment;
import app.ui.fragment.ResumoFragment;
import app.ui.fragment.SincronizacaoRotaFragment;
import app.ui.fragment.SyncFragment;
import app.util.ContextUtils;

import com.google.android.material.navigation.NavigationView;
import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.service.TrabalhoSincronizacao;

import app.exception.SyncException;
import app.task.TaskCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the TaskCallback for the collaborator search and as the listener of
 * CollaboratorDialog, so the search result and the user's choice both come back to this activity.
 */
public class Menu 
	extends ConnectActivity 
	implements TaskCallback, CollaboratorDialog.CollaboratorListener
{
	/**
	 * Assigned in runInBackground and read in onTaskResult, so it stays null until a search has
	 * run.
	 */
	public DataSync colaboradorSearch;
	/**
	 * Its visibility is driven only by the WorkManager observer in agendarSincronizacao: visible
	 * while the job is unfinished, gone once it finishes.
	 */
	public ProgressBar progressBar;
	public NavigationView navigationView;
	public DrawerLayout drawerLayout;
	/**
	 * Holds the last dialog from showExitDialog or the open-order prompt. It is dismissed before
	 * being replaced and in onDestroy, so at most one of these is showing at a time.
	 */
	public AlertDialog dialog;

	@Override
	public void onCreate( Bundle state )
	{
		super.onCreate( state );
		setContentView( R.layout.menu );
	
		// Seta o toolbar
		Toolbar toolbar = findViewById( R.id.toolbar );
		setSupportActionBar( toolbar );
	
		// Not null here, because setSupportActionBar has just installed the toolbar as the action
		// bar.
		ActionBar actionbar = getSupportActionBar();
		// Seta imagem customizada para o drawer
		actionbar.setHomeAsUpIndicator( com.brivono.sysmobile.R.drawable.ic_menu_white_24dp );
		// Coloca o botão do drawer na toolbar
		actionbar.setDisplayHomeAsUpEnabled( true );
	
		// Mostra o progresso da sincronização
		progressBar = findViewById( R.id.progress_horizontal );
		
		drawerLayout = findViewById( R.id.drawer_layout );
		// Binds the drawer's open and close state to the toolbar's home icon; syncState makes the
		// icon match the drawer's current state.
		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer);
	    drawerLayout.addDrawerListener( drawerToggle );
	    // Sincroniza o indicador do drawer com o estado atual
	    drawerToggle.syncState();
		
		// Configura o navigation view
		navigationView = findViewById( R.id.navigation );
		navigationView.inflateMenu( R.menu.menu_principal );
		navigationView.inflateHeaderView( R.layout.header );
		// Each case either swaps a fragment in directly or sets currentActivity, which is launched
		// after the switch. In every case the drawer is then closed.
		navigationView.setNavigationItemSelectedListener( item -> {
				Class<?> currentActivity = null;
				switch( item.getItemId() ){
					case R.id.menu_resumo:
						showResumo();
						break;
					case R.id.menu_sincronizacao:
						showSincronizacao(null);
						break;

					case R.id.menu_clientes:
						// While isSyncing() is true, break leaves currentActivity null, so the
						// item only closes the drawer. Clients, receivables, products, orders and
						// reports are blocked this way; company, help, settings, summary, sync and
						// exit are not.
						if(isSyncing())
							break;
						currentActivity = ListaCliente.class;
						break;

					case R.id.menu_recebimentos:
						if(isSyncing())
							break;
						currentActivity = LocalizarContasReceber.class;
						break;

					case R.id.menu_produtos:
						if(isSyncing())
							break;
						currentActivity = ListaProduto.class;
						break;

					case R.id.menu_pedidos:
						if(isSyncing())
							break;
						currentActivity = ListaPedido.class;
						break;

					case R.id.menu_relatorios:
						if(isSyncing())
							break;

						// Same pattern as showResumo: reuse the fragment registered under the tag,
						// or create one. It is registered under that same tag, so onBackPressed
						// can find it.
						getSupportActionBar().setSubtitle(R.string.relatorios);

						FragmentManager fragmentManager = getSupportFragmentManager();
						Fragment fragmentReports = fragmentManager.findFragmentByTag(
								getString(R.string.fragment_relatorios));
						if(fragmentReports == null)
							fragmentReports = new ReportListFragment();

						FragmentTransaction transaction = fragmentManager.beginTransaction();
						transaction.replace(R.id.frame_conteudo,
								fragmentReports,
								getString(R.string.fragment_relatorios));
						transaction.commit();

						break;

					case R.id.menu_empresa:
						
						getSupportActionBar().setSubtitle(R.string.empresa);
			
						FragmentManager empresaFragmentManager = getSupportFragmentManager();
						Fragment empresaFragment = empresaFragmentManager.findFragmentByTag(
								getString(R.string.fragment_empresa));
			
						if(empresaFragment == null)
							empresaFragment = new EmpresaFragment();
			
						FragmentTransaction empresaTransaction = empresaFragmentManager.beginTransaction();
						empresaTransaction.replace(R.id.frame_conteudo, 
								empresaFragment, 
								getString(R.string.fragment_empresa));
						empresaTransaction.commit();
						
						break;

					case R.id.menu_ajuda:
						
						getSupportActionBar().setSubtitle(R.string.sobre);
						
						FragmentManager sobreFragmentManager = getSupportFragmentManager();
						Fragment sobreFragment = sobreFragmentManager.findFragmentByTag(
								getString(R.string.fragment_sobre));
						
						if(sobreFragment == null)
							sobreFragment = new ContactFragment();
						
						FragmentTransaction sobreTransaction = sobreFragmentManager.beginTransaction();
						sobreTransaction.replace(R.id.frame_conteudo, 
								sobreFragment, 
								getString(R.string.fragment_sobre));
						sobreTransaction.commit();
						
						break;
	
					case R.id.menu_sair:
						showExitDialog();
						break;
	
					case R.id.menu_configuracoes:
						// Inicia a activity de preferências
						currentActivity = Preferencia.class;
						break;
	
					default:
						break;
				}
	
				// Goes to a new activity
				if( currentActivity != null )
				{
					Intent intent = new Intent( Menu.this, currentActivity );
					// Only the client list and the product list get the key_origem extra, set to
					// this activity's local class name. The other activities start with a bare
					// intent.
					if( currentActivity.getSimpleName().equals( ListaCliente.class.getSimpleName() ) ){
						// Cria origem
						String origem = getLocalClassName();
						intent.putExtra(getString(R.string.key_origem), origem );
					}
					else if( currentActivity.getSimpleName().equals( ListaProduto.class.getSimpleName() ) ){
						// Cria origem
						String origem = getLocalClassName();
						intent.putExtra(getString(R.string.key_origem), origem );
					}
		
					startActivityCompat(intent);
				}
	
				// Fecha o drawer
				drawerLayout.closeDrawers();
				// Returning false means the tapped item is not shown as the checked one in the
				// drawer.
				return false;
		});
		
		// Mostra o resumo do dia
		showResumo();
	
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		// Exibe opções no menu dependendo do modulo configurado
		String[] array_modulos = getResources().getStringArray(R.array.array_modulos);
		// The module value picks the visible items. Entry 1 hides products and orders and shows
		// receivables; entry 2 does the reverse; any other value shows all three.
		if(AppPreferences.getModuleList(this).equals( array_modulos[1] ))
		{
			navigationView.getMenu().findItem(R.id.menu_produtos).setVisible(false);
			navigationView.getMenu().findItem(R.id.menu_pedidos).setVisible(false);
			navigationView.getMenu().findItem(R.id.menu_recebimentos).setVisible(true);
		}	
		else if(AppPreferences.getModuleList(this).equals( array_modulos[2] ))
		{
			navigationView.getMenu().findItem(R.id.menu_produtos).setVisible(true);
			navigationView.getMenu().findItem(R.id.menu_pedidos).setVisible(true);
			navigationView.getMenu().findItem(R.id.menu_recebimentos).setVisible(false);
		} 
		else
		{
			navigationView.getMenu().findItem(R.id.menu_produtos).setVisible(true);
			navigationView.getMenu().findItem(R.id.menu_pedidos).setVisible(true);
			navigationView.getMenu().findItem(R.id.menu_recebimentos).setVisible(true);
		}
		// Inicia o processo de sincronização
		if(!AppPreferences.hasCollaborator(this))
		{
			// Verifica conexão e inicia sincronização
			if(ContextUtils.isOnline(this))
			{
				try{
					AppPreferences.checkConnectionConfigured( this );
					syncOrRegister(this, "Pesquisando colaboradores");
				}
				catch(SyncException error){
					showProgress(error.getMessage());
				}
			}
		}
		else
		{
			ApplicationSysMobile app = (ApplicationSysMobile) 
					getApplication();
			// A non-null order held by the application object triggers the prompt on every resume
			// while a collaborator exists.
			if( app.getPedido() != null )
			{
				AlertDialog.Builder builder = new AlertDialog.Builder( Menu.this );
				
				builder.setTitle(R.string.app_name);
				builder.setMessage("Existe um pedido em aberto, deseja abrí-lo?");
				
				builder.setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Checks run in order: collaborator and last order id, then products, then
						// payment forms. The first one that fails throws, and its message goes to
						// showProgress; only if all pass does the order screen open.
						try
						{
							boolean hasColaboradores = AppPreferences.hasCollaborator(Menu.this);
							boolean hasUltimoPedido = AppPreferences.hasLastOrderId(Menu.this);
							if( !hasColaboradores || !hasUltimoPedido )
								throw new Exception(getString(R.string.erro_pedido_nao_iniciado));
							
							// Verifica se existem produtos na entidade
							ProductService produtoService = new ProductService( Menu.this );
							boolean hasProdutos = produtoService.hasProducts();
							if(!hasProdutos)
								throw new Exception(getString(R.string.nenhum_produto));
							
							// Verifica se existem formas de pagamento na entidade
							PaymentFormSync formaPagamentoService = new PaymentFormSync( Menu.this );
							boolean hasFormasPagamentos = formaPagamentoService.hasPaymentForms();
							if( !hasFormasPagamentos )
								throw new Exception(getString(R.string.nenhuma_forma_pagamento));
							
							// Muda de activity para o pedido
							Class<?> activityClass = (ContextUtils.isTablet(Menu.this)) ? PedidoFragment.class : PedidoTab.class;
							Intent intent = new Intent( Menu.this, activityClass );
							intent.putExtra(getString(R.string.key_origem), getString(R.string.view_activity_ListaCliente));
							startActivityCompat(intent);
						}
						catch( Exception error )
						{
							showProgress( error.getMessage() );
						}
					}
				
				});
				
				builder.setNegativeButton( R.string.nao, null);
				
				// Dismiss the previous dialog before this one replaces it in the field, so it
				// doesn't stay on screen unreferenced.
				if(dialog != null)
					dialog.dismiss();
				
				dialog = builder.create();
				dialog.show();
			}
		}
	}
	
	@Override
	public void onBackPressed() 
	{
	    // Verifica se o drawer está aberto
		if( drawerLayout.isDrawerOpen( navigationView ) )
		{
			// Fecha as opções
			drawerLayout.closeDrawer( navigationView );
			return;
		}
	    
	    FragmentManager fragmentManager = getSupportFragmentManager();
	    // Verifica se os fragments estão visíveis
	    Fragment fragSync       = fragmentManager.findFragmentByTag( getString(R.string.fragment_sincronizacao));
	    Fragment fragRotaSync   = fragmentManager.findFragmentByTag( getString(R.string.fragment_sincronizacao_rota));
	    Fragment fragReports    = fragmentManager.findFragmentByTag( getString(R.string.fragment_relatorios));
	    Fragment fragCompany    = fragmentManager.findFragmentByTag( getString(R.string.fragment_empresa));
	    Fragment fragSobre      = fragmentManager.findFragmentByTag( getString(R.string.fragment_sobre));
	    Fragment fragResumo     = fragmentManager.findFragmentByTag( getString(R.string.fragment_resumo));
	    
	    // Verifica se o fragmento atual é o resumo
	    if( fragResumo != null && fragResumo.isVisible() )
	    	showExitDialog();
	    // Verifica se o fragment rodando é a sincronização de rota
	    else if( fragRotaSync != null && fragRotaSync.isVisible() )
	    	showSincronizacao(null);
	    // Verifica se a fragment de sincronização está rodando ou a fragment de relatórios
	    else if( ( fragSync != null && fragSync.isVisible() ) 
	    		|| ( fragReports != null && fragReports.isVisible() )
	    		|| ( fragCompany != null && fragCompany.isVisible() )
	    		|| ( fragSobre != null && fragSobre.isVisible() )
	    		)
	    	showResumo();
	    
	}
	
	/**
	 * Pergunta ao usuário sobre sair da aplicação
	 */
	public final void showExitDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setMessage("Deseja sair do aplicativo?");
		builder.setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button finishes the activity; the negative button just closes
				// the dialog.
				finish();
			}

		});
		builder.setNegativeButton(R.string.nao, null);

		if(dialog != null)
			dialog.dismiss();

		dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Mostra o resumo gerencial
	 */
	public final void showResumo()
	{
		// Muda o título da activity
		getSupportActionBar().setSubtitle(R.string.resumo);

		FragmentManager fragmentManager = getSupportFragmentManager();
		// Reusing the tagged instance keeps the existing fragment instead of building a new one on
		// each call.
		Fragment fragment = fragmentManager.findFragmentByTag( getString(R.string.fragment_resumo) );

		if(fragment == null) 
			fragment = new ResumoFragment();

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.frame_conteudo,
				fragment,
				getString(R.string.fragment_resumo));
		transaction.commit();
	}

	/**
	 * Mostra a lista de rotas
	 */
	public void showRotas()
	{
		// Muda o título da activity
		getSupportActionBar().setSubtitle(R.string.rotas);

		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentByTag(
				getString(R.string.fragment_sincronizacao_rota));

		// The fragment is registered under the route-sync tag, which onBackPressed checks to
		// return to the sync screen.
		if(fragment == null)
			fragment = new SincronizacaoRotaFragment();

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.frame_conteudo,
				fragment,
				getString(R.string.fragment_sincronizacao_rota));
		transaction.commit();
	}

	public void showSincronizacao( TagGroups rota )
	{
		getSupportActionBar().setSubtitle(R.string.sincronizacao);

		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentByTag(
				getString(R.string.fragment_sincronizacao));
		if( fragment == null )
			fragment = new SyncFragment();

		// With a null rota no arguments are set, so a reused fragment keeps any arguments it had
		// before. The drawer always passes null.
		if( rota != null ){
			Bundle args = new Bundle();
			args.putParcelable(getString(R.string.rota), rota );
			fragment.setArguments(args);
		}

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.frame_conteudo,
				fragment,
				getString(R.string.fragment_sincronizacao));
		transaction.commit();
	}

	/**
	 * Inicia a sincronização
	 * @param acao ação de sincronização a ser realizada
	 * @param deletarItens flag para verificar se sincronização deve apagar os dados anteriores
	 * @param deletarPedidos flag para verificar se pedidos devem ser apagados
	 */
	public void agendarSincronizacao(int acao, boolean deletarItens, boolean deletarPedidos)
	{
		// These three values are passed to TrabalhoSincronizacao as its input Data under these
		// keys.
		Map<String,Object> data = new HashMap<>();
		// Informa o que o processo vai fazer
		data.put("acao_intent_service", acao);
		// Informa se o processo vai deletar dados existentes
		data.put("deletar_dados_intent_service", deletarItens);
		// Informa se o processo vai deletar pedidos
		data.put("deletar_pedidos_intent_service", deletarPedidos);

		// Data only holds primitives, strings and their arrays; an int and two booleans fit.
		Data d = new Data.Builder().putAll(data).build();

		Constraints.Builder constraints = new Constraints.Builder();
		// The job waits in the queue until a network connection is available.
		constraints.setRequiredNetworkType(NetworkType.CONNECTED);
		Constraints constraint = constraints.build();

		OneTimeWorkRequest.Builder service = new OneTimeWorkRequest.Builder(TrabalhoSincronizacao.class);
		service.setInputData(d);
		service.setConstraints(constraint);
		// Tagged with the app name, so the work can also be found by that tag.
		OneTimeWorkRequest workRequest = service.addTag(getString(R.string.app_name)).build();

		WorkManager.getInstance(this).enqueue( workRequest );

		// The observer is tied to this activity's lifecycle. An unfinished state (enqueued,
		// blocked or running) shows the bar. A finished one (succeeded, failed or cancelled) hides
		// it and calls onResume on the summary fragment, if visible, to refresh it.
		WorkManager.getInstance(this)
				.getWorkInfoByIdLiveData(workRequest.getId())
				.observe(this, workStatus -> {
					if(workStatus != null && workStatus.getState().isFinished() )
					{
						progressBar.setVisibility(View.GONE);
						Fragment frag = getSupportFragmentManager().findFragmentByTag( getString(R.string.fragment_resumo) );
						if( frag != null && frag.isVisible() )
							frag.onResume();
					}
					else progressBar.setVisibility(View.VISIBLE);
				});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the home icon is handled, opening the drawer from the start edge with animation.
		// Returning true consumes every item, including unhandled ones.
		switch(item.getItemId())
		{
			case android.R.id.home:
				drawerLayout.openDrawer(Gravity.START, true);
				break;
		}
		return true;
	}

	/**
	 * After a collaborator is chosen, a visible company fragment is refreshed through onResume; if
	 * another screen is showing, nothing is refreshed.
	 */
	@Override
	public void onCollaboratorSelected(DialogFragment fragment, PageInfo colaborador) {
		// Atualiza o nome do colaborador
		Fragment frag = getSupportFragmentManager().findFragmentByTag( getString(R.string.fragment_empresa) );
		// Atualiza o fragment com o nome do colaborador escolhido
		if( frag != null && frag.isVisible() )
			frag.onResume();
	}

    @Override
    public void runInBackground() throws ColaboradorException, SyncException {
        // Each run creates a new DataSync, so results from an earlier search are dropped. Its
        // exceptions reach onTaskResult as the exception argument.
        colaboradorSearch = new DataSync( Menu.this );
        // Pesquisa por colaboradores
		colaboradorSearch.loadItems();
    }
	
	/**
	 * Recebe o resultado da pesquisa de colaboradores
	 * @param exception erro ocorrido na pesquisa ou null
	 */
	@Override
	public void onTaskResult( Exception exception )
	{
        // Success with a non-empty list shows the selection dialog; a null or empty list shows
        // nothing; an error only shows its message. The cast requires pages to be an ArrayList at
        // runtime.
        if( exception == null )
        {
			// Mostra a lista de colaboradores
			List<PageInfo> colaboradores = colaboradorSearch.pages;
			// Verifica se retornou colaboradores
			if(colaboradores != null && !colaboradores.isEmpty())
			{
				Bundle args = new Bundle();
				args.putParcelableArrayList(getString(R.string.key_colaboradores), (ArrayList<PageInfo>) colaboradores);

				// Exibe o dialog para escolha do colaborador
				CollaboratorDialog dialog = new CollaboratorDialog();
				dialog.setArguments(args);
				dialog.listener = this;
				// This local dialog is a DialogFragment owned by the fragment manager. It is
				// separate from the dialog field, so onDestroy does not dismiss it.
				dialog.show(getSupportFragmentManager(), getString(R.string.dialog_colaborador));
			}
        } else showProgress(exception.getMessage());
    }
	
	@Override
	public void onDestroy() {
		// Dismissing here keeps the exit or open-order dialog from staying attached after the
		// activity is destroyed.
		super.onDestroy();
		// Se o dialog alinhado a esta tela estiver mostrando remove
		if(dialog != null)
			dialog.dismiss();
	}

}
