package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.store.Placeholder;
import app.ui.fragment.ReportListFragment;

import com.brivono.sysmobile.R;

import java.util.List;

/**
 * Adapter que exibe os relatórios disponíveis em um lista.
 *
 * @see RelatorioHolder
 * @see ReportListFragment
 */
public class RelatorioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Lista de relatórios a serem exibidos.
     */
    public List<ReportListFragment.ReportEntry> items;

    /**
     * Gerenciador de layout.
     */
    public LayoutInflater inflater;

    /**
     * Interface callback de listagem de relatórios.
     */
    public Placeholder callback;

    /**
     * Construtor.
     *
     * @param context contexto corrente.
     * @param items lista de relatórios a serem exibidos.
     */
    public RelatorioAdapter(@NonNull Context context,
                     @NonNull List<ReportListFragment.ReportEntry> items) {
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View v = inflater.inflate(R.layout.linha_relatorio, parent, false);
        return new RelatorioHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        RelatorioHolder holder = (RelatorioHolder) viewHolder;
        ReportListFragment.ReportEntry item = items.get(i);
        holder.titleView.setText(item.title);
        holder.textView.setText(item.description);
        holder.printButton.setOnClickListener(v -> {
            if (callback != null) {
                ((ReportListFragment) callback).onReportSelected(holder.printButton, item);
            }
        });
        holder.shareButton.setOnClickListener(v -> {
            if (callback != null) {
                ((ReportListFragment) callback).onReportSelected(holder.shareButton, item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Estrutura de dados que armazena os dados de cada relatóiro.
     *
     * @see ReportListFragment.ReportEntry
     */
    public class RelatorioHolder extends RecyclerView.ViewHolder {

        /**
         * Visualização do texto do relatório.
         */
        public TextView textView;

        /**
         * Visualização do título do relatório.
         */
        public TextView titleView;

        /**
         * Visualização do botão de impressão.
         */
        public ImageButton printButton;

        /**
         * Visualização do botão de compartilhamento.
         */
        public ImageButton shareButton;

        /**
         * Construtor.
         *
         * @param view view inflada.
         */
        public RelatorioHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.text_titulo_impressao);
            textView = view.findViewById(R.id.text_texto_impressao);
            printButton = view.findViewById(R.id.button_imprimir);
            shareButton = view.findViewById(R.id.button_compartilhar);
        }
    }
}
