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

import app.util.ContextUtils;
import app.list.ListModifier;
import app.model.Installment;
import app.text.TextFormat;

import com.brivono.sysmobile.R;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Adapter responsável por exibir as parcelas de um pedido.
 *
 * @see ParcelaHolder
 */
public class ParcelaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListModifier<Installment> {

    /**
     * Parcelas do pedido corrente.
     */
    public List<Installment> parcelas;

    /**
     * Gerenciador de layout.
     */
    public LayoutInflater inflater;

    /**
     * Construtor.
     *
     * @param ctx      contexto corrente.
     * @param parcelas parcelas do pedido.
     */
    public ParcelaAdapter(@NonNull Context ctx, @NonNull List<Installment> parcelas) {
        this.parcelas = parcelas;
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void addItem(Installment item, int position) {
    }

    @Override
    public void setItem(Installment item, int position) {
    }

    @Override
    public void removeItem(int position) {
        parcelas.remove(position);
        notifyItemRemoved(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int pos) {
        View view = inflater.inflate(R.layout.linha_parcela, parent, false);
        return new ParcelaHolder(view);
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int pos) {
        ParcelaHolder holder = (ParcelaHolder) viewHolder;
        Installment parcela = parcelas.get(pos);
        String data = parcela.dueDate != null ? new SimpleDateFormat("dd/MM/yyyy").
                format(parcela.dueDate) : "";

        holder.codeView.setText(parcela.code + "/" + parcela.orderCode);
        holder.dueDateView.setText(String.valueOf(data));
        holder.typeView.setText(ContextUtils.formatLabel(parcela.label));
        TextFormat.setNumberText(parcela.principal, TextFormat.newBuilder("R$"), holder.balanceView);
        holder.paymentImage.setVisibility(parcela.paid ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return parcelas == null ? 0 : parcelas.size();
    }

    /**
     * Estrutura de dados que armazena os dados de cada parcela.
     *
     * @see Installment
     */
    public class ParcelaHolder extends RecyclerView.ViewHolder {

        /**
         * Visualização do código da parcela.
         */
        public TextView codeView;

        /**
         * Visualização do vencimento da parcela.
         */
        public TextView dueDateView;

        /**
         * Visualização do tipo da parcela.
         */
        public TextView typeView;

        /**
         * Visualização do saldo da parcela.
         */
        public TextView balanceView;

        /**
         * Visualização do indicativo de pagamento da parcela.
         */
        public ImageView paymentImage;

        /**
         * Construtor.
         *
         * @param view view inflada.
         */
        public ParcelaHolder(View view) {
            super(view);
            codeView = view.findViewById(R.id.text_codigo_parcela);
            dueDateView = view.findViewById(R.id.text_vencimento_debito);
            typeView = view.findViewById(R.id.text_tipo_debito);
            balanceView = view.findViewById(R.id.text_saldo_debito);
            paymentImage = view.findViewById(R.id.image_pagamento);
        }
    }
}
