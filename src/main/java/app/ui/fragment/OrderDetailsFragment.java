package app.ui.fragment;

import android.app.AlertDialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import app.common.ContextUtils;
import app.text.TextFormat;
import app.orders.PaymentFormSync;
import app.ui.dialog.MessageDialog;
import app.ui.dialog.ObservationDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ApplicationSysMobile;
import com.brivono.sysmobile.view.activity.PedidoFragment;
import com.brivono.sysmobile.view.activity.PedidoTab;

import app.model.Order;
import app.model.PaymentMethod;

import app.util.CurrencyFormatter;

import java.util.List;

public class OrderDetailsFragment extends BaseFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener, MessageDialog.DismissListener, ObservationDialog.ObservationListener {

	public AlertDialog dialog;

	public List<PaymentMethod> paymentMethods;
	public String[] paymentNames;
    public TextView clientLabel;
    public TextInputLayout weightLayout;
    public TableRow weightRow;
    public Spinner paymentSpinner;
    public EditText weightField, subtotalField, discountField, surchargeField, totalField;
	public TextView observationView;

	@Override
	public void K() {
	    F = true;
		refresh();
	}

	public void refresh() {

        if(n() == null) {
            return;
        }

        if(n() instanceof PedidoTab) {
            if(((PedidoTab) n()).isPrinting()) {
                return;
            }
        } else if(n() instanceof PedidoFragment) {
            if(((PedidoFragment) n()).isPrinting()) {
                return;
            }
        }

        ApplicationSysMobile app = (ApplicationSysMobile) n().getApplication();

		Order pedido = app.getCurrentOrder();

		if(pedido != null) {

            pedido.recalculateTotals();
            app.setCurrentOrder(pedido);

            clientLabel.setText(pedido.paymentMethod.id + " - " + pedido.paymentMethod.name);

            for (int i = 0; pedido.priceList != null && i < paymentMethods.size() ; i++) {
                if(paymentMethods.get(i).id == pedido.priceList.id) {
                    paymentSpinner.setSelection(i);
                    break;
                }
            }

            if(pedido.subtotal > 0) {

                weightLayout.setVisibility(View.VISIBLE);
                weightField.setVisibility(View.VISIBLE);
                weightField.setText(Double.toString(pedido.subtotal));

                weightRow.removeView(weightLayout);
                weightRow.addView(weightLayout, 0);

            } else {

                weightLayout.setVisibility(View.GONE);
                weightField.setVisibility(View.GONE);

                weightRow.removeView(weightLayout);
            }

            surchargeField.setText(
                    TextFormat.newBuilder("R$")
                            .append(CurrencyFormatter.format(pedido.feeTotal))
                            .toString());

            discountField.setText(
                    TextFormat.newBuilder("R$")
                            .append(CurrencyFormatter.format(pedido.discountTotal))
                            .toString());

            subtotalField.setText(
                    TextFormat.newBuilder("R$")
                            .append(CurrencyFormatter.format(pedido.totalValue))
                            .toString());

            totalField.setText(
                    TextFormat.newBuilder("R$")
                            .append(CurrencyFormatter.format(pedido.netTotal))
                            .toString());

            if (n() instanceof PedidoTab) {
                ((PedidoTab) n()).updateSubtitle();
            } else if (n() instanceof PedidoFragment){
                ((PedidoFragment) n()).updateSubtitle();
            }

            showObservation(pedido);

        }
        else {

            paymentSpinner.setEnabled(false);

            weightField.setText("");
            subtotalField.setText("");
            discountField.setText("");
            surchargeField.setText("");
            totalField.setText("");
            observationView.setText("");

            n().finish();

            ContextUtils.showMessage(n(), "Não existe pedido em aberto!");
        }
    }

