package app.pedido.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import app.cache.model.DeviceInfo;
import app.data.dao.AppPreferences;
import app.data.dao.InstallmentDao;
import app.exception.PrinterException;
import app.model.Address;
import app.model.Client;
import app.model.Debito;
import app.model.Installment;
import app.model.Order;
import app.model.OrderItem;
import app.model.PaymentMethod;
import app.model.Product;
import app.model.Receivable;
import app.orders.OrderService;
import app.orders.PrinterConnection;
import app.orders.ReceivableService;
import app.orders.ReceivableSync;
import app.printer.EscPosPrinter;
import app.printer.sdk.service.BluetoothManager;
import app.printer.sdk.service.DialogHelper;
import app.testutil.Prefs;
import app.testutil.Printer;
import app.testutil.Tasks;
import app.wifi.WifiPrinterService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class ReceiptPrinter2Test {

    Application app;
    Printer printed;
    Client client;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        printed = Printer.paired();
        Prefs.manual().company().seller("JOAO DA SILVA").save();
        client = new Client(2, "PADARIA", "ANA LIMA", "", "", "", "",
                new Address("AVENIDA BRASIL", "200", "CENTRO", "LAVRAS", "MG", "", ""), null, "", 'A');
    }

    Installment installment(int code, int number, double value) {
        return new Installment(code, number, value, value, new GregorianCalendar(2024, 4, 10).getTime(), "BOLETO", 'A');
    }

    @Test
    public void printsPaymentReceiptOnDppPrinter() throws Exception {
        Prefs.manual().printer("DPP-350", Printer.MAC).save();
        Installment installment = installment(15, 2, 120);
        new InstallmentDao(app).insert(installment);
        Receivable receipt = new Receivable(installment, 50, 20, 0, new Date(), 0, 'P');
        ReceivableService service = new ReceivableService(app);
        service.insert(receipt);

        service.sendOne(new ReceiptPrinter2(app, AppPreferences.getDevice(app)), receipt, client);

        String text = printed.text();
        assertTrue(text.startsWith("\u001b@\u001b!\u0000\u001ba\u0000\u001ba\u0001\u001b!\u0008COMERCIAL EXEMPLO LTDA\n"));
        assertTrue(text.contains("\u001ba\u0001\u001b!\u0020\u001b!\u0030RECIBO\n\n"));
        assertTrue(text.contains("\u001b!\u0008CLIENTE: \u001b!\u0000\u001ba\u00002 - ANA LIMA\n"));
        assertTrue(text.contains("CARNE  : \u001b!\u0000\u001ba\u000015\n"));
        assertTrue(text.contains("PARCELA: \u001b!\u0000\u001ba\u00002\u001b!\u0008  VENC: \u001b!\u0000\u001ba\u000010/05/2024\n"));
        assertTrue(text.contains("FUNC.  : \u001b!\u0000\u001ba\u0000JOAO DA SILVA\n"));
        assertTrue(text.contains("\u001ba\u0002\u001b!\u0020\u001b!\u0030PAGO:\u001b!\u0010 R$70,00\n"));
        assertTrue(text.endsWith("OBRIGADO(A)!\n\u001bJn"));
        assertEquals(1, service.findById(installment).sequence);
    }

    @Test
    public void printsOrderOnSdkPrinter() throws Exception {
        Prefs.manual().printer("MPT-II", Printer.MAC).save();
        boolean[] connected = {false};
        PrinterConnection connection = new PrinterConnection(app, () -> connected[0] = true, null);
        DialogHelper.initService(0, app, connection.messageHandler, connection.scanHandler);
        ReceiptPrinter2 printer = new ReceiptPrinter2(app, AppPreferences.getDevice(app));
        for (int i = 0; i < 500 && DialogHelper.printer.getState() != 3; i++)
            Thread.sleep(10);
        Tasks.idle();
        assertTrue(connected[0]);
        assertEquals("Conectado com sucesso!", ShadowToast.getTextOfLatestToast());

        Product product = new Product(501, "CAFE TORRADO 500G", "MERCEARIA", "UN", "", "", "", 0, 12.5, 0, 0, 0, 10, 40, 'P');
        OrderItem item = new OrderItem(31, product, 4, 12.5, 0, 0, 50, "");
        Order order = new Order(1, 0, 31, 0, client, new PaymentMethod(3, "A PRAZO 30 DIAS", 1),
                Arrays.asList(item), 50, 0, 0, 50, 50, new Date(), "", "N", 'A');
        Receivable downPayment = new Receivable(order, 20, 10, 0, new Date(), 0, 'V');
        new OrderService(app).shareOrder(printer, order, downPayment);

        String text = printed.text();
        assertTrue(text.startsWith("\u001b+\u001ba\u0001COMERCIAL EXEMPLO LTDA\r\n12.345.678/0001-90\r\n"));
        assertTrue(text.contains("\u001bE\u0001PEDIDO 31\r\n\r\n\u001ba\u0000\u001bE\u0000VENDEDOR: JOAO DA SILVA\r\n"));
        assertTrue(text.contains("CLIENTE: 2 - ANA LIMA\r\nAPELIDO: PADARIA\r\nCIDADE: LAVRAS\r\nPAGAMENTO: A PRAZO 30 DIAS\r\n"));
        assertTrue(text.contains("CAFE TORRADO 500G\r\n501       4.0    12,50   50,00\r\n"));
        assertTrue(text.contains("\u001ba\u0002TOTAL: R$50,00\r\n\r\n"));
        assertTrue(text.contains("\u001ba\u0002DINHEIRO: R$20,00\r\nCHEQUE: R$10,00\r\nTOTAL: R$30,00\r\n"));
    }

    @Test
    public void printingFailsWithoutUsablePrinter() throws IOException {
        assertThrows(PrinterException.class, () -> new ReceiptPrinter2(app, AppPreferences.getDevice(app)));
        assertThrows(PrinterException.class, () -> new ReceiptPrinter2(app, new DeviceInfo("", Printer.MAC)));
        // a printer that can't be reached
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Printer.MAC).createRfcommSocketToServiceRecord(BluetoothManager.SPP).close();
        assertThrows(IOException.class, () -> new ReceiptPrinter2(app, new DeviceInfo("DPP-250", Printer.MAC)));
    }

    @Test
    public void printsDebtStatementOverWifi() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Prefs.manual().printer("MPT-II", "127.0.0.1").save();
            PrinterConnection connection = new PrinterConnection(app, null, null);
            DialogHelper.initService(1, app, connection.messageHandler, connection.scanHandler);
            ((WifiPrinterService) DialogHelper.printer).port = server.getLocalPort();
            ReceiptPrinter2 printer = new ReceiptPrinter2(app, AppPreferences.getDevice(app));
            Installment paid = installment(15, 1, 120);
            paid.paid = true;
            Debito debt = new Debito(15, client, Arrays.asList(paid, installment(15, 2, 120), installment(15, 3, 95.5)), 'A');

            new ReceivableSync(app).printReceivables(printer, Collections.singletonList(debt));

            try (Socket socket = server.accept()) {
                socket.setSoTimeout(5000);
                InputStream input = socket.getInputStream();
                StringBuilder text = new StringBuilder();
                byte[] buffer = new byte[1024];
                while (!text.toString().contains("TOTAL: R$215,50"))
                    text.append(new String(buffer, 0, input.read(buffer), EscPosPrinter.CHARSET));
                assertTrue(text.toString().contains("DEBITO PENDENTE\r\n\r\n\u001ba\u0000\u001bE\u0000CLIENTE: 2 - ANA LIMA\r\n"));
                assertTrue(text.toString().contains("10/05/24     15/2       120,00\r\n\u001ba\u000010/05/24     15/3        95,50\r\n"));
                assertTrue(!text.toString().contains("15/1"));
            }
        }
    }
}
