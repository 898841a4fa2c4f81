/*
 * Robolectric tests of the DAOs for records that reference one another by code. They cover clients
 * with their observation, orders with their client, payment method and items, accounts with
 * installments and receipts, and the client search by debt status. Each test stores what it needs
 * through the DAOs, reads it back and compares. storeAccount builds the shared account fixture,
 * and paidFlags and numbers reduce installment lists to plain lists for assertEquals. Dates are
 * offsets from a now taken once per test instance, so due and overdue are relative to the run
 * time.
 */
package app.data;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.data.dao.ClientDao;
import app.data.dao.InstallmentDao;
import app.data.dao.ObservationDao;
import app.data.dao.OrderDao;
import app.data.dao.OrderItemDao;
import app.data.dao.PaymentMethodDao;
import app.data.dao.ProductDao;
import app.data.dao.ReceiptDao;
import app.data.dao.ReceivableDao;
import app.model.Address;
import app.model.Client;
import app.model.DebtStatus;
import app.model.Debito;
import app.model.Installment;
import app.model.Observation;
import app.model.Order;
import app.model.OrderItem;
import app.model.PaymentMethod;
import app.model.Receivable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// clients, orders and accounts: the records that point at each other
@RunWith(RobolectricTestRunner.class)
public class StoredRecordsTest {

    /**
     * 86,400,000 ms; the long literal keeps products like 30 * DAY from overflowing int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Taken once per test, so dates stored from it and read back compare exactly, as the order's
     * date does against now.
     */
    private final long now = System.currentTimeMillis();

    static Client client(int code, String name, String city) {
        // The CPF ends in the code: client 5 gets "123.456.789-05", which findByCpf looks up.
        return new Client(code, "ZE", name, "123.456.789-0" + code, "12.345", "11 5555-0000", "ze@example.com",
                new Address("RUA A", "10", "CENTRO", city, "SP", "FUNDOS", "01001-000"), null, "05/11/2026", 'A');
    }

    static String describe(Client c) {
        // Joins every field, the address's included, so one assertEquals covers the whole client.
        return c.code + "|" + c.nickname + "|" + c.name + "|" + c.cpf + "|" + c.rg + "|" + c.phone + "|" + c.email + "|"
                + c.address.street + "|" + c.address.number + "|" + c.address.neighborhood + "|" + c.address.city + "|"
                + c.address.state + "|" + c.address.reference + "|" + c.address.zip + "|" + c.lastPurchase + "|" + c.status;
    }

    @Test
    public void clientIsStoredWithItsObservationAndSearched() {
        ClientDao dao = new ClientDao(context);
        Client client = client(4, "JOSE DA SILVA", "SANTOS");
        dao.insert(client);
        dao.insert(client(5, "MARIA O'HARA", "OSASCO"));
        // One top-level field and one address field change, so update must write both.
        client.phone = "11 99999-0000";
        client.address.city = "SAO VICENTE";
        dao.update(client);
        // The observation's first argument is client code 4, and get(4) returns it as
        // read.observation.
        new ObservationDao(context).insert(new Observation(4, new Date(now), "Ligar antes", Observation.ObservationCodes.pendingCode));

        Client read = dao.get(4);
        assertEquals(describe(client), describe(read));
        assertEquals("Ligar antes", read.observation.note);
        // The searched value holds an apostrophe and still finds client 5.
        assertEquals(5, dao.query("cli_nome", "O'HARA").get(0).code);
        assertEquals(5, dao.findByCpf("123.456.789-05").code);
        // The update replaced SANTOS; the two cities come back in alphabetical order.
        assertEquals(Arrays.asList("OSASCO", "SAO VICENTE"), dao.listCities());
        assertEquals(2, dao.count());
    }

