/*
 * Shows an expandable list whose group titles come from dados.tags and whose checkable child rows
 * come from dados.groups. Picks are tracked in a second TagGroups, selection, whose groups mirror
 * the data lists position by position. A slot holds the data string when picked and an empty
 * string when not, so a row counts as checked when both lists hold equal strings at the same
 * position. The first child of each group works as a toggle for the whole group and is kept in
 * step with the others. Each click updates the mirror and the flags noneSelected and
 * selection.enabled, then collapses and re-expands the group so its rows are rebound.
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

import app.cache.model.TagGroups;
import app.ui.fragment.SincronizacaoRotaFragment;

import com.brivono.sysmobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter responsável pelos bairros de uma determinada cidade.
 *
 * @see BaseExpandableListAdapter
 */
public class CidadeBairroAdapter extends BaseExpandableListAdapter {

    /**
     * Dados para a montagem da lista.
     */
    public TagGroups dados;

    /**
     * Gerenciador de layout.
     */
    public LayoutInflater inflater;

    /**
     * Seleção atual.
     */
    public TagGroups selection;

    /**
     * Interface callback da seleção.
     */
    public BairroCallback callback;

    /**
     * Indicador auxiliar que define se nada foi selecionado.
     */
    public boolean noneSelected;

    /**
     * Construtor.
     *
     * @param context contexto corrente.
     * @param dados dados iniciais
     * @param callback interface callback da seleção.
     */
    public CidadeBairroAdapter(Context context, TagGroups dados,
                        BairroCallback callback) {
        // The constructor reads dados.tags and dados.groups directly, so dados must be non-null
        // here even though the list getters tolerate null.
        this.dados = dados;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.callback = callback;
        // The selection shares the same tags list object and starts with an empty groups list that
        // resetSelection then fills.
        selection = new TagGroups(dados.tags, new ArrayList<>());
        resetSelection();
    }

