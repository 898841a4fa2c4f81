/*
 * Integration tests run the app's sync classes against the in-memory H2 server that ServerRule
 * provides, with the expected values coming from the data that server holds. They cover
 * downloading settings, route clients, open debts, products, payment forms and order history. They
 * also cover sending orders, observations and new clients, logging a background error, and
 * reporting server or network failures as ColaboradorException. sendOrder chains the downloads an
 * order needs before it is sent and returns the order as stored. MergeLines is an H2 trigger that
 * simulates a server which merges repeated product lines.
 */
package app.orders;

import android.content.Context;
import android.os.Environment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.cache.model.TagGroups;
import app.data.dao.AppPreferences;
import app.data.dao.ClientDao;
import app.data.dao.ObservationDao;
import app.data.dao.PaymentMethodDao;
import app.data.dao.ProductDao;
import app.model.Client;
import app.model.Debito;
import app.model.Observation;
import app.model.Order;
import app.model.OrderItem;
import app.sales.ColaboradorException;
import app.sales.SalesClient;
import app.testutil.Prefs;
import app.testutil.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {

    @Rule
    public ServerRule rule = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void loginAsSeller1() {
        // Every test runs as seller 1.
        Prefs.manual().seller("JOÃO DA SILVA").save();
    }

    @Test
    public void sellersCompanyAndLastOrderCodeAreDownloaded() throws Exception {
        DataSync sync = new DataSync(context);
        sync.loadItems();

        // Item pages are numbered from 1, so the second page reports 2.
        assertEquals(2, sync.pages.size());
        assertEquals(2, sync.pages.get(1).pageNumber);
        assertEquals("COMERCIAL EXEMPLO LTDA", AppPreferences.getCompanyName(context));
        assertEquals("12.345.678/0001-90", AppPreferences.getCnpj(context));
        assertEquals(2.5f, AppPreferences.getInterest(context), 0);
        assertEquals(10f, AppPreferences.getDiscount(context), 0);
        assertTrue(AppPreferences.isValidateStock(context));
        // The last order code read from the server is 7, and the orders sent by sendOrder are
        // looked up as code 8.
        assertEquals(7, AppPreferences.getLastOrderId(context));
    }

    @Test
    public void routeClientsAreDownloadedWithObservationAndLastPurchase() throws Exception {
        ClientSync clientSync = new ClientSync(context);
        // Lavras/Centro, all of Perdões' listed neighbourhoods and Nepomuceno/Centro (another seller's client).
        TagGroups route = new TagGroups(Arrays.asList("Lavras", "Perdões", "Nepomuceno"), Arrays.asList(
                Arrays.asList("Centro"), Arrays.asList("Todos os bairros", "Centro"), Arrays.asList("Centro")));
        // The route's filter text is passed to getClientes, and readClients turns the response
        // into Client objects.
        List<Client> clients = clientSync.readClients(new SalesClient(AppPreferences.getConnectionConfig(context))
                .getClientes(clientSync.buildFilter(route), 1, ""));
        for (Client client : clients)
            clientSync.saveClient(client);

        List<Client> saved = new ClientDao(context).getAll();
        // The filter lets in three clients, including Nepomuceno's client 4 who belongs to another
        // seller.
        assertEquals(3, saved.size());
        Client jose = clientSync.findClient(1, false);
        assertEquals("MERCADO BOM PREÇO", jose.nickname);
        assertEquals("PRÓXIMO À PRAÇA", jose.address.reference);
        assertEquals("15/02/2024", jose.lastPurchase);
        assertEquals("ENTREGAR PELA MANHÃ", new ObservationService(context).getObservation(1).note);
        assertEquals(4, clientSync.findClient(4, false).code);

        // A newer order for client 4 now exists on the server, dated after the purchase saved
        // earlier.
        rule.server.execute("INSERT INTO PEDIDOS (PED_CODIGO_APP, PED_VENDEDOR, PED_CLIENTE, PED_FPGTO, PED_NUM_ITENS,"
                + " PED_DATA, PED_HORA, PED_OBS, PED_STATUS, PED_PESO) VALUES (8, 1, 4, 1, 0, DATE '2024-06-03', '', '', 'A', 0)");
        Client carlos = clientSync.findClient(4, false);
        // fetchClient reloads the client from the server, so lastPurchase takes the new order's
        // date in day/month/year form.
        clientSync.fetchClient(carlos);
        assertEquals("03/06/2024", clientSync.findClient(4, false).lastPurchase);
    }

    @Test
    public void openDebtsOfAClientLandInSqlite() throws Exception {
        ClientSync clientSync = new ClientSync(context);
        for (Client client : clientSync.readClients(new SalesClient(AppPreferences.getConnectionConfig(context))
                .getClientes("", 1, "")))
            clientSync.saveClient(client);
        ReceivableSync sync = new ReceivableSync(context);

        // importDebts returns true for client 1, which has debts on the server, and false for
        // client 3, which has none.
        assertTrue(sync.importDebts(AppPreferences.getConnectionConfig(context), clientSync.findClient(1, false), ""));
        assertFalse(sync.importDebts(AppPreferences.getConnectionConfig(context), clientSync.findClient(3, false), ""));
        List<Debito> debts = sync.listByClient(clientSync.findClient(1, false));
        assertEquals(1, debts.size());
        assertEquals(5001, debts.get(0).id);
        assertEquals(2, debts.get(0).installments.size());
        // The second installment of debt 5001 has a principal of 150.
        assertEquals(150, debts.get(0).installments.get(1).principal, 0.001);
    }

    @Test
    public void routeFilterWithoutNeighbourhoodsIsEmpty() {
        TagGroups route = new TagGroups(Collections.singletonList("Lavras"),
                Collections.singletonList(Collections.singletonList("Todos os bairros")));
        assertEquals("", new ClientSync(context).buildFilter(route));
    }

    @Test
    public void productsAreDownloadedThenOnlyChangedOnesUpdated() throws Exception {
        ProductService service = new ProductService(context);
        // The first sync downloads all four products.
        service.syncProducts(false);
        assertEquals(4, service.count());
        assertEquals(25.90, service.findByCode(10, false).salePrice, 0.001);

        // Product 10 changes on the server and its alteration date becomes today.
        rule.server.execute("UPDATE PRODUTOS SET PRO_PRECO1 = 26.50, PRO_ESTOQUE = 90, PRO_ALTERACAO = CURRENT_DATE"
                + " WHERE PRO_CODIGO = 10");
        // Product 11 changes only in SQLite, and the server's copy stays untouched.
        new ProductDao(context).execute("UPDATE produtos SET pro_preco1 = 1 WHERE pro_codigo = 11");
        service.syncProducts(false);

        assertEquals(26.50, service.findByCode(10, false).salePrice, 0.001);
        assertEquals(90, service.findByCode(10, false).stock, 0.001);
        // The second sync updates product 10, while product 11 keeps its local price of 1 because
        // it has not changed on the server.
        assertEquals(1, service.findByCode(11, false).salePrice, 0.001);
    }

    @Test
    public void paymentFormsAreDownloaded() throws Exception {
        new PaymentFormSync(context).syncPaymentForms(true);

        PaymentMethodDao dao = new PaymentMethodDao(context);
        assertEquals(3, dao.count());
        assertEquals("BOLETO 30 DIAS", dao.get(2).name);
        assertEquals(2, dao.get(3).price);
    }

    @Test
    public void pendingOrderIsSentWithItemsAndMarkedSent() throws Exception {
        Order sent = sendOrder((order, products) -> Arrays.asList(
                new OrderItem(order.internalCode, products.findByCode(10, false), 2, 0, 10, 0, 0, "N"),
                new OrderItem(order.internalCode, products.findByCode(12, false), 3, 0, 0, 0, 0, "N")));

        assertTrue(sent.isInstallment());
        // PED_CODIGO_APP keeps the app's order code 8, while storeCode is the code the server
        // assigned.
        assertEquals(8, rule.server.value("SELECT PED_CODIGO_APP FROM PEDIDOS WHERE PED_CODIGO = ?", sent.storeCode));
        assertEquals(2L, rule.server.value("SELECT COUNT(*) FROM PEDIDO_ITENS WHERE PDI_PEDIDO = ?", sent.storeCode));
        assertEquals(27.50, (Double) rule.server.value("SELECT PDI_PRECO FROM PEDIDO_ITENS WHERE PDI_PEDIDO = ?"
                + " AND PDI_PRODUTO = 10", sent.storeCode), 0.001);
        // Sending changes each item's note from "N" to "S".
        for (OrderItem item : sent.items)
            assertEquals("S", item.note);
        // No active unsent order remains once the send has finished.
        assertTrue(new OrderService(context).getActiveUnsentOrders().isEmpty());
    }

    // syncs the payment forms and products, saves client 2 and sends its order with the given items; returns it as stored
    private Order sendOrder(java.util.function.BiFunction<Order, ProductService, List<OrderItem>> items) throws Exception {
        // Payment forms and products must be in SQLite before the order is built, since
        // findPaymentForm(2) and the item builders' findByCode read from there.
        new DataSync(context).loadSettings();
        new PaymentFormSync(context).syncPaymentForms(true);
        new ProductService(context).syncProducts(true);
        ClientSync clientSync = new ClientSync(context);
        clientSync.saveClient(new Client(2, "PADARIA", "ANA LIMA", "", "", "", "", new app.model.Address("", "", "", "", "", "", ""),
                null, "", 'A'));
        OrderService service = new OrderService(context);
        Order order = service.newOrder(clientSync.findClient(2, false), new PaymentFormSync(context).findPaymentForm(2, false));
        // The items are copied into an ArrayList so the order holds a resizable list instead of
        // the fixed-size one Arrays.asList returns.
        order.items = new ArrayList<>(items.apply(order, new ProductService(context)));
        service.addOrder(order);

        service.sendUnsentOrders();

        return service.getOrderById(8, true);
    }

    // a server that keeps one line per product: the second line of a product is merged into the first; it refuses a resend
    public static class MergeLines implements org.h2.api.Trigger {
        /**
         * The counter is static and so shared by every trigger instance H2 creates, which is why
         * the test resets it before use.
         */
        static int merged;

        @Override
        public void fire(java.sql.Connection db, Object[] old, Object[] row) throws java.sql.SQLException {
            // After each insert, the new row is deleted if an earlier row of the same order and
            // product exists. row[0], row[1] and row[2] are the row's code, order and product.
            // With two lines of product 10, the first stays, the second is deleted and merged
            // becomes 1. If the app inserted a line of that product again, merged would reach 2
            // and the insert would fail.
            if (db.createStatement().executeUpdate("DELETE FROM PEDIDO_ITENS WHERE PDI_CODIGO = " + row[0] + " AND EXISTS (SELECT 1"
                    + " FROM PEDIDO_ITENS WHERE PDI_PEDIDO = " + row[1] + " AND PDI_PRODUTO = " + row[2] + " AND PDI_CODIGO < " + row[0] + ")") > 0
                    && ++merged > 1)
                throw new java.sql.SQLException("Item reenviado");
        }
    }

    @Test
    public void orderWithTwoLinesOfAProductIsSentOnceToAServerThatMergesThem() throws Exception {
        // The reset is needed because the static count outlives a single test.
        MergeLines.merged = 0;
        // H2 creates the trigger from the class name and calls it after every inserted item row.
        rule.server.execute("CREATE TRIGGER MERGE_LINES AFTER INSERT ON PEDIDO_ITENS FOR EACH ROW CALL '" + MergeLines.class.getName() + "'");
        Order sent = sendOrder((order, products) -> Arrays.asList(
                new OrderItem(order.internalCode, products.findByCode(10, false), 2, 27.5, 0, 0, 55, "N"),
                new OrderItem(order.internalCode, products.findByCode(10, false), 1, 25, 0, 0, 25, "N")));

        assertTrue(sent.isInstallment());
        // After the merge, the server keeps one line for the order.
        assertEquals(1L, rule.server.value("SELECT COUNT(*) FROM PEDIDO_ITENS WHERE PDI_PEDIDO = ?", sent.storeCode));
    }

    @Test
    public void serverOrderHistoryComesWithItemsAndMissingProducts() throws Exception {
        new ProductService(context).syncProducts(true);
        // Product 11 is removed from SQLite, yet the history still returns it as the order's first
        // product.
        new ProductDao(context).removeAt(11);
        Client client = new Client(1);
        OrderService service = new OrderService(context);

        // The order history is read from the server for client 1, who has one order there.
        List<Order> orders = service.getOrdersByCustomer(client);
        assertEquals(1, orders.size());
        Order order = orders.get(0);
        assertEquals(1, order.storeCode);
        assertEquals(139.40, order.netTotal, 0.001);
        assertEquals("BOLETO 30 DIAS", order.paymentMethod.name);

        service.loadOrderItems(order);
        assertEquals(2, order.items.size());
        assertEquals(24.75, order.items.get(0).value, 0.001);
        // An item value of 24.75 times 2 units gives a total of 49.50.
        assertEquals(49.50, order.items.get(0).total, 0.001);
        // loadOrderItems supplies product 11 even though it is no longer stored locally.
        assertEquals(11, order.products.get(0).id);
    }

    @Test
    public void pendingObservationsAreSentAndMarkedSent() throws Exception {
        ObservationService service = new ObservationService(context);
        // Only the observation with the pending code is meant to be sent, while the expired one
        // must not reach the server.
        service.addObservation(new Observation(2, new Date(1717000000000L), "COBRAR NA SEXTA", Observation.ObservationCodes.pendingCode));
        service.addObservation(new Observation(3, new Date(), "JÁ ENVIADA", Observation.ObservationCodes.expiredCode));

        service.sendPending(false);

        assertEquals("COBRAR NA SEXTA", rule.server.value("SELECT OBS_TEXTO FROM OBSERVACOES WHERE OBS_CLIENTE = 2"));
        assertEquals("2024-05-29", rule.server.value("SELECT CAST(OBS_DATA AS VARCHAR) FROM OBSERVACOES WHERE OBS_CLIENTE = 2"));
        assertEquals(0L, rule.server.value("SELECT COUNT(*) FROM OBSERVACOES WHERE OBS_CLIENTE = 3"));
        // Once sent, no observation in SQLite still has the pending status 'P'.
        assertTrue(new ObservationDao(context).findByStatus('P').isEmpty());
    }

    @Test
    public void newClientGetsServerCodeAndDuplicateCpfIsRefused() throws Exception {
        SalesClient client = new SalesClient(AppPreferences.getConnectionConfig(context));
        // The return value is the code the server gave the new client.
        int code = client.setNovoCliente("CASA NOVA", "RITA GOMES", "52998224725", "MG123", "(35) 98888-0000", "RUA A",
                "1", "CENTRO", "LAVRAS", "MG", "", "");
        assertEquals("RITA GOMES", rule.server.value("SELECT CLI_NOME FROM CLIENTES WHERE CLI_CODIGO = ?", code));
        // This client is refused, and -1 is returned instead of a code.
        assertEquals(-1, client.setNovoCliente("OUTRA", "OUTRA", "123.456.789-09", "", "", "", "", "", "", "", "", ""));
    }

    @Test
    public void errorOfABackgroundSyncIsWrittenToTheLogFile() throws Exception {
        DataSync sync = new DataSync(context);
        // With showOnUi off, reportError writes to the LogSysMobile file rather than the screen.
        sync.showOnUi = false;
        sync.reportError("Erro ao enviar!", new IllegalStateException("servidor fora do ar"));

        File log = new File(Environment.getExternalStorageDirectory(), "LogSysMobile");
        // The log is written in the background, so the loop waits up to 50 × 100 ms, about 5
        // seconds, for the text to appear.
        for (int i = 0; i < 50 && !(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("servidor fora do ar")); i++)
            Thread.sleep(100);
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("IllegalStateException: servidor fora do ar"));
    }

    @Test
    public void serverAndNetworkFailuresReachTheCallerAsColaboradorException() throws Exception {
        // Dropping the sellers table makes the server fail, and the message that comes back names
        // the missing table.
        rule.server.execute("DROP TABLE VENDEDORES");
        try {
            new DataSync(context).loadItems();
            fail();
        } catch (ColaboradorException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("VENDEDORES"));
        }
        // With the server stopped, the refused connection is also reported as
        // ColaboradorException.
        rule.server.stop();
        try {
            new PaymentFormSync(context).syncPaymentForms(true);
            fail();
        } catch (ColaboradorException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("refused"));
        }
    }
}
