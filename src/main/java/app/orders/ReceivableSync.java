/*
 * Imports a client's open installments from the sales server into the local receivable and
 * installment tables, and deletes, lists and prints them. A receivable row and its installments
 * share the same code, which is how the delete methods find the installments of a receivable.
 * Errors are mostly passed to reportError from DataSync rather than thrown, but importDebts and
 * printReceivables let some exceptions through.
 */
package app.orders;

import android.content.Context;

import app.data.dao.AppPreferences;
import app.data.dao.InstallmentDao;
import app.data.dao.ReceivableDao;
import app.pedido.model.ReceiptPrinter2;
import app.model.Client;
import app.model.Debito;
import app.model.Installment;
import app.sales.ColaboradorException;
import app.sales.DatabaseConnection;
import app.sales.ResultCursor;
import app.sales.SalesClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public final class ReceivableSync extends DataSync
{
	public ReceivableDao receivableStore;
	public InstallmentDao installmentStore;
	
	public ReceivableSync(Context context)
	{
		super(context);
		this.receivableStore = new ReceivableDao(context);
		this.installmentStore = new InstallmentDao(context);
	}
	
	public boolean importDebts(DatabaseConnection connection, Client client, String months)
		throws ColaboradorException
	{
		SalesClient salesClient;
		ResultCursor cursor;
		
		// Each row of the server cursor is one installment, and rows that share CODIGO belong to
		// one receivable.
		showOnUi = false;
		salesClient = new SalesClient(connection);
		cursor = salesClient.getDebitos("", client.code, months);
		
		List<Integer> installmentCodes = new ArrayList<>();
		List<Installment> installments = new ArrayList<>();
		
		if (cursor != null)
		{
			int code, number;
			double value, balance;
			String month;
			Date dueDate;
			Installment installment;
			
			while (cursor.next())
			{
				code = cursor.column("CODIGO").asInt();
				number = cursor.column("PARCELA").asInt();
				value = cursor.column("VALOR").asDouble();
				balance = cursor.column("SALDO").asDouble();
				month = cursor.column("VENCIMENTO").asString();
				dueDate = null;
				
				try
				{
					// VENCIMENTO is cut by position: characters 0-3 are the year, 5-6 the month
					// and 8 onward the day. The month is lowered by one because GregorianCalendar
					// counts months from 0. Any parse failure leaves the due date null instead of
					// dropping the row.
					int year = Integer.parseInt(month.substring(0, 4));
					int monthValue = Integer.parseInt(month.substring(5, 7)) - 1;
					int day = Integer.parseInt(month.substring(8));
					GregorianCalendar calendar = new GregorianCalendar(year, monthValue, day);
					dueDate = calendar.getTime();
				}
				catch (Exception ignored)
				{
				}
				
				// Forma de pagamento deixada como "BOLETO".
				installment = new Installment(code, number, value, balance, dueDate,
					"BOLETO", ' ');
				installments.add(installment);
			}
			
			// Collects the distinct codes in first-seen order. For rows with codes 7, 7 and 9,
			// this yields two receivables and three installments.
			for (Installment insta : installments)
			{
				if (!installmentCodes.contains(insta.getCode()))
					installmentCodes.add(insta.getCode());
			}
		}
		
		if (installments.isEmpty())
			return false;
		
		showProgress("Inserindo a conta do cliente " + client.code);
		
		// Receivables are inserted before their installments. A failed receivable insert
		// propagates to the caller, while a failed installment insert is reported and the loop
		// moves on.
		for (int installmentCode : installmentCodes)
		{
			Debito account = new Debito(installmentCode, client, null, ' ');
			receivableStore.insert(account);
		}
		
		for (Installment installment : installments)
		{
			try
			{
				installmentStore.insert(installment);
			}
			catch (Exception e)
			{
				reportError("Erro ao adicionar a parcela!", e);
			}
		}
		
		return true;
	}
	
	public void deleteReceivable(int code)
	{
		try
		{
			// If removing the receivable fails, its installments are left in place.
			receivableStore.removeAt(code);
		}
		catch (Exception e)
		{
			reportError("Erro ao deletar a conta a receber!", e);
			return;
		}
		
		try
		{
			installmentStore.removeAt(code);
		}
		catch (Exception e)
		{
			reportError("Erro ao deletar as parcelas com o mesmo código!", e);
		}
	}
	
	public void deleteAll()
	{
		try
		{
			// Both tables are cleared in one try, so a failure on the first leaves the second
			// untouched.
			receivableStore.execute("DELETE FROM contas_receber");
			installmentStore.executeSql("DELETE FROM parcelas_contas_receber");
		}
		catch (Exception e)
		{
			reportError("Erro ao deletar as contas a receber!", e);
		}
	}
	
	public void deleteByClient(Client client)
	{
		List<Debito> debts = null;
		
		try
		{
			debts = receivableStore.findByClient(client);
		}
		catch (Exception e)
		{
			reportError("Erro ao recuperar todas as contas a receber por cliente!", e);
		}
		
		if (debts != null && !debts.isEmpty())
		{
			for (Debito debt : debts)
			{
				int code = debt.id;
				
				try
				{
					// Installments are removed here, and deleteReceivable then removes the
					// receivable and runs the same installment removal again for that code.
					installmentStore.removeAt(code);
				}
				catch (Exception e)
				{
					reportError("Erro ao deletar as parcelas com o mesmo código!", e);
				}
				
				deleteReceivable(debt.id);
			}
		}
	}
	
	public void printReceivables(ReceiptPrinter2 printer, List<Debito> debts)
		throws IOException
	{
		showOnUi = false;
		
		try
		{
			ReceivableService service = new ReceivableService(context);
			service.showOnUi = false;
			List<Installment> instalments = new ArrayList<Installment>();
			
			// Paid installments are left out of the printout. debts must not be empty, because the
			// client is taken from the first entry. The printer is closed even when printing
			// throws.
			for(Debito debt : debts)
			{
				for(Installment installment : debt.installments) {
					if(installment.paid) {
						continue;
					}
					
					instalments.add(installment);
				}
			}
			
			printer.printInstallments(instalments, debts.get(0).client,
				AppPreferences.getCompanyName(context), AppPreferences.getCnpj(context),
				AppPreferences.getCollaborator(context).title);
		}
		finally
		{
			printer.close();
		}
	}
	
//	LOOKUPS AND SEARCHES
	public List<Debito> listByClient(Client client)
	{
		List<Debito> debts = null;
		
		try
		{
			debts = receivableStore.findByClient(client);
		}
		catch (Exception e)
		{
			reportError("Erro ao recuperar todas as contas a receber por cliente!", e);
		}
		
		return debts;
	}
	
	public Installment findInstallment(int code, int number)
	{
		Installment installment = null;
		
		try
		{
			installment = installmentStore.findByCodeAndNumber(code, number);
		}
		catch (Exception e)
		{
			reportError("Erro ao recuperar a parcela por código externo e parcela!", e);
		}
		
		return installment;
	}
}
