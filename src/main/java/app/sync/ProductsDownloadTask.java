package app.sync;

import android.content.Context;

import app.cache.store.Releasable;
import app.cache.store.StatusListener;
import app.data.dao.AppPreferences;
import app.model.Product;
import app.orders.ProductService;
import app.sales.DatabaseConnection;
import app.sales.SalesClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Downloads products and inserts those not stored yet. Existing products are left unchanged.
 */
public final class ProductsDownloadTask implements Releasable {

    public StatusListener callback;
    public Context context;

    public ProductsDownloadTask(StatusListener callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void release() throws Exception {


        final ProductService productService = new ProductService(context);
        productService.progressListener = callback;
        productService.showOnUi = false;
        productService.loadSettings();

        int collaboratorId = AppPreferences.getCollaborator(productService.context).pageNumber;
        String lastUpdate = AppPreferences.getProductDate(productService.context) != null
                ? new SimpleDateFormat("dd.MM.yyyy").format(AppPreferences.getProductDate(productService.context))
                : "";

        DatabaseConnection connection = AppPreferences.getConnectionConfig(productService.context);
        try {
            List<Product> products = productService.readProducts(new SalesClient(connection)
                    .getProdutos("", 0, collaboratorId, lastUpdate));

            // Products already stored locally are skipped, not updated.
            if (products != null && !products.isEmpty()) {
                for (final Product product : products) {
                    if (productService.isCancelled()) {
                        break;
                    }

                    Product cursor = productService.findByCode(product.id, false);

                    if (cursor == null) {
                        productService.showProgress("Inserindo o produto " + product.id);
                        productService.insert(product);
                    }
                }

                // A cancelled loop keeps the old product date, so the next run asks for the same
                // range again.
                if (!productService.isCancelled()) {
                    AppPreferences.setProductDate(productService.context, new Date());
                }
            } else {
                // The date advances even when nothing arrives, before the exception reports the
                // empty result.
                AppPreferences.setProductDate(productService.context, new Date());
                throw new Exception("Não existem produtos há serem carregados!");
            }
        } finally {
            // Cleared whether the download succeeds, fails or is cancelled.
            connection.session = null;
        }


        if (!callback.isCancelled()) {
            callback.notifyResult("Produtos atualizados com sucesso!");
        }
    }
}
