/*
 * Binds a list of Tag objects to RecyclerView rows of one image and one text each. Rows are
 * created in onCreateViewHolder and filled in onBindViewHolder from the item at the bound
 * position. The list is stored by reference, and a null list counts as empty.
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

import app.cache.model.Tag;

import com.brivono.sysmobile.R;

import java.util.List;

public class SobreAdapter extends RecyclerView.Adapter<SobreAdapter.SobreViewHolder> {

    public List<Tag> items;
    public LayoutInflater inflater;

    public SobreAdapter(Context context, List<Tag> items) {
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public SobreViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        // The parent supplies layout parameters while attachToRoot false leaves attaching to
        // RecyclerView.
        View view = inflater.inflate(R.layout.linha_sobre, parent, false);
        return new SobreViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SobreViewHolder holder, int i) {
        final Tag item = items.get(i);
        // The position field is used as a drawable resource id, so it must hold one for the image
        // to load.
        holder.sobreImage.setImageResource(item.position);
        holder.sobreText.setText(item.text);
    }

    @Override
    public int getItemCount() {
        // Zero for a null list keeps onBindViewHolder from ever reading it.
        return items == null ? 0 : items.size();
    }

    /**
     * Looks up its two views once at creation; as an inner class it also references its adapter.
     */
    public class SobreViewHolder extends RecyclerView.ViewHolder {

        public ImageView sobreImage;
        public TextView sobreText;

        public SobreViewHolder(View itemView) {
            super(itemView);
            sobreImage = itemView.findViewById(R.id.image_sobre);
            sobreText = itemView.findViewById(R.id.text_sobre);
        }

    }

}
