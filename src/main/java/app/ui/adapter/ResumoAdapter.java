package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.fragment.ResumoFragment;

import com.brivono.sysmobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter que exibe os itens de resumo.
 *
 * @see ResumoHolder
 * @see ResumoFragment
 */
public class ResumoAdapter extends RecyclerView.Adapter {

    /**
     * Lista de itens a serem exibidos.
     */
    public List<ResumoFragment.ResumoItem> items;

    /**
     * Gerenciador de layout.
     */
    public LayoutInflater inflater;

    /**
     * Contexto corrente.
     */
    public Context context;

    /**
     * Views de cada registro.
     */
    public List<View> cardViews;

    /**
     * Interface callback.
     */
    public ResumoCallback callback;

    /**
     * Construtor.
     *
     * @param context contexto atual.
     * @param items lista de itens a ser exibidos.
     * @param callback listener da lista.
     */
    public ResumoAdapter(Context context, List<ResumoFragment.ResumoItem> items,
                  ResumoCallback callback) {
        this.context = context;
        this.items = items;
        this.callback = callback;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cardViews = new ArrayList<>();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View v = inflater.inflate(R.layout.linha_resumo, parent, false);
        ResumoHolder holder = new ResumoHolder(v);
        cardViews.add(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        ResumoHolder holder = (ResumoHolder) viewHolder;
        ResumoFragment.ResumoItem item = items.get(i);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int vertical = (int) context.getResources().getDimension(R.dimen.carview_vertical_margin);
        int horizontal = (int) context.getResources().getDimension(R.dimen.carview_horizontal_margin);
        if (i % 2 == 1) {
            layoutParams.setMargins(horizontal / 2, vertical, horizontal, vertical);
        } else {
            layoutParams.setMargins(horizontal, vertical, horizontal / 2, vertical);
        }
        holder.itemView.setLayoutParams(layoutParams);
        holder.titleView.setText(item.title);
        holder.subtitleView.setText(item.subtitle);
        holder.valueView.setText(item.value);
        holder.addImage.setOnClickListener(new DebouncedClickListener(this, item));
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Interface que aglutina as ações de callback.
     */
    public interface ResumoCallback {
    }

    /**
     * Estrutura de dados de cada item da lista.
     *
     * @see app.ui.fragment.ResumoFragment.ResumoItem
     */
    public class ResumoHolder extends RecyclerView.ViewHolder {

        /**
         * Visualização do título do item.
         */
        public TextView titleView;

        /**
         * Visualização do subtítulo do item.
         */
        public TextView subtitleView;

        /**
         * Visualização do valor do item.
         */
        public TextView valueView;

        /**
         * Visualização da imagem de adicionar.
         */
        public ImageView addImage;

        /**
         * Construtor.
         *
         * @param view view inflada.
         */
        public ResumoHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.text_titulo_resumo);
            subtitleView = view.findViewById(R.id.text_subtitulo_resumo);
            valueView = view.findViewById(R.id.text_valor_resumo);
            addImage = view.findViewById(R.id.image_mais);
        }
    }
}
