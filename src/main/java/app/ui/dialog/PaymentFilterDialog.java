/*
 * Lets the user limit a report to one payment method, or to all of them, choosing only among
 * methods that appear on stored orders. The list comes from a query on the payment form store. The
 * chosen method is written straight into the listener, which must be a ReportListFragment. That
 * fragment's last pressed button decides whether printing or sharing runs next.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.brivono.sysmobile.R;

import app.orders.PaymentFormSync;
import app.ui.fragment.ReportListFragment;

import app.model.PaymentMethod;

import app.util.ContextUtils;

import java.util.Iterator;
import java.util.List;

public class PaymentFilterDialog extends BaseDialog {

    public PaymentFilterListener listener;

    public PaymentFilterDialog() {}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        PaymentFormSync paymentFormSync = new PaymentFormSync(getActivity());
        List<PaymentMethod> paymentForms = null;

        try {

            // Joining with pedidos keeps only forms that some order uses; GROUP BY fpg_nome merges
            // forms that share a name, and the result is sorted by name.
            paymentForms = paymentFormSync.paymentFormStore.queryList(
                    "SELECT fpg_codigo, fpg_nome, fpg_preco " +
                            "FROM formas_pagamento, pedidos " +
                            "WHERE fpg_codigo = ped_forma_pagamento " +
                            "GROUP BY fpg_nome " +
                            "ORDER BY fpg_nome"
            );

        } catch (Exception error) {

            // The failure is reported and paymentForms stays null, which the check below turns
            // into a toast and dismissal.
            paymentFormSync.reportError(
                    "Erro ao recuperar todas as formas de pagamento usadas!", error);
        }

        if ((paymentForms == null) || paymentForms.isEmpty()) {

            ContextUtils.showToast(getActivity(), "Não existem produtos vendidos!");
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }

        final List<PaymentMethod> usedPaymentForms = paymentForms;
        String[] items = new String[paymentForms.size() + 1];
        items[0] = "Todos";

        {
            int i = 1;
            Iterator<PaymentMethod> iterator = paymentForms.iterator();

            while (iterator.hasNext())
                items[i++] = iterator.next().name;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Selecione o pagamento");

        // The first item ("Todos") clears the payment filter
        DialogInterface.OnClickListener onItemClick = (dialog, which) -> {

            PaymentMethod selected = (which == 0) ? null : usedPaymentForms.get(which - 1);

            if (listener != null) {

                // The listener is only used through this cast, so a listener of any other type
                // throws ClassCastException here.
                ReportListFragment fragment = ((ReportListFragment) listener);
                fragment.selectedPaymentMethod = selected;

                // Resumes the action that opened this dialog; any button other than print or share
                // only sets the filter.
                switch (fragment.selectedButtonId) {

                    case R.id.button_imprimir : {
                        fragment.checkBluetoothAndPrint();
                        break;
                    }

                    case R.id.button_compartilhar :
                        fragment.startTaskForResult(fragment.selectedItem.action,
                                fragment.getString(R.string.compartilhar));
                }
            }
        };

        // setItems closes the dialog on a tap, so no explicit dismiss is needed.
        builder.setItems(items, onItemClick);

        return builder.create();
    }

    public interface PaymentFilterListener {

        void onPaymentSelected(PaymentMethod payment);
    }
}
