package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.list.ListModifier;
import app.model.Order;
import app.model.Product;
import app.text.TextFormat;
import app.util.CurrencyFormatter;

import com.brivono.sysmobile.R;

import java.util.List;

/**
 * Adapter responsável pela exibição dos produtos disponíveis.
 *
 * @see ListModifier
 * @see ProdutoAdapter.ProdutoHolder
 */
public class ProdutoAdapter extends RecyclerView.Adapter implements ListModifier<Product> {

    /**
     * Produtos a serem exibidos.
     */
    public List<Product> produtos;

    /**
     * Pedido corrente.
     */
    public final Order pedido;

    /**
     * Gerenciador de layout.
     */
    public LayoutInflater inflater;

    /**
     * Construtor.
     *
     * @param context contexto corrente.
     * @param produtos produtos a serem exibidos.
     * @param pedido pedido corrente.
     */
    public ProdutoAdapter(@NonNull Context context, @NonNull List<Product> produtos, Order pedido) {
        this.produtos = produtos;
        this.pedido = pedido;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int pos) {
        View view = inflater.inflate(R.layout.linha_produto, parent, false);
        return new ProdutoHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int pos) {
        ProdutoHolder holder = (ProdutoHolder) viewHolder;
        Product produto = produtos.get(pos);
        // The row shows the product id and the normalized name, separated by " - ".
        holder.nameView.setText(produto.id + " - " + produto.normalizedName);
        holder.brandView.setText(produto.getNormalizedUnit());
        // The available stock is rounded through CurrencyFormatter before display.
        holder.qtyView.setText(Double.toString(CurrencyFormatter.round(
                produto.getAvailableStock())));
        // The maximum discount is printed as stored, followed by " %".
        holder.maxDiscountView.setText(produto.maxDiscount + " %");
        TextFormat.setNumberText(produto.salePrice, TextFormat.newBuilder("R$"), holder.price1View);
        TextFormat.setNumberText(produto.salePrice2, TextFormat.newBuilder("R$"), holder.price2View);
        // pedido may be null. In that case every product shows the plain cart icon. The
        // add-to-cart icon marks products already in the current order.
        if (pedido != null && pedido.containsProduct(produto)) {
            holder.productImage.setImageResource(R.drawable.ic_add_shopping_cart_white_24dp);
        } else {
            holder.productImage.setImageResource(R.drawable.ic_shopping_cart_white_24dp);
        }
    }

    @Override
    public int getItemCount() {
        return produtos == null ? 0 : produtos.size();
    }

    @Override
    public void addItem(Product item, int position) {

    }

    @Override
    public void setItem(Product item, int position) {
        // A negative position, such as -1 from a failed lookup, is ignored. A position at or past
        // the list size still throws.
        if (position > -1) {
            produtos.set(position, item);
            notifyItemChanged(position, item);
        }
    }

    @Override
    public void removeItem(int position) {

    }

    /**
     * Estrutura de dados que armazena os dados de cada produto.
     */
    public class ProdutoHolder extends RecyclerView.ViewHolder {

        /**
         * Visualização da imagem do produto.
         */
        public ImageView productImage;

        /**
         * Visualização do nome do produto.
         */
        public TextView nameView;

        /**
         * Visualização do rótulo do produto.
         */
        public TextView brandView;

        /**
         * Visualização da quantidade do produto.
         */
        public TextView qtyView;

        /**
         * Visualização do desconto máximo do produto.
         */
        public TextView maxDiscountView;

        /**
         * Visualização do primeiro preço.
         */
        public TextView price1View;

        /**
         * Visualização do segundo preço.
         */
        public TextView price2View;

        /**
         * Construtor.
         *
         * @param view view inflada.
         */
        public ProdutoHolder(View view) {
            super(view);
            productImage = view.findViewById(R.id.image_produto);
            nameView = view.findViewById(R.id.text_produto);
            brandView = view.findViewById(R.id.text_marca);
            qtyView = view.findViewById(R.id.text_qtd);
            maxDiscountView = view.findViewById(R.id.text_desconto_max);
            price1View = view.findViewById(R.id.text_preco1);
            price2View = view.findViewById(R.id.text_preco2);
        }
    }
}
