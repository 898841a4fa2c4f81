/*
 * Searches locally stored products by the criterion chosen in the spinner and lists the results in
 * a RecyclerView. Depending on the origin argument, a tap either opens product options or a
 * quantity dialog that adds the product to the current order. A search runs as a background task:
 * search() records the term and starts the task, runInBackground fills products, and onTaskResult
 * calls loadProducts to bind the adapter. Clicks set selectedProduct and selectedPosition, which
 * the option menu, order dialog, PriceUpdater and photo methods then read. ensureService must run
 * before any DAO query, and the dialog field holds the one AlertDialog currently shown.
 */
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
import app.listener.ItemListener;
import app.listener.ChangeListener;
import app.task.TaskCallback;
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

import androidx.recyclerview.widget.DividerItemDecoration;

import com.google.android.material.snackbar.Snackbar;
import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ApplicationSysMobile;
import com.brivono.sysmobile.view.activity.GerenciaProduto;
import com.brivono.sysmobile.view.activity.ListaProduto;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for the spinner, the search button, list taps routed by
 * RecyclerItemClickListener, the background search task, and the item dialog's item and change
 * callbacks.
 */
public class ProductSearchFragment extends BaseFragment
        implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        ClienteClickListener,TaskCallback,ItemListener,ChangeListener{

    /**
     * Content URI of the product's jpg in the public Pictures directory. It is set by takePhoto or
     * the "Ver foto" option and read in onActivityResult to tell the media scanner about the
     * captured file.
     */
    public Uri photoUri;
    public Spinner spinnerOption;
    public AutoCompleteTextView searchField;
    public ImageView searchButton;
    public CheckBox stockOnly;
    public RecyclerView recyclerView;
    public ProdutoAdapter adapter;
    /**
     * Current result list, written by runInBackground or restored from saved state. Click
     * positions index into it, so it must be the same list the adapter was built from.
     */
    public List<Product> products;
    public ProductService service;
    /**
     * Set by onItemClick and onItemLongClick; runInBackground resets it to null at the start of
     * every search.
     */
    public Product selectedProduct;
    public int selectedPosition;
    /**
     * Single tracked AlertDialog: each path that builds one dismisses the previous dialog first,
     * and onDestroy dismisses whatever is left.
     */
    public AlertDialog dialog;
    /**
     * Value of the key_origem argument; when it equals the menu view name, taps browse products
     * instead of adding them to the order.
     */
    public String origin;

    /**
     * Position of the chosen search criterion, written by onItemSelected and used by
     * runInBackground as an index into array_buscar_produto.
     */
    public int spinnerIndex;


    /**
     * Sets up the spinner, the history suggestions and the keyboard search action once the views
     * exist. ensureService runs first so the DAO row limit is current before any list is shown.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureService();

        ArrayAdapter<String> adapterSpinner = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.array_buscar_produto));

        adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerOption.setAdapter(adapterSpinner);

        // Stored search terms feed the autocomplete dropdown of the search field.
        ArrayList<String> history = AppPreferences.getProductSearchHistory(getActivity());
        showSuggestions(history);

        // Adiciona um listener de ação de edição
        searchField.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            // Only the keyboard's search action starts a query; returning false for other actions
            // leaves them to default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search();
                handled = true;
            }
            return handled;
        });

        // Recupera a origem
        Bundle b = getArguments();

        if (b != null) {
            origin = b.getString(getString(R.string.key_origem));
        }

        // A list saved by onSaveInstanceState is redisplayed without querying again; on a fresh
        // start nothing is listed until the user searches.
        if (savedInstanceState != null && savedInstanceState.containsKey(getString(R.string.key_produtos))) {
            products = savedInstanceState.getParcelableArrayList(getString(R.string.key_produtos));
            loadProducts();
        }
    }

    /**
     * Reached through the itemListener set in showOrderDialog after a quantity is confirmed. It
     * updates the product in memory, saves its stock through the service, refreshes the adapter
     * row at selectedPosition, and then updates the application's current order.
     */
    @Override
    public void onItemChanged(final Product prod, final double qtade, final int position) throws Exception{
        // Retira a quantidade do estoque do produto
        prod.removeStock(qtade);
        // Atualiza o produto no banco local
       ensureService();
       service.updateStock(prod);
       adapter.setItem(prod,selectedPosition);

        // Atualiza a lista de itens do pedido
        List<OrderItem> items = ((ApplicationSysMobile)getActivity().getApplication()).getPedido().items;

        // Order items whose product equals the changed one are pointed at this updated instance,
        // so the order reads the new stock instead of a stale copy.
        for(OrderItem item : items){
            if(item.product.equals(prod)){
                item.product = prod;
            }
        }
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed before the fragment goes away so no window stays attached to the
        // departing activity.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Inflates the layout and keeps the view references in fields for later callbacks. No adapter
     * is set here; loadProducts attaches one once results exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.localiza_produto, container, false);

        this.spinnerOption = view.findViewById(R.id.spinner_opcao);
        this.searchField = view.findViewById(R.id.edit_pesquisa);
        this.searchButton = view.findViewById(R.id.image_pesquisar);
        this.stockOnly = view.findViewById(R.id.checkEstoque);
        this.recyclerView = view.findViewById(R.id.recycler_view);

        // The spinner selection and the search button click both land in this fragment's own
        // listener methods.
        spinnerOption.setOnItemSelectedListener(this);
        searchButton.setOnClickListener(this);




        searchField.setHint(R.string.pesquisar_produtos);

        // Tells the RecyclerView that content changes do not alter its own size, so it skips
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);
        // Cria a linha divisória da listagem de produtos
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        // Adiciona o evento de clique no Recyclerview
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, this));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Define o estilo de exibição da lista
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // Lets this fragment contribute items to the host's options menu.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the request code used by takePhoto is handled; results for any other code are
        // ignored.
        switch (requestCode) {
            case 49:

                if (Activity.RESULT_OK == resultCode) {
                    ContextUtils.showToast(getActivity(), "Imagem capturada!");
                    // Faz o scan do arquivo pelo servico de midia
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(photoUri);
                    getActivity().sendBroadcast(mediaScanIntent);

                } else {
                    ContextUtils.showToast(getActivity(), "Imagem não capturada!");
                }
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code matches the one passed to requestPermissions in
        // takePhotoWithPermission. An empty grantResults array, as from a cancelled request,
        // counts as a denial.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // With write access granted, the camera flow continues exactly as if the
                    // permission had already been held.
                    takePhoto();
                } else {
                    // Exibe a mensagem de funcionalidade limitada
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.funcionalidade_limitada);
                    builder.setMessage(R.string.mensagem_funcionalidade_limitada);
                    builder.setPositiveButton(R.string.ok, null);

                    // The previous tracked dialog is closed before it is replaced, keeping at most
                    // one on screen.
                    if(dialog!=null){
                        dialog.dismiss();
                    }

                    dialog = builder.create();
                    dialog.show();
                }
                break;
        }
    }


    /**
     * Stores the tapped product and re-reads the origin argument on every tap, then chooses
     * between browse mode and order mode.
     */
    @Override
    public void onItemClick(View view, int position) {
        // Armazena a posição selecionada
        selectedPosition = position;
        // Recupera o produto selecionado
        selectedProduct = products.get(selectedPosition);

      final Bundle b = getArguments();
        // Reset to an empty string first, then overwritten by the argument when arguments exist.
        origin="";
        if (b != null) {
            origin = b.getString(getString(R.string.key_origem));
        }

        if (origin.equals(getString(R.string.view_activity_Menu))) {

            // A missing layout_left view is taken to mean a single-pane screen. There the options
            // dialog opens; otherwise the ListaProduto host shows the product beside the list.
            boolean isMobile = getActivity().findViewById(R.id.layout_left) == null;

            if (isMobile) {
                showItemOptions();
            } else {
                ListaProduto a = (ListaProduto) getActivity();

                if(a != null){
                    a.showProduto(selectedProduct);
                }
            }

        } else {

            // The stock-validation preference is checked first. When it is on, a product without
            // stock is refused outright. When it is off, the user is asked to confirm before the
            // quantity dialog opens. A product with stock always goes straight to the quantity
            // dialog.
            if (AppPreferences.isValidateStock(getActivity()) && !selectedProduct.hasStock()) {
                // Exibe a mensagem de estoque insuficiente para o produto
                showMessageDialog("Produto com estoque insuficiente!", null);
            } else if (!selectedProduct.hasStock()) {

                // Cria o diálogo de confirmação para incluir o item
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Incluir item?");
                builder.setMessage("Produto com estoque insuficiente.");
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button continues to the quantity dialog; the negative
                        // button simply closes the prompt.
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




    /**
     * A long press always opens the options dialog, whatever the origin is.
     */
    @Override
    public void onItemLongClick(View view, int position) {
        // Armazena a posição selecionada
        selectedPosition = position;
        // Recupera o produto selecionado
        selectedProduct = products.get(selectedPosition);
        showItemOptions();
    }

    /**
     * Builds the option labels from the device's camera feature and the cost-visibility
     * preference, then shows them as a choice list. The click handler switches on the chosen label
     * text, so each label added here must match its case string exactly. For example, with a
     * camera present and cost visibility on, the menu ends up as "Detalhes", "Atualizar preços"
     * and "Preço de custo".
     */
    public final void showItemOptions() {

        SharedPreferences sharedPref = getActivity().getSharedPreferences(
                getActivity().getString(R.string.persistencia_auto), Context.MODE_PRIVATE);
        // The cost-visibility flag is read from the persistencia_auto preferences and defaults to
        // false when it was never stored.
        boolean isMostrarCusto = sharedPref.getBoolean(getActivity().getString(R.string.key_visualizar_custo), false);

        PackageManager pacote = getActivity().getPackageManager();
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

        // The same array serves as the displayed items and as the lookup for the clicked index in
        // the handler.
        final String[] vetor = lista.toArray(new String[lista.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        builder.setTitle(R.string.selecione);
        builder.setItems(vetor, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int id) {
                Intent intent;

                switch (vetor[id]) {
                    case "Detalhes":
                        intent = new Intent(getActivity(), GerenciaProduto.class);
                        // Hands the selected product to GerenciaProduto as an intent extra.
                        intent.putExtra(getString(R.string.key_produto), selectedProduct);
                        startIntent(intent);
                        break;
                    case "Capturar foto":
                        //Tira a foto usando o aplicativo da camera
                        ProductSearchFragment.this.takePhotoWithPermission();
                        break;
                    case "Ver foto":
                        // Uses the same naming as takePhoto, the product id followed by the fixed
                        // suffix in Pictures, so the viewer opens the file the camera wrote for
                        // this product.
                        File picturesDir = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES);
                        // Recupera o nome do arquivo de acordo com o código do produto
                        String imagePath = picturesDir.getPath() + "/" +
                                selectedProduct.id + "_produto_sysmobile.jpg";

                        File imageFile = new File(imagePath);

                        // Recupera a URI do arquivo pelo FileProvider
                        photoUri = FileProvider.getUriForFile(getActivity(),
                                "com.brivono.sysmobile.provider", imageFile);

                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(photoUri, "image/jpeg");
                        startActivity(intent);
                        break;
                    case "Atualizar preços":

                        // A price refresh needs the network, so the handler returns before any
                        // service setup when the device is offline.
                        if (!ContextUtils.isOnline(getActivity())) {
                            showConnectionError();
                            return;
                        }

                        // A SyncException from the setup steps is shown as a message and the task
                        // is not started. The checkOnStart flag is set here and cleared again by
                        // search().
                        try {
                            // Inicializa o serviço
                            ProductSearchFragment.this.ensureService();
                            // Verifica se a conexão está configurada
                            AppPreferences.checkConnectionConfigured(getActivity());
                            // Flag de controle
                            checkOnStart = true;
                            // Inicia a tarefa
                            startTaskForResult(new PriceUpdater(),getString(R.string.aguarde));

                        } catch (SyncException e) {
                            showMessageDialog(e.getMessage(), null);
                        }
                        break;

                    case "Preço de custo":
                        // Formats costPrice with CurrencyFormatter and shows it in a short toast.
                        String custo = CurrencyFormatter.format(selectedProduct.costPrice);
                        ContextUtils.showToast(getActivity(), "Preço de custo: R$" + custo);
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

    /**
     * Does nothing while a sync is running. Otherwise it clears the displayed list, refreshes the
     * DAO row limit, records the term in the history and starts the background task with the
     * progress view. The task runner then calls runInBackground and onTaskResult on this fragment.
     */
    public final void search() {

        if (isSyncing()){
            return;
        }

        // Esvazia a lista atual
        recyclerView.setAdapter(null);

        ensureService();
        // Desativa a flag de controle
         checkOnStart = false;

        final String clause = searchField.getText().toString();

        // Only terms of two or more characters are stored; a one-character term such as "a" is
        // still searched but not saved.
        if (!clause.isEmpty() && clause.length() > 1) {
            // Recupera todas as sugestões gravadas
            ArrayList<String> suggestions = AppPreferences.getProductSearchHistory(getContext());

            if (suggestions == null) {
                suggestions = new ArrayList<>();
            }
            // Grava o termo de pesquisa atual nas preferências
            if (!suggestions.contains(clause)) {

                // History is capped at 100 entries. When it is full, the new term overwrites index
                // 0 instead of being appended, so the size stays 100.
                if (suggestions.size() == 100) {
                    suggestions.set(0, clause);
                } else {
                    suggestions.add(clause);
                }

                // After saving, the dropdown adapter is rebuilt so the new term is offered at
                // once. A term already present skips both the save and the rebuild.
                AppPreferences.saveProductHistory(getContext(), suggestions);
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(),
                        android.R.layout.simple_list_item_1,
                        suggestions);

                searchField.setAdapter(arrayAdapter);
            }
        }

        executeTaskById(this,R.id.progress);
    }

    /**
     * Reads the search text, the stock checkbox and spinnerIndex, then picks one DAO query. Empty
     * text lists all products, or only those in stock. Non-empty text uses the criterion at
     * positions 0 to 5 of the spinner array: name, code, brand, group, section and reference. A
     * failing query is passed to service.reportError and leaves the list null, which loadProducts
     * reports as no records.
     */
    @Override
    public void runInBackground() {
        List<Product> list = null;
        // Nenhum produto por padrão
        selectedProduct = null;
        final String clause = this.searchField.getText().toString();
        final boolean inStockOnly = stockOnly.isChecked();
        final int option = this.spinnerIndex;
        service.showOnUi = false;

        if (clause != null) {
            // Opções de pesquisa exibidas no spinner
            String[] options = service.context.getResources()
                    .getStringArray(R.array.array_buscar_produto);

            if (clause.equals("")) {
                if (inStockOnly) {
                    try {
                        list = ((ProductDao) service.productDao).listInStock();
                    } catch (Exception e) {
                        service.reportError("Erro ao recuperar todos os produtos com estoque!", e);
                    }
                } else {
                    list = service.findAll();
                }
            } else if (options[option].equals(options[0])) {
                try {
                    list = ((ProductDao) service.productDao).searchByName(clause, inStockOnly);
                } catch (Exception e) {
                    service.reportError("Erro ao recuperar todos os produtos por nome!", e);
                }
            } else if (options[option].equals(options[1])) {
                // The text is parsed with CurrencyFormatter.parse and looked up as a product code.
                // A match becomes a one-item list, but it is dropped when the stock-only box is
                // checked and the product has no stock. onItemSelected switches to a numeric
                // keyboard for this criterion.
                Product found = service.findByCode(CurrencyFormatter.parse(clause), true);
                if (found != null && (!inStockOnly || found.hasStock())) {
                    list = new ArrayList<>();
                    list.add(found);
                }
            } else if (options[option].equals(options[2])) {
                try {
                    list = ((ProductDao) service.productDao).searchByBrand(clause, inStockOnly);
                } catch (Exception e) {
                    service.reportError("Erro ao recuperar todos os produtos por marca! ", e);
                }
            } else if (options[option].equals(options[3])) {
                try {
                    list = ((ProductDao) service.productDao).searchByGroup(clause, inStockOnly);
                } catch (Exception e) {
                    service.reportError("Erro ao recuperar todos os produtos por grupo!", e);
                }
            } else if (options[option].equals(options[4])) {
                try {
                    list = ((ProductDao) service.productDao).searchBySection(clause, inStockOnly);
                } catch (Exception e) {
                    service.reportError("Erro ao recuperar todos os produtos por seção!", e);
                }
            } else if (options[option].equals(options[5])) {
                try {
                    list = ((ProductDao) service.productDao).searchByReference(clause, inStockOnly);
                } catch (Exception e) {
                    service.reportError("Erro ao recuperar todos os produtos por referência!", e);
                }
            }
        }

        // The field is assigned only here, at the end, so it becomes null whenever no branch
        // produced a list.
        products = list;
    }

    /**
     * Task callback for "Atualizar preços". runInBackground fetches the selected product from the
     * remote sales server, copies its stock, two sale prices and cost into the product, and saves
     * it locally. onTaskResult then refreshes the row at selectedPosition or shows the error
     * message.
     */
    public class PriceUpdater implements TaskCallback{

        @Override
        public void onTaskResult(Exception erro) {
            if(erro==null){
                adapter.setItem(selectedProduct,selectedPosition);
                showMessageDialog("Produto atualizado com sucesso!", null);
            }else {
                showMessageDialog(erro.getMessage(), null);
            }
        }

        @Override
        public void runInBackground() throws ColaboradorException,SyncException {
            // Borrows the outer fragment's service and selected product. It relies on the option
            // handler having called ensureService, and on a click having set selectedProduct.
            ProductService productService = ProductSearchFragment.this.service;
            final Product produto = ProductSearchFragment.this.selectedProduct;
            final PageInfo pageInfo = AppPreferences.getCollaborator(ProductSearchFragment.this.getActivity());
            productService.showOnUi = false;
            DatabaseConnection connection = AppPreferences.getConnectionConfig(productService.context);
            try {
                // Consulta o estoque e os preços atuais do produto no servidor
                ResultCursor cursor = new SalesClient(connection).getProdutos("", produto.id, pageInfo.pageNumber, "");
                if (cursor != null && cursor.next()) {
                    double estoque = cursor.column("ESTOQ1").asDouble();
                    double preco1 = cursor.column("PRECO1").asDouble();
                    double preco2 = cursor.column("PRECO2").asDouble();
                    double custo = cursor.column("PRECO_CUSTO").asDouble();
                    produto.stock = estoque;
                    produto.salePrice = preco1;
                    produto.salePrice2 = preco2;
                    produto.costPrice = custo;
                    productService.update(produto);
                }
            } finally {
                // The session is cleared in finally, whether the query succeeded or threw; any
                // exception still leaves the method after that.
                connection.session = null;
            }
        }
    }

    /**
     * Completion of the search task: with no error the list is displayed, otherwise the exception
     * message is shown in a dialog.
     */
    @Override
    public void onTaskResult(Exception e) {
        if(e==null){
            // Exibe a lista de produtos
            loadProducts();
        }else {
            showMessageDialog(e.getMessage(), null);
        }
    }


    /**
     * Opens ItemDialog with the selected product and the ListaProduto origin. This fragment is set
     * as both of its listeners, so confirming a quantity reaches onItemChanged and notifyChange.
     */
    public final void showOrderDialog(){

        // Adiciona os dados do produto selecionado aos argumentos do fragmento
        Bundle bundle = new Bundle();
        bundle.putString(getString(R.string.key_origem),getString(R.string.view_activity_ListaProduto));
        bundle.putParcelable(getString(R.string.key_produto), selectedProduct);
        // Cria o diálogo para seleção da quantidade do item
        ItemDialog dialog = new ItemDialog();
        dialog.itemListener =this;
        dialog.changeListener =this;
        dialog.setArguments(bundle);
        dialog.show(getParentFragmentManager(), getString(R.string.dialog_pedido));
    }

    // Exibe a lista de produtos encontrados
    public final void loadProducts() {

        // Skips displaying while a sync is running; products keeps the results and can be shown
        // later.
        if (isSyncing()) {
            return;
        }

        if (products == null || products.isEmpty()) {
            ContextUtils.showToast(getActivity(),R.string.nenhum_registro);
        } else {

            ApplicationSysMobile app = (ApplicationSysMobile) getActivity().getApplication();
            // Builds a new adapter over products and the application's current order for each
            // result set.
            adapter = new ProdutoAdapter(getActivity(), products, app.getPedido());
            recyclerView.setAdapter(adapter);

            int queryLimit = AppPreferences.getQueryLimit(getActivity());

            // A result count equal to the DAO row limit on an empty search means the limit may
            // have cut the list short. For example, with a limit of 50, an unfiltered search
            // returning 50 rows shows the hint, while 49 rows does not.
            if (products.size() == queryLimit && searchField.getText().toString().isEmpty()){

            Snackbar snackbar = Snackbar.make(getView(), "Para encontrar mais produtos digite sua pesquisa", Snackbar.LENGTH_SHORT)
                        .setAction(R.string.ok, new View.OnClickListener() {
                            // The empty action handler only lets the OK button dismiss the
                            // snackbar.
                            @Override
                            public void onClick(View v) {}});
                snackbar.show();
            }
        }
    }

    /**
     * Replaces the autocomplete adapter with one over the given terms; onActivityCreated uses it
     * to load the saved history.
     */
    public final void showSuggestions(ArrayList<String> suggestions) {
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1,
                suggestions);

        searchField.setAdapter(arrayAdapter);
    }


    @Override
    public void onClick(View v) {
        // Registered only on the search button, so any click here starts a search.
        this.search();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current results so onActivityCreated can redisplay them after recreation
        // without running the query again.
        outState.putParcelableArrayList(getString(R.string.key_produtos), (ArrayList<Product>) products);
    }

    /*Inicializa o serviço e atualiza o limite de linhas do DAO*/
    public final void ensureService() {

        // The service is created only once, but the row limit is read again on every call. A
        // changed limit preference therefore applies to the next query: after changing it from 50
        // to 100, the next search sets rowLimit to 100.
        if(this.service==null){
            service = new ProductService(getActivity());
        }

        // Verifica o limite atual de linhas definido pelo usuário
        int queryLimit = AppPreferences.getQueryLimit(this.service.context);
        // Atualiza o limite atual de linhas do DAO
        ((ProductDao) this.service.productDao).rowLimit = queryLimit;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public final void takePhotoWithPermission() {
        // On Android 6.0 and later, write access to external storage must be granted at runtime;
        // older versions go straight to the camera.
        boolean isPermissionRequired = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

        if (isPermissionRequired) {
            boolean temPermissaoGravar = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;

            if (!temPermissaoGravar) {
                String permissao[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

                // Exibe a mensagem antes de solicitar a permissão
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.acesso_localizacao);
                builder.setMessage(R.string.conceda_acesso_localizacao);
                builder.setPositiveButton(R.string.ok, null);

                // Dismissing the explanation in any way, through OK or back, triggers the
                // permission request, whose answer arrives in onRequestPermissionsResult.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Solicita a permissão de gravação
                        requestPermissions(permissao, 1);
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


    /**
     * Names the file from the product id plus a fixed suffix in the public Pictures directory, so
     * taking a new photo of the same product overwrites the earlier one.
     */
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
        photoUri = FileProvider.getUriForFile(getActivity(),
                "com.brivono.sysmobile.provider",
                picture);

        Intent openCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        openCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // The result comes back to onActivityResult under this same request code.
        startActivityForResult(openCamera, 49);
    }

    /**
     * Stores the chosen criterion for runInBackground. Position 1 is the code search, so only it
     * gets a numeric keyboard; every other criterion uses text input.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        spinnerIndex = position;
        if(position == 1){
            searchField.setInputType(InputType.TYPE_CLASS_NUMBER);
        }else {
            searchField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }


    /**
     * Reached through the changeListener set in showOrderDialog. It reloads the items fragment
     * tagged fragment_right when that fragment exists, and does nothing when it is absent.
     */
    @Override
    public void notifyChange() {

        if(getParentFragmentManager()!=null){
            Fragment fragmentItens = getParentFragmentManager().findFragmentByTag(getString(R.string.fragment_right));
            if(fragmentItens!=null){
                ((OrderItemsFragment)fragmentItens).reloadItems();
            }
        }
    }
}
