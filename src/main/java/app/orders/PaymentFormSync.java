/*
 * Syncs payment methods from the sales server into the local payment store. The list comes from
 * the JSON cached in preferences, or from the server when that cache is empty or replace is set.
 * Each item is then inserted, or updated when its code already exists unless replacing, and
 * removed from the list once handled. The finally block saves whatever is left, so a cancelled run
 * resumes from the cache on the next non-replace call.
 */
package app.orders;

import android.app.Activity;
import android.content.Context;

import app.data.dao.AppPreferences;
import app.data.dao.PagamentoListType;
import app.data.dao.PaymentMethodDao;
import app.model.PaymentMethod;
import app.sales.ColaboradorException;
import app.sales.DatabaseConnection;
import app.sales.ResultCursor;
import app.sales.SalesClient;
import app.exception.SyncException;

import com.google.gson.Gson;
import com.brivono.sysmobile.R;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public final class PaymentFormSync extends DataSync
{
	public PaymentMethodDao paymentFormStore;
	
	public PaymentFormSync(Context context)
	{
		super(context);
		paymentFormStore = new PaymentMethodDao(context);
	}
	
	public void syncPaymentForms(boolean replace) throws ColaboradorException, SyncException
	{
		SalesClient client;
		ResultCursor cursor;
		List<PaymentMethod> payments;
		List<PaymentMethod> others = null;
		
		// From here on, errors from this object go to the log file, not toasts.
		showOnUi = false;
		
		if(progressListener != null)
		{
			progressListener.notifyProgress("Pesquisando as formas de pagamento");
		}
		
		Gson gson = new Gson();
		String paymentFormsJson = context.getSharedPreferences(context.
			getString(R.string.persistencia_manual), Activity.MODE_PRIVATE)
			.getString(context.getString(R.string.key_pagamentos), "");
		
		// A missing key yields an empty string, which Gson parses to null, so a server fetch
		// follows.
		payments = gson.fromJson(paymentFormsJson, new PagamentoListType().getType());
		
		if(payments == null || payments.isEmpty() || replace)
		{
			DatabaseConnection connection = AppPreferences.getConnectionConfig(context);
			
			try
			{
				client = new SalesClient(connection);
				cursor = client.getFormaPgto("");
				
				if (cursor != null)
				{
					PaymentMethod paymentMethod;
					payments = new ArrayList<>();
					
					while (cursor.next())
					{
						if(isCancelled())
						{
							// Cancelling here returns before the save at the end, so the partly
							// fetched list is dropped; the finally below still clears the session.
							return;
						}
						
						paymentMethod = new PaymentMethod(cursor.column("CODIGO").asInt(),
							cursor.column("NOME").asString(), cursor.column("PRECO").asInt());
						payments.add(paymentMethod);
					}
				}
			}
			finally
			{
				connection.session = null;
			}
		}
		
		// Null only when there was no cache and the server returned no cursor.
		if (payments == null)
			return;
		
		try
		{
			// The loop walks this copy because items are removed from payments inside it; removing
			// from the list being iterated would throw.
			others = new ArrayList<>(payments);
			
			if (replace)
				deleteAll();
			
			String current;
			
			for (PaymentMethod item : others)
			{
				// Cancelling here still saves the unprocessed items. Example: with 3 methods and a
				// cancel after the first, the 2 remaining are saved and the next call resumes with
				// them.
				if(isCancelled())
				{
					return;
				}
				
				current = null;
				// In replace mode the table was emptied, so every item is inserted.
				current = replace ? "Inserindo" + " a forma de pagamento do código "
					+ item.code : current;
				
				if (!replace)
				{
					// Looked up without installment details, only to test whether the code exists.
					PaymentMethod found = findPaymentForm(item.code, false);
					
					if (found != null)
					{
						current = "Atualizando" + " a forma de pagamento do código "
							+ item.code;
						showProgress(current);
						
						try
						{
							paymentFormStore.update(item);
						}
						catch (Exception e)
						{
							reportError("Erro ao alterar a forma de pagamento!", e);
						}
						
						// Removed even if the update failed, so a failed item is not retried from
						// the cache.
						payments.remove(item);
						continue;
					}
					
					current = "Inserindo" + " a forma de pagamento do código " + item.code;
				}
				
				showProgress(current);
				
				try
				{
					paymentFormStore.insert(item);
				}
				catch (Exception e)
				{
					reportError("Erro ao adicionar a forma de pagamento!", e);
				}
				
				payments.remove(item);
			}
		}
		finally
		{
			// Guarda as formas de pagamento que ainda não foram processadas.
			AppPreferences.savePayments(context, (ArrayList<PaymentMethod>) payments);
		}
	}
	
	
//	LOOKUPS AND SEARCHES
	public boolean hasPaymentForms()
	{
		int count = 0;
		
		try
		{
			// A failed count leaves 0, so an error reads as "no payment methods".
			count = paymentFormStore.count();
		}
		catch (Exception e)
		{
			reportError("Erro ao recuperar a quantidade total das formas de pagamento!", e);
		}
		
		return count > 0;
	}
	
	public void deleteAll()
	{
		try
		{
			paymentFormStore.execute("DELETE FROM formas_pagamento");
		}
		catch (Exception e)
		{
			reportError("Erro ao deletar todas as formas de pagamento!", e);
		}
	}
	
	public PaymentMethod findPaymentForm(int code, boolean installments)
	{
		PaymentMethod paymentForm = null;
		
		try
		{
			// This flag stays set on the shared store and affects later get calls too.
			paymentFormStore.setWithDetails(installments);
			paymentForm = paymentFormStore.get(code);
		}
		catch (Exception e)
		{
			reportError("Erro ao recuperar a forma de pagamento por código!", e);
		}
		
		return paymentForm;
	}
}
