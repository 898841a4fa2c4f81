/*
 * Lets the user pick a Bluetooth printer from the paired devices or from a discovery scan, then
 * saves the choice and connects. Paired devices are read once in onCreate into pareados. The
 * floating button starts discovery, and bluetoothReceiver adds each new unpaired device to
 * encontrados and hides the progress bar when the scan ends. Tapping a row in either list calls
 * selecionarImpressora, which stops discovery, stores the device's model and serial in shared
 * preferences, asks the application to connect the printer and closes the screen. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.brivono.sysmobile.view.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.model.DeviceInfo;
import app.activity.ConnectActivity;
import app.util.ContextUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.brivono.sysmobile.R;

import app.listener.ClienteClickListener;
import app.util.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ListaImpressora extends ConnectActivity implements View.OnClickListener {
    public RecyclerView recyclerView;
    public FloatingActionButton fab;
    /**
     * Devices found by the current scan; the floating button replaces this with a new list before
     * each scan.
     */
    public List<DeviceInfo> encontrados = new ArrayList<>();
    /**
     * Stays null when no device is paired, since it is created only when the bonded set is not
     * empty.
     */
    public List<DeviceInfo> pareados;
    public View layoutNaoPareados;
    public BluetoothAdapter bluetoothAdapter;
    public ProgressBar progressBar;

    /**
     * Handles both actions registered in onCreate.
     */
    public final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.<BluetoothDevice>getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Paired devices are skipped because they already appear in the paired list.
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) return;
                DeviceInfo dispositivo = new DeviceInfo(device.getName(), device.getAddress());
                // Deduplication relies on DeviceInfo.equals, so a device reported twice during one
                // scan is listed once.
                if (!encontrados.contains(dispositivo)) {
                    encontrados.add(dispositivo);
                }
                // The section is shown when the first device arrives, after the button's click hid
                // it.
                if (encontrados.size() == 1)
                    layoutNaoPareados.setVisibility(View.VISIBLE);

                // A new adapter is built over the same list on every found device, which redraws
                // the whole list.
                DispositivoAdapter adapter = new DispositivoAdapter(ListaImpressora.this, encontrados);
                recyclerView.setAdapter(adapter);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // The end of the scan restores the button and hides the progress bar; if no device
                // was found, a toast says so.
                progressBar.setVisibility(View.GONE);
                fab.show();
                if (encontrados.size() == 0) {
                    ContextUtils.showToast(getBaseContext(), "Nenhum dispositivo encontrado!");
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.localiza_dispositivo);

        Toolbar toolbar = findViewById(R.id.toolbar);
        fab = findViewById(R.id.fab);
        ContextUtils.label(fab, findViewById(R.id.text_fab));
        recyclerView = findViewById(R.id.recycler_view);
        RecyclerView recyclerViewPareados = findViewById(R.id.recycler_view_pareados);
        View layoutPareados = findViewById(R.id.layout_pareados);
        layoutNaoPareados = findViewById(R.id.layout_nao_pareados);
        progressBar = findViewById(R.id.progress);

        toolbar.setTitle(R.string.app_name);
        toolbar.setSubtitle("localizar dispositivos");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        fab.setOnClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // encontradosListener is a field initializer, so it already exists here even though it is
        // declared further down; field initializers run when the activity is constructed, before
        // onCreate.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, encontradosListener));
        recyclerView.setLayoutManager(layoutManager);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Must be matched by the unregisterReceiver call in onDestroy.
        registerReceiver(bluetoothReceiver, filter);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // The paired list is built only here, so a device paired while the screen is open appears
        // only after the screen is reopened.
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            layoutPareados.setVisibility(View.VISIBLE);
            recyclerViewPareados.setHasFixedSize(true);
            recyclerViewPareados.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
            recyclerViewPareados.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerViewPareados, pareadosListener));
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerViewPareados.setLayoutManager(linearLayoutManager);

            pareados = new ArrayList<>();
            for (BluetoothDevice device : pairedDevices) {
                pareados.add(new DeviceInfo(device.getName(), device.getAddress()));
            }

            DispositivoAdapter adapter = new DispositivoAdapter(this, pareados);
            recyclerViewPareados.setAdapter(adapter);
        }
    }

    /**
     * A click and a long click both select the device at the tapped position in pareados.
     */
    public final ClienteClickListener pareadosListener = new ClienteClickListener() {
        @Override
        public void onItemClick(View view, int posicao) {
            selecionarImpressora(ListaImpressora.this, pareados.get(posicao));
        }

        @Override
        public void onItemLongClick(View view, int posicao) {
            selecionarImpressora(ListaImpressora.this, pareados.get(posicao));
        }
    };

    /**
     * Reads the encontrados field at tap time, which is the list the receiver fills.
     */
    public final ClienteClickListener encontradosListener = new ClienteClickListener() {
        @Override
        public void onItemClick(View view, int posicao) {
            selecionarImpressora(ListaImpressora.this, encontrados.get(posicao));
        }

        @Override
        public void onItemLongClick(View view, int posicao) {
            selecionarImpressora(ListaImpressora.this, encontrados.get(posicao));
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bluetoothAdapter != null) {
            // Discovery is a system-wide scan that keeps running after the activity is gone unless
            // it is cancelled.
            bluetoothAdapter.cancelDiscovery();
        }
        unregisterReceiver(bluetoothReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view == fab) {
            // Starts a fresh result list so devices from an earlier scan are dropped.
            encontrados = new ArrayList<>();
            // A running scan is cancelled first so startDiscovery begins a new one.
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            bluetoothAdapter.startDiscovery();
            // The button stays hidden until ACTION_DISCOVERY_FINISHED shows it again.
            fab.hide();
            layoutNaoPareados.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public class DispositivoHolder extends RecyclerView.ViewHolder {
        public final ImageView imagem;
        public final TextView titulo;
        public final TextView texto;

        public DispositivoHolder(View view) {
            super(view);

            imagem = view.findViewById(R.id.image_sincronizar);
            titulo = view.findViewById(R.id.text_titulo_sincronizar);
            texto = view.findViewById(R.id.text_texto_sincronizar);
        }
    }

    /**
     * Static, and takes the activity explicitly, so both listeners share it. Discovery is
     * cancelled first so the scan stops before the printer connection is requested.
     */
    public static void selecionarImpressora(ListaImpressora context, DeviceInfo item) {
        context.bluetoothAdapter.cancelDiscovery();

        ApplicationSysMobile application = (ApplicationSysMobile) context.getApplication();
        // A null item is replaced so both keys are still written.
        if (item == null) item = new DeviceInfo("", "");
        SharedPreferences preference = context.getSharedPreferences(context.getString(R.string.persistencia_manual), MODE_PRIVATE);
        // Both values are written under the persistencia_manual preferences before connectPrinter
        // is called.
        preference.edit().putString(context.getString(R.string.key_name_device), item.model).apply();
        preference.edit().putString(context.getString(R.string.key_address_device), item.serial).apply();

        application.connectPrinter();
        // The screen closes as soon as the connection is requested.
        context.finish();
    }

    /**
     * For each device, shows a Bluetooth icon, the model as the title and the serial as the text.
     */
    public class DispositivoAdapter extends RecyclerView.Adapter<DispositivoHolder> {
        public LayoutInflater inflater;
        public List<DeviceInfo> dispositivos;

        public DispositivoAdapter(Context context, List<DeviceInfo> dispositivos) {
            this.dispositivos = dispositivos;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public DispositivoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.linha_sincronizacao, parent, false);
            return new DispositivoHolder(view);
        }

        @Override
        public void onBindViewHolder(DispositivoHolder holder, int position) {
            DeviceInfo item = dispositivos.get(position);

            holder.imagem.setImageResource(R.drawable.ic_bluetooth_white_24dp);
            holder.titulo.setText(item.model);
            holder.texto.setText(item.serial);
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return dispositivos == null ? 0 : dispositivos.size();
        }
    }
}
