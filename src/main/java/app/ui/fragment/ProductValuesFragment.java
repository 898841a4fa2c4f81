/*
 * Shows one product's stock, maximum discount, two sale prices and unit weight in read-only
 * fields. The product comes from the fragment arguments under the key_produto string key.
 * bindProductValues fills the fields once onActivityCreated runs, after onCreateView has bound
 * them, and does nothing when there are no arguments or the key is absent.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.text.TextFormat;

import app.model.Product;

import app.util.CurrencyFormatter;

import com.brivono.sysmobile.R;

public class ProductValuesFragment extends BaseFragment {

    public EditText stockField, maxDiscountField, price1Field, price2Field, weightField;

    /**
     * The maximum discount is shown with a percent sign, and both prices are shown as R$ followed
     * by CurrencyFormatter's text. The fields are disabled and unfocusable but keep the primary
     * text color, so the values stay readable without being editable. The arguments are read again
     * on each call, so repeated calls show the same product.
     */
    public void bindProductValues() {

        Bundle args = this.getArguments();

        if(args != null && args.containsKey(getString(R.string.key_produto))) {

            Product product = args.getParcelable(getString(R.string.key_produto));

            stockField.setText(String.valueOf(product.getAvailableStock()));
            maxDiscountField.setText(product.maxDiscount + "%");

            price1Field.setText(
                    TextFormat.newBuilder("R$")
                            .append(CurrencyFormatter.format(product.salePrice))
                            .toString());

            price2Field.setText(
                    TextFormat.newBuilder("R$")
                            .append(CurrencyFormatter.format(product.salePrice2))
                            .toString());

            weightField.setText(String.valueOf(product.unitWeight));

            int color = getResources().getColor(R.color.textColorPrimary);

            stockField.setEnabled(false);
            stockField.setTextColor(color);
            stockField.setFocusableInTouchMode(false);

            maxDiscountField.setEnabled(false);
            maxDiscountField.setTextColor(color);
            maxDiscountField.setFocusableInTouchMode(false);

            price1Field.setEnabled(false);
            price1Field.setTextColor(color);
            price1Field.setFocusableInTouchMode(false);

            price2Field.setEnabled(false);
            price2Field.setTextColor(color);
            price2Field.setFocusableInTouchMode(false);

            weightField.setEnabled(false);
            weightField.setTextColor(color);
            weightField.setFocusableInTouchMode(false);

        }
    }

    /**
     * Binding here relies on onCreateView having already set the field references.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindProductValues();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.produto_valores, container, false);

        stockField = v.findViewById(R.id.edit_estoque_produto);
        maxDiscountField = v.findViewById(R.id.edit_desc_max_produto);
        price1Field = v.findViewById(R.id.edit_preco1_produto);
        price2Field = v.findViewById(R.id.edit_preco2_produto);
        weightField = v.findViewById(R.id.edit_peso_produto);

        setHasOptionsMenu(true);

        return v;
    }
}
