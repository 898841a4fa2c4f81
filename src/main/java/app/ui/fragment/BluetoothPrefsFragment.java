/*
 * Shows the Bluetooth preference screen, where the user can open the printer list or run a test
 * print on the saved device. A click on either preference is stored in selectedPref and then
 * passes through a chain of checks. First, a test print is refused if the saved device is generic.
 * Next, the Bluetooth adapter must exist and be enabled, using request code 72. Then, on Android M
 * and later, coarse location permission must be granted, using request code 1. Because the enable
 * and permission steps finish in later callbacks, each callback reads selectedPref to decide
 * whether to open ListaImpressora or run PrintTask. The host activity must be a Preferencia, since
 * it is cast to one in several places.
 */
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ApplicationSysMobile;
import com.brivono.sysmobile.view.activity.ListaImpressora;
import com.brivono.sysmobile.view.activity.Preferencia;

import app.data.dao.AppPreferences;
import app.pedido.model.ReceiptPrinter2;
import app.pedido.model.ReportPrinter;
import app.activity.ConnectActivity;

import app.util.ContextUtils;

import app.task.TaskCallback;

import java.io.IOException;

public class BluetoothPrefsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

    //***************************************************************************************** fields
    public Preference listDevicesPref;
    /**
     * The preference clicked last, compared by reference after the asynchronous enable and
     * permission steps to pick which action to resume.
     */
    public Preference selectedPref;
    public Preference devicePref;
    public Preference printPref;

    /**
     * Only one permission-related dialog is kept at a time; any earlier one is dismissed before a
     * new one replaces it.
     */
    public AlertDialog permissionDialog;
    //***************************************************************************************** fields

    //**************************************************************************************** events
    @Override
    public void onResume(){

        super.onResume();

        // Refreshes the device row on every resume, so a device chosen in another screen shows up
        // on return.
        devicePref.setTitle(AppPreferences.getDevice(getActivity()).model);
        devicePref.setSummary(AppPreferences.getDevice(getActivity()).serial);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public final void checkLocationPermission(){

        // Below Android M, location is granted at install time, so the chosen action runs straight
        // away.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

            if(getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){

                if (selectedPref == listDevicesPref)
                    startActivity(new Intent(getActivity(), ListaImpressora.class));
                else if(selectedPref == printPref)
                    runPrintTask();

            } else {

                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(R.string.acesso_localizacao);
                builder.setMessage(R.string.conceda_acesso_localizacao);
                builder.setPositiveButton(R.string.ok, null);

                // The permission request starts only when the dialog is dismissed, by OK or by
                // back, so the explanation is always seen first. Its answer arrives in
                // onRequestPermissionsResult with code 1.
                builder.setOnDismissListener(dialog -> requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1));
                if (permissionDialog != null)
                    permissionDialog.dismiss();

                permissionDialog = builder.create();

                permissionDialog.show();
            }

        } else {

            if (selectedPref == listDevicesPref)
                startActivity(new Intent(getActivity(), ListaImpressora.class));
            else if(selectedPref == printPref)
                runPrintTask();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 72 is the Bluetooth enable request started in onPreferenceClick. If the user
        // accepts, the flow continues with the permission check; if not, only a toast is shown.
        if (requestCode == 72) {

            final FragmentActivity activity = getActivity();

            if (resultCode == Activity.RESULT_OK) {

                ContextUtils.showToast(activity, R.string.bluetooth_ativado);
                checkLocationPermission();

            } else {

                ContextUtils.showToast(activity, R.string.bluetooth_desativado);
            }

        } else if(requestCode == 369 && resultCode == Activity.RESULT_OK) {

            // When code 369 returns OK, the device row is reloaded from the stored device, the
            // same way onResume does it.
            devicePref.setTitle(AppPreferences.getDevice(getActivity()).model);
            devicePref.setSummary(AppPreferences.getDevice(getActivity()).serial);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if(requestCode == 1){

            // An empty result array, as from a cancelled request, counts as a denial.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

                if (selectedPref == listDevicesPref)
                    startActivity(new Intent(getActivity(), ListaImpressora.class));
                else if(selectedPref == printPref)
                    runPrintTask();

            } else {

                // On denial, an informational dialog is shown and the permission is not requested
                // again.
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(R.string.funcionalidade_limitada);
                builder.setMessage(R.string.mensagem_funcionalidade_limitada);
                builder.setPositiveButton(R.string.ok, null);

                if (permissionDialog != null)
                    permissionDialog.dismiss();

                permissionDialog = builder.create();

                permissionDialog.show();
            }
        }
    }
    //**************************************************************************************** events

    //*********************************************************************************** preference
    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {

        setPreferencesFromResource(R.xml.pref_bluetooth, rootKey);

        ((Preferencia) getActivity()).setTitle("Bluetooth");

        listDevicesPref = findPreference(getString(R.string.key_list_devices));
        printPref = findPreference(getString(R.string.key_imprimir));
        // devicePref gets no click listener; it only shows the saved device's model and serial.
        devicePref      = findPreference(getString(R.string.key_device));

        listDevicesPref.setOnPreferenceClickListener(this);
        printPref.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        // Stored before any check so the later callbacks know which action was asked for.
        selectedPref = preference;

        // Only print clicks are blocked for a generic device; list clicks go on to the Bluetooth
        // checks.
        if(preference == printPref && AppPreferences.getDevice(getActivity()).isGeneric()) {

            showMessage(R.string.localize_impressora);

            return true;
        }

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // getDefaultAdapter returns null when the hardware has no Bluetooth.
        if (mBluetoothAdapter == null) {

            showMessage(R.string.dispositivo_sem_bluetooh);

        } else if (!mBluetoothAdapter.isEnabled()) {

            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The user's answer to the system enable prompt comes back through onActivityResult
            // with code 72.
            startActivityForResult(enableBTIntent, 72);

        } else {

            checkLocationPermission();
        }

        // Returning true marks the click as handled in every branch, including the error-message
        // ones.
        return true;
    }
    //*********************************************************************************** preference

    //*********************************************************************************** methods
    public final void runPrintTask(){

        // Any exception thrown while starting the task is shown through showMessage rather than
        // propagated.
        try {

            ((Preferencia)getActivity()).startSyncSimple(new PrintTask(), getString(R.string.aguarde));

        } catch (Exception ex){

            showMessage(ex.getMessage());
        }
    }

    /**
     * A String goes to showProgress and an Integer is treated as a string resource id for
     * showMessageRes. Any other value, including a null exception message, shows nothing.
     */
    public final void showMessage(Object object) {

        // The Preferencia cast also serves as a ConnectActivity, which provides the two display
        // methods.
        final ConnectActivity activity = (Preferencia) getActivity();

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
        public void runInBackground() throws IOException {

            // Runs off the UI thread via startSyncSimple. It prints one total line built from the
            // stored company name, CNPJ, collaborator title and module list, then advances the
            // paper.
            final Application application = getActivity().getApplication();

            final FragmentActivity activity = getActivity();

            final ReceiptPrinter2 printer2 = ((ApplicationSysMobile) application).getPrinter();

            try {

                final String empresa = AppPreferences.getCompanyName(activity);
                final String cnpj1   = AppPreferences.getCnpj(activity);
                final String name    = AppPreferences.getCollaborator(activity).title;
                final String rota    = AppPreferences.getModuleList(activity);

                printer2.writer.printTotalLine(empresa, cnpj1, name, rota);

                // The feed is 110 lines by default, or only 2 when the writer is a ReportPrinter.
                int qtdlinhas =  110;

                if(printer2.writer instanceof ReportPrinter) {
                    qtdlinhas = 2;
                }

                printer2.writer.feedLines(qtdlinhas);

            } finally {

                // The printer is closed even if writing throws; the exception still reaches
                // onTaskResult.
                printer2.close();
            }
        }

        @Override
        public void onTaskResult(Exception ex) {

            // A null exception means the print finished, so the success message resource is shown;
            // otherwise the exception's message is shown.
            if (ex == null)
                showMessage(R.string.impressao_sucesso);
            else
                showMessage(ex.getMessage());
        }
        //*********************************************************************************** methods
    }
    //******************************************************************************* inner types
}