    @Test
    public void orderIsStoredWithItsClientPaymentMethodAndItems() {
        new ClientDao(context).insert(client(4, "JOSE DA SILVA", "SANTOS"));
        new PaymentMethodDao(context).insert(new PaymentMethod(2, "A PRAZO", 2));
        new ProductDao(context).insert(DaoTest.product(7, 3));
        OrderDao dao = new OrderDao(context);
        // The order is built with a client holding only code 4, yet get(15) returns the stored
        // name; 15 is the order code and 3 its number.
        dao.insert(new Order(0, 0, 15, 3, new Client(4), new PaymentMethod(2, "A PRAZO", 2), null,
                1.5, 2, 1, 40, 39, new Date(now), "Entregar cedo", "N", 'A'));
        // The item's first argument ties it to order 15.
        new OrderItemDao(context).insert(new OrderItem(15, DaoTest.product(7, 3), 2, 19.5, 2.5, 0, 39, "N"));

        Order read = dao.get(15);
        assertEquals("JOSE DA SILVA", read.client.name);
        assertEquals(2, read.paymentMethod.price);
        // Several fields in one string; the date is compared by its milliseconds.
        assertEquals("1.5|2.0|1.0|40.0|39.0|Entregar cedo|N|A|3|" + now, read.weight + "|" + read.discountTotal + "|"
                + read.feeTotal + "|" + read.totalValue + "|" + read.netTotal + "|" + read.observation + "|"
                + read.installmentFlag + "|" + read.status + "|" + read.number + "|" + read.date.getTime());
        OrderItem item = read.items.get(0);
        assertEquals(7, item.product.id);
        assertEquals(2, item.quantity, 0);
        assertEquals(19.5, item.value, 0);
        assertEquals(1, dao.countPending());

        // Flipping the flag from "N" to "S" moves the order from pending to sent.
        read.installmentFlag = "S";
        dao.update(read);
        assertEquals(1, dao.countSent());
        // sumSent gives 39, the net total, not the gross 40.
        assertEquals(39, dao.sumSent(), 0);
    }

    // account 10 of client 4: installment 1 paid, 2 overdue, 3 due in 20 days
    private ReceiptDao storeAccount() {
        new ClientDao(context).insert(client(4, "JOSE DA SILVA", "SANTOS"));
        ReceivableDao accounts = new ReceivableDao(context);
        accounts.insert(new Debito(10, new Client(4), null, 'A'));
        InstallmentDao installments = new InstallmentDao(context);
        Installment paid = new Installment(10, 1, 50, 50, new Date(now - 30 * DAY), "BOLETO", 'A');
        installments.insert(paid);
        installments.insert(new Installment(10, 2, 50, 45, new Date(now - 2 * DAY), "BOLETO", 'A'));
        installments.insert(new Installment(10, 3, 50, 50, new Date(now + 20 * DAY), "BOLETO", 'A'));
        ReceiptDao receipts = new ReceiptDao(context);
        // The receipt pays installment 1: 30 of principal and 20 by cheque, 50 together.
        receipts.insert(new Receivable(paid, 30, 20, 0, new Date(now), 0, Receivable.ReceivableCodes.installmentCode));
        return receipts;
    }

    @Test
    public void accountInstallmentsAreSettledByTheirReceipts() {
        ReceiptDao receipts = storeAccount();
        ReceivableDao accounts = new ReceivableDao(context);
        Debito account = (Debito) accounts.get(10);
        assertEquals(4, account.client.code);
        // Only installment 1 has a receipt.
        assertEquals(Arrays.asList(true, false, false), paidFlags(account.installments));
        assertEquals(45, account.installments.get(1).principal, 0);
        Receivable receipt = receipts.findByCharge(account.installments.get(0));
        // 'P' for an installment's receipt, against 'V' for an order's.
        assertEquals('P', receipt.getKind());
        assertEquals("30.0|20.0|P", receipt.principalPaid + "|" + receipt.chequePaid + "|" + receipt.type);
        // The 30 plus 20 of the single receipt.
        assertEquals(50, receipts.sumByClient(new Client(4)), 0);
        assertEquals(1, accounts.countByClient(new Client(4)));
    }

