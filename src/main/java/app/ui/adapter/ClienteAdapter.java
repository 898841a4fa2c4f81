/*
 * RecyclerView adapter that renders each client row with code and name, an optional nickname, the
 * address and an optional details block for pending debt and last purchase date. Whether the
 * details block can appear is decided once at construction from two preferences, while each bind
 * reads those preferences again to pick which lines show. The ListModifier methods edit the list
 * passed in place and then send the matching RecyclerView notification, so the caller sees the
 * same changes.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.text.TextFormat;
import app.data.dao.AppPreferences;
import app.model.Address;
import app.model.Client;
import app.list.ListModifier;

import com.brivono.sysmobile.R;

import java.util.List;

public class ClienteAdapter extends RecyclerView.Adapter<ClienteAdapter.ClienteViewHolder>
        implements ListModifier<Client> {

    public Context context;
    public List<Client> clientes;
    public LayoutInflater inflater;
    /**
     * True when either the financial preview or the last-order-date preference was on at
     * construction. It is not refreshed later, so a preference turned on afterwards shows no
     * details until a new adapter is built.
     */
    public boolean showDetails;

    public ClienteAdapter(Context context, List<Client> clientes) {
        this.context = context;
        this.clientes = clientes;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.showDetails = AppPreferences.isFinancialPreviewEnabled(context) || AppPreferences.isLastOrderDateAsked(context);
    }

    @NonNull
    @Override
    public ClienteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View view = inflater.inflate(R.layout.linha_cliente, parent, false);
        return new ClienteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ClienteViewHolder holder, int i) {

        final Client cliente = clientes.get(i);

        // The nickname appears only when it is non-null, non-empty and different from the name,
        // and name must be non-null whenever nickname is set. Otherwise both views are hidden,
        // which also clears what a recycled row showed before.
        if (cliente.nickname != null && !cliente.nickname.equals("")
                && !cliente.name.equals(cliente.nickname)) {
            holder.tituloApelidoText.setVisibility(View.VISIBLE);
            holder.apelidoText.setVisibility(View.VISIBLE);
            holder.apelidoText.setText(cliente.nickname);
        } else {
            holder.tituloApelidoText.setVisibility(View.GONE);
            holder.apelidoText.setVisibility(View.GONE);
        }

        // For example, code 12 with name X shows as "12 - X".
        holder.clienteText.setText(cliente.code + " - " + cliente.name);
        // address must be non-null; its parts are joined as they are, so a null street, number,
        // neighborhood, city or state prints as "null".
        final Address address = cliente.address;

        holder.logradouroText.setText(address.street + ", Nº " + address.number);
        holder.bairroCidadeUfText.setText(address.neighborhood +
                ", " + address.city + " - " + address.state);

        // The details layout stays visible only if at least one of its lines is shown, because the
        // early return skips the hide at the end. If no line is shown, or showDetails is false,
        // control falls through and hides it.
        if (showDetails) {
            boolean showPending = false;
            boolean showLastPurchase = false;
            holder.detalhesLayout.setVisibility(View.VISIBLE);
            // Pending debt needs both the preference and the client's flag; only the line's
            // visibility changes here, not its text.
            if (AppPreferences.isFinancialPreviewEnabled(context) && cliente.hasPendingDebt) {
                holder.pendenciaFinanceiraText.setVisibility(View.VISIBLE);
                holder.pendenciaFinanceiraText.setVisibility(View.VISIBLE);
                showPending = true;
            } else {
                holder.pendenciaFinanceiraText.setVisibility(View.GONE);
            }
            if (AppPreferences.isLastOrderDateAsked(context) && cliente.hasLastPurchase()) {
                holder.ultimoPedidoText.setVisibility(View.VISIBLE);
                // The fixed prefix "Última compra em " is followed by the string form of
                // lastPurchase.
                holder.ultimoPedidoText.setText(TextFormat.newBuilder("Última compra em ").append(cliente.lastPurchase).toString());
                showLastPurchase = true;
            } else {
                holder.ultimoPedidoText.setVisibility(View.GONE);
            }
            if (showPending || showLastPurchase) {
                return;
            }
        }

        holder.detalhesLayout.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return clientes == null ? 0 : clientes.size();
    }

    /**
     * The index must be within the list; the client is passed as the payload to notifyItemChanged.
     */
    @Override
    public void setItem(Client object, int i) {
        clientes.set(i, object);
        notifyItemChanged(i, object);
    }

    /**
     * Inserting at i shifts later items up by one, and i may equal the size to append.
     */
    @Override
    public void addItem(Client object, int i) {
        clientes.add(i, object);
        notifyItemInserted(i);
    }

    /**
     * Removes by position; the rows after it shift down by one.
     */
    @Override
    public void removeItem(int i) {
        clientes.remove(i);
        notifyItemRemoved(i);
    }

    public class ClienteViewHolder extends RecyclerView.ViewHolder {

        public TextView clienteText;
        public TextView tituloApelidoText;
        public TextView apelidoText;

        public TextView logradouroText;
        public TextView bairroCidadeUfText;

        public View detalhesLayout;
        public TextView pendenciaFinanceiraText;
        public TextView ultimoPedidoText;

        public ClienteViewHolder(View itemView) {
            super(itemView);
            clienteText = itemView.findViewById(R.id.text_cliente);
            tituloApelidoText = itemView.findViewById(R.id.text_titulo_apelido);
            apelidoText = itemView.findViewById(R.id.text_apelido);
            logradouroText = itemView.findViewById(R.id.text_logradouro);
            bairroCidadeUfText = itemView.findViewById(R.id.text_bairro_cidade_uf);
            detalhesLayout = itemView.findViewById(R.id.layout_detalhes);
            pendenciaFinanceiraText = itemView.findViewById(R.id.text_pendencia_financeira);
            ultimoPedidoText = itemView.findViewById(R.id.text_ultimo_pedido);
        }

    }

}
