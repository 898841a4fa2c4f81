/*
 * Shows the header of the order held by the ApplicationSysMobile application object: client,
 * payment method, weight, four money amounts and the observation. refresh reads that order,
 * recalculates its totals, stores it back with setPedido and fills the read-only fields. It runs
 * on every resume and is also called by OrderItemsFragment after the item list changes. Picking a
 * payment method writes it into the same shared order, and a change of price level reloads the
 * items fragment, which calls refresh in turn. The observation dialog saves its text back into the
 * shared order.
 */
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

import app.util.ContextUtils;
import app.text.TextFormat;
import app.orders.PaymentFormSync;
import app.ui.dialog.MessageDialog;
import app.ui.dialog.ObservationDialog;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ApplicationSysMobile;
import com.brivono.sysmobile.view.activity.PedidoFragment;
import com.brivono.sysmobile.view.activity.PedidoTab;

import app.model.Order;
import app.model.PaymentMethod;

import app.util.CurrencyFormatter;

import java.util.ArrayList;
import java.util.List;

public class OrderDetailsFragment extends BaseFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener, MessageDialog.DismissListener, ObservationDialog.ObservationListener {

	/**
	 * Dismissed in onDestroy when set, so a dialog kept here does not outlive the fragment.
	 */
	public AlertDialog dialog;

	/**
	 * Kept in the same order as paymentNames and the spinner entries, so spinner position i means
	 * paymentMethods.get(i); refresh and onItemSelected both rely on this.
	 */
	public List<PaymentMethod> paymentMethods;
	public String[] paymentNames;
    public TextView clientLabel;
    public TextInputLayout weightLayout;
    public TableRow weightRow;
    public Spinner paymentSpinner;
    public EditText weightField, subtotalField, discountField, surchargeField, totalField;
	public TextView observationView;

	@Override
	public void onResume() {
	    super.onResume();
		refresh();
	}

	/**
	 * Does nothing when detached or while the host reports that it is printing, so the screen
	 * stays unchanged during a print. With an open order the totals are recalculated and saved
	 * before display; with none the fields are cleared and the activity is closed.
	 */
	public void refresh() {

        if(getActivity() == null) {
            return;
        }

        if(getActivity() instanceof PedidoTab) {
            if(((PedidoTab) getActivity()).isPrinting()) {
                return;
            }
        } else if(getActivity() instanceof PedidoFragment) {
            if(((PedidoFragment) getActivity()).isImprimindo()) {
                return;
            }
        }

        ApplicationSysMobile app = (ApplicationSysMobile) getActivity().getApplication();

		Order pedido = app.getPedido();

		if(pedido != null) {

            pedido.recalculateTotals();
            app.setPedido(pedido);

            clientLabel.setText(pedido.client.code + " - " + pedido.client.name);

            // Selects the spinner row whose code equals the order's method code. With no method on
            // the order, or no matching code, the spinner keeps its current row. A changed
            // selection reaches onItemSelected, which writes the same method back.
            for (int i = 0; pedido.paymentMethod != null && i < paymentMethods.size() ; i++) {
                if(paymentMethods.get(i).code == pedido.paymentMethod.code) {
                    paymentSpinner.setSelection(i);
                    break;
                }
            }

            // Only a positive weight shows the weight input. The layout is removed before being
            // added back as the row's first child because addView fails on a view that already has
            // a parent, and refresh runs on every resume. With zero weight the layout is taken out
            // of the row entirely.
            if(pedido.weight > 0) {

                weightLayout.setVisibility(View.VISIBLE);
                weightField.setVisibility(View.VISIBLE);
                weightField.setText(Double.toString(pedido.weight));

                weightRow.removeView(weightLayout);
                weightRow.addView(weightLayout, 0);

            } else {

                weightLayout.setVisibility(View.GONE);
                weightField.setVisibility(View.GONE);

                weightRow.removeView(weightLayout);
            }

            // Each amount is the prefix R$ followed by CurrencyFormatter's text for the value just
            // recalculated.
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

            if (getActivity() instanceof PedidoTab) {
                ((PedidoTab) getActivity()).updateSubtitle();
            } else if (getActivity() instanceof PedidoFragment){
                ((PedidoFragment) getActivity()).updateSubtitle();
            }

            showObservation(pedido);

        }
        else {

            // finish only schedules the close, so getActivity still returns the activity for the
            // toast shown after it.
            paymentSpinner.setEnabled(false);

            weightField.setText("");
            subtotalField.setText("");
            discountField.setText("");
            surchargeField.setText("");
            totalField.setText("");
            observationView.setText("");

            getActivity().finish();

            ContextUtils.showToast(getActivity(), "Não existe pedido em aberto!");
        }
    }

