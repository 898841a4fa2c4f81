/*
 * Lists the items of the shared order held by ApplicationSysMobile and lets the user edit or
 * delete one. reloadItems rebuilds the adapter from the order's item list on every resume and on
 * notifyChange; refreshParent then updates OrderDetailsFragment or, when that fragment is absent,
 * only the host subtitle. A tap stores the position in selectedIndex and opens a two-option
 * chooser whose answer arrives in onClick. Deleting returns the item's quantity to its product's
 * stock, and editing opens ItemDialog, whose quantity changes come back through onItemChanged.
 * Every stock change is also pushed into ProductSearchFragment's list when that fragment exists.
 */
package app.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ContextUtils;
import app.orders.ProductService;
import app.ui.adapter.ItemPedidoAdapter;
import app.ui.dialog.ItemDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ApplicationSysMobile;
import com.brivono.sysmobile.view.activity.PedidoFragment;
import com.brivono.sysmobile.view.activity.PedidoTab;

import app.listener.ChangeListener;
import app.listener.ClienteClickListener;
import app.listener.ItemListener;
import app.model.OrderItem;
import app.model.Product;
import app.util.RecyclerItemClickListener;

import java.util.List;

public class OrderItemsFragment extends BaseFragment
        implements ClienteClickListener, DialogInterface.OnClickListener, ChangeListener, ItemListener {

    /**
     * The chooser created by onItemClick; kept so that an older one is dismissed before a new one
     * opens, and again on destroy.
     */
    public AlertDialog dialog;

    public RecyclerView itemList;
    public ItemPedidoAdapter adapter;
    public TextView emptyText;

    /**
     * Position last tapped. onClick uses it both to read the item from the order and to remove the
     * adapter row, so onItemClick must set it before the chooser is answered.
     */
    public int selectedIndex;

    @Override
    public void onResume() {
        super.onResume();
        reloadItems();
    }

    /**
     * The details fragment is found by its tag in the same fragment manager. Its refresh
     * recalculates the totals and updates the subtitle; without it only the host subtitle is
     * updated.
     */
    public final void refreshParent() {

        OrderDetailsFragment frag = ((OrderDetailsFragment) getParentFragmentManager().findFragmentByTag(getString(R.string.fragment_left)));

        if(frag != null) {
            frag.refresh();
        } else {
            if(getActivity() instanceof PedidoTab) {
                ((PedidoTab) getActivity()).updateSubtitle();
            } else if(getActivity() instanceof PedidoFragment) {
                ((PedidoFragment) getActivity()).updateSubtitle();
            }
        }
    }

    /**
     * A new adapter is built on each call. A missing order or item list passes null to the
     * adapter, and the empty text shows whenever the adapter reports no rows.
     */
    public void reloadItems() {

        if(getActivity() == null) {
            return;
        }

        ApplicationSysMobile app = (ApplicationSysMobile) getActivity().getApplication();

        List<OrderItem> items = null;

        if(app.getPedido() != null && app.getPedido().items != null) {
            items = app.getPedido().items;
        }

        adapter = new ItemPedidoAdapter(getActivity(), items);

        itemList.setAdapter(adapter);

        if(adapter.getItemCount() < 1) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }

        refreshParent();
    }

    /**
     * The row is found with indexOf, which compares by Product's equals. Nothing changes if the
     * search fragment, its adapter or the product is missing, or if the product is not in that
     * list.
     */
    public final void updateProductItem(Product product) {

        ProductSearchFragment productsFragment =
                ((ProductSearchFragment) getParentFragmentManager().findFragmentByTag(getString(R.string.fragment_produtos)));

        if(productsFragment != null && productsFragment.adapter != null) {

            if(product != null) {
                int position = productsFragment.products.indexOf(product);
                if(position > -1) {
                    productsFragment.adapter.setItem(product, position);
                }
            }
        }
    }

    /**
     * which is the chosen option index: 0 edits, 1 deletes and anything else is ignored. The item
     * is read from the shared order at selectedIndex before the choice is handled.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        ApplicationSysMobile app = (ApplicationSysMobile) getActivity().getApplication();

        OrderItem item =
                app.getPedido().items.get(selectedIndex);

        switch (which) {

            case 0:

                dialog.cancel();

                // The dialog gets the origin, the item, its position and its product. This
                // fragment is set as both listeners, so notifyChange reloads the list and
                // onItemChanged adjusts stock.
                Bundle it = new Bundle();

                it.putString(
                        getString(R.string.key_origem),
                        getString(R.string.view_fragment_PedidoRight)
                );

                it.putParcelable(
                        getString(R.string.key_item_pedido),
                        item
                );

                it.putInt(
                        getString(R.string.key_position_list),
                        selectedIndex
                );

                it.putParcelable(
                        getString(R.string.key_produto),
                        item.product
                );

                ItemDialog itemDialog = new ItemDialog();
                itemDialog.setArguments(it);
                itemDialog.changeListener = this;
                itemDialog.itemListener = this;
                itemDialog.show(
                        getParentFragmentManager(),
                        getString(R.string.dialog_pedido)
                );

                break;

            case 1:

                dialog.cancel();

                // An exception from the stock update is shown in a message dialog, and the row
                // removal below still takes place.
                try {
                    // The removed quantity goes back to the product's stock
                    Product uProduct = item.product;

                    uProduct.addStock(item.quantity);

                    new ProductService(getActivity()).updateStock(uProduct);

                    updateProductItem(uProduct);
                } catch (Exception e) {
                    showMessageDialog(e.getMessage(), null);
                }

                // Once the last row is removed the empty text appears, and refreshParent
                // recalculates the totals in the details fragment.
                adapter.removeItem(selectedIndex);

                if(adapter.getItemCount() < 1) {
                    emptyText.setVisibility(View.VISIBLE);
                }

                refreshParent();

                break;

            default:
        }
    }

    /**
     * Adjusts stock by the difference between the quantity still stored in the order at index and
     * the new one. Going from 5 to 8 removes 3, going from 8 to 5 adds 3, and an equal quantity
     * returns before anything is saved. Exceptions from the product or the service propagate to
     * the caller.
     */
    @Override
    public void onItemChanged(Product product, double newQuantidade, int index) throws Exception {

        ApplicationSysMobile app = (ApplicationSysMobile) getActivity().getApplication();

        ProductService service;

        double oldQuantidade =
                app.getPedido().items.get(index).quantity;

        if(oldQuantidade < newQuantidade) {

            product.removeStock(newQuantidade - oldQuantidade);

            service = new ProductService(getActivity());

        } else if(oldQuantidade > newQuantidade) {

            product.addStock(oldQuantidade - newQuantidade);

            service = new ProductService(getActivity());

        } else {
            return;
        }

        service.updateStock(product);

        updateProductItem(product);
    }

    @Override
    public void onDestroy() {
        if(dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Taps reach onItemClick through RecyclerItemClickListener. The scroll listener acts only
     * under a PedidoTab host, whose floating button it drives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.recycler_view, container, false);

        itemList = v.findViewById(R.id.recycler_view);
        emptyText = v.findViewById(R.id.text_lista_vazia);
        emptyText.setText("Não há itens no pedido");

        itemList.setHasFixedSize(true);
        itemList.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        itemList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), itemList, this));

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(RecyclerView.VERTICAL);
        itemList.setLayoutManager(llm);

        itemList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if(OrderItemsFragment.this.getActivity() != null) {
                    FloatingActionButton fab;
                    if(OrderItemsFragment.this.getActivity() instanceof PedidoTab) {

                        fab = ((PedidoTab) OrderItemsFragment.this.getActivity()).getFab();

                        // Shows the button when scrolling stops and hides it while dragging
                        switch (newState) {
                            case RecyclerView.SCROLL_STATE_IDLE:
                                fab.show();
                                break;
                            case RecyclerView.SCROLL_STATE_DRAGGING:
                                fab.hide();
                                break;
                        }
                    }
                }
            }
        });

        setHasOptionsMenu(true);

        return v;
    }

    /**
     * Refused with a toast while either host type reports printing. Otherwise a chooser is opened,
     * replacing any chooser still showing, and its answer goes to onClick.
     */
    @Override
    public void onItemClick(View view, int position) {

        selectedIndex = position;

        if (

                (getActivity() instanceof PedidoFragment &&
                ((PedidoFragment) getActivity()).isImprimindo())

                ||

                (getActivity() instanceof PedidoTab
                &&
                ((PedidoTab) getActivity()).isPrinting())

        ) {
            ContextUtils.showToast(getActivity(), R.string.imprimindo);
            return;
        }

        // The order of these options fixes the indexes 0 and 1 handled in onClick.
        String options[] = { "Editar", "Excluir" };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.selecione);
        builder.setItems(options, this);

        if(dialog != null) {
            dialog.dismiss();
        }

        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onItemLongClick(View view, int position) {
    }

    /**
     * Reloading also refreshes the details fragment through refreshParent.
     */
    @Override
    public void notifyChange() {
        reloadItems();
    }

}
