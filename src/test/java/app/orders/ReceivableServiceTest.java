/*
 * Tests ReceivableService against installments stored in SQLite and a server provided by
 * ServerRule. The tests cover three cases: spreading one payment over a client's open
 * installments, refusing payments that exceed the open debt or carry a discount above the limit,
 * and sending a pending receipt to the server. setUp stores three installments and builds client 1
 * the way the payment step receives it. Each test creates its own service.
 */
package app.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import app.data.dao.InstallmentDao;
import app.exception.InvalidReceivableException;
import app.model.Client;
import app.model.Installment;
import app.model.Receivable;
import app.testutil.Prefs;
import app.testutil.ServerRule;

import com.brivono.sysmobile.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceivableServiceTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    Context app = RuntimeEnvironment.getApplication();
    Installment paid;
    Installment first;
    Installment second;
    Client client;

    @Before
    public void setUp() {
        // Collaborator 1 is the seller that sent receipts carry; the server query in the last test
        // checks REC_VENDEDOR = 1.
        Prefs.manual().put(R.string.key_id_colaborador, 1).save();
        paid = new Installment(7001, 1, 150, 150, new Date(), "BOLETO", 'A');
        // The paid installment stays in client.installments but is left out of openInstallments,
        // so allocation never touches it.
        paid.paid = true;
        first = new Installment(7001, 2, 150, 150, new Date(), "BOLETO", 'A');
        second = new Installment(7002, 1, 80, 30, new Date(), "BOLETO", 'A');
        // stored debts, and the client as the debts screen prepares it before a payment
        for (Installment installment : Arrays.asList(paid, first, second)) {
            new InstallmentDao(app).insert(installment);
            installment.applyInterest(0);
        }
        client = new Client(1);
        client.installments = Arrays.asList(paid, first, second);
        client.openInstallments = Arrays.asList(first, second);
        // 180 is first's 150 plus the 30 still open on second.
        client.openTotal = 180;
    }

    @Test
    public void allocatesPaymentOverOpenInstallments() throws Exception {
        ReceivableService service = new ReceivableService(app);

        // The asserts show the arguments as cash 100, cheque 70, discount 0, discount limit 10.
        // First takes 100 cash and 50 cheque to cover its 150. The remaining 20 of cheque goes to
        // second, which leaves 10 of its 30 open.
        List<Receivable> receipts = service.allocatePayments(client, 100, 70, 0, 10);

        assertEquals(2, receipts.size());
        assertSame(first, receipts.get(0).source);
        assertEquals(100, receipts.get(0).principalPaid, 0);
        assertEquals(50, receipts.get(0).chequePaid, 0);
        assertEquals(20, service.findById(second).chequePaid, 0);
        assertEquals(0, service.findById(second).principalPaid, 0);
    }

    @Test
    public void refusesPaymentsAboveTheDebtOrTheDiscountLimit() {
        ReceivableService service = new ReceivableService(app);

        // 200 is above the client's open total of 180.
        assertThrows(InvalidReceivableException.class, () -> service.allocatePayments(client, 200, 0, 0, 10));
        InvalidReceivableException e = assertThrows(InvalidReceivableException.class,
                () -> service.allocatePayments(client, 100, 0, 20, 5));
        assertEquals("Desconto superior ao permitido!", e.getMessage());
    }

    @Test
    public void sendsPendingReceiptsToServer() throws Exception {
        ReceivableService service = new ReceivableService(app);
        service.insert(new Receivable(first, 100, 50, 0, new Date(), 0, 'P'));

        service.sendPending();

        assertEquals(100.0, serverRule.server.value("SELECT REC_DINHEIRO FROM RECEBIMENTOS WHERE REC_CODIGO = 7001"
                + " AND REC_PARCELA = 2 AND REC_CHEQUE = 50 AND REC_VENDEDOR = 1 AND REC_ORIGEM = 'P'"));
        // Sending switches the stored receipt's type from 'P' to 'E'.
        assertEquals('E', service.findById(first).type);
    }
}
