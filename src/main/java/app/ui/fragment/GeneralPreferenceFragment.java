/*
 * Builds the general settings screen from an XML resource, hides entries according to the
 * application's enabled state and the selected module, and keeps summaries in step as values
 * change. Changes on wired entries go to onPreferenceChange, which updates summaries, shows or
 * hides entries by module and clears dependent checkboxes. Clicks go to onPreferenceClick, which
 * clears search history, wipes local records or starts a backup. A backup first checks write
 * permission, which is requested under code 48 and answered in onRequestPermissionsResult, and
 * then opens showBackupDialog. Creating a backup writes the database and offers to share it by
 * mail; restoring opens a file picker under code 49 that onActivityResult handles. One shared
 * dialog field tracks whatever dialog is on screen.
 */
package app.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import app.compat.PackageInfoHelper;
import app.data.dao.AppPreferences;
import app.data.dao.DatabaseHelper;
import app.cache.model.PageInfo;
import app.orders.ClientSync;
import app.orders.ObservationService;
import app.orders.OrderService;
import app.orders.PaymentFormSync;
import app.orders.ProductService;
import app.orders.ReceivableService;
import app.orders.ReceivableSync;
import app.util.ContextUtils;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ApplicationSysMobile;
import com.brivono.sysmobile.view.activity.Preferencia;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * One pair of listener methods serves every wired entry; each method tells entries apart by
 * comparing the callback argument by reference with the fields below.
 */
