package com.brivono.sysmobile.view.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import b.b.m.a.d_2;
import b.l.a.j;
import b.l.a.k;
import b.l.a.s;
import b.z.o;
import b.z.p;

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
import app.ui.fragment.RouteListFragment;
import app.ui.fragment.SyncFragment;
import app.util.android.device.ContextUtils;

import com.google.android.material.navigation.NavigationView;
import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.service.TrabalhoSincronizacao;

import sync.error.SyncException;
import sync.callback.TaskCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Menu 
	extends ConnectActivity 
	implements TaskCallback, CollaboratorDialog.CollaboratorListener
{
	public DataSync colaboradorSearch;
	public ProgressBar progressBar;
	public NavigationView navigationView;
	public DrawerLayout drawerLayout;
	public b.b.k.m dialog;

	@Override
	public void onCreate( Bundle state )
	{
		super.onCreate( state );
		setContentView( R.layout.menu );
	
		// Seta o toolbar
		Toolbar toolbar = findViewById( R.id.toolbar );
		a( toolbar );
	
		b.b.k.a_2 actionbar = u();
		// Seta imagem customizada para o drawer
		actionbar.b( com.brivono.sysmobile.R.drawable.ic_menu_white_24dp );
		// Coloca o botão do drawer na toolbar
		actionbar.c( true );
	
		// Mostra o progresso da sincronização
		progressBar = findViewById( R.id.progress_horizontal );
		
		drawerLayout = findViewById( R.id.drawer_layout );
		b.b.k.c_2 ad = new b.b.k.c_2(this, drawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer);
	    drawerLayout.a( ad );
	    // Sincroniza o indicador do drawer com o estado atual
	    ad.a( ad.b_4.e( Gravity.START ) ? 1.0F : 0.0F );
	    if( ad.e )
	    {
	    	d_2 arrowDrawable = ad.c;
	    	int descriptionRes = ad.b_4.e( Gravity.START ) ? ad.g : ad.f;
	    	if( !ad.i && !ad.a.a() )
	    	{
	    		Log.w("ActionBarDrawerToggle",
	    				"DrawerToggle may not show up because NavigationIcon is not visible. You may need to call actionbar.setDisplayHomeAsUpEnabled(true);");
	    		ad.i = true;
	    	}
	    	ad.a.a( arrowDrawable, descriptionRes );
	    }
		
		// Configura o navigation view
		navigationView = findViewById( R.id.navigation );
		navigationView.c( R.menu.menu_principal );
		navigationView.b( R.layout.header );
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
						if(isSyncRunning())
							break;
						currentActivity = ListaCliente.class;
						break;

					case R.id.menu_recebimentos:
						if(isSyncRunning())
							break;
						currentActivity = LocalizarContasReceber.class;
						break;

					case R.id.menu_produtos:
						if(isSyncRunning())
							break;
						currentActivity = ListaProduto.class;
						break;

					case R.id.menu_pedidos:
						if(isSyncRunning())
							break;
						currentActivity = ListaPedido.class;
						break;

					case R.id.menu_relatorios:
						if(isSyncRunning())
							break;

						u().c(R.string.relatorios);

						j fragmentManager = p();
						Fragment fragmentReports = fragmentManager.a(
								getString(R.string.fragment_relatorios));
						if(fragmentReports == null)
							fragmentReports = new ReportListFragment();

						s trasitication = new b.l.a.a_2((k) fragmentManager);
						trasitication.a(R.id.frame_conteudo,
								fragmentReports,
								getString(R.string.fragment_relatorios));
						trasitication.a();

						break;

					case R.id.menu_empresa:
						
						u().c(R.string.empresa);
			
						j compaFragmentManager = p();
						Fragment compaFragmentReports = compaFragmentManager.a(
								getString(R.string.fragment_empresa));
			
						if(compaFragmentReports == null)
							compaFragmentReports = new EmpresaFragment();
			
						s compaTransitication = new b.l.a.a_2((k) compaFragmentManager);
						compaTransitication.a(R.id.frame_conteudo, 
								compaFragmentReports, 
								getString(R.string.fragment_empresa));
						compaTransitication.a();
						
						break;

					case R.id.menu_ajuda:
						
						u().c(R.string.sobre);
						
						j frasseFragmentManager = p();
						Fragment frasseFragmentReports = frasseFragmentManager.a(
								getString(R.string.fragment_sobre));
						
						if(frasseFragmentReports == null)
							frasseFragmentReports = new ContactFragment();
						
						s frasseTransitication = new b.l.a.a_2((k) frasseFragmentManager);
						frasseTransitication.a(R.id.frame_conteudo, 
								frasseFragmentReports, 
								getString(R.string.fragment_sobre));
						frasseTransitication.a();
						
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
		
					openActivity(intent);
				}
	
				// Fecha o drawer
				drawerLayout.b();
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
			if(ContextUtils.isConnected(this))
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
			if( app.getOpenOrder() != null )
			{
				b.b.k.m.a_2 builder = new b.b.k.m.a_2( Menu.this );
				
				builder.b(R.string.app_name);
				builder.a.h = "Existe um pedido em aberto, deseja abrí-lo?";
				
				builder.b(R.string.sim, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try
						{
							boolean hasColaboradores = AppPreferences.hasCollaborator(Menu.this);
							boolean hasFormasPagamento = AppPreferences.hasPaymentForms(Menu.this);
							if( !hasColaboradores || !hasFormasPagamento )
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
							Class<?> activityClass = (ContextUtils.useFragmentLayout(Menu.this)) ? PedidoFragment.class : PedidoTab.class;
							Intent intent = new Intent( Menu.this, activityClass );
							intent.putExtra(getString(R.string.key_origem), getString(R.string.view_activity_ListaCliente));
							openActivity(intent);
						}
						catch( Exception error )
						{
							showProgress( error.getMessage() );
						}
					}
				
				});
				
				builder.a( R.string.nao, null);
				
				if(dialog != null)
					dialog.dismiss();
				
				dialog = builder.a();
				dialog.show();
			}
		}
	}
	
	@Override
	public void onBackPressed() 
	{
	    // Verifica se o drawer está aberto
		if( drawerLayout.h( navigationView ) )
		{
			// Fecha as opções
			drawerLayout.a( navigationView );
			return;
		}
	    
	    j fragmentManager = p();
	    // Verifica se os fragments estão visíveis
	    Fragment fragSync       = fragmentManager.a( getString(R.string.fragment_sincronizacao));
	    Fragment fragRotaSync   = fragmentManager.a( getString(R.string.fragment_sincronizacao_rota));
	    Fragment fragReports    = fragmentManager.a( getString(R.string.fragment_relatorios));
	    Fragment fragCompany    = fragmentManager.a( getString(R.string.fragment_empresa));
	    Fragment fragFrasse     = fragmentManager.a( getString(R.string.fragment_sobre));
	    Fragment fragResumo     = fragmentManager.a( getString(R.string.fragment_resumo));
	    
	    // Verifica se o fragmento atual é o resumo
	    if( fragResumo != null && fragResumo.G() )
	    	showExitDialog();
	    // Verifica se o fragment rodando é a sincronização de rota
	    else if( fragRotaSync != null && fragRotaSync.G() )
	    	showSincronizacao(null);
	    // Verifica se a fragment de sincronização está rodando ou a fragment de relatórios
	    else if( ( fragSync != null && fragSync.G() ) 
	    		|| ( fragReports != null && fragReports.G() )
	    		|| ( fragCompany != null && fragCompany.G() )
	    		|| ( fragFrasse != null && fragFrasse.G() )
	    		)
	    	showResumo();
	    
	}
	
	/**
	 * Pergunta ao usuário sobre sair da aplicação
	 */
	public final void showExitDialog()
	{
		b.b.k.m.a_2 adb = new b.b.k.m.a_2( this );
		adb.a.h = "Deseja sair do aplicativo?";
		adb.b(R.string.sim, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}

		});
		adb.a(R.string.nao, null);

		if(dialog != null)
			dialog.dismiss();

		dialog = adb.a();
		dialog.show();
	}
	
	/**
	 * Mostra o resumo gerencial
	 */
	public final void showResumo()
	{
		// Muda o título da activity
		u().c(R.string.resumo);

		j fragmentManager = p();
		Fragment fragmentReports = fragmentManager.a( getString(R.string.fragment_resumo) );

		if(fragmentReports == null) 
			fragmentReports = new ResumoFragment();

		s trasitication = new b.l.a.a_2((k) fragmentManager);
		trasitication.a(R.id.frame_conteudo,
				fragmentReports,
				getString(R.string.fragment_resumo));
		trasitication.a();
	}

	/**
	 * Mostra a lista de rotas
	 */
	public void showRotas()
	{
		// Muda o título da activity
		u().c(R.string.rotas);

		j fragmentManager = p();
		Fragment fragmentReports = fragmentManager.a(
				getString(R.string.fragment_sincronizacao_rota));

		if(fragmentReports == null)
			fragmentReports = new RouteListFragment();

		s trasitication = new b.l.a.a_2((k) fragmentManager);
		trasitication.a(R.id.frame_conteudo,
				fragmentReports,
				getString(R.string.fragment_sincronizacao_rota));
		trasitication.a();
	}

	public void showSincronizacao( TagGroups ag )
	{
		u().c(R.string.sincronizacao);

		j fragmentManager = p();
		Fragment fragmentReports = fragmentManager.a(
				getString(R.string.fragment_sincronizacao));
		if( fragmentReports == null )
			fragmentReports = new SyncFragment();

		if( ag != null ){
			Bundle args = new Bundle();
			args.putParcelable(getString(R.string.rota), ag );
			fragmentReports.e(args);
		}

		s trasitication = new b.l.a.a_2((k) fragmentManager);
		trasitication.a(R.id.frame_conteudo,
				fragmentReports,
				getString(R.string.fragment_sincronizacao));
		trasitication.a();
	}

	/**
	 * Inicia a sincronização
	 * @param acao ação de sincronização a ser realizada
	 * @param deletarItens flag para verificar se sincronização deve apagar os dados anteriores
	 * @param deletarPedidos flag para verificar se pedidos devem ser apagados
	 */
	public void agendarSincronizacao(int acao, boolean deletarItens, boolean deletarPedidos)
	{
		Map<String,Object> data = new HashMap<>();
		// Informa o que o processo vai fazer
		data.put("acao_intent_service", acao);
		// Informa se o processo vai deletar dados existentes
		data.put("deletar_dados_intent_service", deletarItens);
		// Informa se o processo vai deletar pedidos
		data.put("deletar_pedidos_intent_service", deletarPedidos);

		b.z.e_2 d = new b.z.e_2(data);
		b.z.e_2.a(d);

		b.z.c_2.a_2 constraints = new b.z.c_2.a_2();
		constraints.c = b.z.i.CONNECTED;
		b.z.c_2 constraint = new b.z.c_2(constraints);

		b.z.j.a_2 service = new b.z.j.a_2(TrabalhoSincronizacao.class);
		b.z.r.p.j workSpec = service.c;
		workSpec.e = d;
		workSpec.j = constraint;
		p workRequest = service.a(getString(R.string.app_name)).a();

		o.a().a( workRequest );

		o.a()
				.a(workRequest.a)
				.a(this, workStatus -> {
					if(workStatus != null && workStatus.b.a() )
					{
						progressBar.setVisibility(View.GONE);
						Fragment frag = p().a( getString(R.string.fragment_resumo) );
						if( frag != null && frag.G() )
							frag.K();
					}
					else progressBar.setVisibility(View.VISIBLE);
				});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
				drawerLayout.b(Gravity.START, true);
				break;
		}
		return true;
	}

	@Override
	public void onCollaboratorSelected(b.l.a.c_2 fragment, PageInfo colaborador) {
		// Atualiza o nome do colaborador
		Fragment frag = p().a( getString(R.string.fragment_empresa) );
		// Atualiza o fragment com o nome do colaborador escolhido
		if( frag != null && frag.G() )
			frag.K();
	}

    @Override
    public void searchColaboradores() throws ColaboradorException, SyncException {
        colaboradorSearch = new DataSync( Menu.this );
        // Pesquisa por colaboradores
		colaboradorSearch.loadItems();
    }
	
	/**
	 * Recebe o resultado da pesquisa de colaboradores
	 * @param exception erro ocorrido na pesquisa ou null
	 */
	@Override
	public void onColaboradoresSearched( Exception exception )
	{
        if( exception == null )
        {
			// Mostra a lista de colaboradores
			List<PageInfo> colaboradores = colaboradorSearch.items;
			// Verifica se retornou colaboradores
			if(colaboradores != null && !colaboradores.isEmpty())
			{
				Bundle args = new Bundle();
				args.putParcelableArrayList(getString(R.string.key_colaboradores), (ArrayList<PageInfo>) colaboradores);

				// Exibe o dialog para escolha do colaborador
				CollaboratorDialog dialog = new CollaboratorDialog();
				dialog.e(args);
				dialog.listener = this;
				dialog.a(p(), getString(R.string.dialog_colaborador));
			}
        } else showProgress(exception.getMessage());
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Se o dialog alinhado a esta tela estiver mostrando remove
		if(dialog != null)
			dialog.dismiss();
	}

}
