/*
 * Robolectric tests of model rules: late interest on an installment, order totals from the payment
 * method's price list, and a client's Parcel round trip with its address and installments. Due
 * dates are set relative to the current time, so one installment is overdue and the other is not.
 */
package app.model;

import android.os.Parcel;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void overdueInstallmentEarnsDailyInterestOnItsBalance() {
        Installment late = new Installment(10, 1, 150, 100, new Date(System.currentTimeMillis() - 10 * DAY), "BOLETO", 'A');
        // 1% a day for 10 days on a balance of 100 gives 10 of interest and a total of 110.
        late.applyInterest(1);
        assertEquals(10, late.interest, 0.001);
        assertEquals(110, late.total, 0.001);

        // Due tomorrow, so the same rate adds nothing and the total stays at the balance.
        Installment due = new Installment(10, 2, 150, 100, new Date(System.currentTimeMillis() + DAY), "BOLETO", 'A');
        due.applyInterest(1);
        assertEquals(0, due.interest, 0);
        assertEquals(100, due.total, 0);
    }

    @Test
    public void orderTotalsUseThePaymentMethodsPriceList() {
        Product product = new Product(1, "Arroz", "G", "M", "S", "R", "UN", 5, 10, 20, 0, 10, 10, 50, 'A');
        // Two units, a 10% discount and a 5% fee: 2 x 20 = 40, less 4, plus 2, gives 38, or 19 a
        // unit.
        OrderItem item = new OrderItem(1, product, 2, 0, 10, 5, 0, "N");
        Order order = new Order(0, 0, 1, 1, new Client(4), new PaymentMethod(2, "A PRAZO", 2),
                new ArrayList<>(Arrays.asList(item)), 0, 0, 0, 0, 0, new Date(), "", "N", 'A');
        // Overwrites the zero totals the order was built with.
        order.recalculateTotals();

        assertEquals(10, order.weight, 0.001);      // weight: 2 x 5
        assertEquals(40, order.totalValue, 0.001);    // 2 x PRECO2
        assertEquals(4, order.discountTotal, 0.001);  // 10%
        assertEquals(2, order.feeTotal, 0.001);       // 5%
        assertEquals(38, order.netTotal, 0.001);
        assertEquals(19, item.value, 0.001);
        assertEquals(38, item.total, 0.001);
        // List 1 gives the first price, 10.
        assertEquals(10, new PaymentMethod(1, "A VISTA", 1).priceFor(product), 0);
    }

    @Test
    public void clientTravelsWithItsAddressAndInstallments() {
        // Gson maps the JSON keys onto Address; the assertions below show where cep, logradouro,
        // complemento, localidade and uf land.
        Address address = new Gson().fromJson("{\"cep\": \"01001-000\", \"logradouro\": \"Praça da Sé\", \"complemento\": \"lado ímpar\","
                + " \"bairro\": \"Sé\", \"localidade\": \"São Paulo\", \"uf\": \"SP\"}", Address.class);
        Client client = new Client(4, "ZE", "JOSE DA SILVA", "123.456.789-09", "12", "5511", "ze@example.com", address, null, "", 'A');
        Installment paid = new Installment(10, 1, 50, 50, new Date(), "BOLETO", 'A');
        paid.paid = true;
        client.installments = new ArrayList<>(Arrays.asList(paid, new Installment(10, 2, 50, 50, new Date(), "BOLETO", 'A')));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(client, 0);
        // Rewinds the parcel, without which the read would start after the written data.
        parcel.setDataPosition(0);
        Client copy = parcel.readParcelable(Client.class.getClassLoader());

        // The copy must equal the original after the round trip.
        assertEquals(client, copy);
        assertEquals("Praça da Sé", copy.address.street);
        assertEquals("São Paulo", copy.address.city);
        assertEquals("SP", copy.address.state);
        assertEquals("lado ímpar", copy.address.reference);
        assertEquals("01001-000", copy.address.zip);
        // An unpaid installment keeps the client open; with only the paid one left it is not open
        // but still counts as a debt.
        assertTrue(copy.hasOpenInstallments());
        copy.installments.remove(1);
        assertFalse(copy.hasOpenInstallments());
        assertTrue(copy.hasDebts());
    }
}
