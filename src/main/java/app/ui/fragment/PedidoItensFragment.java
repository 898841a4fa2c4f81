/*
 * Shows an order's items in a vertical list with dividers. onCreateView sets up the RecyclerView,
 * and onActivityCreated reads the order and an alert flag from the arguments and passes them to
 * showItems. An order with no items can show a warning dialog. When this fragment is that dialog's
 * listener, dismissing it finishes the activity unless a fragment tagged fragment_pedido is
 * present. showItems uses itemsList, so it works only after onCreateView has run.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.ItemPedidoAdapter;
import app.ui.dialog.MessageDialog;

import com.brivono.sysmobile.R;

import app.model.Order;

public class PedidoItensFragment extends BaseFragment
        implements MessageDialog.DismissListener {

    /**
     * Views
     */
    public RecyclerView itemsList;

    /**
     * Lista os itens
     */
    public void showItems(Order pedido, boolean showEmpty, boolean goHomeOnDismiss) {
        // A null order, a null item list and an empty list are all handled as an order with no
        // items.
        if ((pedido == null) || (pedido.items == null) || pedido.items.isEmpty()) {

            // Pode exigir uma mensagem
            if (showEmpty) {

                // Define o adapter como vazio
                itemsList.setAdapter(null);

                // Inicializa a mensagem de alerta
                showMessageDialog("Não há itens neste pedido!",
                        goHomeOnDismiss ? this : null);

            }

            // When showEmpty is false the current adapter is left in place and no message appears.
            return;

        }

        itemsList.setAdapter(new ItemPedidoAdapter(getActivity(), pedido.items));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler_view, container, false);

        itemsList = view.findViewById(R.id.recycler_view);
        itemsList.setHasFixedSize(true);
        itemsList.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        itemsList.setLayoutManager(layoutManager);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Recupera os argumentos do fragment
        Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }

        // Recupera o pedido
        Order pedido = null;
        // Without an order in the arguments the list stays empty and no message is shown.
        if (arguments.containsKey(getString(R.string.key_pedido))) {
            pedido = arguments.getParcelable(getString(R.string.key_pedido));
        } else {
            return;
        }

        // Pode estar ligado
        boolean alertaLigado = arguments.getBoolean(getString(R.string.key_alert_ligado));
        // True when the activity has no layout_left view; only then is this fragment passed as the
        // dismiss listener.
        boolean goHomeOnDismiss = (getActivity().findViewById(R.id.layout_left) == null);

        // Exibe os itens
        showItems(pedido, alertaLigado, goHomeOnDismiss);

    }

    /**
     * Fecha a tela
     */
    @Override
    public void onMessageDismissed(DialogFragment dialog) {

        // Fecha a página
        Fragment fragment = getParentFragmentManager().findFragmentByTag(getString(R.string.fragment_pedido));
        // The activity is finished only when no fragment tagged fragment_pedido is found in the
        // parent manager.
        if (fragment == null) {
            getActivity().finish();
        }

    }

}
