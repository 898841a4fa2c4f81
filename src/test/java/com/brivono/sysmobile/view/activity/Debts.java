/*
 * Seeds the receivable screens' tests. The constructor makes tasks run inline, stores the company,
 * salesperson, daily interest and discount settings, picks a paired printer, and then writes three
 * clients with their debts and installments to SQLite. Due dates come from day(), relative to the
 * current date, so each installment stays the same number of days late whatever day the tests run.
 * pay() finds a payment dialog fragment by its tag, fills its cash, cheque and discount fields,
 * taps Receber and confirms the dialog held by either of the two payment dialog classes.
 */
package com.brivono.sysmobile.view.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.data.dao.ClientDao;
import app.data.dao.InstallmentDao;
import app.data.dao.ReceivableDao;
import app.model.Address;
import app.model.Client;
import app.model.Debito;
import app.model.Installment;
import app.testutil.Dialogs;
import app.testutil.Prefs;
import app.testutil.Printer;
import app.testutil.Tasks;
import app.ui.dialog.ClientPaymentDialog;
import app.ui.dialog.ParcelPaymentDialog;

import com.brivono.sysmobile.R;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/** Debts in SQLite, the company and salesperson settings and a paired DPP-350 printer, as the receivable screens find them. */
final class Debts {

    final Application app = RuntimeEnvironment.getApplication();
    final Printer printer;

    // JOSE PEREIRA owes 5001/1 (10 days late) and 5001/2 (due in 20 days); ANA LIMA 5002/1 (5 days late, 30 of 80 left);
    // CARLOS ROCHA, in another city, 5004/1 (3 days late). Interest 0.5% a day.
    Debts() throws IOException {
        Tasks.inline();
        // Interest and discount are stored as floats, 0.5 and 10, in the manual preferences next
        // to the company and salesperson.
        Prefs.manual().company().seller("JOAO DA SILVA").put(R.string.key_juros, 0.5f).put(R.string.key_desconto, 10f).save();
        // The chosen printer is kept in a field so tests can reach it after the screens print.
        printer = Printer.chosen("DPP-350");

        debt(client(1, "JOSE PEREIRA", "RUA DAS FLORES", "CENTRO", "LAVRAS"), 5001,
                new Installment(5001, 1, 150, 150, day(-10), "BOLETO", 'A'), new Installment(5001, 2, 150, 150, day(20), "BOLETO", 'A'));
        debt(client(2, "ANA LIMA", "AVENIDA BRASIL", "CENTRO", "LAVRAS"), 5002, new Installment(5002, 1, 80, 30, day(-5), "CHEQUE", 'A'));
        // There is no client 3 here; client 4's debt uses code 5004.
        debt(client(4, "CARLOS ROCHA", "RUA XV DE NOVEMBRO", "VILA NOVA", "PERDOES"), 5004, new Installment(5004, 1, 100, 100, day(-3), "BOLETO", 'A'));
    }

    static Date day(int fromToday) {
        Calendar today = Calendar.getInstance();
        // The offset is added to the day of the month and GregorianCalendar's lenient fields roll
        // it over: on the 25th of a 30-day month, day(10) gives day 35, which becomes the 5th of
        // the next month. Only year, month and day are copied, so the time is midnight.
        return new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH) + fromToday).getTime();
    }

    // an installment as the receipts are looked up by
    static Installment installment(int code, int number) {
        // Code and number are the only meaningful values; the amounts are 0, the due date is null
        // and the type is empty.
        return new Installment(code, number, 0, 0, null, "", 'A');
    }

    Client client(int code, String name, String street, String neighborhood, String city) {
        Client client = new Client(code, "", name, "", "", "", "", new Address(street, "1", neighborhood, city, "MG", "", ""), null, "", 'A');
        new ClientDao(app).insert(client);
        return client;
    }

    void debt(Client client, int code, Installment... installments) {
        // The debt row is written before its installments, and each insert uses a new DAO.
        new ReceivableDao(app).insert(new Debito(code, client, null, 'A'));
        for (Installment installment : installments)
            new InstallmentDao(app).insert(installment);
    }

    // fills the payment dialog shown under `tag`, taps Receber and confirms
    void pay(FragmentManager manager, int tag, String cash, String cheque, String discount) {
        // Idling first lets the dialog fragment be added and its view created before it is looked
        // up by tag.
        Tasks.idle();
        DialogFragment payment = (DialogFragment) manager.findFragmentByTag(app.getString(tag));
        View view = payment.getView();
        ((EditText) view.findViewById(R.id.edit_valor_dinheiro)).setText(cash);
        ((EditText) view.findViewById(R.id.edit_valor_cheque)).setText(cheque);
        ((EditText) view.findViewById(R.id.edit_valor_desconto)).setText(discount);
        view.findViewById(R.id.button_receber).performClick();
        // Both payment dialog classes expose their confirmation dialog in a field named dialog;
        // any other DialogFragment here fails the cast.
        Dialogs.answer(payment instanceof ClientPaymentDialog ? ((ClientPaymentDialog) payment).dialog : ((ParcelPaymentDialog) payment).dialog,
                AlertDialog.BUTTON_POSITIVE);
    }
}