    /**
     * Reseta a seleção.
     */
    public void resetSelection() {
        // Rebuilds the mirror so each group has exactly as many slots as in dados.groups, all
        // empty. Call it again after dados changes, because getChildView indexes both structures
        // with the same positions.
        selection.groups = new ArrayList<>();
        for (List<String> group : dados.groups) {
            List<String> child = new ArrayList<>();
            for (String ignored : group) {
                child.add("");
            }
            selection.groups.add(child);
        }
        // An empty mirror means nothing is picked and not everything is picked, so both flags are
        // reset to match.
        noneSelected = true;
        selection.enabled = false;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the child string itself, which getChildView casts back to String.
        return dados != null ? dados.groups.get(groupPosition).get(childPosition) : null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, matching hasStableIds returning false.
        return childPosition;
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        BairroHolder holder;
        // A recycled row reuses its holder, so the view lookups only run when a row is first
        // inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.linha_bairro, null);
            holder = new BairroHolder();
            holder.checkImage = convertView.findViewById(R.id.image_check_bairro);
            holder.nameView = convertView.findViewById(R.id.text_bairro);
            convertView.setTag(holder);
        } else {
            holder = (BairroHolder) convertView.getTag();
        }
        final BairroHolder finalHolder = holder;
        final String value = (String) getChild(groupPosition, childPosition);
        holder.nameView.setText(value);
        // Checked means the mirror slot holds the same string as the data at that position.
        final boolean checked = dados.groups.get(groupPosition)
            .get(childPosition)
            .equals(selection.groups.get(groupPosition).get(childPosition));
        holder.checkImage.setImageResource(checked ? R.drawable.ic_check_box_white_24dp :
                R.drawable.ic_check_box_outline_blank_white_24dp);
        // The listener captures checked as it was at bind time. The collapse and re-expand at the
        // end rebinds the row, so the next click sees the new state.
        convertView.setOnClickListener(v -> {
            if (checked) {
                selection.groups.get(groupPosition).set(childPosition, "");
                finalHolder.checkImage.setImageResource(R.drawable.ic_check_box_outline_blank_white_24dp);
                // Unchecking the first child clears the whole group. Unchecking any other child
                // clears only that child and the first one. For example, with the group fully
                // picked as A, B, C, unchecking B leaves only C picked.
                if (childPosition == 0) {
                    for (int i = 0; i < dados.groups.get(groupPosition).size(); i++) {
                        selection.groups.get(groupPosition).set(i, "");
                    }
                } else {
                    selection.groups.get(groupPosition).set(0, "");
                }
                // Any uncheck means not everything is picked any more.
                selection.enabled = false;
                if (!noneSelected) {
                    // The labelled break leaves both loops at the first non-empty slot. Reaching
                    // the last group's check therefore proves that every slot was empty, and only
                    // then is noneSelected set.
                    loop:
                    for (int i = 0; i < selection.groups.size(); i++) {
                        for (String name : selection.groups.get(i)) {
                            if (!name.isEmpty()) {
                                break loop;
                            }
                        }
                        if (i == selection.groups.size() - 1) {
                            noneSelected = true;
                        }
                    }
                }
            } else {
                // Checking stores the data string in the mirror slot.
                selection.groups.get(groupPosition).set(childPosition, value);
                finalHolder.checkImage.setImageResource(R.drawable.ic_check_box_white_24dp);
                // Checking a later child also picks the first child once every child from index 1
                // on is picked. For example, with only B picked in A, B, C, checking C fills all
                // three. Checking the first child copies the whole group from the data.
                if (childPosition != 0) {
                    boolean allSelected = true;
                    for (int i = 1; i < selection.groups.get(groupPosition).size(); i++) {
                        if (selection.groups.get(groupPosition).get(i).isEmpty()) {
                            allSelected = false;
                            break;
                        }
                    }
                    if (allSelected) {
                        String val = dados.groups.get(groupPosition).get(0);
                        selection.groups.get(groupPosition).set(0, val);
                    }
                } else {
                    for (int i = 0; i < dados.groups.get(groupPosition).size(); i++) {
                        String val = dados.groups.get(groupPosition).get(i);
                        selection.groups.get(groupPosition).set(i, val);
                    }
                }
                noneSelected = false;
                // selection.enabled becomes true only when every slot in every group is non-empty.
                // The scan stops at the first empty slot and is skipped when the flag is already
                // true.
                if (!selection.enabled) {
                    loop:
                    for (int i = 0; i < selection.groups.size(); i++) {
                        for (String name : selection.groups.get(i)) {
                            if (name.isEmpty()) {
                                break loop;
                            }
                        }
                        if (i == selection.groups.size() - 1) {
                            selection.enabled = true;
                        }
                    }
                }
            }
            // A non-null callback is cast to SincronizacaoRotaFragment, so it must be that
            // fragment. Collapsing and expanding the group forces all its children to be rebound
            // with fresh checked values, including the first child changed above.
            if (callback != null) {
                ((SincronizacaoRotaFragment) callback).listaRotas.collapseGroup(groupPosition);
                ((SincronizacaoRotaFragment) callback).listaRotas.expandGroup(groupPosition);
            }
        });
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null dados gives an empty list.
        return dados != null ? dados.groups.get(groupPosition).size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return dados != null ? dados.tags.get(groupPosition) : null;
    }

    @Override
    public int getGroupCount() {
        return dados != null ? dados.tags.size() : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        CidadeHolder holder;
        if (convertView == null) {
            // Group rows only show the tag text, and the expanded state does not change them.
            convertView = inflater.inflate(R.layout.linha_cidade, null);
            holder = new CidadeHolder();
            holder.nameView = convertView.findViewById(R.id.text_cidade);
            convertView.setTag(holder);
        } else {
            holder = (CidadeHolder) convertView.getTag();
        }
        final String value = (String) getGroup(groupPosition);
        holder.nameView.setText(value);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children report as selectable, while the actual toggling is done by each row's own click
        // listener.
        return true;
    }

    /**
     * Interface com os callbacks do adapter.
     */
    public interface BairroCallback {

    }

    /**
     * Estrutura de dados que armazena os dados de cada bairro da lista.
     */
    public static class BairroHolder {

        /**
         * Visualização do indicativo de seleção.
         */
        public ImageView checkImage;

        /**
         * Visualização do nome do bairro.
         */
        public TextView nameView;
    }

    /**
     * Estrutura de dados que armazena os dados de cada cidade da lista.
     */
    public static class CidadeHolder {

        /**
         * Visualização do nome do cidade.
         */
        public TextView nameView;
    }
}
