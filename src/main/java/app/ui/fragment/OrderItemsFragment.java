package app.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.ContextUtils;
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

    public AlertDialog dialog;

    public RecyclerView itemList;
    public ItemPedidoAdapter adapter;
    public TextView emptyText;

    public int selectedIndex;

    @Override
    public void K() {
        F = true;
        reloadItems();
    }

    public final void refreshParent() {

        OrderDetailsFragment frag = ((OrderDetailsFragment) s_2.a(d(R.string.fragment_left)));

        if(frag != null) {
            frag.refresh();
        } else {
            if(n() instanceof PedidoTab) {
                ((PedidoTab) n()).updateSubtitle();
            } else if(n() instanceof PedidoFragment) {
                ((PedidoFragment) n()).updateSubtitle();
            }
        }
    }

    public void reloadItems() {

        if(n() == null) {
            return;
        }

        ApplicationSysMobile app = (ApplicationSysMobile) n().getApplication();

        List<OrderItem> items = null;

        if(app.getCurrentOrder() != null && app.getCurrentOrder().items != null) {
            items = app.getCurrentOrder().items;
        }

        adapter = new ItemPedidoAdapter(n(), items);

        itemList.setAdapter(adapter);

        if(adapter.a() < 1) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }

        refreshParent();
    }

    public final void updateProductItem(Product product) {

        ProductListFragment productsFragment =
                ((ProductListFragment) s_2.a(d(R.string.fragment_produtos)));

        if(productsFragment != null && productsFragment.adapter != null) {

            if(product != null) {
                int position = productsFragment.products.indexOf(product);
                if(position > -1) {
                    productsFragment.adapter.updateItem(product, position);
                }
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        ApplicationSysMobile app = (ApplicationSysMobile) n().getApplication();

        OrderItem item =
                app.getCurrentOrder().items.get(selectedIndex);

        switch (which) {

            case 0:

                dialog.cancel();

                Bundle it = new Bundle();

                it.putString(
                        d(R.string.key_origem),
                        d(R.string.view_fragment_PedidoRight)
                );

                it.putParcelable(
                        d(R.string.key_item_pedido),
                        item
                );

                it.putInt(
                        d(R.string.key_position_list),
                        selectedIndex
                );

                it.putParcelable(
                        d(R.string.key_produto),
                        item.product
                );

                ItemDialog itemDialog = new ItemDialog();
                itemDialog.e(it);
                itemDialog.changeListener = this;
                itemDialog.itemListener = this;
                itemDialog.a(
                        s_2,
                        d(R.string.dialog_pedido)
                );

                break;

            case 1:

                dialog.cancel();

                try {
                    // The removed quantity goes back to the product's stock
                    Product uProduct = item.product;

                    uProduct.addStock(item.quantity);

                    new ProductService(n()).updateStock(uProduct);

                    updateProductItem(uProduct);
                } catch (Exception e) {
                    showMessageDialog(e.getMessage(), null);
                }

                adapter.removeItem(selectedIndex);

                if(adapter.a() < 1) {
                    emptyText.setVisibility(View.VISIBLE);
                }

                refreshParent();

                break;

            default:
        }
    }

    @Override
    public void updateProductQuantity(Product product, double newQuantidade, int index) throws Exception {

        ApplicationSysMobile app = (ApplicationSysMobile) n().getApplication();

        ProductService service;

        double oldQuantidade =
                app.getCurrentOrder().items.get(index).quantity;

        if(oldQuantidade < newQuantidade) {

            product.removeStock(newQuantidade - oldQuantidade);

            service = new ProductService(n());

        } else if(oldQuantidade > newQuantidade) {

            product.addStock(oldQuantidade - newQuantidade);

            service = new ProductService(n());

        } else {
            return;
        }

        service.updateStock(product);

        updateProductItem(product);
    }

    @Override
    public void M() {
        if(dialog != null) {
            dialog.dismiss();
        }
        super.M();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.recycler_view, container, false);

        itemList = v.findViewById(R.id.recycler_view);
        emptyText = v.findViewById(R.id.text_lista_vazia);
        emptyText.setText("Não há itens no pedido");

        itemList.setHasFixedSize(true);
        itemList.addItemDecoration(new b.r.d.h(n(), 1));
        itemList.addOnItemTouchListener(new RecyclerItemClickListener(n(), itemList, this));

        LinearLayoutManager llm = new LinearLayoutManager(n());
        llm.m(1);
        itemList.setLayoutManager(llm);

        itemList.addOnScrollListener(new RecyclerView.t() {

            @Override
            public void a(RecyclerView recyclerView, int newState) {
                if(OrderItemsFragment.this.n() != null) {
                    FloatingActionButton fab;
                    if(OrderItemsFragment.this.n() instanceof PedidoTab) {

                        fab = ((PedidoTab) OrderItemsFragment.this.n()).getFab();

                        // Shows the button when scrolling stops and hides it while dragging
                        switch (newState) {
                            case 0:
                                fab.f();
                                break;
                            case 1:
                                fab.b();
                                break;
                        }
                    }
                }
            }
        });

        e(true);

        return v;
    }

    @Override
    public void onItemClick(View view, int position) {

        selectedIndex = position;

        if (

                (n() instanceof PedidoFragment &&
                ((PedidoFragment) n()).isPrinting())

                ||

                (n() instanceof PedidoTab
                &&
                ((PedidoTab) n()).isPrinting())

        ) {
            ContextUtils.showMessage(n(), R.string.imprimindo);
            return;
        }

        String options[] = { "Editar", "Excluir" };

        AlertDialog.Builder builder = new AlertDialog.Builder(n());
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

    @Override
    public void onItemsChanged() {
        reloadItems();
    }

}
