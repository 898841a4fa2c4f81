/*
 * Shows a product passed in the fragment arguments as read-only text fields. onCreateView inflates
 * the layout and looks up the five EditText fields, then onActivityCreated calls bindProduct,
 * which needs those fields already assigned. When the arguments hold a product under the
 * key_produto string, its values are copied into the fields and every field is disabled and kept
 * from taking focus; otherwise the fields stay empty and editable.
 */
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

        Bundle args = this.getArguments();

        // With no arguments or no product key, nothing is bound or locked.
        if(args != null && args.containsKey(getString(R.string.key_produto))) {

            Product product = args.getParcelable(getString(R.string.key_produto));

            nameField.setText(product.name);
            brandField.setText(product.unit);
            groupField.setText(product.code);
            sectionField.setText(product.category);
            referenceField.setText(product.brand);

            // A single int color applies to every view state, so the disabled fields keep the
            // primary text color.
            int color = getResources().getColor(R.color.textColorPrimary);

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
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the fields are already looked up.
        bindProduct();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Passing false leaves attaching the returned view to container to the fragment manager.
        View v = inflater.inflate(R.layout.produto_dados, container, false);

        nameField = v.findViewById(R.id.edit_nome_produto);
        brandField = v.findViewById(R.id.edit_marca_produto);
        groupField = v.findViewById(R.id.edit_grupo_produto);
        sectionField = v.findViewById(R.id.edit_secao_produto);
        referenceField = v.findViewById(R.id.edit_referencia_produto);

        setHasOptionsMenu(true);

        return v;
    }
}
