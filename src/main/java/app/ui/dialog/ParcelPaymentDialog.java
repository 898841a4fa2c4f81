/*
 * Collects cash, cheque and discount amounts for one installment passed in the fragment arguments,
 * shows the amount still owed while the user types, and on confirmation builds, validates and
 * stores a Receivable. onCreateView reads the installment and client, fills the inputs and
 * attaches one watcher per input. Each watcher calls refreshChange only while its own field has
 * focus, so text set from code in an unfocused field does not trigger a recalculation. The receive
 * button opens a confirmation AlertDialog and, for an underpaid receipt, a second one. Both are
 * kept in the dialog field so only one is showing, and onDismiss can close it. finishPayment
 * stores the payment, notifies the listener and closes the fragment.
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
import app.listener.ParcelPaymentListener;
import app.model.Client;
import app.model.Installment;
import app.model.Receivable;
import app.util.CurrencyFormatter;

import java.util.Date;

public class ParcelPaymentDialog extends BaseDialog {
   
   /**
    * The confirmation AlertDialog currently shown, if any; each new one replaces it after
    * dismissing it, and onDismiss closes it so it does not stay on screen after the fragment is
    * gone.
    */
   public AlertDialog dialog;
   
   /**
    * Optional; when null the payment is still stored but nobody is notified.
    */
   public ParcelPaymentListener listener;
   
   public EditText cashInput;
   public EditText chequeInput;
   public EditText discountInput;
   /**
    * Display only: it holds the amount still owed, written by refreshChange and never parsed.
    */
   public EditText changeInput;
   
   /**
    * Set only in the confirmation handler after validation passes; finishPayment reads it, so it
    * must be set before that call.
    */
   public Receivable payment;
   /**
    * Read from the arguments in onCreateView; stays null when no installment was passed, and
    * refreshChange and the confirmation handler both dereference it.
    */
   public Installment parcel;
   
   /**
    * The three watchers differ only in which field's focus they check.
    */
   public class CashWatcher implements TextWatcher {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void afterTextChanged(Editable s) {
         if (cashInput.isFocused()) {
            refreshChange(ParcelPaymentDialog.this);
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
            refreshChange(ParcelPaymentDialog.this);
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
            refreshChange(ParcelPaymentDialog.this);
         }
      }
      
   }
   
   // Shows how much is still missing to reach the total; zero once the total is covered.
   public static void refreshChange(ParcelPaymentDialog dialog) {
      // An empty field or a lone "." counts as zero because Double.parseDouble throws on both; any
      // other non-numeric text still throws from here.
      final String cash = dialog.cashInput.getText().toString();
      final String cheque = dialog.chequeInput.getText().toString();
      final String discount = dialog.discountInput.getText().toString();
      final double cashValue = (!cash.equals("") && !cash.equals("."))
         ? Double.parseDouble(cash) : 0.0;
      final double chequeValue = (!cheque.equals("") && !cheque.equals("."))
            ? Double.parseDouble(cheque) : 0.0;
      final double discountValue = (!discount.equals("") && !discount.equals("."))
            ? Double.parseDouble(discount) : 0.0;
      // Each amount is rounded before summing, as the confirmation handler also does. For example,
      // cash "", cheque "50" and discount "." sum to 0 + 50 + 0 = 50.
      final double givenValueSum = CurrencyFormatter.round(cashValue) + 
            CurrencyFormatter.round(chequeValue) + CurrencyFormatter.round(discountValue);
      final double totalValue = dialog.parcel.total;
      // Overpayment shows 0.0 instead of a negative number. Example: total 120, cash 70, cheque
      // 30, discount 5 gives a sum of 105, so 15.0 is shown.
      if (givenValueSum >= totalValue) {
         dialog.changeInput.setText("0.0");
      } else {
         // The difference is rounded again to drop floating-point residue from the subtraction,
         // e.g. 120.0 - 105.0 stays 15.0 instead of a long fraction.
         final double changeValue = CurrencyFormatter.round(CurrencyFormatter.round(totalValue) - givenValueSum);
         dialog.changeInput.setText(String.valueOf(changeValue));
      }
   }
   
   /**
    * Stores the payment first, then passes the same object to the listener, then closes the
    * fragment, which also closes any open confirmation through onDismiss.
    */
   public final void finishPayment() {
      (new ReceivableService(this.getActivity())).insert(this.payment);
      if (this.listener != null) {
         this.listener.onPaymentReceived(this.payment);
      }
      this.dismiss();
   }
   
   @Override
   public void onDismiss(DialogInterface dialog) {
      super.onDismiss(dialog);
      if (this.dialog != null) {
         this.dialog.dismiss();
      }
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      final View rootView = inflater.inflate(R.layout.dialogo_recebimento, container, false);
      // Back and outside touches do not close the fragment; it closes through its buttons or the
      // dismiss calls below.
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
      // The remaining-amount field cannot be focused by touch, so the user cannot type into it.
      this.changeInput.setFocusableInTouchMode(false);
      rootView.findViewById(R.id.button_cancelar).setOnClickListener(this);
      rootView.findViewById(R.id.button_receber).setOnClickListener(this);
      
      final Bundle args = this.getArguments();
      
      // The installment key is checked before it is read. Without it a toast is shown and the
      // fragment dismissed, but the inflated view is still returned.
      if (!(args == null) && args.getParcelable(this.getActivity().getString(R.string.key_parcela)) != null) {
         this.parcel = args.getParcelable(this.getActivity().getString(R.string.key_parcela));
         // The client is expected to be present whenever the installment is; a missing client
         // fails on the next line.
         final Client client = args.getParcelable(this.getString(R.string.key_cliente));
         clientName.setText(client.name);
         receiptType.setText("Parcela " + this.parcel.orderCode + " da conta " + this.parcel.code);
         capital.setText(CurrencyFormatter.format(this.parcel.principal));
         interest.setText(CurrencyFormatter.format(this.parcel.interest));
         total.setText(CurrencyFormatter.format(this.parcel.total));
         // Cash starts at the rounded total, so the default is full payment and refreshChange
         // would show 0.0.
         final String totalValue = String.valueOf(CurrencyFormatter.round(this.parcel.total));
         this.cashInput.setText(totalValue);
         // Cheque and discount start at "0.0" so the confirmation handler, which parses cheque
         // without an empty check, does not fail on an untouched field.
         this.chequeInput.setText("0.0");
         this.discountInput.setText("0.0");
      } else {
         ContextUtils.showToast(this.getActivity(), "Selecione uma parcela!");
         this.dismiss();
      }
      return rootView;
   }
   
   @Override
   public void onClick(View view) {
      super.onClick(view);
      // Only the receive button is handled here; everything else goes to super.onClick.
      if (view.getId() == R.id.button_receber) {
         final AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
         builder.setTitle(R.string.app_name);
         builder.setMessage("Deseja confirmar o recebimento?");
         builder.setCancelable(true);
         builder.setPositiveButton(R.string.sim, (dialog, which) -> {
               try {
                  final String cash = this.cashInput.getText().toString();
                  final String cheque = this.chequeInput.getText().toString();
                  final String discount = this.discountInput.getText().toString();
                  // Unlike discount, cash and cheque are parsed directly, so an empty or "." value
                  // throws NumberFormatException and ends in the invalid-value error dialog below.
                  final double cashValue = Double.parseDouble(cash);
                  final double chequeValue = Double.parseDouble(cheque);
                  final double cashFixed = CurrencyFormatter.round(cashValue);
                  final double chequeFixed = CurrencyFormatter.round(chequeValue);
                  final double discountValue =  (!discount.equals("") && !discount.equals(".")) ?
                        CurrencyFormatter.round(Double.parseDouble(discount)) : 0.0;
                  
                  // The allowed discount comes from app preferences. The validation itself is in
                  // Receivable, and a rejection arrives as InvalidReceivableException whose
                  // message is shown to the user.
                  final float discountLimit = AppPreferences.getDiscount(this.getActivity());
                  
                  Receivable.validateReceipt(this.parcel, cashFixed, chequeFixed, discountValue, discountLimit);
                  // Built with the current date and the installment receivable code; isUnderpaid
                  // then decides whether a second confirmation for partial payment is needed.
                  this.payment = new Receivable(this.parcel, cashFixed, chequeFixed,
                        discountValue, new Date(), 0, 
                        Receivable.ReceivableCodes.installmentCode);
                  if (this.payment.isUnderpaid()) {
                     final AlertDialog.Builder partialPaymentDialog = new AlertDialog.Builder(this.getContext());
                     partialPaymentDialog.setTitle(R.string.app_name);
                     partialPaymentDialog.setMessage("Deseja confirmar o pagamento parcial?");
                     partialPaymentDialog.setCancelable(true);
                     partialPaymentDialog.setPositiveButton(R.string.sim, (subDialog, subWhich) -> {
                           this.finishPayment();
                     });
                     partialPaymentDialog.setNegativeButton(R.string.nao, null);
                     // The outer confirmation is dismissed here and replaced by the
                     // partial-payment question, keeping a single tracked AlertDialog.
                     if (this.dialog != null) {
                        this.dialog.dismiss();
                     }
                     this.dialog = partialPaymentDialog.create();
                     this.dialog.show();
                  } else {
                     this.finishPayment();
                  }
               } catch (NullPointerException e) {
                  ContextUtils.showToast(this.getActivity(), "Selecione uma parcela!");
                  this.dismiss();
               } catch (NumberFormatException e) {
                  this.showErrorDialog("Valor digitado inválido!");
               } catch (InvalidReceivableException irexc) {
                  this.showErrorDialog(irexc.getMessage());
               }
         });
         builder.setNegativeButton(R.string.nao, null);
         // A previous confirmation still open from an earlier click is closed before the new one
         // takes its place.
         if (this.dialog != null) {
            this.dialog.dismiss();
         }
         this.dialog = builder.create();
         this.dialog.show();
      }
   }
}