	/**
	 * The store is queried only when neither names nor methods are set, so lists already held in
	 * the public fields are reused on later calls. A failed read is reported through
	 * PaymentFormSync and falls back to an empty list, which leaves the spinner without entries.
	 * It must run after onCreateView has bound paymentSpinner.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

		if( paymentNames == null) {

            if(paymentMethods == null) {
                PaymentFormSync paymentFormSync = new PaymentFormSync(getActivity());
                List<PaymentMethod> list;
                try {
                    list = paymentFormSync.paymentFormStore.getAll();
                } catch (Exception e) {
                    paymentFormSync.reportError("Erro ao recuperar todas as formas de pagamento!", e);
                    list = new ArrayList<>();
                }
                paymentMethods = list;
            }

            paymentNames = new String[paymentMethods.size()];
            for (int i = 0 ; i < paymentMethods.size() ; i++) {
                paymentNames[i] = paymentMethods.get(i).description;
            }
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, paymentNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		paymentSpinner.setAdapter(adapter);

	}

	/**
	 * Only taps on the observation text respond. The dialog receives the current shared order, the
	 * editable flag and this fragment as listener, so the saved text arrives in
	 * onObservationSaved.
	 */
	@Override
    public void onClick(View v) {

        if(v == observationView) {

            ApplicationSysMobile app = (ApplicationSysMobile) getActivity().getApplication();

            Bundle args = new Bundle();
            args.putParcelable(
                    getString(R.string.key_pedido),
                    app.getPedido()
            );
            args.putBoolean(
                    getString(R.string.observacao_editavel),
                    true
            );

            ObservationDialog observationDialog = new ObservationDialog();
            observationDialog.setArguments(args);
            observationDialog.listener = this;
            observationDialog.show(
                    getParentFragmentManager(),
                    getString(R.string.dialog_observacao)
            );

        }
    }

	/**
	 * Ignores other spinners and the case with no open order. After the chosen method is stored
	 * and the totals recalculated, items are reloaded only when there was a previous method and
	 * its price level differs. The reload refreshes this fragment through refreshParent; without
	 * the items fragment, refresh is called directly.
	 */
	@Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        ApplicationSysMobile app = (ApplicationSysMobile) getActivity().getApplication();

		Order pedido = app.getPedido();

		PaymentMethod selectedPaymentMethod;
		if(parent == paymentSpinner && pedido != null) {

            selectedPaymentMethod = pedido.paymentMethod;

			// The spinner position indexes paymentMethods as built in onActivityCreated.
			pedido.paymentMethod = paymentMethods.get(paymentSpinner.getSelectedItemPosition());

            pedido.recalculateTotals();
			app.setPedido(pedido);

            // A different price level changes the item prices, so the item list is reloaded
            if(selectedPaymentMethod != null && selectedPaymentMethod.price != pedido.paymentMethod.price) {

                OrderItemsFragment frag = (OrderItemsFragment)
						getParentFragmentManager().findFragmentByTag(getString(R.string.fragment_right));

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

        ApplicationSysMobile app = (ApplicationSysMobile) getActivity().getApplication();

		Order pedido = app.getPedido();
		pedido.observation = obs;
		app.setPedido(pedido);

		showObservation(pedido);
	}

	/**
	 * A null order blanks the label, and a null or empty observation shows the placeholder prompt.
	 * Line breaks become spaces, so a note "a\nb" displays as "a b".
	 */
	public final void showObservation(Order order) {

        if(order == null) {
            observationView.setText("");
            return;
        }

        String s = order.observation;

        if (s == null || s.isEmpty()) {
            s = "Escrever a observação do pedido";
        } else {
            s = order.observation;
        }

        observationView.setText(s.replace("\n", " "));
    }

    @Override
    public void onDestroy() {
        if(dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Binds every view field that refresh and onActivityCreated use, so neither may run before
     * this. The observation label is underlined and clickable. The five value fields are disabled
     * and unfocusable but keep the primary text color, so they stay readable without being
     * editable.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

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

        int color = getResources().getColor(R.color.textColorPrimary);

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

        setHasOptionsMenu(true);

        return v;
    }

    /**
     * A message dialog that reports its dismissal here closes the host activity, if the fragment
     * is still attached.
     */
    @Override
    public void onMessageDismissed(DialogFragment result) {
        if(getActivity() != null) {
            getActivity().finish();
        }
    }
}
