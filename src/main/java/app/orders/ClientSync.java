/*
 * Keeps the local client table in step with the sales server and serves client lookups to the app.
 * Writes go through clientStore, and the lookup methods cast it to ClientDao. Each public method
 * catches its own exceptions and hands them to reportError from DataSync, returning null, zero or
 * nothing instead of throwing. Server rows come in through readClients as Client objects with
 * observations attached. markClientsWithDebts then flags the clients that have stored receivables,
 * and buildFilter turns a city and neighborhood selection into an SQL fragment.
 */
package app.orders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DatabaseUtils;

import app.cache.model.TagGroups;
import app.cache.store.Repository;
import app.data.dao.AppPreferences;
import app.data.dao.ClientDao;
import app.exception.SyncException;
import app.model.Address;
import app.model.Client;
import app.model.Observation;
import app.model.Receivable;
import app.sales.ColaboradorException;
import app.sales.DatabaseConnection;
import app.sales.ResultCursor;
import app.sales.SalesClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public final class ClientSync extends DataSync
{
	/**
	 * The lookup methods cast this to ClientDao, so assigning another Repository type makes them
	 * fail with ClassCastException, which they report.
	 */
	public Repository<Client> clientStore;
	
	public ClientSync(Context context)
	{
		super(context);
		clientStore = new ClientDao(context);
	}
	
	@SuppressLint("DefaultLocale")
	@SuppressWarnings({"ThrowableResultOfMethodCallIgnored"})
	public final void saveClient(Client client)
	{
		String message = "Erro ao adicionar o cliente!";
		Exception exception;
		
		try
		{
			// The observation is saved before the client, so it stays stored even if the client
			// insert fails. An existing observation with the same code decides between update and
			// add.
			Observation added = client.observation;
			
			if(added != null)
			{
				ObservationService service = new ObservationService(context);
				Observation old = service.getObservation(added.code);
				
				if(old == null)
				{
					service.addObservation(added);
				}
				else
				{
					service.updateObservation(added);
				}
			}
			
			// Names and address parts are stored upper case, but the zip is copied as is. A null
			// client or a null field throws NullPointerException, which is reported with the
			// null-client message.
			client.nickname = client.nickname.toUpperCase();
			client.name = client.name.toUpperCase();
			client.address = new Address(client.address.street.toUpperCase(),
				client.address.number.toUpperCase(),
				client.address.neighborhood.toUpperCase(),
				client.address.city.toUpperCase(),
				client.address.state.toUpperCase(),
				client.address.reference.toUpperCase(),
				client.address.zip);
			clientStore.insert(client);
			return;
		}
		catch (NullPointerException e)
		{
			exception = new NullPointerException("Cliente é nulo!");
			message = "Cliente nulo, no pode ser adicionado!";
		}
		catch (Exception e)
		{
			exception = e;
		}
		
		reportError(message, exception);
	}
	
	public void updateClient(Client client)
	{
		String message = "Erro ao alterar o cliente!";
		Exception exception;
		
		try
		{
			// Unlike saveClient, this passes the observation to updateObservation without first
			// checking whether it exists.
			clientStore.update(client);
			
			Observation observation = client.observation;
			
			if(observation != null)
			{
				new ObservationService(context).updateObservation(observation);
			}
			
			return;
		}
		catch (NullPointerException e)
		{
			exception = new NullPointerException("Cliente é nulo!");
			message = "Cliente nulo, não pode ser alterado!";
		}
		catch (Exception e)
		{
			exception = e;
		}
		
		reportError(message, exception);
	}
	
	@SuppressWarnings("unused")
	public void fetchClient(Client client) throws SyncException
	{
		if(client == null)
			return;
		
		// Fetches the client's last order date from the server, pads it with formatDate and saves
		// it through updateClient. Any failure is swallowed after clearing the connection's
		// session.
		DatabaseConnection connection = AppPreferences.getConnectionConfig(context);
		
		try
		{
			SalesClient salesClient = new SalesClient(connection);
			String lastPurchase = salesClient.getDataUltimoPedido(client.code);
			client.lastPurchase = formatDate(lastPurchase);
			updateClient(client);
		}
		catch (Exception e)
		{
			connection.session = null;
		}
	}
	
	public void deleteAll()
	{
		try
		{
			clientStore.clear();
		}
		catch (Exception e)
		{
			reportError("Erro ao deletar os clientes!", e);
		}
	}
	
	
//	LOOKUPS AND SEARCHES
	public int countClients()
	{
		int count = 0;
		// showOnUi is switched off before counting and is not restored here, so it also affects
		// later reports from this instance.
		showOnUi = false;
		
		try
		{
			ClientDao dao = (ClientDao)clientStore;
			count = dao.count();
		}
		catch (Exception e)
		{
			reportError("Erro ao recuperar a quantidade total dos clientes!", e);
		}
		
		return count;
	}
	
	public final Client findClient(int code, boolean financialPreview)
	{
		Client client = null;
		
		try
		{
			ClientDao dao = (ClientDao)clientStore;
			// eagerLoad stays set on the dao after this call, so it also applies to later reads
			// until it is set again.
			dao.eagerLoad = financialPreview;
			client = clientStore.get(code);
		}
		catch (Exception e)
		{
			reportError("Erro ao recuperar o cliente pelo código!", e);
		}
		
		return client;
	}
	
	public Client findClientByReceipt(Receivable receivable)
	{
		Client client = null;
		
		try
		{
			ClientDao dao = (ClientDao)clientStore;
			client = dao.findByReceipt(receivable);
		}
		catch (Exception e)
		{
			reportError("Erro ao recuperar o cliente por recebimento!", e);
		}
		
		return client;
	}
	
	public List<String> listStreets(String neighborhood)
	{
		List<String> streets = null;
		
		try
		{
			ClientDao dao = (ClientDao)clientStore;
			streets = dao.listStreets(neighborhood);
		}
		catch (Exception e)
		{
			reportError("Erro ao recuperar os logradouros!", e);
		}
		
		return streets;
	}
	
	public List<String> listNeighborhoods(String city)
	{
		List<String> neighborhoods = null;
		
		try
		{
			ClientDao dao = (ClientDao)clientStore;
			neighborhoods = dao.listNeighborhoods(city);
		}
		catch (Exception e)
		{
			reportError("Erro ao recuperar os bairros!", e);
		}
		
		return neighborhoods;
	}
	
	public List<String> listCities()
	{
		List<String> cities = null;
		
		try
		{
			ClientDao dao = (ClientDao)clientStore;
			cities = dao.listCities();
		}
		catch (Exception e)
		{
			reportError("Erro ao recuperar as cidades!", e);
		}
		
		return cities;
	}
	
	/**
	 * An empty string gives an empty string, and any 10-character string is returned unchanged.
	 * Otherwise the text is split on "/" and the first two parts are padded to two digits, so
	 * "5/3/Y" becomes "05/03/Y". Fewer than three parts throws ArrayIndexOutOfBoundsException.
	 */
	public final String formatDate(String date)
	{
		if(date.isEmpty())
		{
			return "";
		}
		else if(date.length() == 10)
		{
			return date;
		}
		
		String[] items = date.split("/");
		StringBuilder builder = new StringBuilder();
		
		builder.append(items[0].length() == 1 ? 0 : "").append(items[0]).append("/");
		builder.append(items[1].length() == 1 ? 0 : "").append(items[1]).append("/");
		builder.append(items[2]);
		
		return builder.toString();
	}
	
	public final List<Client> readClients(ResultCursor cursor) throws ColaboradorException
	{
		// Returns null, not an empty list, when the cursor is null or the task is cancelled part
		// way through.
		if (cursor == null)
			return null;
		
		List<Client> clients = new ArrayList<>();
		Client client;
		
		while (cursor.next())
		{
			if(isCancelled())
			{
				return null;
			}
			
			client = new Client(cursor.column("CODIGO").asInt(),
				cursor.column("APELIDO").asString(), cursor.column("NOME").asString(),
				cursor.column("CPF").asString(), cursor.column("RG").asString(),
				cursor.column("FONE").asString(), cursor.column("EMAIL").asString(),
				new Address(
					cursor.column("LOGRADOURO").asString(),
					cursor.column("NUMERO").asString(),
					cursor.column("BAIRRO").asString(),
					cursor.column("CIDADE").asString(),
					cursor.column("UF").asString(),
					cursor.column("COMPLEMENTO").asString(),
					cursor.column("CEP").asString()), null,
				formatDate(cursor.column("ULTIMA_COMPRA").asString()),
				Client.ClientCodes.defaultCode
			);
			// DATA_OBS is read as yyyy-MM-dd. An unparsable value leaves obsDate null, and it is
			// passed to validation as is.
			String observationDate = cursor.column("DATA_OBS").asString();
			Date obsDate = null;
			
			try
			{
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				obsDate = df.parse(observationDate);
			}
			catch (Exception ignored)
			{
			}
			
			String obsMessage = cursor.column("TEXTO_OBS").asString();
			Observation observation = null;
			
			// An observation is attached only when validateObservation accepts the date and text;
			// otherwise the client keeps a null observation. Imported observations are marked with
			// expiredCode.
			try
			{
				Observation.validateObservation(obsDate, obsMessage);
				observation = new Observation(client.code, obsDate, obsMessage,
					Observation.ObservationCodes.expiredCode);
			}
			catch (Exception ignored)
			{
			}
			
			client.observation = observation;
			clients.add(client);
		}
		
		return clients;
	}
	
	public final void markClientsWithDebts(List<Client> clients)
	{
		// With a null or empty list, or the financial preview setting off, hasPendingDebt keeps
		// whatever value it already had.
		if (clients == null || clients.isEmpty()
			|| !AppPreferences.isFinancialPreviewEnabled(context))
			return;
		
		int totalReceivables;
		ReceivableSync sync = new ReceivableSync(context);
		boolean hasDebts;
		
		for (Client client : clients)
		{
			totalReceivables = 0;
			
			try
			{
				// A failed count is reported without showing it on screen and leaves the count at
				// 0, so that client is marked as having no debt.
				totalReceivables = sync.receivableStore.countByClient(client);
			}
			catch (Exception e)
			{
				sync.showOnUi = false;
				sync.reportError("Erro ao recuperar o total contas por cliente!", e);
			}
			
			hasDebts = totalReceivables > 0;
			client.hasPendingDebt = hasDebts;
		}
	}
	
	public final String buildFilter(TagGroups groups)
	{
		if (groups != null && !groups.tags.isEmpty() && !groups.enabled)
		{
			String partialFilter = " AND (";
			List<List<String>> items = groups.groups;
			
			for (int i = 0; i < items.size(); i++)
			{
				for (String item : items.get(i))
				{
					if (item == null || item.isEmpty() || item.equals("Todos os bairros"))
						continue;
					
					String city = groups.tags.get(i);
					// With tags ["X"] and groups [["Centro"]] the result is " AND ( (CLI_CIDADE =
					// 'X' AND CLI_BAIRRO = 'CENTRO') )". If no clause was added, the text is still
					// the 6 characters " AND (", so an empty string is returned.
					partialFilter += " (CLI_CIDADE = " + DatabaseUtils.sqlEscapeString(city.toUpperCase())
						+ " AND CLI_BAIRRO = " + DatabaseUtils.sqlEscapeString(item.toUpperCase()) + ") OR ";
				}
			}
			
			// Remove o último "OR ".
			return partialFilter.length() > 6 ? partialFilter.substring(0, partialFilter.length() - 3) + ")" : "";
		}
		
		return "";
	}
}
