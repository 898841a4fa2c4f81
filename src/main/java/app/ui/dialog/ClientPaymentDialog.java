/*
 * Collects a payment against a client's whole open debt. The client comes in as a parcelable
 * argument, its capital, interest and total are shown, and the cash field is prefilled with the
 * rounded total. Three text watchers recompute the amount still missing whenever the user edits
 * cash, cheque or discount. The receive button opens a yes/no prompt; on yes the rounded values
 * and the discount limit from preferences go to the receivable service, and the resulting
 * receivables are passed to the listener before the dialog closes.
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
import android.widget.TextView;

import app.data.dao.AppPreferences;
import app.orders.ReceivableService;

import com.brivono.sysmobile.R;

import app.util.ContextUtils;

import app.exception.InvalidReceivableException;
import app.listener.ClientPaymentListener;
import app.model.Client;
import app.model.Receivable;
import app.util.CurrencyFormatter;

import java.util.List;

public class ClientPaymentDialog extends BaseDialog {
   
   /**
    * Confirmation prompt currently open, kept so a later click or the dismissal of this dialog can
    * close it.
    */
   public AlertDialog dialog;
   
   /**
    * Optional and null-checked; paymentService is likewise public and is created on the first
    * confirmation if nobody set it.
    */
   public ClientPaymentListener listener;
   public ReceivableService paymentService;
   
   public EditText cashInput;
   public EditText chequeInput;
   public EditText discountInput;
   public EditText changeInput;
   
   /**
    * Set in onCreateView from the arguments; refreshChange reads its debt, so it must be set
    * before any watcher recalculates.
    */
   public Client client;
   
   /**
    * The three watchers differ only in the field they check; each recalculates only while its own
    * field has focus, so programmatic setText calls such as the prefill in onCreateView do not
    * trigger refreshChange.
    */
   public class CashWatcher implements TextWatcher {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void afterTextChanged(Editable s) {
         if (cashInput.isFocused()) {
            refreshChange(ClientPaymentDialog.this);
         }
      }
      
   }
   
   public class ChequeWatcher implements TextWatcher {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void afterTextChanged(Editable s) {
         if (chequeInput.isFocused()) {
            refreshChange(ClientPaymentDialog.this);
         }
      }
      
   }
   
   public class DiscountWatcher implements TextWatcher {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void afterTextChanged(Editable s) {
         if (discountInput.isFocused()) {
            refreshChange(ClientPaymentDialog.this);
         }
      }
      
   }
   
   // Shows how much is still missing to reach the total debt; zero once it is covered.
   public static void refreshChange(ClientPaymentDialog dialog) {
      // Empty text or a lone "." counts as 0 so a half-typed number is treated as nothing entered.
      final String cash = dialog.cashInput.getText().toString();
      final String cheque = dialog.chequeInput.getText().toString();
      final String discount = dialog.discountInput.getText().toString();
      final double cashValue = (!cash.equals("") && !cash.equals("."))
         ? Double.parseDouble(cash) : 0.0;
      final double chequeValue = (!cheque.equals("") && !cheque.equals("."))
            ? Double.parseDouble(cheque) : 0.0;
      final double discountValue = (!discount.equals("") && !discount.equals("."))
            ? Double.parseDouble(discount) : 0.0;
      // Each part is rounded before summing. Example: debt 150.00, cash 100, cheque 20, discount 0
      // gives a sum of 120, below the debt, so the else branch writes round(150.00 - 120) = 30.0.
      final double sum = CurrencyFormatter.round(cashValue) + 
            CurrencyFormatter.round(chequeValue) + CurrencyFormatter.round(discountValue);
      // Paying the debt or more shows "0.0" rather than a negative amount.
      if (sum >= dialog.client.getTotalDebt()) {
         dialog.changeInput.setText("0.0");
      } else {
         final double change = CurrencyFormatter.round(CurrencyFormatter.round(dialog.client.getTotalDebt()) - sum); 
         dialog.changeInput.setText(String.valueOf(change));
      }
   }
   
   @Override
   public void onDismiss(DialogInterface dialog) {
      super.onDismiss(dialog);
      // Also closes the confirmation prompt so it does not remain on screen after this dialog is
      // gone.
      if (this.dialog != null) {
         this.dialog.dismiss();
      }
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      final View rootView = inflater.inflate(R.layout.dialogo_recebimento, container, false);
      // Not cancelable, so the dialog closes only through its buttons or the dismiss calls in this
      // class.
      this.setCancelable(false);
      final TextView clientName = (TextView) rootView.findViewById(R.id.text_cliente_recebimento);
      final TextView receiptType = (TextView) rootView.findViewById(R.id.text_recebimento);
      final TextView capital = (TextView) rootView.findViewById(R.id.text_valor_parcela);
      final TextView interest = (TextView) rootView.findViewById(R.id.text_valor_juros);
      final TextView total = (TextView) rootView.findViewById(R.id.text_valor_total);
      this.cashInput = (EditText) rootView.findViewById(R.id.edit_valor_dinheiro);
      this.chequeInput = (EditText) rootView.findViewById(R.id.edit_valor_cheque);
      this.discountInput = (EditText) rootView.findViewById(R.id.edit_valor_desconto);
      this.changeInput = (EditText) rootView.findViewById(R.id.edit_valor_troco);
      this.cashInput.addTextChangedListener(new CashWatcher());
      this.chequeInput.addTextChangedListener(new ChequeWatcher());
      this.discountInput.addTextChangedListener(new DiscountWatcher());
      // The change field is output only; refreshChange fills it and touch focus is disabled so it
      // cannot be typed into.
      this.changeInput.setFocusableInTouchMode(false);
      rootView.findViewById(R.id.button_cancelar).setOnClickListener(this);
      rootView.findViewById(R.id.button_receber).setOnClickListener(this);
      
      final Bundle args = this.getArguments();
      
      // Without a client argument there is nothing to receive, so a toast is shown and the dialog
      // dismissed.
      if (!(args == null) && args.getParcelable(this.getActivity().getString(R.string.key_cliente)) != null) {
         this.client = args.getParcelable(this.getActivity().getString(R.string.key_cliente));
         // A client with no debts is likewise answered with a toast and a dismiss.
         if (!this.client.hasDebts()) {
            ContextUtils.showToast(this.getActivity(), R.string.cliente_sem_debitos);
            this.dismiss();
         }
         clientName.setText(this.client.name);
         receiptType.setText("Débito total");
         capital.setText(CurrencyFormatter.format(this.client.openTotal));
         interest.setText(CurrencyFormatter.format(this.client.interestTotal));
         total.setText(CurrencyFormatter.format(this.client.getTotalDebt()));
         // Defaults to paying the whole rounded debt in cash, with cheque and discount at zero.
         final String totalValue = String.valueOf(CurrencyFormatter.round(this.client.getTotalDebt()));
         this.cashInput.setText(totalValue);
         this.chequeInput.setText("0.0");
         this.discountInput.setText("0.0");
      } else {
         ContextUtils.showToast(this.getActivity(), "Selecione um cliente!");
         this.dismiss();
      }
      return rootView;
   }
   
   @Override
   public void onClick(View view) {
      super.onClick(view);
      // super.onClick runs for every click; only the receive button gets the confirmation prompt
      // here.
      if (view.getId() == R.id.button_receber) {
         final AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
         builder.setTitle(R.string.app_name);
         builder.setMessage("Deseja confirmar o recebimento?");
         builder.setCancelable(true);
         builder.setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  try {
                     final String cash = ClientPaymentDialog.this.cashInput.getText().toString();
                     final String cheque = ClientPaymentDialog.this.chequeInput.getText().toString();
                     final String discount = ClientPaymentDialog.this.discountInput.getText().toString();
                     // Unlike the discount, cash and cheque are parsed without the empty check, so
                     // an empty or "." field throws NumberFormatException and shows the
                     // invalid-value error.
                     final double cashValue = Double.parseDouble(cash);
                     final double chequeValue = Double.parseDouble(cheque);
                     final double cashFixed = CurrencyFormatter.round(cashValue);
                     final double chequeFixed = CurrencyFormatter.round(chequeValue);
                     final double discountValue =  (!discount.equals("") && !discount.equals(".")) ?
                           CurrencyFormatter.round(Double.parseDouble(discount)) : 0.0;
                           if (ClientPaymentDialog.this.paymentService == null) {
                              ClientPaymentDialog.this.paymentService = new ReceivableService(ClientPaymentDialog.this.getContext());
                           }
                           // The service may reject the allocation with
                           // InvalidReceivableException, whose message is shown in an error
                           // dialog.
                           final float discountLimit = AppPreferences.getDiscount(ClientPaymentDialog.this.getActivity());
                           final List<Receivable> payments = ClientPaymentDialog.this.paymentService.allocatePayments(
                                 ClientPaymentDialog.this.client, cashFixed, chequeFixed, discountValue, discountLimit);
                           if (ClientPaymentDialog.this.listener != null) {
                              ClientPaymentDialog.this.listener.onPaymentsReceived(payments);
                           }
                           // Reached only after a successful allocation; on either error the
                           // payment dialog stays open for correction.
                           ClientPaymentDialog.this.dismiss();
                  } catch (NumberFormatException e) {
                     ClientPaymentDialog.this.showErrorDialog("Valor digitado inválido!");
                  } catch (InvalidReceivableException irexc) {
                     ClientPaymentDialog.this.showErrorDialog(irexc.getMessage());
                  }
               }
         });
         builder.setNegativeButton(R.string.nao, null);
         // Closes a prompt left from an earlier click so only one confirmation is open at a time.
         if (this.dialog != null) {
            this.dialog.dismiss();
         }
         this.dialog = builder.create();
         this.dialog.show();
      }
   }

}
