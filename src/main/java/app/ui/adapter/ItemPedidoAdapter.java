/*
 * RecyclerView adapter that shows one order item per row: product id and name, discount and
 * surcharge percentages, quantity, unit price and total. Every item must carry a product to be
 * bound, and the discount is coloured when it falls inside the product's alert band. The
 * ListModifier methods change the shared backing list and then send the matching RecyclerView
 * notification.
 */
package app.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.text.TextFormat;
import app.model.OrderItem;
import app.model.Product;
import app.list.ListModifier;
import app.util.CurrencyFormatter;

import com.brivono.sysmobile.R;

import java.util.List;

public class ItemPedidoAdapter extends RecyclerView.Adapter<ItemPedidoAdapter.ItemPedidoViewHolder> implements ListModifier<OrderItem> {

    public Context context;
    public List<OrderItem> items;
    public LayoutInflater inflater;

    public ItemPedidoAdapter(Context context, List<OrderItem> items) {
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public ItemPedidoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View view = inflater.inflate(R.layout.linha_item_pedido, parent, false);
        return new ItemPedidoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemPedidoViewHolder holder, int i) {
        final OrderItem item = items.get(i);
        final Resources resources = context.getResources();
        final Product product = item.product;
        // A missing product fails at once with a NullPointerException instead of binding part of a
        // row.
        if (product == null) {
            throw new NullPointerException("Produto nulo!");
        }
        // Destaca o desconto que passa do limite de alerta do produto
        holder.descontoText.setTextColor(resources.getColor(item.discount > product.maxDiscount
                && item.discount <= product.authorizedDiscount ?
                R.color.vermelho_telha : R.color.textColorPrimary));
        holder.itemPedidoText.setText(item.product.id + " - " + item.product.normalizedName);
        // Values are rounded by CurrencyFormatter before the percent sign is added. For the colour
        // set above, with maxDiscount 5 and authorizedDiscount 10, a discount of 7 is red, while 5
        // or 12 keep the primary text colour.
        holder.descontoText.setText(CurrencyFormatter.round(item.discount) + "%");
        holder.acrescimoText.setText(CurrencyFormatter.round(item.surcharge) + "%");
        // Quantity goes through Double.toString, so a whole value such as 3 shows as "3.0".
        holder.quantidadeText.setText(Double.toString(CurrencyFormatter.round(item.quantity)));

        TextView textView = holder.precoText;
        // Price and total each start from a new builder prefixed with "R$", which setNumberText
        // uses together with the target view.
        final StringBuilder newBuilder = TextFormat.newBuilder("R$");
        TextFormat.setNumberText(item.value, newBuilder, textView);

        textView = holder.totalText;
        final StringBuilder newBuilder2 = TextFormat.newBuilder("R$");
        TextFormat.setNumberText(item.total, newBuilder2, textView);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public void setItem(OrderItem object, int i) {

        // The new item is passed as the payload to notifyItemChanged; the index must be within the
        // list.
        items.set(i, object);
        notifyItemChanged(i, object);
    }

    @Override
    public void addItem(OrderItem object, int i) {

        // i may equal the size to append; later items shift up by one.
        items.add(i, object);
        notifyItemInserted(i);
    }

    @Override
    public void removeItem(int i) {

        // Removes by position; the rows after it shift down by one.
        items.remove(i);
        notifyItemRemoved(i);
    }

    public class ItemPedidoViewHolder extends RecyclerView.ViewHolder {

        public TextView itemPedidoText;
        public TextView descontoText;
        public TextView acrescimoText;
        public TextView quantidadeText;
        public TextView precoText;
        public TextView totalText;

        public ItemPedidoViewHolder(View itemView) {
            super(itemView);
            itemPedidoText = itemView.findViewById(R.id.text_item_pedido);
            descontoText = itemView.findViewById(R.id.text_desconto);
            acrescimoText = itemView.findViewById(R.id.text_acrescimo);
            quantidadeText = itemView.findViewById(R.id.text_quantidade);
            precoText = itemView.findViewById(R.id.text_preco);
            totalText = itemView.findViewById(R.id.text_total);
        }

    }

}
