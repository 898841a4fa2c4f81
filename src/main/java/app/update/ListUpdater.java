package app.update;

import androidx.recyclerview.widget.RecyclerView;

import app.list.ListModifier;

import com.brivono.sysmobile.view.activity.ApplicationSysMobile;

import java.util.List;

public final class ListUpdater {

    public void updateList(ApplicationSysMobile app, RecyclerView.Adapter list, List<?> active) {

        if (list == null || !(list instanceof ListModifier) || active == null || active.isEmpty()) {
            app.clear();
            return;
        }

        for (Object item : app.getItems()) {

            if (item.getClass() != active.get(0).getClass()) {
                // Uma lista só pode conter um tipo de objeto.
                // Se a classe não bater, dá um break!
                break;
            }

            switch (app.getPedidoIndex()) {
                case -1: // Excluir item da lista
                    ((ListModifier) list).removeItem(app.getSelectedIndex());
                    break;
                case 0:  // Atualizar item existente na lista
                    int index = app.getSelectedIndex();
                    if (index > -1 && active.get(index).equals(item)) {
                        ((ListModifier) list).setItem(item, index);
                    }
                    break;
                case 1:  // Inserir novo item na lista
                    ((ListModifier) list).addItem(item, list.getItemCount());
                    break;
            }
        }

        app.clear();
    }
}
