/*
 * Displays a product's photo, taken from the fragment arguments, or a placeholder text when no
 * photo can be decoded. onCreateView inflates the layout and keeps the two views, which
 * onActivityCreated, running afterwards, fills. A tap on the image opens a separate activity for
 * the same product, but only when the hosting layout has a left pane.
 */
package app.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.orders.ProductService;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ExibiImagemProduto;

import app.model.Product;

import java.io.File;

public class ImagemProdutoFragment extends BaseFragment
        implements View.OnClickListener {

    /**
     * Produto exibido
     */
    public Product produto;

    /**
     * Views
     */
    public TextView placeholderView;
    public ImageView imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.imagem,
                container, false);

        // Both fields must be set here because onActivityCreated and onClick use them without null
        // checks.
        imageView = view.findViewById(R.id.image_view);
        placeholderView = view.findViewById(R.id.text_imagem);

        imageView.setOnClickListener(this);

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Recupera os argumentos do fragment
        Bundle arguments = this.getArguments();

        // Recupera o produto
        produto = (arguments != null) ? arguments.
                getParcelable(getString(R.string.key_produto)) : null;

        // Carrega a imagem do cartão externo ou do interno
        Bitmap bitmap = null;
        if (produto != null) {
            new ProductService(null);
            // For a product with id 42 this gives ImagensMegaSys/42.jpg, looked up first under
            // /mnt/extsd and then under /mnt/sdcard.
            String path = "ImagensMegaSys/" + produto.id + ".jpg";
            bitmap = BitmapFactory.decodeFile(new File("/mnt/extsd/" + path).getPath());
            // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded,
            // which triggers the second location.
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeFile(new File("/mnt/sdcard/" + path).getPath());
            }
        }

        // Exibe a imagem ou mensagem alternativa
        if (bitmap != null) {
            // Exactly one of the two views is visible in each branch.
            placeholderView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(bitmap);
        } else {
            placeholderView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
        }

    }

    /**
     * Exibe a imagem em outra página
     */
    @Override
    public void onClick(View view) {

        // Pode não existir a navegação dupla
        if (getActivity().findViewById(R.id.layout_left) == null) {
            // Without the left pane there is nowhere to open the second page, so the tap is
            // ignored.
            return;
        }

        // Adiciona os dados do formulário
        Intent intent = new Intent(getActivity(),
                ExibiImagemProduto.class);
        // The product goes under the same key the fragment reads its own arguments with.
        intent.putExtra(getString(R.string.key_produto), produto);

        // Inicializa a segunda página
        startIntent(intent);

    }
}
