package app.orders;

import android.content.Context;
import android.content.SharedPreferences;

import app.cache.store.DefaultRepository;
import app.data.dao.AppPreferences;
import app.data.dao.ProdutoListType;
import app.data.dao.ProductDao;
import app.errors.SyncException;
import app.model.Product;
import app.sales.CallParam;
import app.sales.CallRequest;
import app.sales.CallVerb;
import app.sales.ColaboradorException;
import app.sales.DatabaseConnection;
import app.sales.ParamValue;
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

    public DefaultRepository productDao;

    public int count() {
        cancelled = false;
        try {
            return ((ProductDao) productDao).count();
        } catch (Exception e) {
            reportError("Erro ao recuperar a quantidade total dos produtos!", e);
        }

        return 0;
    }

    public ProductService(Context context) {
        super(context);
        productDao = new ProductDao(context);
    }

    public Product fetchProduct(SalesClient salesClient, int codigo) throws ColaboradorException {
        CallRequest request = salesClient.connection.createRequest();

        request.verb = CallVerb.GET;
        request.procName = "TSMethods.getProduto";

        // metadados dos parâmetros, criados uma única vez por cliente
        if (salesClient.spareParams3 == null) {
            salesClient.spareParams3 = new CallParam[]{new CallParam("codigo", 1, 6, "Integer"),
                    new CallParam("ean", 1, 26, "string"), new CallParam("", 4, 23, "TDBXReader")};
        }

        request.setParams(salesClient.spareParams3);
        request.getParam(0).value.setInt(codigo);

        ParamValue paramValue = (ParamValue) request.getParam(1).value;
        paramValue.reset();
        paramValue.text = "";
        paramValue.setSize(26);

        salesClient.connection.execute(request);

        ResultCursor cursor = (ResultCursor) request.getParam(2).value.getValue();

        Product p = null;

        if (cursor != null && cursor.next()) {
            p = new Product(
                    cursor.field("CODIGO").asInt(),
                    cursor.field("NOME").asString(),
                    cursor.field("GRUPO").asString(),
                    cursor.field("MARCA").asString(),
                    cursor.field("SECAO").asString(),
                    cursor.field("REFERENCIA").asString(),
                    cursor.field("UNIDADE").asString(),
                    cursor.field("PESO").asDouble(),
                    cursor.field("PRECO1").asDouble(),
                    cursor.field("PRECO2").asDouble(),
                    cursor.field("PRECO_CUSTO").asDouble(),
                    cursor.field("DESCMAX").asDouble(),
                    cursor.field("DESCMAXAUT").asDouble(),
                    cursor.field("ESTOQ1").asDouble(),
                    'A'
            );
        }

        if (p == null) {
            throw new IllegalStateException("Erro, o produto nº " + codigo + " não foi encontrado!");
        }

        p.normalizeTexts();
        return p;
    }

    public Product findByCode(int id, boolean calcFieldsFlag) {
        try {
            ((ProductDao) productDao).computeDerived = calcFieldsFlag;
            return (Product) productDao.get(id);
        } catch (Exception e) {
            reportError("Erro ao recuperar um produto por código!", e);
        }

        return null;
    }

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
                    cursor.field("CODIGO").asInt(),
                    cursor.field("NOME").asString(),
                    cursor.field("GRUPO").asString(),
                    cursor.field("MARCA").asString(),
                    cursor.field("SECAO").asString(),
                    cursor.field("REFERENCIA").asString(),
                    cursor.field("UNIDADE").asString(),
                    cursor.field("PESO").asDouble(),
                    cursor.field("PRECO1").asDouble(),
                    cursor.field("PRECO2").asDouble(),
                    cursor.field("PRECO_CUSTO").asDouble(),
                    cursor.field("DESCMAX").asDouble(),
                    cursor.field("DESCMAXAUT").asDouble(),
                    cursor.field("ESTOQ1").asDouble(),
                    'A'
            );

            products.add(product);
        }

        return products;
    }

    public void insert(Product product) {
        try {
            productDao.idOf(product);
        } catch (Exception e) {
            reportError("Erro ao adicionar o produto!", e);
        }
    }

    public void update(Product product) {
        try {
            productDao.add(product);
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

    public void syncProducts(boolean deleteRefresh) throws ColaboradorException, SyncException {
        cancelled = false;

        if (database != null) {
            ((ProgressTask) database).publish("Pesquisando os produtos");
        }

        int collaborator = AppPreferences.getCollaborator(context).code;
        Date lastDate = AppPreferences.getProductDate(context);
        String dateString = "";

        if (!deleteRefresh && lastDate != null) {
            dateString = new SimpleDateFormat("dd.MM.yyyy").format(AppPreferences.getProductDate(context));
        }

        // produtos pendentes de uma sincronização anterior
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.persistencia_manual), Context.MODE_PRIVATE);
        String strProdutos = prefs.getString(context.getString(R.string.key_produtos), "");
        Gson gson = new Gson();
        Type type = new ProdutoListType().getType();
        List<Product> products = gson.fromJson(strProdutos, type);

        if (deleteRefresh || products == null || products.isEmpty()) {
            DatabaseConnection connection = AppPreferences.getConnectionConfig(context);

            try {
                SalesClient salesClient = new SalesClient(connection);
                ResultCursor cursor = salesClient.getProdutos("", 0, collaborator, dateString);
                products = readProducts(cursor);
            } finally {
                connection.session = null;
            }
        }

        try {
            List<Product> copy = new ArrayList<>(products);

            if (deleteRefresh) {
                deleteAll();
            }

            for (Product product : copy) {
                if (isCancelled()) {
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
                        productDao.add(product);
                    } catch (Exception e) {
                        reportError("Erro ao alterar o produto!", e);
                    }
                } else {
                    message = "Inserindo o produto " + product.id;
                    showProgress(message);
                    insert(product);
                }

                products.remove(product);
            }

            AppPreferences.setProductDate(context, new Date());
        } finally {
            AppPreferences.saveProducts(context, (ArrayList<Product>) products);
        }
    }

}
