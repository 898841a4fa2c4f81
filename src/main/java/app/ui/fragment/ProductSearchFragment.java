package app.ui.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.model.PageInfo;
import app.data.dao.AppPreferences;
import app.data.dao.ProductDao;
import app.exception.SyncException;
import app.listener.ClienteClickListener;
import app.listener.QuantityListener;
import app.listener.RefreshListener;
import app.listener.TaskCallback;
import app.model.OrderItem;
import app.model.Product;
import app.orders.ProductService;
import app.sales.ColaboradorException;
import app.sales.DatabaseConnection;
import app.sales.ResultCursor;
import app.sales.SalesClient;
import app.ui.adapter.ProdutoAdapter;
import app.ui.dialog.ItemDialog;
import app.util.ContextUtils;
import app.util.CurrencyFormatter;
import app.util.RecyclerItemClickListener;

import b.r.d.h;

import com.google.android.material.snackbar.Snackbar;
import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ApplicationSysMobile;
import com.brivono.sysmobile.view.activity.GerenciaProduto;
import com.brivono.sysmobile.view.activity.ListaProduto;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProductSearchFragment extends BaseFragment
        implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        ClienteClickListener,TaskCallback,QuantityListener,RefreshListener{

    public Uri photoUri;
    public Spinner spinnerOption;
    public AutoCompleteTextView searchField;
    public ImageView searchButton;
    public CheckBox stockOnly;
    public RecyclerView recyclerView;
    public ProdutoAdapter adapter;
    public List<Product> products;
    public ProductService service;
    public Product selectedProduct;
    public int selectedPosition;
    public AlertDialog dialog;
    public String origin;

    public int spinnerIndex;


    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        ensureService();

        ArrayAdapter<String> adapterSpinner = new ArrayAdapter<>(n(),
                android.R.layout.simple_spinner_item,
                y().getStringArray(R.array.array_buscar_produto));

        adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerOption.setAdapter(adapterSpinner);

        ArrayList<String> history = AppPreferences.getProductSearchHistory(n());
        showSuggestions(history);

        // Adiciona um listener de ação de edição
        searchField.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search();
                handled = true;
            }
            return handled;
        });

        // Recupera a origem
        Bundle b = g_3;

        if (b != null) {
            origin = b.getString(d(R.string.key_origem));
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(d(R.string.key_produtos))) {
            products = savedInstanceState.getParcelableArrayList(d(R.string.key_produtos));
            loadProducts();
        }
    }

    @Override
    public void updateProductQuantity(final Product prod, final double qtade, final int position) throws Exception{
        // Retira a quantidade do estoque do produto
        prod.removeStock(qtade);
        // Atualiza o produto no banco local
       ensureService();
       service.updateStock(prod);
       adapter.replaceItem(prod,selectedPosition);

        // Atualiza a lista de itens do pedido
        List<OrderItem> items = ((ApplicationSysMobile)n().getApplication()).getCurrentOrder().items;

        for(OrderItem item : items){
            if(item.product.equals(prod)){
                item.product = prod;
            }
        }
    }

    @Override
    public void M() {
        if (dialog != null) {
            dialog.dismiss();
        }
        super.M();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.localiza_produto, container, false);

        this.spinnerOption = view.findViewById(R.id.spinner_opcao);
        this.searchField = view.findViewById(R.id.edit_pesquisa);
        this.searchButton = view.findViewById(R.id.image_pesquisar);
        this.stockOnly = view.findViewById(R.id.checkEstoque);
        this.recyclerView = view.findViewById(R.id.recycler_view);

        spinnerOption.setOnItemSelectedListener(this);
        searchButton.setOnClickListener(this);




        searchField.setHint(R.string.pesquisar_produtos);

        recyclerView.setHasFixedSize(true);
        // Cria a linha divisória da listagem de produtos
        recyclerView.addItemDecoration(new h(n(), 1));
        // Adiciona o evento de clique no Recyclerview
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(n(), recyclerView, this));
        LinearLayoutManager layoutManager = new LinearLayoutManager(n());
        // Define o estilo de exibição da lista
        layoutManager.m(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        e(true);
        return view;
    }

    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        super.a(requestCode, resultCode, data);

        switch (requestCode) {
            case 49:

                if (Activity.RESULT_OK == resultCode) {
                    ContextUtils.showToast(n(), "Imagem capturada!");
                    // Faz o scan do arquivo pelo servico de midia
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(photoUri);
                    n().sendBroadcast(mediaScanIntent);

                } else {
                    ContextUtils.showToast(n(), "Imagem não capturada!");
                }
                break;
        }

    }

    @Override
    public void a(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                } else {
                    // Exibe a mensagem de funcionalidade limitada
                    AlertDialog.Builder builder = new AlertDialog.Builder(n());
                    builder.setTitle(R.string.funcionalidade_limitada);
                    builder.setMessage(R.string.mensagem_funcionalidade_limitada);
                    builder.setPositiveButton(R.string.ok, null);

                    if(dialog!=null){
                        dialog.dismiss();
                    }

                    dialog = builder.create();
                    dialog.show();
                }
                break;
        }
    }


    @Override
    public void onItemClick(View view, int position) {
        // Armazena a posição selecionada
        selectedPosition = position;
        // Recupera o produto selecionado
        selectedProduct = products.get(selectedPosition);

      final Bundle b = g_3;
        origin="";
        if (b != null) {
            origin = b.getString(d(R.string.key_origem));
        }

        if (origin.equals(d(R.string.view_activity_Menu))) {

            boolean isMobile = n().findViewById(R.id.layout_left) == null;

            if (isMobile) {
                showItemOptions();
            } else {
                ListaProduto a = (ListaProduto) n();

                if(a != null){
                    a.showProduto(selectedProduct);
                }
            }

        } else {

            if (AppPreferences.isValidateStock(n()) && !selectedProduct.hasStock()) {
                // Exibe a mensagem de estoque insuficiente para o produto
                showMessageDialog("Produto com estoque insuficiente!", null);
            } else if (!selectedProduct.hasStock()) {

                // Cria o diálogo de confirmação para incluir o item
                AlertDialog.Builder builder = new AlertDialog.Builder(n());
                builder.setTitle("Incluir item?");
                builder.setMessage("Produto com estoque insuficiente.");
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ProductSearchFragment.this.showOrderDialog();
                    }
                });

                builder.setNegativeButton(R.string.nao, null);

                if(dialog!=null){
                    dialog.dismiss();
                }

                dialog = builder.create();
                dialog.show();

            }else {
                showOrderDialog();
            }
        }
    }




    @Override
    public void onItemLongClick(View view, int position) {
        // Armazena a posição selecionada
        selectedPosition = position;
        // Recupera o produto selecionado
        selectedProduct = products.get(selectedPosition);
        showItemOptions();
    }

    public final void showItemOptions() {

        SharedPreferences sharedPref = n().getSharedPreferences(
                n().getString(R.string.persistencia_auto), Context.MODE_PRIVATE);
        boolean isMostrarCusto = sharedPref.getBoolean(n().getString(R.string.key_visualizar_custo), false);

        PackageManager pacote = n().getPackageManager();
        boolean possuiCamera = pacote.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        final List<String> lista = new ArrayList<String>();
        lista.add("Detalhes");

        if (possuiCamera) {
            lista.add("Capturar foto");
        }
        lista.add("Ver foto");
        lista.add("Atualizar preços");

        if (isMostrarCusto) {
            lista.add("Preço de custo");
        }


        // Remove as opções de capturar e ver foto
        lista.remove("Capturar foto");
        lista.remove("Ver foto");

        final String[] vetor = lista.toArray(new String[lista.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(n());
        builder.setCancelable(true);
        builder.setTitle(R.string.selecione);
        builder.setItems(vetor, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int id) {
                Intent intent;

                switch (vetor[id]) {
                    case "Detalhes":
                        intent = new Intent(n(), GerenciaProduto.class);
                        intent.putExtra(d(R.string.key_produto), selectedProduct);
                        startIntent(intent);
                        break;
                    case "Capturar foto":
                        //Tira a foto usando o aplicativo da camera
                        ProductSearchFragment.this.takePhotoWithPermission();
                        break;
                    case "Ver foto":
                        File picturesDir = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES);
                        // Recupera o nome do arquivo de acordo com o código do produto
                        String imagePath = picturesDir.getPath() + "/" +
                                selectedProduct.id + "_produto_sysmobile.jpg";

                        File imageFile = new File(imagePath);

                        // Recupera a URI do arquivo pelo FileProvider
                        photoUri = FileProvider.getUriForFile(n(),
                                "com.brivono.sysmobile.provider", imageFile);

                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(photoUri, "image/jpeg");
                        a(intent);
                        break;
                    case "Atualizar preços":

                        if (!ContextUtils.isOnline(n())) {
                            showConnectionError();
                            return;
                        }

                        try {
                            // Inicializa o serviço
                            ProductSearchFragment.this.ensureService();
                            // Verifica se a conexão está configurada
                            AppPreferences.checkConnectionConfigured(n());
                            // Flag de controle
                            checkOnStart = true;
                            // Inicia a tarefa
                            startTaskForResult(new PriceUpdater(),d(R.string.aguarde));

                        } catch (SyncException e) {
                            showMessageDialog(e.getMessage(), null);
                        }
                        break;

                    case "Preço de custo":
                        String custo = CurrencyFormatter.format(selectedProduct.commission);
                        ContextUtils.showToast(n(), "Preço de custo: R$" + custo);
                        break;

                }
            }
        });

        if(dialog!=null){
            dialog.dismiss();
        }

        dialog = builder.create();
        dialog.show();
    }

    public final void search() {

        if (isActivityReady()){
            return;
        }

        // Esvazia a lista atual
        recyclerView.setAdapter(null);

        ensureService();
        // Desativa a flag de controle
         checkOnStart = false;

        final String clause = searchField.getText().toString();

        if (!clause.isEmpty() && clause.length() > 1) {
            // Recupera todas as sugestões gravadas
            ArrayList<String> suggestions = AppPreferences.getProductSearchHistory(r());

            if (suggestions == null) {
                suggestions = new ArrayList<>();
            }
            // Grava o termo de pesquisa atual nas preferências
            if (!suggestions.contains(clause)) {

                if (suggestions.size() == 100) {
                    suggestions.set(0, clause);
                } else {
                    suggestions.add(clause);
                }

                AppPreferences.saveProductHistory(r(), suggestions);
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(n(),
                        android.R.layout.simple_list_item_1,
                        suggestions);

                searchField.setAdapter(arrayAdapter);
            }
        }

        executeTaskById(this,R.id.progress);
    }

    @Override
    public void runInBackground() {
        List<Product> list = null;
        // Nenhum produto por padrão
        selectedProduct = null;
        final String clause = this.searchField.getText().toString();
        final boolean inStockOnly = stockOnly.isChecked();
        final int option = this.spinnerIndex;
        service.errorOccurred = false;

        if (clause != null) {
            // Opções de pesquisa exibidas no spinner
            String[] options = service.context.getResources()
                    .getStringArray(R.array.array_buscar_produto);

            if (clause.equals("")) {
                if (inStockOnly) {
                    try {
                        list = ((ProductDao) service.productDao).findAllInStock();
                    } catch (Exception e) {
                        service.registerError("Erro ao recuperar todos os produtos com estoque!", e);
                    }
                } else {
                    list = service.findAll();
                }
            } else if (options[option].equals(options[0])) {
                try {
                    list = ((ProductDao) service.productDao).findByName(clause, inStockOnly);
                } catch (Exception e) {
                    service.registerError("Erro ao recuperar todos os produtos por nome!", e);
                }
            } else if (options[option].equals(options[1])) {
                Product found = service.findByCode(CurrencyFormatter.parse(clause), true);
                if (found != null && (!inStockOnly || found.hasStock())) {
                    list = new ArrayList<>();
                    list.add(found);
                }
            } else if (options[option].equals(options[2])) {
                try {
                    list = ((ProductDao) service.productDao).findByBrand(clause, inStockOnly);
                } catch (Exception e) {
                    service.registerError("Erro ao recuperar todos os produtos por marca! ", e);
                }
            } else if (options[option].equals(options[3])) {
                try {
                    list = ((ProductDao) service.productDao).findByGroup(clause, inStockOnly);
                } catch (Exception e) {
                    service.registerError("Erro ao recuperar todos os produtos por grupo!", e);
                }
            } else if (options[option].equals(options[4])) {
                try {
                    list = ((ProductDao) service.productDao).findBySection(clause, inStockOnly);
                } catch (Exception e) {
                    service.registerError("Erro ao recuperar todos os produtos por seção!", e);
                }
            } else if (options[option].equals(options[5])) {
                try {
                    list = ((ProductDao) service.productDao).findByReference(clause, inStockOnly);
                } catch (Exception e) {
                    service.registerError("Erro ao recuperar todos os produtos por referência!", e);
                }
            }
        }

        products = list;
    }

    public class PriceUpdater implements TaskCallback{

        @Override
        public void onTaskResult(Exception erro) {
            if(erro==null){
                adapter.replaceItem(selectedProduct,selectedPosition);
                showMessageDialog("GerenteProduto atualizado com sucesso!", null);
            }else {
                showMessageDialog(erro.getMessage(), null);
            }
        }

        @Override
        public void runInBackground() throws ColaboradorException,SyncException {
            ProductService productService = ProductSearchFragment.this.service;
            final Product produto = ProductSearchFragment.this.selectedProduct;
            final PageInfo pageInfo = AppPreferences.getCollaborator(ProductSearchFragment.this.n());
            productService.errorOccurred = false;
            DatabaseConnection connection = AppPreferences.getConnection(productService.context);
            try {
                // Consulta o estoque e os preços atuais do produto no servidor
                ResultCursor cursor = new SalesClient(connection).queryProduct("", produto.id, pageInfo.id, "");
                if (cursor != null && cursor.next()) {
                    double estoque = cursor.getValue("ESTOQ1").asDouble();
                    double preco1 = cursor.getValue("PRECO1").asDouble();
                    double preco2 = cursor.getValue("PRECO2").asDouble();
                    double custo = cursor.getValue("PRECO_CUSTO").asDouble();
                    produto.stock = estoque;
                    produto.price = preco1;
                    produto.secondPrice = preco2;
                    produto.commission = custo;
                    productService.updatePrices(produto);
                }
            } finally {
                connection.session = null;
            }
        }
    }

    @Override
    public void onTaskResult(Exception e) {
        if(e==null){
            // Exibe a lista de produtos
            loadProducts();
        }else {
            showMessageDialog(e.getMessage(), null);
        }
    }


    public final void showOrderDialog(){

        // Adiciona os dados do produto selecionado aos argumentos do fragmento
        Bundle bundle = new Bundle();
        bundle.putString(d(R.string.key_origem),d(R.string.view_activity_ListaProduto));
        bundle.putParcelable(d(R.string.key_produto), selectedProduct);
        // Cria o diálogo para seleção da quantidade do item
        ItemDialog dialog = new ItemDialog();
        dialog.quantityListener =this;
        dialog.refreshListener =this;
        dialog.e(bundle);
        dialog.a(s_2, d(R.string.dialog_pedido));
    }

    // Exibe a lista de produtos encontrados
    public final void loadProducts() {

        if (isActivityReady()) {
            return;
        }

        if (products == null || products.isEmpty()) {
            ContextUtils.showToastResource(n(),R.string.nenhum_registro);
        } else {

            ApplicationSysMobile app = (ApplicationSysMobile) n().getApplication();
            adapter = new ProdutoAdapter(n(), products, app.getCurrentOrder());
            recyclerView.setAdapter(adapter);

            int queryLimit = AppPreferences.getQueryLimit(n());

            if (products.size() == queryLimit && searchField.getText().toString().isEmpty()){

            Snackbar snackbar = Snackbar.make(H, "Para encontrar mais produtos digite sua pesquisa", Snackbar.LENGTH_SHORT)
                        .setAction(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {}});
                snackbar.j();
            }
        }
    }

    public final void showSuggestions(ArrayList<String> suggestions) {
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(n(),
                android.R.layout.simple_list_item_1,
                suggestions);

        searchField.setAdapter(arrayAdapter);
    }


    @Override
    public void onClick(View v) {
        this.search();
    }

    @Override
    public void d(Bundle outState) {
        outState.putParcelableArrayList(d(R.string.key_produtos), (ArrayList<Product>) products);
    }

    /*Inicializa o serviço e atualiza o limite de linhas do DAO*/
    public final void ensureService() {

        if(this.service==null){
            service = new ProductService(n());
        }

        // Verifica o limite atual de linhas definido pelo usuário
        int queryLimit = AppPreferences.getQueryLimit(this.service.context);
        // Atualiza o limite atual de linhas do DAO
        ((ProductDao) this.service.productDao).rowLimit = queryLimit;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public final void takePhotoWithPermission() {
        boolean isPermissionRequired = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

        if (isPermissionRequired) {
            boolean temPermissaoGravar = n().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;

            if (!temPermissaoGravar) {
                String permissao[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

                // Exibe a mensagem antes de solicitar a permissão
                AlertDialog.Builder builder = new AlertDialog.Builder(n());
                builder.setTitle(R.string.acesso_localizacao);
                builder.setMessage(R.string.conceda_acesso_localizacao);
                builder.setPositiveButton(R.string.ok, null);

                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Solicita a permissão de gravação
                        a(permissao, 1);
                    }
                });

                if(dialog!=null){
                    dialog.dismiss();
                }

                dialog = builder.create();
                dialog.show();

            } else {
                takePhoto();
            }
        } else {
            takePhoto();
        }
    }


    public final void takePhoto() {
        // Recupera o diretório principal de imagens
        File picturesDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        // Recupera o nome do arquivo de acordo com o código do produto
        String imagePath = picturesDir.getPath()+ "/" +
                selectedProduct.id +
                "_produto_sysmobile.jpg";

        File picture = new File(imagePath);

        // Recupera a URI do arquivo pelo FileProvider
        photoUri = FileProvider.getUriForFile(n(),
                "com.brivono.sysmobile.provider",
                picture);

        Intent openCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        openCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        a(openCamera, 49);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        spinnerIndex = position;
        if(position == 1){
            searchField.setInputType(InputType.TYPE_CLASS_NUMBER);
        }else {
            searchField.setInputType(InputType.TYPE_TEXT_VARIATION_FILTER);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }


    @Override
    public void onRefresh() {

        if(s_2!=null){
            Fragment fragmentItens = s_2.a(d(R.string.fragment_right));
            if(fragmentItens!=null){
                ((OrderItemsFragment)fragmentItens).reloadItems();
            }
        }
    }
}
