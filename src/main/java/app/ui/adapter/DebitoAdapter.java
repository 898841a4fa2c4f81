/*
 * Feeds an ExpandableListView with two levels of rows built from the list handed to the
 * constructor. Each Debito is a group row showing its id, installment count and total, and each of
 * its installments is a child row showing code, due date, label, amount and a paid marker. Both
 * row kinds store a holder in the view tag, so a recycled row skips the findViewById lookups. The
 * list is stored by reference, not copied, and a null list reports zero groups and zero children.
 */
package app.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.text.TextFormat;
import app.model.Debito;
import app.model.Installment;
import app.util.ContextUtils;

import com.brivono.sysmobile.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class DebitoAdapter extends BaseExpandableListAdapter {

    /**
     * Read on every count and bind call, so the caller's list must stay consistent with what the
     * list view was last told.
     */
    public List<Debito> debitos;
    public LayoutInflater inflater;

    public DebitoAdapter(Context context, List<Debito> debitos) {
        this.debitos = debitos;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object getChild(int gPosition, int cPosition) {
        // With a non-null list, positions outside the group or installment list make List.get
        // throw IndexOutOfBoundsException rather than return null.
        return debitos != null ? debitos.get(gPosition).installments.get(cPosition) : null;
    }

    @Override
    public long getChildId(int gPosition, int cPosition) {
        // The id is only the position inside its group, so the same id repeats across groups;
        // hasStableIds reports false to match.
        return cPosition;
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public View getChildView(int gPosition, final int cPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        ChildHolder holder;
        // A null view means there is no recycled row to reuse, so the layout is inflated and its
        // holder is built and tagged exactly once.
        if (view == null) {

            view = inflater.inflate(R.layout.linha_parcela, null);
            holder = new ChildHolder();

            holder.codigoParcelaText = view.findViewById(R.id.text_codigo_parcela);
            holder.vencimentoText = view.findViewById(R.id.text_vencimento_debito);
            holder.tipoText = view.findViewById(R.id.text_tipo_debito);
            holder.saldoText = view.findViewById(R.id.text_saldo_debito);
            holder.pagamentoImage = view.findViewById(R.id.image_pagamento);

            view.setTag(holder);
        } else {
            holder = (ChildHolder) view.getTag();
        }

        // getChild yields null only when the list is null, and then getChildrenCount reports zero,
        // so this bind is not reached with a null installment.
        final Installment parcela = (Installment) getChild(gPosition, cPosition);
        // The pattern prints a zero-padded day and month and a four-digit year, separated by
        // slashes.
        final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        final String vencimentoTexto = format.format(parcela.dueDate);

        holder.vencimentoText.setText(vencimentoTexto);
        holder.codigoParcelaText.setText(Integer.toString(parcela.code));
        holder.tipoText.setText(ContextUtils.formatLabel(parcela.label));

        final TextView saldoView = holder.saldoText;
        // The builder starts with the currency prefix before being handed to TextFormat with the
        // installment amount and the target view.
        final StringBuilder newBuilder = TextFormat.newBuilder("R$");
        TextFormat.setNumberText(parcela.principal, newBuilder, saldoView);

        // Both branches are needed because a recycled row keeps its previous visibility; without
        // the else, a paid row's icon would remain on an unpaid row.
        if (parcela.paid) {
            holder.pagamentoImage.setVisibility(View.VISIBLE);
        } else {
            holder.pagamentoImage.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public int getChildrenCount(int gPosition) {
        return debitos != null ? debitos.get(gPosition).installments.size() : 0;
    }

    @Override
    public Object getGroup(int gPosition) {
        return debitos != null ? debitos.get(gPosition) : null;
    }

    @Override
    public int getGroupCount() {
        return debitos != null ? debitos.size() : 0;
    }

    @Override
    public long getGroupId(int gPosition) {
        return gPosition;
    }

    @Override
    public View getGroupView(int gPosition, boolean isExpanded, View view, ViewGroup viewGroup) {

        GroupHolder holder;
        if (view == null) {

            view = inflater.inflate(R.layout.linha_conta, null);
            holder = new GroupHolder();

            holder.codigoContaText = view.findViewById(R.id.text_codigo_conta);
            holder.totalParcelasText = view.findViewById(R.id.text_total_parcelas);
            holder.totalContasText = view.findViewById(R.id.text_total_contas);

            view.setTag(holder);
        } else {
            holder = (GroupHolder) view.getTag();
        }

        final Debito conta = (Debito) getGroup(gPosition);
        // Numbers are turned into strings first, because TextView.setText(int) would treat the
        // value as a string resource id.
        holder.codigoContaText.setText(Integer.toString(conta.id));
        // The count shown is the current size of the installment list, the same number
        // getChildrenCount reports.
        holder.totalParcelasText.setText(String.valueOf(conta.installments.size()));

        TextView textView = holder.totalContasText;
        final StringBuilder builder = TextFormat.newBuilder("R$");
        TextFormat.setNumberText(conta.total, builder, textView);

        return view;
    }

    /**
     * Ids are plain positions that shift when the list changes, so they cannot be reported as
     * stable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

    /**
     * Caches the child row's views; lives in the row's tag from inflation onward.
     */
    public static class ChildHolder {
        public TextView codigoParcelaText;
        public TextView vencimentoText;
        public TextView tipoText;
        public TextView saldoText;
        public ImageView pagamentoImage;

        public ChildHolder() {}
    }

    public static class GroupHolder {
        public TextView codigoContaText;
        public TextView totalParcelasText;
        public TextView totalContasText;

        public GroupHolder() {}
    }

}