public class GeneralPreferenceFragment extends PreferenceFragmentCompat implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Filled in onCreatePreferences. Removing an entry from its category does not clear these
	 * fields, so onPreferenceChange can add the same objects back later.
	 */
	public CheckBoxPreference costPref;
	public CheckBoxPreference shareAskPref;
	public CheckBoxPreference copyOrderAskPref;
	public CheckBoxPreference receiveInputPref;
	public CheckBoxPreference receiveAskPref;
	public CheckBoxPreference printOrderAskPref;
	public CheckBoxPreference printOrderAsk2Pref;
	public CheckBoxPreference sendReceiptPref;
	public CheckBoxPreference firstInstallmentPref;
	public CheckBoxPreference financePreviewPref;
	public CheckBoxPreference lastOrderDatePref;
	public Preference searchHistoryPref;
	public Preference queryLimitPref;
	public Preference modulesPref;
	public Preference deleteRecordsPref;
	public Preference backupPref;
	/**
	 * Holds the most recently shown dialog. Every method that shows a dialog dismisses this one
	 * first, so at most one tracked dialog is open, and onDestroy dismisses the last one.
	 */
	public AlertDialog dialog;
	public PreferenceCategory categoryGeneral;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// load preference
		setPreferencesFromResource(R.xml.pref_general, rootKey);

		((Preferencia) getActivity()).setTitle("Geral");

		// These lookups only work after setPreferencesFromResource has inflated the XML, and each
		// cast expects the XML to declare that key with that preference type.
		categoryGeneral = (PreferenceCategory) findPreference(getString(R.string.key_general));

		costPref = (CheckBoxPreference) findPreference(getString(R.string.key_visualizar_custo));

		shareAskPref = (CheckBoxPreference) findPreference(getString(R.string.key_perguntar_se_compartilhar));
		copyOrderAskPref = (CheckBoxPreference) findPreference(getString(R.string.key_perguntar_se_copiar_pedido));
		receiveInputPref = (CheckBoxPreference) findPreference(getString(R.string.key_receber_entrada_ativado));
		receiveAskPref = (CheckBoxPreference) findPreference(getString(R.string.key_perguntar_se_receber));
		printOrderAskPref = (CheckBoxPreference) findPreference(getString(R.string.key_perguntar_se_imprimir_pedido));
		printOrderAsk2Pref = (CheckBoxPreference) findPreference(getString(R.string.key_perguntar_se_imprimir_pedido_2));
		sendReceiptPref = (CheckBoxPreference) findPreference(getString(R.string.key_enviar_recebimento));
		firstInstallmentPref = (CheckBoxPreference) findPreference(getString(R.string.key_primeira_parcela));
		financePreviewPref = (CheckBoxPreference) findPreference(getString(R.string.key_previa_financeira));
		lastOrderDatePref = (CheckBoxPreference) findPreference(getString(R.string.key_data_ultimo_pedido));

		// Kept as a local because the version entry is only written once here and no listener ever
		// compares against it.
		Preference versionPref = findPreference(getString(R.string.key_versao));
		searchHistoryPref = findPreference(getString(R.string.key_historico_pesquisa));
		queryLimitPref = findPreference(getString(R.string.key_limite_consulta));
		modulesPref = findPreference(getString(R.string.key_lista_modulos));
		deleteRecordsPref = findPreference(getString(R.string.key_excluir_registros));
		backupPref = findPreference(getString(R.string.key_backup));

		// Only these four entries get change callbacks and only these three get click callbacks;
		// the other checkboxes have no listener in this class.
		queryLimitPref.setOnPreferenceChangeListener(this);
		modulesPref.setOnPreferenceChangeListener(this);
		printOrderAskPref.setOnPreferenceChangeListener(this);
		receiveInputPref.setOnPreferenceChangeListener(this);
		searchHistoryPref.setOnPreferenceClickListener(this);
		deleteRecordsPref.setOnPreferenceClickListener(this);
		backupPref.setOnPreferenceClickListener(this);

		// The clear-history entry starts disabled when all three stored histories read as null.
		// onPreferenceClick saves null to all three and disables it the same way.
		if (AppPreferences.getClientSearchHistory(getContext()) == null &&
				AppPreferences.getProductSearchHistory(getContext()) == null &&
				AppPreferences.getOrderSearchHistory(getContext()) == null) {
			searchHistoryPref.setEnabled(false);
		}

		// The cast expects the activity's application object to be this type; isEnabled on it
		// decides below whether the cost, module and delete entries stay.
		ApplicationSysMobile app = (ApplicationSysMobile) getActivity().getApplication();
		String selectedModule = AppPreferences.getModuleList(getActivity());
		String[] array_modules = getResources().getStringArray(R.array.array_modulos);

		// Atualizar Preferencias: modulo
		if (!app.isEnabled()) {
			// When the application is not enabled, the cost checkbox and the module and
			// delete-records entries of the access category are removed, so their listeners can no
			// longer fire on this screen.
			categoryGeneral.removePreference(costPref);
			((PreferenceCategory) findPreference(getString(R.string.key_categoria_acesso))).removePreference(modulesPref);
			((PreferenceCategory) findPreference(getString(R.string.key_categoria_acesso))).removePreference(deleteRecordsPref);
		}

		// Positions 1 and 2 of the module array choose which group is hidden. The module at
		// position 1 loses the cost checkbox and the seven order-related checkboxes, the module at
		// position 2 loses the receipt and finance checkboxes, and any other value keeps all of
		// them. onPreferenceChange applies the same grouping when the module changes.
		if (array_modules[1].equals(selectedModule)) {
			categoryGeneral.removePreference(costPref);
			categoryGeneral.removePreference(shareAskPref);
			categoryGeneral.removePreference(copyOrderAskPref);
			categoryGeneral.removePreference(receiveInputPref);
			categoryGeneral.removePreference(receiveAskPref);
			categoryGeneral.removePreference(printOrderAskPref);
			categoryGeneral.removePreference(printOrderAsk2Pref);
			categoryGeneral.removePreference(lastOrderDatePref);
		} else if (array_modules[2].equals(selectedModule)) {
			categoryGeneral.removePreference(sendReceiptPref);
			categoryGeneral.removePreference(firstInstallmentPref);
			categoryGeneral.removePreference(financePreviewPref);
		}

		// limite da consulta
		queryLimitPref.setSummary(AppPreferences.getQueryLimit(getActivity()) + " registros");

		// The summary shows the stored module string as it is.
		modulesPref.setSummary(AppPreferences.getModuleList(getActivity()));

		// The backup summary is only set when write permission is already granted. Without it, the
		// summary declared in the XML is left unchanged.
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
				PackageManager.PERMISSION_GRANTED) {
			// If the backup file already exists on external storage the summary uses the Salvo em
			// form, otherwise the Será salvo em form; a successful backup in showBackupDialog
			// switches it to the first form.
			File file = new File(Environment.getExternalStorageDirectory(), DatabaseHelper.BACKUP_DB_NAME);
			if (file.exists())
				backupPref.setSummary("Salvo em \"" + DatabaseHelper.BACKUP_DB_NAME + "\"");
			else
				backupPref.setSummary("Será salvo em \"" + DatabaseHelper.BACKUP_DB_NAME + "\"");
		}

		PackageManager packageManager = getActivity().getPackageManager();
		try {
			// The package info is read twice, once for the long version code through the compat
			// helper and once for versionName, giving a summary such as name (code). A
			// NameNotFoundException shows ? instead.
			long versionCode = PackageInfoHelper.getLongVersionCode(packageManager.getPackageInfo(getActivity().getPackageName(), 0));
			versionPref.setSummary(packageManager.getPackageInfo(
					getActivity().getPackageName(), 0).versionName + " (" + versionCode + ")");
		} catch (PackageManager.NameNotFoundException ignored) {
			versionPref.setSummary("?");
		}
	}

	/**
	 * Every path returns true, so each new value is stored; this method only adjusts summaries and
	 * other entries as a side effect.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Preferência: Limite de consultas
		if (preference == queryLimitPref) {
			// An empty value is shown as 50, e.g. empty text gives 50 registros and 120 gives 120
			// registros. Only the summary text is affected, not the stored value.
			queryLimitPref.setSummary((newValue.toString().isEmpty() ? "50" : newValue.toString()) + " registros");
		}
		// Preferência: Modulo
		else if (preference == modulesPref) {
			String[] array_modules = getResources().getStringArray(R.array.array_modulos);

			modulesPref.setSummary(newValue.toString());

			// Three outcomes: position 1 removes the eight order-related checkboxes and then falls
			// through to the adds after the inner if-else for the three finance checkboxes.
			// Position 2 adds the eight, removes the three and returns early. Any other value adds
			// all eleven.
			if (array_modules[1].equals(newValue.toString())) {
				categoryGeneral.removePreference(costPref);
				categoryGeneral.removePreference(shareAskPref);
				categoryGeneral.removePreference(copyOrderAskPref);
				categoryGeneral.removePreference(receiveInputPref);
				categoryGeneral.removePreference(receiveAskPref);
				categoryGeneral.removePreference(printOrderAskPref);
				categoryGeneral.removePreference(printOrderAsk2Pref);
				categoryGeneral.removePreference(lastOrderDatePref);
			} else {
				if (array_modules[2].equals(newValue.toString())) {
					categoryGeneral.addPreference(costPref);
					categoryGeneral.addPreference(shareAskPref);
					categoryGeneral.addPreference(copyOrderAskPref);
					categoryGeneral.addPreference(receiveInputPref);
					categoryGeneral.addPreference(receiveAskPref);
					categoryGeneral.addPreference(printOrderAskPref);
					categoryGeneral.addPreference(printOrderAsk2Pref);
					categoryGeneral.addPreference(lastOrderDatePref);

					categoryGeneral.removePreference(sendReceiptPref);
					categoryGeneral.removePreference(firstInstallmentPref);
					categoryGeneral.removePreference(financePreviewPref);

					// The early return skips the three adds after the inner if-else, which would
					// otherwise put back the finance checkboxes just removed.
					return true;
				} else {
					categoryGeneral.addPreference(costPref);
					categoryGeneral.addPreference(shareAskPref);
					categoryGeneral.addPreference(copyOrderAskPref);
					categoryGeneral.addPreference(receiveInputPref);
					categoryGeneral.addPreference(receiveAskPref);
					categoryGeneral.addPreference(printOrderAskPref);
					categoryGeneral.addPreference(printOrderAsk2Pref);
					categoryGeneral.addPreference(lastOrderDatePref);
				}
			}
			categoryGeneral.addPreference(sendReceiptPref);
			categoryGeneral.addPreference(firstInstallmentPref);
			categoryGeneral.addPreference(financePreviewPref);
		}
		// Preferência: Perguntar se deseja imprimir pedido desabilitada, desabilita a imprimir 2
		else if (preference == printOrderAskPref && newValue instanceof Boolean && !(Boolean) newValue) {
			// Reached only when the first print question changes to false; turning it back on
			// leaves the second question as it is.
			printOrderAsk2Pref.setChecked(false);
		}
		// Preferência: Receber entrada desabilitada, desabilita a perguntar se receber
		else if (preference == receiveInputPref && newValue instanceof Boolean && !(Boolean) newValue) {
			// Reached only when receiving the entry changes to false; turning it back on does not
			// re-check the question.
			receiveAskPref.setChecked(false);
		}
		return true;
	}

	/**
	 * Returns true on every path, so each click counts as handled.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Preferência: Excluir histórico de pesquisa
		if (preference == searchHistoryPref) {
			// Saving null to all three histories matches the null test in onCreatePreferences that
			// disables this entry.
			AppPreferences.saveClientHistory(getContext(), null);
			AppPreferences.saveProductHistory(getContext(), null);
			AppPreferences.savePedidoHistory(getContext(), null);
			searchHistoryPref.setEnabled(false);
			ContextUtils.showToast(getContext(), "Histórico excluído com sucesso!");
		}
		// Preferência: Excluir registros
		else if (preference == deleteRecordsPref) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setMessage(R.string.deseja_excluir_registros);
			// Nothing is deleted until the user confirms. The handler wipes payment forms,
			// observations, receivables, orders, clients and products in that order. An exception
			// from either DAO clear is reported through its service, and the remaining deletes
			// still run.
			alert.setPositiveButton(R.string.sim, (dialog, which) -> {
				new PaymentFormSync(getActivity()).deleteAll();
				ObservationService observationService = new ObservationService(getActivity());
				try {
					observationService.observationDao.clear();
				} catch (Exception e) {
					observationService.reportError("Erro ao deletar todas as observações!", e);
				}
				ReceivableService receivableService = new ReceivableService(getActivity());
				try {
					receivableService.receivableDao.clear();
				} catch (Exception e) {
					receivableService.reportError("Erro ao deletar todos os recebimentos!", e);
				}
				new ReceivableSync(getActivity()).deleteAll();
				new OrderService(getActivity()).deleteAllOrders();
				new ClientSync(getActivity()).deleteAll();
				new ProductService(getActivity()).deleteAll();

				((PreferenceCategory) findPreference(getString(R.string.key_categoria_acesso))).removePreference(deleteRecordsPref);

				// The entry was removed from the access category on the line above, so the wipe
				// cannot be started again from this screen.
				ContextUtils.showToast(getActivity(), R.string.registros_excluidos_sucesso);
			});
			alert.setNegativeButton(R.string.nao, null);
			// The old dialog is dismissed before the field points at the new one; otherwise it
			// would stay on screen with nothing left to dismiss it.
			if (dialog != null)
				dialog.dismiss();
			dialog = alert.create();
			dialog.show();
		}
		// Preferência: Ação de backup
		else if (preference == backupPref) {
			// When the activity's notifySyncing(false) returns true, the click ends here and no
			// permission check or backup dialog follows.
			if (((Preferencia) getActivity()).notifySyncing(false)) {
				return true;
			}

			// Without write permission, a rationale dialog comes first when the system asks for
			// one, and otherwise the request is made directly. Both paths use request code 48, and
			// onRequestPermissionsResult opens showBackupDialog once the permission is granted.
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
					PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setTitle("Permissão");
					alert.setMessage("É necessário a permissão para acessar os arquivos e realizar o backup.");
					alert.setPositiveButton(R.string.ok, (dialog, which) ->
							ActivityCompat.requestPermissions(getActivity(), permissions, 48));
					alert.setNegativeButton(R.string.cancelar, null);
					if (dialog != null)
						dialog.dismiss();
					dialog = alert.create();
					dialog.show();
				} else {
					ActivityCompat.requestPermissions(getActivity(),
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 48);
				}
			} else
				showBackupDialog();
		}
		return true;
	}

	/**
	 * Item positions map onto the switch: 0 creates a backup and 1 picks a file to restore. It is
	 * reached from onPreferenceClick when permission is already granted, or from
	 * onRequestPermissionsResult after the grant.
	 */
	public final void showBackupDialog() {
		// Array de items
		String[] items = new String[]{"Criar", "Restaurar"};
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(R.string.selecione);
		alert.setItems(items, (dialog, which) -> {
			switch (which) {
				case 0:
					try {
						DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
						File file = databaseHelper.backupDatabase();

						// A null file means backupDatabase produced nothing, so no toast, summary
						// change or share prompt follows.
						if (file != null) {
							ContextUtils.showToast(getActivity(), "Backup realizado com sucesso!");

							backupPref.setSummary("Salvo em \"" + DatabaseHelper.BACKUP_DB_NAME + "\"");

							AlertDialog.Builder alertSend = new AlertDialog.Builder(getActivity());
							alertSend.setMessage("Deseja compartilhar o backup com a Exemplo Sistemas?");
							// Not cancelable, so the share prompt only closes through its yes or
							// no button.
							alertSend.setCancelable(false);
							alertSend.setPositiveButton(R.string.sim, (dialog_send, which_send) -> {
								// An empty company name or collaborator title becomes ?, so the
								// mail body always names both; e.g. with nothing known the text
								// reads company ?, user ? and version ?.
								String company = AppPreferences.getCompanyName(getActivity()).isEmpty() ? "?" :
										AppPreferences.getCompanyName(getActivity());
								PageInfo collaborator = AppPreferences.getCollaborator(getActivity());
								String username = collaborator.title.isEmpty() ? "?" : collaborator.title;
								// The authority is the package name plus .provider and must match
								// a FileProvider declared for the app, or getUriForFile cannot
								// build the URI.
								Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", file);
								String version = "?";

								try {
									PackageManager packageManager = getActivity().getPackageManager();
									long versionCode = PackageInfoHelper.getLongVersionCode(packageManager.getPackageInfo(getActivity().getPackageName(), 0));
									version = packageManager.getPackageInfo(getActivity().getPackageName(), 0).versionName +
											" (" + versionCode + ")";
								} catch (PackageManager.NameNotFoundException ignored) {
								}

								final String text = "Backup do SysMobile da empresa " + company + " realizado pelo usuário " + username + "\n\n" +
										"Versão do aplicativo: " + version;

								// The message/rfc822 type asks for apps that handle mail. The
								// three recipients go in EXTRA_EMAIL, the summary text in
								// EXTRA_TEXT and the backup file in EXTRA_STREAM.
								Intent emailIntent = new Intent(Intent.ACTION_SEND);
								emailIntent.setType("message/rfc822");
								emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"suporte1@empresa.example", "suporte2@empresa.example",
										"suporte3@empresa.example"});
								emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Backup do SysMobile");
								emailIntent.putExtra(Intent.EXTRA_TEXT, text);
								emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

								Intent chooser = Intent.createChooser(emailIntent, "Enviar backup para a Exemplo Sistemas");

								// The chooser is started only when some activity resolves the send
								// intent; otherwise nothing happens and no message is shown.
								if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
									startActivity(chooser);
								}
							});
							alertSend.setNegativeButton(R.string.nao, null);
							// The field is written as this.dialog because the outer lambda's
							// parameter named dialog shadows it inside this handler.
							if (this.dialog != null)
								this.dialog.dismiss();
							this.dialog = alertSend.create();
							this.dialog.show();
						}
					} catch (FileNotFoundException e) {
						// A FileNotFoundException whose message mentions a missing file or
						// directory is shown as database not found. Any other message, or any
						// other exception, is shown as a toast as it is.
						if (e.getMessage().contains("No such file or directory"))
							ContextUtils.showToast(getActivity(), "Banco de dados não encontrado!");
						else
							ContextUtils.showToast(getActivity(), e.getMessage());
					} catch (Exception e) {
						ContextUtils.showToast(getActivity(), e.getMessage());
					}
					break;
				case 1:
					// Any openable file can be picked. Request code 49 routes the result to
					// onActivityResult, which checks the chosen name before restoring.
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("*/*");
					startActivityForResult(Intent.createChooser(intent, "Encontrar backup"), 49);
					break;
			}
		});
		// The selection dialog replaces the shared one just as the other dialogs do.
		if (dialog != null)
			dialog.dismiss();
		dialog = alert.create();
		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 49 with RESULT_OK and a non-null URI is handled; cancelled picks and other
		// request codes are ignored.
		if (requestCode == 49 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			final Uri uri = data.getData();
			String path = uri.getPath();
			Log.d("Backup", path);
			// The display name from DocumentFile replaces the logged path for the check. A name
			// with the expected suffix passes, while one like notes.txt shows the
			// incompatible-file toast.
			path = DocumentFile.fromSingleUri(getActivity(), uri).getName();
			if (path != null && path.endsWith("sysmobile.db")) {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle("Restaurar backup?");
				alert.setMessage("Os dados atuais serão substituídos pelos do backup.");
				// Restore runs only after confirmation because current data is replaced. The
				// boolean from restoreDatabase chooses the success or failure toast, and
				// exceptions are shown the same way as in backup creation.
				alert.setPositiveButton(R.string.sim, (dialog_send, which_send) -> {
					try {
						DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
						if (databaseHelper.restoreDatabase(getActivity(), uri))
							ContextUtils.showToast(getActivity(), "Backup restaurado com sucesso!");
						else
							ContextUtils.showToast(getActivity(), "Backup não restaurado!");
					} catch (FileNotFoundException e) {
						if (e.getMessage().contains("No such file or directory"))
							ContextUtils.showToast(getActivity(), "Backup não encontrado!");
						else
							ContextUtils.showToast(getActivity(), e.getMessage());
					} catch (Exception e) {
						ContextUtils.showToast(getActivity(), e.getMessage());
					}
				});
				alert.setNegativeButton(R.string.nao, null);
				if (dialog != null)
					dialog.dismiss();
				dialog = alert.create();
				dialog.show();
			} else {
				ContextUtils.showToast(getActivity(), "Arquivo incompatível!");
			}
		}
	}

	@Override
	public void onDestroy() {
		// Dismisses the tracked dialog before the fragment is destroyed, so it is not left showing
		// after the fragment is gone.
		if (dialog != null)
			dialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Only request code 48 is handled. The loop finds write storage among the returned
		// permissions and opens showBackupDialog if the grant result at the same index is granted;
		// an empty permissions array does nothing.
		switch (requestCode) {
			case 48:
				for (int i = 0; i < permissions.length; i++) {
					String permission = permissions[i];

					if (permission.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
							showBackupDialog();
						}
					}
				}
				break;
		}
	}
}
