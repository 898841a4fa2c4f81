package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.model.Product;

import com.brivono.sysmobile.R;

public class ProductDataFragment extends BaseFragment {

    public EditText nameField, brandField, groupField, sectionField, referenceField;

    public void bindProduct() {

        Bundle args = this.g_3;

        if(args != null && args.containsKey(d(R.string.key_produto))) {

            Product product = args.getParcelable(d(R.string.key_produto));

            nameField.setText(product.name);
            brandField.setText(product.brand);
            groupField.setText(product.group);
            sectionField.setText(product.section);
            referenceField.setText(product.reference);

            int color = y().getColor(R.color.textColorPrimary);

            nameField.setEnabled(false);
            nameField.setTextColor(color);
            nameField.setFocusableInTouchMode(false);

            brandField.setEnabled(false);
            brandField.setTextColor(color);
            brandField.setFocusableInTouchMode(false);

            groupField.setEnabled(false);
            groupField.setTextColor(color);
            groupField.setFocusableInTouchMode(false);

            sectionField.setEnabled(false);
            sectionField.setTextColor(color);
            sectionField.setFocusableInTouchMode(false);

            referenceField.setEnabled(false);
            referenceField.setTextColor(color);
            referenceField.setFocusableInTouchMode(false);
        }
    }

    @Override
    public void a(Bundle savedInstanceState) {
        F = true;
        bindProduct();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.produto_dados, container, false);

        nameField = v.findViewById(R.id.edit_nome_produto);
        brandField = v.findViewById(R.id.edit_marca_produto);
        groupField = v.findViewById(R.id.edit_grupo_produto);
        sectionField = v.findViewById(R.id.edit_secao_produto);
        referenceField = v.findViewById(R.id.edit_referencia_produto);

        e(true);

        return v;
    }
}
