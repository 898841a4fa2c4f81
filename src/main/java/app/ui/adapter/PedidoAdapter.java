/*
 * Binds a list of orders into RecyclerView rows. onCreateViewHolder inflates a row and
 * PedidoHolder looks up its views once. onBindViewHolder then fills them from the order at that
 * position each time a row is shown or reused. The list object given to the constructor is read
 * for binding and counting and is changed in place by addItem, setItem and removeItem. Each of
 * these notifies RecyclerView so that only the affected row is redrawn or animated.
 */
package app.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.list.ListModifier;
import app.model.Client;
import app.model.Order;
import app.text.TextFormat;
import app.util.CurrencyFormatter;

import com.brivono.sysmobile.R;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Adapter responsável pela exibição dos dados de cada pedido.
 *
 * @see PedidoHolder
 */
public class PedidoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListModifier<Order> {

    /**
     * Lista de pedidos exibidos na interface.
     */
    public List<Order> pedidos;

    /**
     * Gerenciador de layout.
     */
    public LayoutInflater inflater;

    /**
     * Constutor.
     *
     * @param context contexto atual
     * @param pedidos lista contendo os dados dos pedidos
     */
    public PedidoAdapter(@NonNull Context context, @NonNull List<Order> pedidos) {
        // The reference is kept as given, so the edit methods below change the caller's list too.
        this.pedidos = pedidos;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int pos) {
        // Passing the parent with attachToRoot false gives the row the parent's layout params,
        // while RecyclerView attaches the row itself.
        View v = inflater.inflate(R.layout.linha_pedido, parent, false);
        return new PedidoHolder(v);
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int pos) {
        PedidoHolder holder = (PedidoHolder) viewHolder;
        Order pedido = pedidos.get(pos);
        holder.codeView.setText(Integer.toString(pedido.internalCode));
        // paymentMethod and client are dereferenced without checks, so each order must carry both.
        holder.paymentView.setText(pedido.paymentMethod.description);
        // A missing date shows as "-", otherwise as day/month/year, for example "05/03/2024".
        String data = pedido.date == null ? "-" :
            new SimpleDateFormat("dd/MM/yyyy").format(pedido.date);
        holder.dateView.setText(data);
        holder.clientView.setText(pedido.client.code + " - "
                + pedido.client.name);
        // The four money fields share the "R$" prefix builder, and TextFormat writes each straight
        // into its view.
        TextFormat.setNumberText(pedido.totalValue, TextFormat.newBuilder("R$"), holder.subtotalView);
        TextFormat.setNumberText(pedido.discountTotal, TextFormat.newBuilder("R$"), holder.discountView);
        TextFormat.setNumberText(pedido.feeTotal, TextFormat.newBuilder("R$"), holder.surchargeView);
        TextFormat.setNumberText(pedido.netTotal, TextFormat.newBuilder("R$"), holder.totalView);
        // The status icon depends only on isInstallment.
        int img = pedido.isInstallment() ? R.drawable.ic_cloud_check_white_24dp :
                R.drawable.ic_cloud_upload_white_24dp;
        holder.statusImage.setImageResource(img);
        Client client = pedido.client;
        // The nickname line appears only when the nickname is non-null, non-empty and different
        // from the name. When nickname equals name the row would repeat itself, so it is hidden.
        if (client.nickname != null && !client.nickname.equals("") &&
                !client.nickname.equals(client.name)) {
            holder.nicknameView.setVisibility(View.VISIBLE);
            holder.nicknameView.setText(client.nickname);
        } else {
            // The view must be hidden explicitly, because a reused holder may still be visible
            // from a previous order.
            holder.nicknameView.setVisibility(View.GONE);
        }
        // Either weight view may be absent from the inflated layout, in which case findViewById
        // leaves it null and the weight is skipped.
        if ((holder.weightLabelView != null) && (holder.totalWeightView != null)) {
            // Only a positive weight is shown, rounded through CurrencyFormatter.round and printed
            // with Double.toString. Zero or negative weight hides both the label and the value.
            if (pedido.weight > 0) {
                holder.weightLabelView.setVisibility(View.VISIBLE);
                holder.totalWeightView.setVisibility(View.VISIBLE);
                holder.totalWeightView.setText(Double.toString(
                        CurrencyFormatter.round(pedido.weight)));
            } else {
                holder.weightLabelView.setVisibility(View.GONE);
                holder.totalWeightView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports no rows rather than failing.
        return pedidos == null ? 0 : pedidos.size();
    }

    @Override
    public void addItem(Order item, int position) {
        // The position must be between 0 and the current size, and the insert animation plays at
        // that spot.
        pedidos.add(position, item);
        notifyItemInserted(position);
    }

    @Override
    public void setItem(Order item, int position) {
        pedidos.set(position, item);
        // The item is passed as the change payload. Since only the two-argument onBindViewHolder
        // is overridden, the row is fully rebound.
        notifyItemChanged(position, item);
    }

    @Override
    public void removeItem(int position) {
        // The position must be in range, otherwise List.remove throws before any notification.
        pedidos.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Estrutura de dados que armazena os dados de cada pedido.
     *
     * @see Order
     */
    public class PedidoHolder extends RecyclerView.ViewHolder {

        /**
         * Visualização do código do pedido.
         */
        public TextView codeView;

        /**
         * Visualização do pagamento do pedido.
         */
        public TextView paymentView;

        /**
         * Visualização da data do pedido.
         */
        public TextView dateView;

        /**
         * Visualização do cliente do pedido.
         */
        public TextView clientView;

        /**
         * Visualização do nome fantasia do cliente.
         */
        public TextView nicknameView;

        /**
         * Visualização do subtotal do pedido.
         */
        public TextView subtotalView;

        /**
         * Visualização do desconto do pedido.
         */
        public TextView discountView;

        /**
         * Visualização do acréscimo do pedido.
         */
        public TextView surchargeView;

        /**
         * Visualização do total do pedido.
         */
        public TextView totalView;

        /**
         * Visualização do texto do peso do pedido.
         */
        public TextView weightLabelView;

        /**
         * Visualização do peso total do pedido.
         */
        public TextView totalWeightView;

        /**
         * Visualização da imagem com o estado do pedido.
         */
        public ImageView statusImage;

        /**
         * Construtor
         *
         * @param view view inflada
         */
        public PedidoHolder(View view) {
            // All lookups run once per inflated row. weightLabelView and totalWeightView may come
            // back null, and onBindViewHolder allows for that.
            super(view);
            codeView = view.findViewById(R.id.text_codigo_pedido);
            paymentView = view.findViewById(R.id.text_pagamento_pedido);
            dateView = view.findViewById(R.id.text_data_pedido);
            clientView = view.findViewById(R.id.text_cliente_pedido);
            nicknameView = view.findViewById(R.id.text_apelido_cliente_pedido);
            subtotalView = view.findViewById(R.id.text_subtotal_pedido);
            discountView = view.findViewById(R.id.text_desc_pedido);
            surchargeView = view.findViewById(R.id.text_acresc_pedido);
            totalView = view.findViewById(R.id.text_total_pedido);
            weightLabelView = view.findViewById(R.id.text_peso);
            totalWeightView = view.findViewById(R.id.txtPesoTotal);
            statusImage = view.findViewById(R.id.image_estado_pedido);
        }
    }
}