    @Test
    public void orderDownPaymentIsStoredAsASale() {
        new ClientDao(context).insert(client(4, "JOSE DA SILVA", "SANTOS"));
        new PaymentMethodDao(context).insert(new PaymentMethod(2, "A PRAZO", 2));
        Order order = new Order(0, 0, 15, 3, new Client(4), new PaymentMethod(2, "A PRAZO", 2), null,
                0, 0, 0, 40, 40, new Date(now), "", "N", 'A');
        new OrderDao(context).insert(order);
        ReceiptDao receipts = new ReceiptDao(context);
        // Same constructor as for an installment, but the source is the order, so the receipt is a
        // sale.
        receipts.insert(new Receivable(order, 10, 0, 0, new Date(now), 0, Receivable.ReceivableCodes.installmentCode));

        Receivable receipt = receipts.findByCharge(order);
        assertEquals('V', receipt.getKind());
        assertEquals(15, receipt.source.getCode());
        // The 40 net total minus the 10 paid.
        assertEquals(30, receipt.getBalance(), 0);
    }

    @Test
    public void debtorsAreFoundByTheStatusOfTheirInstallments() {
        storeAccount();
        ClientDao dao = new ClientDao(context);

        // Installment 2 fell due two days ago, 1 has its receipt, and 3, due in 20 days, lies
        // inside a 30-day window from now.
        assertEquals(Arrays.asList(2), numbers(dao.searchByStatus(DebtStatus.ATRASADO, null, null, "", "", "")));
        assertEquals(Arrays.asList(1), numbers(dao.searchByStatus(DebtStatus.PAGO, null, null, "SANTOS", "", "")));
        assertEquals(Arrays.asList(3), numbers(dao.searchByStatus(DebtStatus.ABERTO, new Date(now), new Date(now + 30 * DAY), "", "", "")));
        // The only debtor lives in SANTOS, so an OSASCO filter finds nothing.
        assertTrue(dao.searchByStatus(DebtStatus.ATRASADO, null, null, "OSASCO", "", "").isEmpty());
        // no end date: every open installment from the start date on
        assertEquals(Arrays.asList(2, 3), numbers(dao.searchByStatus(DebtStatus.ABERTO, null, null, "", "", "")));
    }

    @Test
    public void debtorsOfOneNameKeepTheirOwnInstallments() {
        ClientDao dao = new ClientDao(context);
        dao.insert(client(4, "JOSE DA SILVA", "SANTOS"));
        dao.insert(client(5, "JOSE DA SILVA", "SANTOS"));
        // Both clients share name and city; only their codes and their accounts, 10 and 11,
        // differ.
        new ReceivableDao(context).insert(new Debito(10, new Client(4), null, 'A'));
        new ReceivableDao(context).insert(new Debito(11, new Client(5), null, 'A'));
        InstallmentDao installments = new InstallmentDao(context);
        for (int n = 1; n <= 2; n++) {
            installments.insert(new Installment(10, n, 50, 50, new Date(now + n * DAY), "BOLETO", 'A'));
            installments.insert(new Installment(11, n, 50, 50, new Date(now + n * DAY), "BOLETO", 'A'));
        }

        // Starting at epoch 0 puts all four installments, due in one and two days, inside the
        // range.
        List<Client> debtors = dao.searchByStatus(DebtStatus.ABERTO, new Date(0), new Date(now + 30 * DAY), "", "", "");
        assertEquals(2, debtors.size());
        for (Client debtor : debtors)
            for (Installment installment : debtor.installments)
                assertEquals(debtor.code == 4 ? 10 : 11, installment.code);
    }

    private static List<Boolean> paidFlags(List<Installment> installments) {
        Boolean[] flags = new Boolean[installments.size()];
        for (int i = 0; i < flags.length; i++)
            flags[i] = installments.get(i).paid;
        return Arrays.asList(flags);
    }

    private static List<Integer> numbers(List<Client> clients) {
        // Fails unless the search returned exactly one client; the orderCode values it collects
        // are what the calls above compare with installment numbers.
        assertEquals(1, clients.size());
        Integer[] numbers = new Integer[clients.get(0).installments.size()];
        for (int i = 0; i < numbers.length; i++)
            numbers[i] = clients.get(0).installments.get(i).orderCode;
        return Arrays.asList(numbers);
    }
}