	@Override
	public void a(Bundle savedInstanceState) {
        F = true;

		if( paymentNames == null) {

            if(paymentMethods == null) {
                PaymentFormSync paymentFormSync = new PaymentFormSync(n());
                List<PaymentMethod> list;
                try {
                    list = paymentFormSync.dao.getAll();
                } catch (Exception e) {
                    paymentFormSync.handleError("Erro ao recuperar todas as formas de pagamento!", e);
                    list = null;
                }
                paymentMethods = list;
            }

            paymentNames = new String[paymentMethods.size()];
            for (int i = 0 ; i < paymentMethods.size() ; i++) {
                paymentNames[i] = paymentMethods.get(i).description;
            }
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<>(n(), android.R.layout.simple_spinner_item, paymentNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		paymentSpinner.setAdapter(adapter);

	}

	@Override
    public void onClick(View v) {

        if(v == observationView) {

            ApplicationSysMobile app = (ApplicationSysMobile) n().getApplication();

            Bundle args = new Bundle();
            args.putParcelable(
                    d(R.string.key_pedido),
                    app.getCurrentOrder()
            );
            args.putBoolean(
                    d(R.string.observacao_editavel),
                    true
            );

            ObservationDialog dialogChangeListener = new ObservationDialog();
            dialogChangeListener.e(args);
            dialogChangeListener.listener = this;
            dialogChangeListener.a(
                    s_2,
                    d(R.string.dialog_observacao)
            );

        }
    }

	@Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        ApplicationSysMobile app = (ApplicationSysMobile) n().getApplication();

		Order pedido = app.getCurrentOrder();

		PaymentMethod selectedPaymentMethod;
		if(parent == paymentSpinner && pedido != null) {

            selectedPaymentMethod = pedido.priceList;

			pedido.priceList = paymentMethods.get(paymentSpinner.getSelectedItemPosition());

            pedido.recalculateTotals();
			app.setCurrentOrder(pedido);

            // A different price level changes the item prices, so the item list is reloaded
            if(selectedPaymentMethod != null && selectedPaymentMethod.priceLevel != pedido.priceList.priceLevel) {

                OrderItemsFragment frag = (OrderItemsFragment)
						s_2.a(d(R.string.fragment_right));

                if(frag != null) {
                    frag.reloadItems();
                } else {
                    refresh();
                }
            }
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) { }

	@Override
	public void onObservationSaved(String obs) {

        ApplicationSysMobile app = (ApplicationSysMobile) n().getApplication();

		Order pedido = app.getCurrentOrder();
		pedido.customer = obs;
		app.setCurrentOrder(pedido);

		showObservation(pedido);
	}

	public final void showObservation(Order order) {

        if(order == null) {
            observationView.setText("");
            return;
        }

        String s = order.customer;

        if (s == null || s.isEmpty()) {
            s = "Escrever a observação do pedido";
        } else {
            s = order.customer;
        }

        observationView.setText(s.replace("\n", " "));
    }

    @Override
    public void M() {
        if(dialog != null) {
            dialog.dismiss();
        }
        super.M();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.pedido_dados, container, false);

        clientLabel = v.findViewById(R.id.text_cliente);
        weightLayout = v.findViewById(R.id.text_peso);
        weightRow = v.findViewById(R.id.row_peso);
        paymentSpinner = v.findViewById(R.id.spinner_forma_pagamento);
        weightField = v.findViewById(R.id.edit_peso);
        subtotalField = v.findViewById(R.id.edit_subtotal);
        discountField = v.findViewById(R.id.edit_desconto);
        surchargeField = v.findViewById(R.id.edit_acrescimo);
        totalField = v.findViewById(R.id.edit_total);
        observationView = v.findViewById(R.id.text_observacao);

        observationView.setPaintFlags(observationView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        observationView.setOnClickListener(this);

        int color = y().getColor(R.color.textColorPrimary);

        weightField.setEnabled(false);
        weightField.setTextColor(color);
        weightField.setFocusableInTouchMode(false);

        surchargeField.setEnabled(false);
        surchargeField.setTextColor(color);
        surchargeField.setFocusableInTouchMode(false);

        discountField.setEnabled(false);
        discountField.setTextColor(color);
        discountField.setFocusableInTouchMode(false);

        subtotalField.setEnabled(false);
        subtotalField.setTextColor(color);
        subtotalField.setFocusableInTouchMode(false);

        totalField.setEnabled(false);
        totalField.setTextColor(color);
        totalField.setFocusableInTouchMode(false);

        paymentSpinner.setOnItemSelectedListener(this);

        e(true);

        return v;
    }

    @Override
    public void checkBluetooth(b.l.a.c_2 result) {
        if(n() != null) {
            n().finish();
        }
    }
}
