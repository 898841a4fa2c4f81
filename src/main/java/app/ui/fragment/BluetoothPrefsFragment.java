package app.ui.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.Preference;

import b.b.k.m;
import b.l.a.e_2;
import b.q.f_2;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ApplicationSysMobile;
import com.brivono.sysmobile.view.activity.ListaImpressora;
import com.brivono.sysmobile.view.activity.Preferencia;

import app.data.dao.AppPreferences;
import app.pedido.model.ReceiptPrinter2;
import app.pedido.model.ReportPrinter;
import app.activity.ConnectActivity;

import common.util.ContextUtils;

import core.callback.TaskCallback;

import java.io.IOException;

public class BluetoothPrefsFragment extends f_2 implements Preference.e_2 {

    //***************************************************************************************** fields
    public Preference listDevicesPref;
    public Preference selectedPref;
    public Preference devicePref;
    public Preference printPref;

    public m permissionDialog;
    //***************************************************************************************** fields

    //**************************************************************************************** events
    @Override
    public void K(){

        F = true;

        devicePref.b(AppPreferences.getDevice(n()).name);
        devicePref.a(AppPreferences.getDevice(n()).address);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public final void checkLocationPermission(){

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

            if(n().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){

                if (selectedPref == listDevicesPref)
                    a(new Intent(n(), ListaImpressora.class));
                else if(selectedPref == printPref)
                    runPrintTask();

            } else {

                final m.a_2 builder = new m.a_2(n());

                builder.b(R.string.acesso_localizacao);
                builder.a(R.string.conceda_acesso_localizacao);
                builder.b(R.string.ok, null);

                builder.a.t = dialog -> a(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                if (permissionDialog != null)
                    permissionDialog.dismiss();

                permissionDialog = builder.a();

                permissionDialog.show();
            }

        } else {

            if (selectedPref == listDevicesPref)
                a(new Intent(n(), ListaImpressora.class));
            else if(selectedPref == printPref)
                runPrintTask();
        }
    }

    @Override
    public void a(int requestCode, int resultCode, Intent data) {

        if (requestCode == 72) {

            final e_2 activity = n();

            if (resultCode == Activity.RESULT_OK) {

                ContextUtils.showToast(activity, R.string.bluetooth_ativado);
                checkLocationPermission();

            } else {

                ContextUtils.showToast(activity, R.string.bluetooth_desativado);
            }

        } else if(requestCode == 369 && resultCode == Activity.RESULT_OK) {

            devicePref.b(AppPreferences.getDevice(n()).name);
            devicePref.a(AppPreferences.getDevice(n()).address);
        }
    }

    @Override
    public void a(int requestCode, String[] permissions, int[] grantResults) {

        if(requestCode == 1){

            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

                if (selectedPref == listDevicesPref)
                    a(new Intent(n(), ListaImpressora.class));
                else if(selectedPref == printPref)
                    runPrintTask();

            } else {

                final m.a_2 builder = new m.a_2(n());

                builder.b(R.string.funcionalidade_limitada);
                builder.a(R.string.mensagem_funcionalidade_limitada);
                builder.b(R.string.ok, null);

                if (permissionDialog != null)
                    permissionDialog.dismiss();

                permissionDialog = builder.a();

                permissionDialog.show();
            }
        }
    }
    //**************************************************************************************** events

    //*********************************************************************************** preference
    @Override
    public void a(Bundle bundle, String rootKey) {

        a(R.xml.pref_bluetooth, rootKey);

        ((Preferencia) n()).setTitleText("Bluetooth");

        listDevicesPref = a(d(R.string.key_list_devices));
        printPref = a(d(R.string.key_imprimir));
        devicePref      = a(d(R.string.key_device));

        listDevicesPref.a(this);
        printPref.a(this);
    }

    @Override
    public boolean a(Preference preference) {

        selectedPref = preference;

        if(preference == printPref && AppPreferences.getDevice(n()).isEmpty()) {

            showMessage(R.string.localize_impressora);

            return true;
        }

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {

            showMessage(R.string.dispositivo_sem_bluetooh);

        } else if (!mBluetoothAdapter.isEnabled()) {

            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            a(enableBTIntent, 72);

        } else {

            checkLocationPermission();
        }

        return true;
    }
    //*********************************************************************************** preference

    //*********************************************************************************** methods
    public final void runPrintTask(){

        try {

            ((Preferencia)n()).runTask(new PrintTask(), d(R.string.aguarde));

        } catch (Exception ex){

            showMessage(ex.getMessage());
        }
    }

    public final void showMessage(Object object) {

        final ConnectActivity activity = (Preferencia) n();

        if(object instanceof String)
            activity.showProgress((String) object);
        else if(object instanceof Integer)
            activity.showMessageRes((int) object);
    }
    //*********************************************************************************** methods

    //******************************************************************************* inner types
    public class PrintTask implements TaskCallback {

        //******************************************************************************* constructs
        private PrintTask(){}
        //******************************************************************************* constructs

        //*********************************************************************************** methods
        @Override
        public void doInBackground() throws IOException {

            final Application application = n().getApplication();

            final e_2 activity = n();

            final ReceiptPrinter2 printer2 = ((ApplicationSysMobile) application).getPrinter();

            try {

                final String empresa = AppPreferences.getCompanyName(activity);
                final String cnpj1   = AppPreferences.getCnpj(activity);
                final String name    = AppPreferences.getCollaborator(activity).title;
                final String rota    = AppPreferences.getModuleList(activity);

                printer2.writer.printTotalLine(empresa, cnpj1, name, rota);

                int qtdlinhas =  110;

                if(printer2.writer instanceof ReportPrinter) {
                    qtdlinhas = 2;
                }

                printer2.writer.feedLines(qtdlinhas);

            } finally {

                printer2.close();
            }
        }

        @Override
        public void onResult(Exception ex) {

            if (ex == null)
                showMessage(R.string.impressao_sucesso);
            else
                showMessage(ex.getMessage());
        }
        //*********************************************************************************** methods
    }
    //******************************************************************************* inner types
}
