/*
 * Shows a non-cancelable form for one order line where the user sets quantity, unit price and
 * discount percentage, then adds that line to the current order held by the application object or
 * updates an existing one. onCreateView reads the origin, product, existing item and list position
 * from the arguments and prefills the fields. Three text watchers keep price and discount in step
 * with each other and refresh the line total through updateTotal. onClick validates the input,
 * derives discount and markup against the payment method's list price, checks stock when the
 * preference asks for it, and then edits the item at the stored position or appends a new one.
 * When another line matches, showDuplicateDialog asks whether to merge the quantities instead.
 */
package app.ui.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ApplicationSysMobile;

import app.listener.ChangeListener;
import app.listener.ItemListener;
import app.util.CurrencyFormatter;

import app.data.dao.AppPreferences;
import app.model.Order;
import app.model.OrderItem;
import app.model.PaymentMethod;
import app.model.Product;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public final class ItemDialog extends BaseDialog {
    
    /**
     * origin picks the mode by comparison with the product-list and order-panel view names; with a
     * value matching neither, the fields start blank and onClick neither edits nor adds a line.
     * quantityText keeps the raw quantity from onClick so the duplicate prompt can parse it later.
     */
    public String origin,
            quantityText;
    public OrderItem orderItem;
    public Product product;
    public PaymentMethod paymentMethod;
    public EditText quantityField,
            priceField,
            discountField;
    public TextView totalView;
    /**
     * Index of the edited item in pedido.items; in product-list mode onClick overwrites it with
     * the index of the matching line before opening the duplicate prompt.
     */
    public int position;
    public ItemListener itemListener;
    /**
     * discount is first the typed percentage (used for validation) and is then recomputed from the
     * final price; markup is the percentage above list price, zero at or below it; unitPrice is
     * the rounded typed price.
     */
    public Double discount,
            markup,
            unitPrice;
    /**
     * Confirmation prompt currently shown, kept so it can be closed when this dialog closes or a
     * new prompt replaces it.
     */
    public AlertDialog dialog;
    public ChangeListener changeListener;
    
    public ItemDialog() {}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialogo_pedido, container, false);
        setCancelable(false);
        final TextView titleView = view.findViewById(R.id.text_titulo_dialog);
        TextView descontoMaximoView = view.findViewById(R.id.text_desc_max);
        this.totalView = view.findViewById(R.id.text_total_item);
        this.quantityField = view.findViewById(R.id.edit_quantidade);
        this.priceField = view.findViewById(R.id.edit_preco);
        this.discountField = view.findViewById(R.id.edit_desconto_dialogo);
        // Each watcher returns early unless its own field has focus, so the setText calls that
        // prefill the fields, and the cross updates between price and discount, do not set off
        // each other in a loop.
        this.priceField.addTextChangedListener(new PriceWatcher());
        this.discountField.addTextChangedListener(new DiscountWatcher());
        this.quantityField.addTextChangedListener(new QuantityWatcher());
        view.findViewById(R.id.button_cancelar).setOnClickListener(this);
        view.findViewById(R.id.button_inserir).setOnClickListener(this);
        final Bundle arguments = this.getArguments();
        if(arguments != null) {
            // The argument keys are string resources, so the caller must build the bundle with the
            // same resources.
            this.origin = arguments.getString(getActivity().getString(R.string.key_origem));
            this.product = arguments.getParcelable(getActivity().getString(R.string.key_produto));
            this.orderItem = arguments.getParcelable(getActivity().getString(R.string.key_item_pedido));
            this.position = arguments.getInt(getActivity().getString(R.string.key_position_list));
        }
        // The list price used everywhere below comes from the payment method chosen on the order
        // held by the application.
        Order currentOrder = ((ApplicationSysMobile) getActivity().getApplication()).getPedido();
        this.paymentMethod = currentOrder.paymentMethod;
        titleView.setText(this.product.id + " - " + this.product.normalizedName);
        descontoMaximoView.setText("Desconto máximo: " + this.product.maxDiscount + "%" + ", autorizado: " + this.product.authorizedDiscount + "%");
        // Product-list mode starts at the list price with quantity and discount untouched;
        // order-panel mode relabels the button and shows the stored value and quantity, along with
        // a discount derived back from list price and stored value.
        if(this.origin.equals(getContext().getString(R.string.view_activity_ListaProduto)))
            this.priceField.setText(Double.toString(this.paymentMethod.priceFor(this.product)));
        else if(this.origin.equals(getContext().getString(R.string.view_fragment_PedidoRight))) {
            ((Button)view.findViewById(R.id.button_inserir)).setText("Editar");
            this.priceField.setText(Double.toString(CurrencyFormatter.round(this.orderItem.value)));
            this.quantityField.setText(Double.toString(this.orderItem.quantity));
            // calcAmount compares the list price with the stored unit value, and its result is
            // rounded before display.
            double discount = CurrencyFormatter.round(CurrencyFormatter.calcAmount(this.paymentMethod.priceFor(this.product), this.orderItem.value));
            this.discountField.setText(Double.toString(discount));
        }
        // The total stays blank until both price and quantity parse to a non-zero product.
        this.updateTotal();
        return view;
    }

    /**
     * Recalcula o desconto quando o preço é alterado
     */
    public class PriceWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
            // Only typing into the price field itself recalculates the discount.
            if(!priceField.isFocused())
                return;
            String value = editable.toString();
            try {
                // Empty text or a lone dot goes through the same catch as unparseable text, which
                // resets the discount to 0.0.
                if(value.equals("") || value.equals("."))
                    throw new NumberFormatException();
                double price = Double.parseDouble(value);
                // The new discount comes from calcAmount of the list price and the typed price,
                // rounded.
                value = Double.toString(CurrencyFormatter.round(CurrencyFormatter.calcAmount(paymentMethod.priceFor(product), price)));
                discountField.setText(value);
                updateTotal();
            } catch(NumberFormatException e) {
                discountField.setText("0.0");
                updateTotal();
            }
        }
    }

    /**
     * Recalcula o preço a partir do desconto informado
     */
    public class DiscountWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
            if(!discountField.isFocused())
                return;
            String value = editable.toString();
            try {
                if(value.equals("") || value.equals("."))
                    throw new NumberFormatException();
                // Only typing into the discount field itself rewrites the price.
                double listPrice = paymentMethod.priceFor(product);
                double discountPercent = Double.parseDouble(value);
                // The new price is applyDiscount of the list price and the typed percentage,
                // rounded.
                value = Double.toString(CurrencyFormatter.round(CurrencyFormatter.applyDiscount(listPrice, discountPercent)));
                priceField.setText(value);
                updateTotal();
            } catch(NumberFormatException e) {
                // An invalid discount puts the unrounded list price back into the price field.
                priceField.setText(Double.toString(paymentMethod.priceFor(product)));
                updateTotal();
            }
        }
    }

    /**
     * Atualiza o total quando a quantidade é alterada
     */
    public class QuantityWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            if(!quantityField.isFocused())
                return;
            // Quantity changes only affect the total; price and discount stay as they are.
            updateTotal();
        }
    }

    @Override
    public void onClick(final View v) {
        super.onClick(v);
        if(v.getId() == R.id.button_inserir) {
            // Stored on the instance because showDuplicateDialog parses it after this method
            // returns.
            this.quantityText = this.quantityField.getText().toString();
            String preco = this.priceField.getText().toString();
            String desconto = this.discountField.getText().toString();
            try {
                // Any exception from these checks lands in the catches below, which show it as an
                // error dialog and keep this dialog open.
                CurrencyFormatter.validateInput(this.quantityText);
                CurrencyFormatter.validateInput(preco);
                double discount;
                // An unparseable or empty discount counts as 0 and is not an error.
                try {
                    discount = Double.parseDouble(desconto);
                } catch (NumberFormatException e) {
                    discount = 0;
                }
                this.discount = discount;
                OrderItem.validateQuantity(Double.parseDouble(this.quantityText));
                if(Double.parseDouble(preco) <= 0)
                    throw new IllegalArgumentException("Preço inválido!");
                OrderItem.validateDiscount(this.discount, this.product);
                final double quantity = CurrencyFormatter.round(Double.parseDouble(this.quantityText));
                this.unitPrice = CurrencyFormatter.round(Double.parseDouble(preco));
                // The stored discount is rederived from the rounded price, so the typed value only
                // mattered for validateDiscount.
                this.discount = CurrencyFormatter.calcAmount(this.paymentMethod.priceFor(this.product), this.unitPrice);
                double valorPriceList = this.paymentMethod.priceFor(this.product);
                // Example: list 10.00 and price 12.50 give 12.5 * 100 / 10 - 100 = 25 percent; a
                // zero list price gives 0, which avoids dividing by zero.
                if(this.unitPrice > valorPriceList && valorPriceList != 0)
                    this.markup = this.unitPrice * 100 / valorPriceList - 100;
                else
                    this.markup = (double) 0;

                final ApplicationSysMobile sysMobile = ((ApplicationSysMobile) getActivity().getApplication());
                final Order pedido = sysMobile.getPedido();
                if(this.paymentMethod == null)
                    this.paymentMethod = pedido.paymentMethod;
                final boolean validateStock = AppPreferences.isValidateStock(getActivity());
                // Example: available stock 5 and quantity 7 give -2, which throws when stock
                // validation is on.
                double estoqueFinal = product.getAvailableStock() - quantity;
                if (validateStock && estoqueFinal < 0)
                    throw new Exception("Quantidade maior que o estoque!");

                if(this.origin.equals(this.getContext().getString(R.string.view_fragment_PedidoRight))) {
                    // The new price, markup and discount are copied onto the item before the scan,
                    // so matches compares the edited values; a match at the item's own position is
                    // ignored.
                    this.orderItem.value = this.unitPrice;
                    this.orderItem.surcharge = this.markup;
                    this.orderItem.discount = this.discount;
                    for (int i = 0; i < pedido.items.size(); i++) {
                        OrderItem item = pedido.items.get(i);
                        if(item.matches(this.orderItem)) {
                            if(i != this.position) {
                                this.showDuplicateDialog(item);
                                return;
                            }
                        }
                    }
                    // The listener is called before quantity and total change; if it throws, the
                    // item keeps its old quantity and total and the dialog stays open.
                    if(this.itemListener != null)
                        this.itemListener.onItemChanged(this.product, quantity, this.position);
                    this.orderItem.quantity = quantity;
                    // Example: 2.50 * 4 gives a total of 10.0.
                    this.orderItem.total = this.unitPrice * quantity;

                    pedido.items.set(position, this.orderItem);
                    sysMobile.setPedido(pedido);
                } else if(this.origin.equals(this.getContext().getString(R.string.view_activity_ListaProduto))) {
                    if(pedido.items != null) {
                        for(int i = 0; i < pedido.items.size(); i++) {
                            OrderItem item = pedido.items.get(i);
                            // In product-list mode a duplicate is the same product id with an
                            // equal rounded unit price, for example an existing line at 9.99 and a
                            // new one at 9.99.
                            if(item.product.id == product.id && Double.compare(CurrencyFormatter.round(item.value), CurrencyFormatter.round(this.unitPrice)) == 0) {
                                this.position = i;
                                this.showDuplicateDialog(item);
                                return;
                            }
                        }
                    }

                    // The new line carries the order's internal code and a total of quantity times
                    // unit price.
                    this.orderItem = new OrderItem(pedido.internalCode, product, quantity, this.unitPrice, this.discount, this.markup, quantity * this.unitPrice, "");
                    if(pedido.items != null && !pedido.items.isEmpty()) {
                        int lastIdx = pedido.items.size() - 1;
                        OrderItem lastItem = pedido.items.get(lastIdx);
                        int lastCode = lastItem.code;
                        // When the constructor leaves the code below 1, the line is numbered after
                        // the last item's code (last 7 gives 8), or gets 1 if it is the first
                        // line.
                        if(this.orderItem.code < 1)
                            this.orderItem.code = lastCode + 1;
                        pedido.items.add(this.orderItem);
                    } else {
                        List<OrderItem> array = new ArrayList<>();
                        if(this.orderItem.code < 1)
                            this.orderItem.code = 1;
                        array.add(this.orderItem);
                        pedido.items = array;
                    }
                    sysMobile.setPedido(pedido);
                    // -1 tells the listener that a line was added and not edited at a known
                    // position.
                    if(this.itemListener != null)
                        this.itemListener.onItemChanged(this.product, quantity, -1);
                }

                // This is reached only when no duplicate prompt opened; after a return above, this
                // dialog stays open behind the prompt.
                if(this.changeListener != null)
                    this.changeListener.notifyChange();
                this.dismiss();
            } catch (NullPointerException e) {
                this.showErrorDialog(e.getMessage());
            } catch (Exception e) {
                Log.e("SysMobile", e.getMessage(), e);
                this.showErrorDialog(e.getMessage());
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Closing this dialog also closes any open duplicate prompt.
        super.onDismiss(dialog);
        if(this.dialog != null)
            this.dialog.dismiss();
    }

    /**
     * Atualiza o Valor total do item do pedido
     */
    public final void updateTotal() {
        // BigDecimal multiplies the raw field text, so "2.5" times "4" gives exactly 10.0 before
        // formatting; empty or non-numeric text and a zero product all leave the total blank.
        String precoKey = this.priceField.getText().toString();
        String quantidade = this.quantityField.getText().toString();
        try {
            BigDecimal preco = new BigDecimal(precoKey);
            BigDecimal qtd = new BigDecimal(quantidade);
            BigDecimal total = preco.multiply(qtd);
            if(total.doubleValue() == 0)
                throw new NumberFormatException();
            String sfTotal = CurrencyFormatter.format(total.doubleValue());
            totalView.setText(sfTotal);
        } catch(NumberFormatException e) {
            this.totalView.setText("");
        }
    }

    /**
     * Pergunta se a quantidade deve ser somada ao item já existente com o mesmo produto e preço
     */
    public final void showDuplicateDialog(final OrderItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setMessage("Existe um item com o mesmo produto e preço.");
        builder.setTitle("Incluir novamente?");
        builder.setCancelable(false);
        // Yes merges quantities, for example an existing 3 plus a typed 2 gives 5.
        builder.setPositiveButton(R.string.sim, (dialog, which) -> {
            int idx = -1;
            final ApplicationSysMobile sysMobile = ((ApplicationSysMobile) getActivity().getApplication());
            final Order pedido = sysMobile.getPedido();
            if(paymentMethod == null)
                paymentMethod = pedido.paymentMethod;
            double quantidadeDigitada = Double.parseDouble(quantityText);
            double quantidade = item.quantity + quantidadeDigitada;
            // In edit mode the edited item takes the combined quantity at its own position and the
            // other matching line is removed; idx is looked up after the removal because the
            // edited item's index shifts when the removed line came before it.
            if(origin.equals(getContext().getString(R.string.view_fragment_PedidoRight))) {
                orderItem.quantity = quantidade;
                orderItem.total = unitPrice * quantidade;
                pedido.items.set(position, orderItem);
                pedido.items.remove(item);
                idx = pedido.items.indexOf(orderItem);
            } else if(origin.equals(getContext().getString(R.string.view_activity_ListaProduto))) {
                item.quantity = quantidade;
                item.discount = discount;
                item.surcharge = markup;
                item.total = unitPrice * quantidade;
                pedido.items.set(position, item);
            }

            sysMobile.setPedido(pedido);

            if(itemListener != null) {
                try {
                    // The listener receives the typed quantity, not the combined one.
                    itemListener.onItemChanged(product, quantidadeDigitada, idx);
                } catch (Exception e2) {
                    Log.e("SysMobile", e2.getMessage(), e2);
                    showErrorDialog(e2.getMessage());
                }
            }
            if(changeListener != null)
                changeListener.notifyChange();
            dismiss();
        });
        // No closes only the prompt, so the item dialog stays open for changes.
        builder.setNegativeButton(R.string.nao, null);
        if(this.dialog != null)
            this.dialog.dismiss();
        this.dialog = builder.create();
        this.dialog.show();
    }
}
