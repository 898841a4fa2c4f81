/*
 * Crash-report screen opened after an uncaught exception, where the user chooses to send a log or
 * quit. Sending needs the external-storage write permission, either already granted or requested
 * with code 51 and handled in onRequestPermissionsResult. sendLog writes a header (company,
 * collaborator, device, app version) and the logcat dump to SysMobile/log.txt on external storage,
 * then offers it to an email app through a FileProvider URI. Quitting, by button or back key,
 * kills the process.
 */
package com.brivono.sysmobile.view.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.text.TextFormat;
import app.data.dao.AppPreferences;
import app.cache.model.PageInfo;
import app.activity.ConnectActivity;
import app.util.ContextUtils;
import app.compat.PackageInfoHelper;

import com.brivono.sysmobile.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class EnviaLog extends ConnectActivity
{
	public AlertDialog dialog;

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		// Must run before setContentView, which is why it sits between super.onCreate and the
		// layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setFinishOnTouchOutside(false);

		setContentView(R.layout.envia_log);

		findViewById(R.id.button_sim).setOnClickListener(view ->
		{
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				// When a rationale is due, the dialog explains first and only its OK button makes
				// the request; any earlier dialog is dismissed so just one shows.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
					String[] perms = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Permissão");
					builder.setMessage("É necessário a permissão para acessar os arquivos e criar o log.");
					builder.setPositiveButton(R.string.ok, (dialogInterface, which) -> ActivityCompat.requestPermissions(this, perms, 51));
					builder.setNegativeButton(R.string.cancelar, null);

					if (dialog != null)
						dialog.dismiss();

					dialog = builder.create();
					dialog.show();
				}
				else
					ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 51);
			}
			else
			{
				sendLog();
			}
		});

		// Declining ends the app: the task goes to the background and the process is killed.
		findViewById(R.id.button_nao).setOnClickListener((view) ->
		{
			moveTaskToBack(true);
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		});
	}

	public final void sendLog()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Prefixes the manufacturer unless the model already starts with it; for example,
		// manufacturer "Foo" with model "X2" gives "Foo X2", while model "Foo X2" stays unchanged.
		if (!model.startsWith(manufacturer))
			model = manufacturer + " " + model;

		String appFolder = Environment.getExternalStorageDirectory() + "/SysMobile/";
		String logFileName = appFolder + "log.txt";

		File file = null;

		if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			file = new File(logFileName);
			file.getParentFile().mkdirs();

			FileWriter writer = null;
			InputStreamReader reader = null;

			try
			{
				// -d dumps the current log and exits, so the read loop below reaches end of
				// stream; API 15 and older keep only a few tags, later versions take the whole
				// log.
				String cmd = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) ? "logcat -d -v time MyApp:v dalvikvm:v System.err:v *:s" : "logcat -d -v time";
				Process process = Runtime.getRuntime().exec(cmd);
				reader = new InputStreamReader(process.getInputStream());

				long versionCode = PackageInfoHelper.getLongVersionCode(getPackageManager().getPackageInfo(
						getPackageName(), 0));
				String versionName = getPackageManager().getPackageInfo(
						getPackageName(), 0).versionName;

				writer = new FileWriter(file);
				writer.write(getString(R.string.app_name));
				writer.write("\nEmpresa: " + AppPreferences.getCompanyName(this));
				writer.write("\nCNPJ: " + AppPreferences.getCnpj(this));
				writer.write("\nColaborador: " + AppPreferences.getCollaborator(this).title);
				writer.write("\nAndroid version: " + Build.VERSION.SDK_INT);
				writer.write("\nDevice: " + model);
				writer.write("\nApp version: " + versionName + " (" + versionCode + ")" + "\n\n");

				// Copies the output in chunks of up to 10000 characters until read returns -1.
				char[] buffer = new char[10000];
				do
				{
					int n = reader.read(buffer, 0, buffer.length);
					if (n == -1)
						break;
					writer.write(buffer, 0, n);
				} while (true);

				reader.close();
				writer.close();

			}
			catch (IOException | PackageManager.NameNotFoundException e)
			{
				// A null file signals failure, so the check below shows the error toast instead of
				// sharing.
				file = null;
			}

			// Closes again on the error path, where the closes inside the try were skipped; errors
			// from close are ignored.
			if (writer != null)
			{
				try
				{
					writer.close();
				}
				catch (IOException e)
				{
				}
			}

			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		// Also reached when the permission was not granted, since file is only set inside that
		// branch.
		if (file == null)
		{
			ContextUtils.showToast(this, "Erro ao criar o log, por favor, reinicie o aplicativo.");
			return;
		}

		// Exposes the file to the receiving app as a content URI whose authority is the package
		// name plus ".provider".
		Uri path = FileProvider.getUriForFile(this, this.getPackageName() + ".provider", file);

		PageInfo collaborator = AppPreferences.getCollaborator(this);
		// An empty collaborator or company name shows as "?" in the message body.
		String colaborador = collaborator.title.isEmpty() ? "?" : collaborator.title;

		String company = AppPreferences.getCompanyName(this);
		String empresa = company.isEmpty() ? "?" : company;

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "suporte@acme.example"});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Arquivo de log SysMobile");
		emailIntent.putExtra(Intent.EXTRA_STREAM, path);
		emailIntent.putExtra(Intent.EXTRA_TEXT, TextFormat.concatFour("Arquivo de log anexado de ", colaborador, " da empresa ", empresa) + ".");

		Intent chooser = Intent.createChooser(emailIntent, "Enviar log para a Acme");
		// The chooser starts only if some activity can handle the send intent; otherwise nothing
		// happens and no message is shown.
		if (emailIntent.resolveActivity(getPackageManager()) != null)
			startActivity(chooser);
	}

	@Override
	public void onBackPressed()
	{
		moveTaskToBack(true);
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(1);
	}

	/**
	 * Dismisses the rationale dialog so it does not stay attached to a destroyed window.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (dialog != null)
			dialog.dismiss();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode)
		{
			case 51:
				// Checks each returned permission and sends the log when the write permission was
				// granted.
				for (int i = 0; i < permissions.length; i++)
				{
					String perm = permissions[i];
					if (perm.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
					{
						sendLog();
					}
				}
				break;
		}
	}
}
