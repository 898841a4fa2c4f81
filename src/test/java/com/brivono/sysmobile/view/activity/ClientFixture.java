package com.brivono.sysmobile.view.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.data.dao.ClientDao;
import app.data.dao.DatabaseHelper;
import app.data.dao.PaymentMethodDao;
import app.data.dao.ProductDao;
import app.model.Address;
import app.model.Client;
import app.model.PaymentMethod;
import app.model.Product;
import app.task.TaskCallback;
import app.ui.fragment.ClientesFragment;

import com.brivono.sysmobile.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Local clients, the salesperson, and the client list's steps shared by the client screens' tests. */
final class ClientFixture {

    final ApplicationSysMobile app = (ApplicationSysMobile) RuntimeEnvironment.getApplication();
    ActivityController<ListaCliente> listScreen;

    ClientFixture() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        app.getSharedPreferences(app.getString(R.string.persistencia_manual), Context.MODE_PRIVATE).edit()
                .putInt(app.getString(R.string.key_id_colaborador), 1)
                .putString(app.getString(R.string.key_nome_colaborador), "JOAO DA SILVA").commit();
    }

    // the server's clients 1-4, stored locally
    void localClients() {
        client(1, "MERCADO BOM PRECO", "JOSE PEREIRA", "123.456.789-09", "RUA DAS FLORES", "CENTRO", "LAVRAS");
        client(2, "PADARIA PAO QUENTE", "ANA LIMA", "987.654.321-00", "AVENIDA BRASIL", "CENTRO", "LAVRAS");
        client(3, "BAR DO ZE", "JOSE SANTOS", "111.222.333-96", "RUA SAO JOAO", "JARDIM GLORIA", "LAVRAS");
        client(4, "LOJA ESTRELA", "CARLOS ROCHA", "12.345.678/0002-71", "RUA XV DE NOVEMBRO", "CENTRO", "PERDOES");
    }

    void client(int code, String nickname, String name, String cpf, String street, String neighborhood, String city) {
        new ClientDao(app).insert(new Client(code, nickname, name, cpf, "", "", "",
                new Address(street, "10", neighborhood, city, "MG", "", "37200-000"), null, "", 'A'));
    }

    void products() {
        new ProductDao(app).insert(new Product(10, "ARROZ TIPO 1 5KG", "CEREAIS", "TIO JOAO", "MERCEARIA", "ARZ5", "PCT", 5, 25.90, 27.50, 19, 5, 8, 120, 'A'));
        new PaymentMethodDao(app).insert(new PaymentMethod(1, "A VISTA", 1));
    }

    // the client list as the menu opens it
    ListaCliente start() {
        Intent intent = new Intent(app, ListaCliente.class)
                .putExtra(app.getString(R.string.key_origem), app.getString(R.string.view_activity_Menu));
        listScreen = Robolectric.buildActivity(ListaCliente.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return listScreen.get();
    }

    ClientesFragment list(ListaCliente activity) {
        return (ClientesFragment) activity.getSupportFragmentManager().findFragmentByTag(app.getString(R.string.fragment_clientes));
    }

    // what the screen runs in the background once the device is registered (here it asks for registration first)
    void run(TaskCallback callback) {
        Exception error = null;
        try {
            callback.runInBackground();
        } catch (Exception e) {
            error = e;
        }
        callback.onTaskResult(error);
        ShadowLooper.idleMainLooper();
    }

    // the rows a layout pass shows
    List<String> shown(RecyclerView recycler) {
        recycler.requestLayout();
        recycler.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 800, 3000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++)
            rows.add(((TextView) recycler.getChildAt(i).findViewById(R.id.text_cliente)).getText().toString());
        return rows;
    }

    List<String> search(ClientesFragment list, int criterion, String text) {
        list.spinnerOpcao.setSelection(criterion);
        ShadowLooper.idleMainLooper();
        list.editPesquisa.setText(text);
        list.imagePesquisar.performClick();
        run(list);
        return shown(list.recyclerView);
    }

    void setting(int key, boolean value) {
        app.getSharedPreferences(app.getString(R.string.persistencia_auto), Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(key), value).commit();
    }

    String row(String sql) {
        try (SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase(); Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
