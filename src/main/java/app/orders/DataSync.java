/*
 * Loads the seller list and the company settings from the sales server and keeps them on the
 * device. It also gives subclasses shared helpers for progress, cancellation and error reporting.
 * loadItems fills pages from the seller cursor and then calls loadSettings. loadSettings writes
 * the company values to the manual preferences and stores the last order code. The two share the
 * connection field: loadItems sets it, loadSettings reuses it if set, and both clear its session
 * when they finish, so the next load reads a fresh config.
 */
package app.orders;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import app.task.Task;
import app.cache.model.PageInfo;
import app.cache.store.StatusListener;
import app.data.dao.AppPreferences;
import app.exception.SyncException;
import app.sales.ColaboradorException;
import app.sales.DatabaseConnection;
import app.sales.ResultCursor;
import app.sales.ResultValue;
import app.sales.SalesClient;
import app.util.ContextUtils;

import com.brivono.sysmobile.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class DataSync implements Serializable
{
	/**
	 * Non-null only during a load; loadSettings always resets it to null in its finally block.
	 */
	public DatabaseConnection connection;
	public StatusListener progressListener;
	public Task task;
	/**
	 * Stays null, or keeps the previous list, when the server returns no cursor; each successful
	 * loadItems replaces it with a new list.
	 */
	public List<PageInfo> pages;
	public Context context;
	/**
	 * Chooses how reportError reports: true shows a toast, false writes the stack trace to a file.
	 */
	public boolean showOnUi;
	
	public DataSync(Context context)
	{
		this.context = context;
		showOnUi = true;
	}
	
	public void loadItems() throws ColaboradorException, SyncException
	{
		connection = AppPreferences.getConnectionConfig(context);
		
		try
		{
			SalesClient client = new SalesClient(connection);
			ResultCursor cursor = client.getVendedores("");
			
			// A null cursor skips the list but still goes on to loadSettings.
			if(cursor != null)
			{
				pages = new ArrayList<>();
				
				while( cursor.next() )
				{
					pages.add(new PageInfo(cursor.column("CODIGO").asInt(), ContextUtils.format(cursor.column("NOME").asString())));
				}
			}
		}
		catch (Exception e)
		{
			// On failure the session is dropped before the rethrow, and loadSettings is not
			// reached.
			connection.session = null;
			throw e;
		}
		
		loadSettings();
	}
	
	public void loadSettings() throws ColaboradorException, SyncException
	{
		if(connection == null)
		{
			connection = AppPreferences.getConnectionConfig(context);
		}
		
		try
		{
			SalesClient client = new SalesClient(connection);
			ResultCursor cursor = client.getEmpresa("");
			cursor.next();
			String razao = cursor.column("EMP").asString();
			String cnpj = cursor.column("CNPJ").asString();
			String validarEstoque = cursor.column("VALIDAR_ESTOQUE").asString();
			
			// Tipo 8 é lido como decimal e tipo 6 como inteiro.
			ResultValue jurosValue = cursor.column("JUROS");
			double juros;
			
			// Any other column type leaves the rate at 0.
			if(jurosValue.type == 8)
				juros = jurosValue.asDouble();
			else if(jurosValue.type == 6)
				juros = jurosValue.asInt();
			else
				juros = 0d;
			
			ResultValue descontoValue = cursor.column("DESCONTO_MAXIMO");
			double desconto;
			
			// Same type handling as the interest rate; any other type gives a maximum discount of
			// 0.
			if(descontoValue.type == 8)
				desconto = descontoValue.asDouble();
			else if(descontoValue.type == 6)
				desconto = descontoValue.asInt();
			else
				desconto = 0d;
			
			// Preenche os dados da empresa.
			context.getSharedPreferences(context.getString(R.string.persistencia_manual),
				Activity.MODE_PRIVATE).edit().putString(context.getString(R.string.
				key_razao), razao).apply();
			context.getSharedPreferences(context.getString(R.string.persistencia_manual),
				Activity.MODE_PRIVATE).edit().putString(context.getString(R.string.
				key_cnpj), cnpj).apply();
			context.getSharedPreferences(context.getString(R.string.persistencia_manual),
				Activity.MODE_PRIVATE).edit().putFloat(context.getString(R.string.
				key_juros), (float)juros).apply();
			context.getSharedPreferences(context.getString(R.string.persistencia_manual),
				Activity.MODE_PRIVATE).edit().putFloat(context.getString(R.string.
				key_desconto), (float)desconto).apply();
			// Stored as true only for exactly "S"; null, "s" or "N" all give false.
			context.getSharedPreferences(context.getString(R.string.persistencia_manual),
				Activity.MODE_PRIVATE).edit().putBoolean(context.getString(R.string.
				key_validar_estoque), validarEstoque != null && validarEstoque.equals("S")).
				apply();
			
			// The last order code is fetched only when a collaborator with a positive page number
			// is saved.
			int collaborator = AppPreferences.getCollaborator(context).pageNumber;
			
			if(collaborator > 0)
			{
				int lastOrder = client.getCodigoPedido(collaborator);
				AppPreferences.setLastOrderId(context, lastOrder);
			}
		}
		finally
		{
			// Runs on success and on error, so a failed load never leaves a stale session or
			// connection behind.
			connection.session = null;
			connection = null;
		}
	}
	
	public boolean isCancelled()
	{
		// With no listener attached, work can never be cancelled.
		return progressListener != null && progressListener.isCancelled();
	}
	
	public void showProgress(String progress)
	{
		if(progressListener != null)
		{
			progressListener.notifyProgress(progress);
		}
	}
	
	public void reportError(String message, final Exception exception)
	{
		if(showOnUi)
		{
			ContextUtils.showToast(context, message);
		}
		else
		{
			// The file is written on a background thread so the caller is not blocked by disk I/O.
			new Thread(() ->
			{
				// Salvar o erro em uma pasta raíz.
				File file = new File(Environment.getExternalStorageDirectory(), "LogSysMobile");
				
				// FileWriter without append truncates the file, so it holds only the latest stack
				// trace; write errors are dropped.
				try (FileWriter fw = new FileWriter(file))
				{
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw, false);
					exception.printStackTrace(pw);
					pw.flush();
					sw.flush();
					fw.write(sw.toString());
				}
				catch (IOException ignored)
				{
				}
			}).start();
		}
	}
}
