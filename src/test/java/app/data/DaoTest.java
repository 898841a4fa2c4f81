/*
 * Robolectric tests that store products, payment methods and observations through their DAOs,
 * update them and read them back. describe joins every product field with pipes so one
 * assertEquals compares them all. product is the fixture StoredRecordsTest reuses.
 */
package app.data;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import app.data.dao.ObservationDao;
import app.data.dao.PaymentMethodDao;
import app.data.dao.ProductDao;
import app.model.Observation;
import app.model.PaymentMethod;
import app.model.Product;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {

    private final Context context = RuntimeEnvironment.getApplication();

    static Product product(int id, double stock) {
        // Only the id, the reference built from it and the stock vary between products.
        return new Product(id, "Café Torrado", "MERCEARIA", "PCT", "BEBIDAS", "REF-" + id, "UN", 0.5, 10, 12, 7, 5, 8, stock, 'A');
    }

    static String describe(Product p) {
        return p.id + "|" + p.name + "|" + p.code + "|" + p.unit + "|" + p.category + "|" + p.brand + "|" + p.group + "|"
                + p.unitWeight + "|" + p.salePrice + "|" + p.salePrice2 + "|" + p.costPrice + "|" + p.maxDiscount + "|"
                + p.authorizedDiscount + "|" + p.stock + "|" + p.kind;
    }

    @Test
    public void productIsStoredUpdatedAndSearched() {
        ProductDao dao = new ProductDao(context);
        Product product = product(7, 3);
        dao.insert(product);
        dao.insert(product(8, 0));
        // Changed after insert, so the read-back shows that update wrote it.
        product.salePrice = 11;
        dao.update(product);

        Product read = dao.get(7);
        assertEquals(describe(product), describe(read));
        // The stored name keeps its accent; normalizedName is the same text without it.
        assertEquals("Cafe Torrado", read.normalizedName);
        // The two products differ only in id, reference and stock (3 against 0), and passing true
        // leaves one of them.
        assertEquals(2, dao.searchByName("Caf", false).size());
        assertEquals(1, dao.searchByName("Caf", true).size());
        assertEquals(8, dao.searchByReference("REF-8", false).get(0).id);
        assertEquals(2, dao.count());
    }

    @Test
    public void paymentMethodIsStoredTrimmedAndShownCapitalised() {
        PaymentMethodDao dao = new PaymentMethodDao(context);
        // The name is padded on insert and on update. get returns it trimmed, and description is
        // the trimmed name title-cased word by word.
        dao.insert(new PaymentMethod(3, " A VISTA ", 1));
        dao.update(new PaymentMethod(3, " A PRAZO 30 DIAS ", 2));

        PaymentMethod read = dao.get(3);
        assertEquals("A PRAZO 30 DIAS", read.name);
        assertEquals("A Prazo 30 Dias", read.description);
        assertEquals(2, read.price);
        // Equal only by code, since PaymentMethod compares codes.
        assertEquals(read, dao.getAll().get(0));
    }

    @Test
    public void observationIsStoredAndFoundByStatus() {
        ObservationDao dao = new ObservationDao(context);
        // A fixed instant, so the date read back must match it exactly.
        Date date = new Date(1700000000000L);
        dao.insert(new Observation(5, date, "Ligar amanhã", Observation.ObservationCodes.pendingCode));
        // An observation with no date is stored too.
        dao.insert(new Observation(6, null, "Sem data", Observation.ObservationCodes.pendingCode));
        dao.update(new Observation(5, date, "Visitar sexta", Observation.ObservationCodes.expiredCode));

        Observation read = (Observation) dao.get(5);
        assertEquals(date, read.date);
        assertEquals("Visitar sexta", read.note);
        // After the update only observation 5 is expired, and 6 is still pending.
        assertEquals(1, dao.findByStatus('E').size());
        assertEquals(6, dao.findByStatus('P').get(0).code);
    }
}
