package app.ui.adapter;

import android.view.View;

import app.ui.fragment.ResumoFragment;

/**
 * Classe com implementação para evitar cliques rápidos.
 *
 * @see View.OnClickListener
 */
public class DebouncedClickListener implements View.OnClickListener {

    /**
     * Adapter dono do listener.
     */
    public final ResumoAdapter owner;

    /**
     * Modelo de dados do registro.
     */
    public final ResumoFragment.ResumoItem item;

    /**
     * Construtor.
     *
     * @param owner adapter dono do listener.
     * @param item modelo de dados do registro.
     */
    public DebouncedClickListener(ResumoAdapter owner,
                                  ResumoFragment.ResumoItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        // owner.callback must be a ResumoFragment, or this cast throws. Clicks are ignored while
        // that fragment is syncing, while the view is disabled, or when the item has no action.
        if (owner.callback != null) {
            if (v.isEnabled() && !((ResumoFragment) owner.callback).isSyncing()) {
                if (item.action != null) {
                    // The view is disabled before the refresh so that quick repeat clicks are
                    // dropped. Nothing in this listener enables it again.
                    v.setEnabled(false);
                    item.action.refresh();
                }
            }
        }
    }
}
