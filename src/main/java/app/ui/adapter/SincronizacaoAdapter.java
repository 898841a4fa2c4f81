/*
 * Shows a list of Row objects in a RecyclerView, one inflated row per item, each with an icon, a
 * title and a body text. The RecyclerView calls onCreateViewHolder to build a row and its holder,
 * then onBindViewHolder to copy an item's fields into the holder's cached views. The list is
 * stored by reference, and a null list counts as empty.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.model.Row;

import com.brivono.sysmobile.R;

import java.util.List;

public class SincronizacaoAdapter extends RecyclerView.Adapter<SincronizacaoAdapter.SincronizacaoViewHolder> {

    public List<Row> items;
    public LayoutInflater inflater;

    public SincronizacaoAdapter(Context context, List<Row> items) {
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public SincronizacaoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        // Passing the parent with attachToRoot false applies the parent's layout parameters while
        // leaving the attaching to RecyclerView.
        View view = inflater.inflate(R.layout.linha_sincronizacao, parent, false);
        return new SincronizacaoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SincronizacaoViewHolder holder, int i) {
        final Row item = items.get(i);
        // The rank value goes straight to setImageResource, so each Row must hold a drawable
        // resource id in it.
        holder.sincronizarImage.setImageResource(item.rank);
        holder.tituloText.setText(item.label);
        holder.textoText.setText(item.note);
    }

    @Override
    public int getItemCount() {
        // A null list reports zero items, so onBindViewHolder is never asked to read from it.
        return items == null ? 0 : items.size();
    }

    /**
     * Non-static inner class, so every holder keeps a reference to its enclosing adapter; view
     * lookups happen once per created holder.
     */
    public class SincronizacaoViewHolder extends RecyclerView.ViewHolder {

        public ImageView sincronizarImage;
        public TextView tituloText;
        public TextView textoText;

        public SincronizacaoViewHolder(View itemView) {
            super(itemView);

            sincronizarImage = itemView.findViewById(R.id.image_sincronizar);
            tituloText = itemView.findViewById(R.id.text_titulo_sincronizar);
            textoText = itemView.findViewById(R.id.text_texto_sincronizar);
        }

    }

}
