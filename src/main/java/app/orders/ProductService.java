/*
 * Keeps the local product table in step with a remote sales server and wraps each product data
 * call so that a failure is passed to reportError and turned into a default result instead of an
 * exception. fetchProduct calls a remote procedure for a single product code, and readProducts
 * turns a result cursor into a list of Product objects. syncProducts ties these together. It takes
 * a list of products still pending from an earlier run, stored as JSON in shared preferences, or
 * downloads a new list. It then inserts or updates each product, removes it from the pending list,
 * and in a finally block hands whatever is left to AppPreferences.saveProducts.
 */
package app.orders;

import android.content.Context;
import android.content.SharedPreferences;

import app.cache.store.DefaultRepository;
import app.data.dao.AppPreferences;
import app.data.dao.ProdutoListType;
import app.data.dao.ProductDao;
import app.exception.SyncException;
import app.model.Product;
import app.sales.ParameterMetadata;
import app.sales.CallRequest;
import app.sales.RequestType;
import app.sales.ColaboradorException;
import app.sales.DatabaseConnection;
import app.sales.DataValue;
import app.sales.ResultCursor;
import app.sales.SalesClient;
import app.util.ProgressTask;

import com.google.gson.Gson;
import com.brivono.sysmobile.R;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class ProductService extends DataSync {

    /**
     * The field is declared as DefaultRepository, but count, findByCode and updateStock cast it to
     * ProductDao. Anything assigned here must therefore be a ProductDao, or those calls fail
     * inside their try blocks and only report an error.
     */
    public DefaultRepository productDao;

    public int count() {
        // The flag is cleared and never restored here, so it stays false for every later call on
        // this instance.
        showOnUi = false;
        try {
            return ((ProductDao) productDao).count();
        } catch (Exception e) {
            reportError("Erro ao recuperar a quantidade total dos produtos!", e);
        }

        // Reached only on failure; hasProducts then reads the failure as having no products.
        return 0;
    }

    public ProductService(Context context) {
        super(context);
        productDao = new ProductDao(context);
    }

    /**
     * Builds a GET call to TSMethods.getProduto with three parameters: the code at index 0, an EAN
     * forced to empty at index 1, and a reader at index 2 that receives the result. Only the first
     * row is read. A missing row throws instead of returning null.
     */
    public Product fetchProduct(SalesClient salesClient, int codigo) throws ColaboradorException {
        CallRequest request = salesClient.connection.createCommand();

        request.verb = RequestType.GET;
        request.procName = "TSMethods.getProduto";

        // metadados dos parâmetros, criados uma única vez por cliente
        if (salesClient.spareParams == null) {
            salesClient.spareParams = new ParameterMetadata[]{new ParameterMetadata("codigo", 1, 6, "Integer"),
                    new ParameterMetadata("ean", 1, 26, "string"), new ParameterMetadata("", 4, 23, "TDBXReader")};
        }

        // The metadata array is cached on the client, so every call made through the same
        // SalesClient shares it.
        request.setParameters(salesClient.spareParams);
        request.getParameter(0).value.setInt(codigo);

        // The value is cleared before reuse because the parameter objects can carry values from an
        // earlier call. The type 26 matches the number given to "ean" in the metadata above.
        DataValue paramValue = (DataValue) request.getParameter(1).value;
        paramValue.clear();
        paramValue.stringValue = "";
        paramValue.setType(26);

        salesClient.connection.execute(request);

        // The reader can be null, and the check below treats that the same as an empty result.
        ResultCursor cursor = (ResultCursor) request.getParameter(2).value.getReader();

        Product p = null;

        if (cursor != null && cursor.next()) {
            // Same column mapping and trailing 'A' as in readProducts; a change to the columns has
            // to be made in both places.
            p = new Product(
                    cursor.column("CODIGO").asInt(),
                    cursor.column("NOME").asString(),
                    cursor.column("GRUPO").asString(),
                    cursor.column("MARCA").asString(),
                    cursor.column("SECAO").asString(),
                    cursor.column("REFERENCIA").asString(),
                    cursor.column("UNIDADE").asString(),
                    cursor.column("PESO").asDouble(),
                    cursor.column("PRECO1").asDouble(),
                    cursor.column("PRECO2").asDouble(),
                    cursor.column("PRECO_CUSTO").asDouble(),
                    cursor.column("DESCMAX").asDouble(),
                    cursor.column("DESCMAXAUT").asDouble(),
                    cursor.column("ESTOQ1").asDouble(),
                    'A'
            );
        }

        if (p == null) {
            throw new IllegalStateException("Erro, o produto nº " + codigo + " não foi encontrado!");
        }

        // Only products fetched here are normalized; the ones built by readProducts are not.
        p.normalizeTexts();
        return p;
    }

    /**
     * computeDerived is set on the shared DAO and stays set for later get calls. A null return
     * means the lookup failed or found nothing, and syncProducts treats either case as a new
     * product.
     */
    public Product findByCode(int id, boolean calcFieldsFlag) {
        try {
            ((ProductDao) productDao).computeDerived = calcFieldsFlag;
            return (Product) productDao.get(id);
        } catch (Exception e) {
            reportError("Erro ao recuperar um produto por código!", e);
        }

        return null;
    }

    /**
     * A null cursor gives null and an empty cursor gives an empty list. A cancellation during the
     * read drops the partial list and returns null, so syncProducts stops before touching the
     * table.
     */
    public final List<Product> readProducts(ResultCursor cursor) throws ColaboradorException {
        if (cursor == null) {
            return null;
        }

        List<Product> products = new ArrayList<>();

        while (cursor.next()) {
            if (isCancelled()) {
                return null;
            }

            Product product = new Product(
                    cursor.column("CODIGO").asInt(),
                    cursor.column("NOME").asString(),
                    cursor.column("GRUPO").asString(),
                    cursor.column("MARCA").asString(),
                    cursor.column("SECAO").asString(),
                    cursor.column("REFERENCIA").asString(),
                    cursor.column("UNIDADE").asString(),
                    cursor.column("PESO").asDouble(),
                    cursor.column("PRECO1").asDouble(),
                    cursor.column("PRECO2").asDouble(),
                    cursor.column("PRECO_CUSTO").asDouble(),
                    cursor.column("DESCMAX").asDouble(),
                    cursor.column("DESCMAXAUT").asDouble(),
                    cursor.column("ESTOQ1").asDouble(),
                    'A'
            );

            products.add(product);
        }

        return products;
    }

    /**
     * Like update, updateStock and deleteAll, this only reports failures. syncProducts keeps
     * looping and still removes the product from the pending list.
     */
    public void insert(Product product) {
        try {
            productDao.insert(product);
        } catch (Exception e) {
            reportError("Erro ao adicionar o produto!", e);
        }
    }

    public void update(Product product) {
        try {
            productDao.update(product);
        } catch (Exception e) {
            reportError("Erro ao alterar o produto!", e);
        }
    }

    public void updateStock(Product product) {
        try {
            ((ProductDao) productDao).updateStock(product);
        } catch (Exception e) {
            reportError("Erro ao alterar o estoque do produto!", e);
        }
    }

    public void deleteAll() {
        try {
            productDao.clear();
        } catch (Exception e) {
            reportError("Erro ao deletar todos os produtos! ", e);
        }
    }

    public final List<Product> findAll() {
        try {
            return productDao.getAll();
        } catch (Exception e) {
            reportError("Erro ao recuperar todos os produtos!", e);
        }

        return null;
    }

    public boolean hasProducts() {
        return count() > 0;
    }

    /**
     * With deleteRefresh set, a full list is always downloaded, because the date filter stays
     * empty. The table is wiped and every product is inserted. Without it, a non-empty pending
     * list is reused. Otherwise only the products changed since the stored date are requested.
     */
    public void syncProducts(boolean deleteRefresh) throws ColaboradorException, SyncException {
        showOnUi = false;

        if (progressListener != null) {
            progressListener.notifyProgress("Pesquisando os produtos");
        }

        int collaborator = AppPreferences.getCollaborator(context).pageNumber;
        Date lastDate = AppPreferences.getProductDate(context);
        String dateString = "";

        if (!deleteRefresh && lastDate != null) {
            // The stored date is sent as two-digit day, two-digit month and four-digit year,
            // separated by dots.
            dateString = new SimpleDateFormat("dd.MM.yyyy").format(AppPreferences.getProductDate(context));
        }

        // produtos pendentes de uma sincronização anterior
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.persistencia_manual), Context.MODE_PRIVATE);
        String strProdutos = prefs.getString(context.getString(R.string.key_produtos), "");
        Gson gson = new Gson();
        Type type = new ProdutoListType().getType();
        // A null or empty result here sends the code on to the download below.
        List<Product> products = gson.fromJson(strProdutos, type);

        if (deleteRefresh || products == null || products.isEmpty()) {
            DatabaseConnection connection = AppPreferences.getConnectionConfig(context);

            try {
                SalesClient salesClient = new SalesClient(connection);
                ResultCursor cursor = salesClient.getProdutos("", 0, collaborator, dateString);
                products = readProducts(cursor);
            } finally {
                // Runs even when the remote call throws, so the connection config never keeps the
                // session.
                connection.session = null;
            }
        }

        if (products == null) {
            // This return comes before the try, so the stored pending list is left as it was.
            return;
        }

        try {
            // The loop walks a copy because removing from the list being iterated would throw
            // ConcurrentModificationException.
            List<Product> copy = new ArrayList<>(products);

            if (deleteRefresh) {
                // The table is wiped only after a new list has been obtained.
                deleteAll();
            }

            for (Product product : copy) {
                if (isCancelled()) {
                    // Cancelling still runs the finally block, which saves the products not yet
                    // processed.
                    return;
                }

                String message;

                if (deleteRefresh) {
                    message = "Inserindo o produto " + product.id;
                    showProgress(message);
                    insert(product);
                } else if (findByCode(product.id, false) != null) {
                    message = "Atualizando o produto " + product.id;
                    showProgress(message);

                    try {
                        productDao.update(product);
                    } catch (Exception e) {
                        reportError("Erro ao alterar o produto!", e);
                    }
                } else {
                    message = "Inserindo o produto " + product.id;
                    showProgress(message);
                    insert(product);
                }

                // Removal marks the product as done, so it is not saved again as pending.
                products.remove(product);
            }

            // Advanced only when the whole list was processed without cancellation or exception.
            AppPreferences.setProductDate(context, new Date());
        } finally {
            // Runs after success, cancellation or an exception; after a complete run the list is
            // empty.
            AppPreferences.saveProducts(context, (ArrayList<Product>) products);
        }
    }

}
