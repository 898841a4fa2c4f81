/*
 * Collects an order's payment split between cash and cheque, keeps a read-only running total of
 * both, and records the payment as a receivable. onCreateView fills cash with the order's net
 * total and cheque with zero, and two focus-guarded watchers refresh the total through
 * recalculateTotal. On confirm, a total above the net total is refused, a lower one asks for a
 * partial-payment confirmation, and an equal one is recorded directly. registerPayment inserts
 * through ReceivableService and hands the stored receivable, or null on failure, to the callback.
 * callbackPending is cleared whenever the callback has answered, so onDestroy sends null only when
 * no path has done so.
 */
package app.ui.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brivono.sysmobile.R;

import app.cache.store.PageCallback;
import app.model.Order;
import app.model.Receivable;
import app.orders.ReceivableService;

import app.util.ContextUtils;
import app.util.CurrencyFormatter;

import java.util.Date;

public class PaymentDialog extends BaseDialog {
    
    public PageCallback callback;
    /**
     * Stays true until the callback has been called, which lets onDestroy send the fallback null.
     */
    public boolean callbackPending = true;
    public EditText dinheiroField,
            chequeField,
            totalField;
    public AlertDialog dialog;
    public Order pedido;

    public PaymentDialog() {}

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.dialog_receb_pedido, container, false);
        this.setCancelable(false);
        this.dinheiroField = v.findViewById(R.id.edit_dinheiro);
        this.chequeField = v.findViewById(R.id.edit_cheque);
        this.totalField = v.findViewById(R.id.edit_total);
        this.dinheiroField.addTextChangedListener(new CashWatcher());
        this.chequeField.addTextChangedListener(new ChequeWatcher());
        int corPrimText = this.getResources().getColor(R.color.textColorPrimary);
        // The total is not editable; a disabled field with the primary text color keeps it
        // readable.
        this.totalField.setFocusableInTouchMode(false);
        this.totalField.setEnabled(false);
        this.totalField.setTextColor(corPrimText);
        v.findViewById(R.id.button_cancelar).setOnClickListener(this);
        v.findViewById(R.id.button_receber).setOnClickListener(this);
        Bundle bundle = this.getArguments();
        if(bundle != null) {
            // Example prefill: net total 150.0 shows 150.0 cash, 0.0 cheque and 150.0 total.
            if(bundle.getParcelable(this.getActivity().getString(R.string.key_pedido)) != null) {
                this.pedido = bundle.getParcelable(this.getActivity().getString(R.string.key_pedido));
                this.dinheiroField.setText(String.valueOf(this.pedido.netTotal));
                this.chequeField.setText("0.0");
                this.totalField.setText(String.valueOf(this.pedido.netTotal));
            }
        }
        return v;
    }

    /**
     * Recalcula o total recebido (dinheiro + cheque)
     */
    public static void recalculateTotal(PaymentDialog paymentDialog) {
        // Empty text or a lone dot counts as 0 so clearing a field does not reset the total; other
        // bad text shows 0. Example: net 150 with 120 cash and 50 cheque gives 170 and shows the
        // invalid-total message.
        double dinheiro = 0,cheque = 0,total;
        String dValue = paymentDialog.dinheiroField.getText().toString();
        String cValue = paymentDialog.chequeField.getText().toString();
        try {
            if(!dValue.equals("") && !dValue.equals("."))
                dinheiro = Double.parseDouble(dValue);
            if(!cValue.equals("") && !cValue.equals("."))
                cheque = Double.parseDouble(cValue);
            double d1 = CurrencyFormatter.round(dinheiro);
            double c1 = CurrencyFormatter.round(cheque);
            total = CurrencyFormatter.round(d1 + c1);
            if(total > paymentDialog.pedido.netTotal)
                paymentDialog.totalField.setText("Total inválido!");
            else
                paymentDialog.totalField.setText(String.valueOf(total));
        } catch(NumberFormatException e) {
            paymentDialog.totalField.setText(String.valueOf(0));
        }
    }

    @Override
    public void onClick(final View v) {
        if(v.getId() == R.id.button_receber) {
            try {
                String dinheiroValue = this.dinheiroField.getText().toString();
                String chequeValue = this.chequeField.getText().toString();
                // Unlike the watchers, an empty field here throws NumberFormatException and shows
                // the error dialog.
                double dinheiro = CurrencyFormatter.round(Double.parseDouble(dinheiroValue));
                double cheque = CurrencyFormatter.round(Double.parseDouble(chequeValue));
                double total = CurrencyFormatter.round(dinheiro + cheque);
                // Example with net 150: 170 is refused by a toast, 100 asks about partial payment,
                // and 150 is recorded at once.
                if(total > this.pedido.netTotal)
                    ContextUtils.showToast(this.getContext(), "Total inválido!");
                else if(total < this.pedido.netTotal) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
                    builder.setTitle(R.string.app_name);
                    builder.setMessage("Deseja confirmar o pagamento parcial?");
                    builder.setCancelable(true);
                    // The partial confirmation records the amounts exactly as typed.
                    builder.setPositiveButton(R.string.sim, (dialog, which) -> this.registerPayment(dinheiro, cheque));
                    // With no callback set, No closes only the prompt and leaves the payment
                    // dialog open.
                    builder.setNegativeButton(R.string.nao, (dialog, which) -> {
                        if(this.callback != null) {
                            this.callback.onPage(null);
                            this.callbackPending = false;
                            this.dismiss();
                        }
                    });
                    if(this.dialog != null)
                        this.dialog.dismiss();
                    this.dialog = builder.create();
                    this.dialog.show();
                } else
                    this.registerPayment(dinheiro, cheque);
            } catch(NumberFormatException e) {
                this.showErrorDialog("Valor digitado inválido!");
            }
        } else if(v.getId() == R.id.button_cancelar) {
            // Cancel answers the callback with null, and the dialog then closes whether or not a
            // callback is set.
            if(this.callback != null) {
                this.callback.onPage(null);
                this.callbackPending = false;
            }
            this.dismiss();
        }
    }

    /**
     * Registra o recebimento e repassa o resultado ao callback
     */
    public final void registerPayment(double dinheiro, double cheque) {
        // The receivable is stamped with the current time.
        Receivable recebimento = new Receivable(this.pedido, dinheiro, cheque, new Date());
        ReceivableService recebService = new ReceivableService(this.getActivity());
        boolean success = recebService.insert(recebimento);
        if(success) {
            ContextUtils.showToast(this.getActivity(), "Recebimento realizado!");
        } else {
            ContextUtils.showToast(this.getActivity(), "Erro ao realizar o recebimento!");
            // Nulled on failure so the callback sees null, the same as a cancel.
            recebimento = null;
        }
        if(this.callback != null) {
            this.callback.onPage(recebimento);
            this.callbackPending = false;
        }
        this.dismiss();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // Also closes the partial-payment prompt when this dialog goes away.
        if(this.dialog != null)
            this.dialog.dismiss();
    }

    @Override
    public void onDestroy() {
        // Covers teardown without a button press, such as the dialog being destroyed while still
        // open.
        if(this.callbackPending && this.callback != null)
            this.callback.onPage(null);
        super.onDestroy();
    }

    /**
     * Recalcula o total quando o valor em dinheiro é alterado
     */
    public class CashWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only typing into the focused cash field recalculates, not the prefill in
            // onCreateView.
            if(!dinheiroField.isFocused())
                return;
            PaymentDialog.recalculateTotal(PaymentDialog.this);
        }
    }

    /**
     * Recalcula o total quando o valor em cheque é alterado
     */
    public class ChequeWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only typing into the focused cheque field recalculates, not the prefill in
            // onCreateView.
            if(!chequeField.isFocused())
                return;

            PaymentDialog.recalculateTotal(PaymentDialog.this);
        }
    }
}
