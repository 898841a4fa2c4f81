/*
 * Displays a payment breakdown for one receivable passed in the arguments. It shows the
 * installment's principal, the cash and cheque amounts paid, the interest added and the discount
 * taken. Each value is formatted with CurrencyFormatter behind an R$ prefix. Missing data ends the
 * dialog with a toast before any field is filled.
 */
package app.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivono.sysmobile.R;

import app.model.Installment;
import app.model.Receivable;

import app.util.ContextUtils;

import app.util.CurrencyFormatter;

public class ReceiptDetailDialog extends BaseDialog {

    public ReceiptDetailDialog() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialogo_detalhes_recebimento, container, false);

        TextView installmentValueView = rootView.findViewById(R.id.text_det_valor_parcela);
        TextView cashView = rootView.findViewById(R.id.text_det_valor_dinheiro);
        TextView chequeView = rootView.findViewById(R.id.text_det_valor_cheque);
        TextView interestView = rootView.findViewById(R.id.text_det_valor_juros);
        TextView discountView = rootView.findViewById(R.id.text_det_valor_desconto);

        // The base class is the click listener, so the cancel button is handled there.
        rootView.findViewById(R.id.button_cancelar).setOnClickListener(this);

        Receivable receivable;

        Bundle bundle = getArguments();

        if ((bundle == null) || !bundle.containsKey(getString(R.string.key_recebimento))) {
            ContextUtils.showToast(getActivity(), "Selecione um recebimento para exibir os detalhes!");
            dismiss();
            // Returns the inflated but unfilled view while the dialog is being dismissed.
            return rootView;
        } else {
            receivable = bundle.getParcelable(getString(R.string.key_recebimento));
        }

        // receivable.source must be an Installment or null; any other type fails this cast.
        Installment installment = (Installment) receivable.source;

        if (installment == null) {
            ContextUtils.showToast(getActivity(), "Parcela do recebimento nula!");
            dismiss();
            return rootView;
        }

        // This figure comes from the installment, while the four values below come from the
        // receivable itself.
        installmentValueView.setText(
                new StringBuilder("R$").append(CurrencyFormatter.format(installment.principal)).toString());


        cashView.setText("R$" + CurrencyFormatter.format(receivable.principalPaid));

        chequeView.setText("R$" + CurrencyFormatter.format(receivable.chequePaid));

        // Interest and discount carry (+) and (-) signs in front of R$, so interest shows as "(+)
        // R$" followed by the formatted amount.
        interestView.setText("(+) R$" + CurrencyFormatter.format(receivable.interest));

        StringBuilder discountText = new StringBuilder().append("(-) ").append("R$");
        discountView.setText(discountText.append(CurrencyFormatter.format(receivable.discountValue)).toString());

        return rootView;
    }
}
