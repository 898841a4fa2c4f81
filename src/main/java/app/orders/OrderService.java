/*
 * Stores, shares, copies and uploads sales orders by combining a local order DAO and item DAO with
 * a remote sales client. Orders are created in memory by newOrder, saved with their items by
 * addOrder, and later pushed to the server by sendOrders, which records each header and item's
 * upload state back into the local tables. Order codes come from the larger of the stored last
 * order id and the highest local code, and each new code is written back to preferences. Remote
 * reads and sends share one connection config whose session is cleared in a finally block after
 * every use, and they set showOnUi to false before running.
 */
package app.orders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import app.sales.ColaboradorException;
import app.sales.DatabaseConnection;
import app.sales.ResultCursor;
import app.sales.SalesClient;
import app.data.dao.AppPreferences;
import app.data.dao.OrderDao;
import app.data.dao.OrderItemDao;
import app.pedido.model.ReceiptPrinter2;
import app.cache.store.Repository;
import app.util.ContextUtils;

import app.exception.SyncException;
import app.util.CurrencyFormatter;
import app.model.Client;
import app.model.Order;
import app.model.OrderItem;
import app.model.PaymentMethod;
import app.model.Product;
import app.model.Receivable;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class OrderService extends DataSync {
  public OrderItemDao itemDao;
  
  /**
   * Declared as a Repository but several methods cast it to OrderDao, which holds only because the
   * constructor always assigns an OrderDao.
   */
  public Repository<Order> orderDao;
  
  public OrderService(Context context) {
    super(context);
    this.orderDao = new OrderDao(context);
    this.itemDao = new OrderItemDao(context);
  }
  
  /**
   * Totals are recalculated before the insert so the stored header matches its items, and then
   * each item is inserted on its own after the header. Any failure is replaced by a generic
   * message thrown unchecked through sneakyThrow, without the original exception attached.
   */
  public long addOrder(Order order) {
    try {
      order.recalculateTotals();
      long id = this.orderDao.insert(order);
      for (OrderItem orderItem : order.items)
        this.itemDao.insert(orderItem); 
      return id;
    } catch (Exception exception) {
      throw sneakyThrow(new Exception("Erro ao adicionar o novo pedido!"));
    } 
  }
  
  public void updateOrderNote(Order order) throws Exception {
    try {
      ((OrderDao)this.orderDao).updateObservation(order);
    } catch (Exception exception) {
      throw new Exception("Erro ao editar a observação do pedido " + order.internalCode + "!");
    } 
  }
  
  /**
   * Builds the plain order text with no down payment section and the "Pedido" heading.
   */
  public Intent buildShareIntent(Order order) {
    return buildShareIntent(order, null, false);
  }
  
  @SuppressLint({"SimpleDateFormat"})
  public Intent buildShareIntent(Order order, Receivable receivable, boolean shared) {
    // A null order yields a null intent, so callers must check before starting an activity with
    // it.
    if (order == null)
      return null; 
    String companyName = AppPreferences.getCompanyName(this.context);
    String cnpj = AppPreferences.getCnpj(this.context);
    String sellerName = ContextUtils.formatName(AppPreferences.getCollaborator(this.context).title);
    String dateText = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(order.date);
    String title;
    String sellerLabel;
    // The shared flag picks both the heading word, also reused at the start of the subject, and
    // the seller label.
    if (shared) {
      title = "Venda ";
      sellerLabel = "Compartilhado pelo vendedor: ";
    } else {
      title = "Pedido ";
      sellerLabel = "Vendedor: ";
    } 
    StringBuilder stringBuilder = new StringBuilder(companyName);
    stringBuilder.append("\n");
    stringBuilder.append(cnpj);
    stringBuilder.append("\n\n");
    stringBuilder.append(title);
    stringBuilder.append(order.internalCode);
    stringBuilder.append("\n\n");
    stringBuilder.append(sellerLabel);
    stringBuilder.append(sellerName);
    stringBuilder.append("\n");
    stringBuilder.append("Data e hora: ");
    stringBuilder.append(dateText);
    stringBuilder.append("\n");
    stringBuilder.append("Cliente: ");
    stringBuilder.append(order.client.name);
    stringBuilder.append("\n");
    stringBuilder.append("Pagamento: ");
    stringBuilder.append(order.paymentMethod.description);
    stringBuilder.append("\n\n");
    stringBuilder.append("\tDescrição\n");
    stringBuilder.append("\tProduto  |  Qtde  |  Preço  |  Total\n\n");
    for (OrderItem orderItem : order.items) {
      stringBuilder.append("\t");
      stringBuilder.append(orderItem.product.name);
      stringBuilder.append("\n");
      stringBuilder.append("\t");
      stringBuilder.append(orderItem.product.id);
      stringBuilder.append("  |  ");
      stringBuilder.append(orderItem.quantity);
      stringBuilder.append("  |  ");
      stringBuilder.append("R$");
      stringBuilder.append(CurrencyFormatter.format(orderItem.value));
      stringBuilder.append("  |  ");
      stringBuilder.append("R$");
      stringBuilder.append(CurrencyFormatter.format(orderItem.total));
      stringBuilder.append("\n\n");
    } 
    // Any count other than more than one uses the singular, so both zero and one items print as
    // "item".
    int itemCount = order.items.size();
    stringBuilder.append(itemCount);
    stringBuilder.append(itemCount > 1 ? " itens\n" : " item\n");
    stringBuilder.append("Total: R$");
    stringBuilder.append(CurrencyFormatter.format(order.netTotal));
    stringBuilder.append("\n");
    if (receivable != null) {
      String receivableDate = (new SimpleDateFormat("dd/MM/yyyy HH:mm")).format(receivable.date);
      stringBuilder.append("\nValor da entrada\n");
      stringBuilder.append("Data e hora: ");
      stringBuilder.append(receivableDate);
      stringBuilder.append("\n\n");
      // A payment line is printed only when its amount is above zero, and the combined total only
      // when both cash and check are present. For example, 50.00 in cash and no check prints just
      // the cash line.
      boolean hasCash = receivable.principalPaid > 0.0D;
      boolean hasCheck = receivable.chequePaid > 0.0D;
      if (hasCash) {
        stringBuilder.append("Dinheiro: R$");
        stringBuilder.append(CurrencyFormatter.format(receivable.principalPaid));
        stringBuilder.append("\n");
      } 
      if (hasCheck) {
        stringBuilder.append("Cheque: R$");
        stringBuilder.append(CurrencyFormatter.format(receivable.chequePaid));
        stringBuilder.append("\n");
      } 
      if (hasCash && hasCheck) {
        stringBuilder.append("Total: R$");
        stringBuilder.append(CurrencyFormatter.format(receivable.getTotalPaid()));
        stringBuilder.append("\n");
      } 
    } 
    stringBuilder.append("Obrigado!");
    Intent intent = new Intent();
    intent.setAction("android.intent.action.SEND");
    intent.setType("text/plain");
    // The recipient extra is added only when the client has a non-empty email, which leaves the
    // address for the user to fill in.
    if (order.client.email != null && !order.client.email.isEmpty())
      intent.putExtra("android.intent.extra.EMAIL", new String[] { order.client.email }); 
    // The subject reads as the heading word followed by "nº", the internal code and the company
    // name, for example "Pedido nº 42 da empresa " plus the company name.
    StringBuilder subject = new StringBuilder(title);
    subject.append("nº ");
    subject.append(order.internalCode);
    subject.append(" da empresa ");
    subject.append(companyName);
    intent.putExtra("android.intent.extra.SUBJECT", subject.toString());
    intent.putExtra("android.intent.extra.TEXT", stringBuilder.toString());
    return intent;
  }
  
  public void shareOrder(ReceiptPrinter2 printer, Order order, Receivable receivable) throws IOException {
    this.showOnUi = false;
    try {
      // The printer is closed in the finally block even when printing throws, so the caller must
      // not reuse it after this call.
      printer.printOrder(order, receivable, AppPreferences.getCompanyName(this.context), AppPreferences.getCnpj(this.context), AppPreferences.getCollaborator(this.context).title);
    } finally {
      printer.close();
    } 
  }
  
  public void deactivateOrder(Order order) {
    if (order == null)
      return; 
    // The status is changed on the passed object before the update, so it keeps draftStatus in
    // memory even when saving fails and only the error is reported.
    order.status = Order.OrderStatus.draftStatus;
    try {
      this.orderDao.update(order);
    } catch (Exception exception) {
      reportError("Erro ao desativar o pedido!", exception);
    } 
  }
  
  public void deleteAllOrders() {
    try {
      // Order rows are cleared through the DAO and item rows with a raw delete on pedido_itens;
      // errors are reported rather than thrown.
      this.orderDao.clear();
      this.itemDao.execute("DELETE FROM pedido_itens");
    } catch (Exception exception) {
      reportError("Erro ao deletar todos os pedidos!", exception);
    } 
  }
  
  public void deleteOrder(Order order) {
    // Only orders for which isCash() is false are deleted, and their items are removed by code
    // before the header is removed by id.
    if (order != null && !order.isCash()) {
      try {
        for (OrderItem orderItem : order.items)
          this.itemDao.removeAt(orderItem.code); 
        this.orderDao.removeAt(order.id);
      } catch (Exception exception) {
        reportError("Erro ao deletar o pedido!", exception);
      } 
    } 
  }
  
  public void editOrder(Order order) {
    if (order == null)
      return; 
    try {
      // The stored version is read first so its old items can be removed after the header is
      // updated, and then the items of the edited order are inserted in their place.
      Order savedOrder = getOrderById(order.internalCode, false);
      if (savedOrder == null)
        throw new IllegalArgumentException("Não existe esse pedido salvo!"); 
      this.orderDao.update(order);
      for (OrderItem orderItem : savedOrder.items)
        this.itemDao.removeAt(orderItem.code); 
      for (OrderItem orderItem : order.items) {
        try {
          // A failing item is reported and the loop moves on, so the remaining items are still
          // inserted.
          this.itemDao.insert(orderItem);
        } catch (Exception exception) {
          reportError("Erro ao adicionar o item do pedido!", exception);
        } 
      } 
    } catch (Exception exception) {
      reportError("Erro ao alterar o pedido!", exception);
    } 
  }
  
  public void loadOrderItems(Order order) throws Exception {
    if (order == null)
      return; 
    ProductService productService = new ProductService(this.context);
    PaymentFormSync paymentFormSync = new PaymentFormSync(this.context);
    productService.showOnUi = false;
    paymentFormSync.showOnUi = false;
    // Payment forms are synced when none exist locally, while missing products stop the load
    // because items are matched against the local product table.
    if (!paymentFormSync.hasPaymentForms())
      paymentFormSync.syncPaymentForms(true); 
    if (!productService.hasProducts())
      throw new Exception("Por favor, primeiro sincronize os produtos."); 
    List<Product> fetchedProducts = new ArrayList<>();
    ProductService remoteProductService = new ProductService(this.context);
    DatabaseConnection connection = AppPreferences.getConnectionConfig(this.context);
    List<OrderItem> items;
    try {
      SalesClient salesClient = new SalesClient(connection);
      items = new ArrayList<>();
      // Items are read from the server by storeCode; a null cursor leaves the list empty.
      ResultCursor resultCursor = salesClient.getItensPedido(order.storeCode);
      if (resultCursor != null)
        while (resultCursor.next()) {
          int productCode = resultCursor.column("PRODUTO").asInt();
          Product product = productService.findByCode(productCode, true);
          // products missing locally are fetched from the server
          if (product == null) {
            product = remoteProductService.fetchProduct(salesClient, productCode);
            fetchedProducts.add(product);
          } 
          double quantity = resultCursor.column("QUANTIDADE").asDouble();
          double itemTotal = resultCursor.column("TOTAL_ITEM").asDouble();
          // TOTAL_ITEM is passed as the unit value and multiplied by quantity for the item total,
          // so a quantity of 2 with TOTAL_ITEM 5.0 gives a total of 10.0.
          items.add(new OrderItem(order.storeCode, product, quantity, itemTotal, resultCursor.column("DESCONTO_ITEM").asDouble(), resultCursor.column("ACRESCIMO_ITEM").asDouble(), itemTotal * quantity, "S"));
        }  
    } finally {
      // The session is cleared even on error, and because the order's fields are assigned only
      // after this block, a failed read leaves the order untouched.
      connection.session = null;
    } 
    // Products fetched from the server during the loop are kept on the order next to its items.
    order.items = items;
    order.products = fetchedProducts;
  }
  
  public Order newOrder(Client client) throws Exception {
    // The first stored payment form is used as the default.
    PaymentMethod paymentMethod = (new PaymentFormSync(this.context)).paymentFormStore.findOne("SELECT * FROM formas_pagamento LIMIT 1");
    if (paymentMethod == null)
      throw new Exception("Não há formas de pagamento!"); 
    return newOrder(client, paymentMethod);
  }
  
  public Order newOrder(Client client, PaymentMethod paymentMethod) throws Exception {
    if (client == null)
      throw new Exception("Não há cliente!"); 
    if (paymentMethod == null)
      throw new Exception("Não há formas de pagamento!"); 
    // The checks run in order and each missing input stops creation with its own message.
    if (!AppPreferences.hasLastOrderId(this.context))
      throw new Exception("Código do último pedido inválido!"); 
    if (!AppPreferences.hasCollaborator(this.context))
      throw new Exception("Colaborador inválido!"); 
    // The next code is one above the larger of the stored last id and the highest local code; with
    // a stored value of 41 and a local maximum of 45 it is 46.
    int nextCode = Math.max(AppPreferences.getLastOrderId(this.context), getLastOrderCode()) + 1;
    Order order = new Order(0, 0, nextCode, AppPreferences.getCollaborator(this.context).pageNumber, client, paymentMethod, null, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, new Date(), "", "N", Order.OrderStatus.openStatus.charValue());
    // The code is persisted before the order is saved anywhere, so a discarded order still uses up
    // its code.
    AppPreferences.setLastOrderId(this.context, nextCode);
    return order;
  }
  
  public Order createOrderCopy(Order order) throws Exception {
    int lastCode = Math.max(AppPreferences.getLastOrderId(this.context), getLastOrderCode());
    boolean validateStock = AppPreferences.isValidateStock(this.context);
    List<Product> products = new ArrayList<>();
    int nextCode = lastCode + 1;
    // The copy is built on the same item list instance as the source, so the note and order code
    // set below also change the source order's items.
    Order copy = new Order(0, 0, nextCode, AppPreferences.getCollaborator(this.context).pageNumber, order.client, order.paymentMethod, order.items, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, new Date(), order.observation, "N", Order.OrderStatus.openStatus.charValue());
    for (OrderItem orderItem : copy.items) {
      orderItem.note = "N";
      orderItem.orderCode = nextCode;
      Product product = orderItem.product;
      String message = "Quantidade maior que o estoque do produto " + product.id + "!";
      // Stock is checked against the item's own product before deciding whether that product was
      // already seen.
      if (validateStock && product.getAvailableStock() - orderItem.quantity < 0.0D)
        throw new Exception(message); 
      // repeated products accumulate their stock removal on one instance
      if (products.contains(product)) {
        // Repeated products are matched by equals. With a stock of 5 and two items of 3 and 4 for
        // one product, the first removal leaves 2 and the second check fails with 2 - 4 below
        // zero.
        int index = products.indexOf(product);
        Product listedProduct = products.get(index);
        if (validateStock && listedProduct.getAvailableStock() - orderItem.quantity < 0.0D)
          throw new Exception(message); 
        listedProduct.removeStock(orderItem.quantity);
        products.set(index, listedProduct);
        continue;
      } 
      product.removeStock(orderItem.quantity);
      products.add(product);
    } 
    ProductService productService = new ProductService(this.context);
    // Stock for each distinct product is written before the order is saved, and the code is
    // persisted before addOrder runs.
    for (Product product : products)
      productService.updateStock(product); 
    AppPreferences.setLastOrderId(this.context, nextCode);
    int id = (int)addOrder(copy);
    // The generated id is used only when the copy has no positive id after the insert.
    if (copy.id < 1)
      copy.id = id; 
    return copy;
  }
  
  public List<Order> getActiveUnsentOrders() {
    try {
      // Returns null on failure, which callers must tell apart from an empty list of orders.
      return ((OrderDao)this.orderDao).query("SELECT * FROM pedidos WHERE ped_enviado <> 'S'  AND ped_status = 'A'  ORDER BY ped_codigo_interno");
    } catch (Exception exception) {
      reportError("Erro ao recuperar todos os pedidos ativos não enviados!", exception);
      return null;
    } 
  }
  
  public Order getOrderById(int id, boolean loadNested) {
    try {
      ((OrderDao)this.orderDao).loadNested = loadNested;
      return this.orderDao.get(id);
    } catch (Exception exception) {
      reportError("Erro ao recuperar o pedido pelo id!", exception);
    } 
    return null;
  }
  
  @SuppressLint({"SimpleDateFormat"})
  public List<Order> getOrdersByCustomer(Client client) throws Exception {
    if (client == null)
      return null; 
    ProductService productService = new ProductService(this.context);
    PaymentFormSync paymentFormSync = new PaymentFormSync(this.context);
    productService.showOnUi = false;
    paymentFormSync.showOnUi = false;
    if (!paymentFormSync.hasPaymentForms())
      paymentFormSync.syncPaymentForms(true); 
    if (!productService.hasProducts())
      throw new Exception("Por favor, primeiro sincronize os produtos."); 
    this.showOnUi = false;
    DatabaseConnection connection = AppPreferences.getConnectionConfig(this.context);
    List<Order> orders;
    try {
      // Orders are read from the server for the client's code; a null cursor makes the whole
      // method return null.
      ResultCursor resultCursor = new SalesClient(connection).getPedidos(client.code);
      if (resultCursor != null) {
        orders = new ArrayList<>();
        while (resultCursor.next()) {
          PaymentMethod paymentMethod = paymentFormSync.findPaymentForm(resultCursor.column("PAGAMENTO").asInt(), true);
          int code = resultCursor.column("CODIGO").asInt();
          String day = resultCursor.column("DATA").asString();
          String time = resultCursor.column("HORA").asString();
          // times before 10h come without the leading zero
          if (time.length() == 7)
            time = "0" + time; 
          Date date;
          try {
            // The day and the padded time are joined without a separator to match the pattern, and
            // a parse failure falls back to the current time.
            date = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss").parse(day + time);
          } catch (Exception exception) {
            date = new Date();
          } 
          int sellerCode = resultCursor.column("VENDEDOR").asInt();
          double discount = resultCursor.column("DESCONTO").asDouble();
          double surcharge = resultCursor.column("ACRESCIMO").asDouble();
          double subtotal = resultCursor.column("SUB_TOTAL").asDouble();
          double total = resultCursor.column("TOTAL").asDouble();
          String note = resultCursor.column("OBSERVACAO").asString();
          // Server orders get id 0, the server code as both codes, no items, sent flag "S" and
          // status 'A'.
          orders.add(new Order(0, code, code, sellerCode, client, paymentMethod, null, 0.0D, discount, surcharge, subtotal, total, date, note, "S", 'A'));
        } 
      } else {
        orders = null;
      } 
    } finally {
      connection.session = null;
    } 
    return orders;
  }
  
  public int getLastOrderCode() {
    this.showOnUi = false;
    try {
      return ((OrderDao)this.orderDao).maxCode();
    } catch (Exception exception) {
      reportError("Erro ao recuperar o código do último pedido!", exception);
      // Zero on failure still lets the max with the stored last id produce a usable next code.
      return 0;
    } 
  }
  
  public void sendOrder(Order order) throws ColaboradorException, SyncException {
    List<Order> orders = new ArrayList<>();
    orders.add(order);
    sendOrders(orders);
  }
  
  public void sendUnsentOrders() throws ColaboradorException, SyncException {
    List<Order> orders;
    try {
      // Unlike getActiveUnsentOrders this includes orders of any status; a failed query passes
      // null, which sendOrders ignores.
      orders = ((OrderDao)this.orderDao).query("SELECT * FROM pedidos WHERE ped_enviado <> 'S'  ORDER BY ped_codigo_interno");
    } catch (Exception exception) {
      reportError("Erro ao recuperar todos os pedidos não enviados!", exception);
      orders = null;
    } 
    sendOrders(orders);
  }
  
  @SuppressLint({"SimpleDateFormat"})
  public final void sendOrders(List<Order> orders) throws ColaboradorException, SyncException {
    try {
      // Any throwable raised here, including the declared checked exceptions, is rethrown
      // unchanged through sneakyThrow.
      if (orders == null || orders.isEmpty())
        return; 
      this.showOnUi = false;
      // the default locale is switched to English while sending and restored afterwards
      Locale defaultLocale = Locale.getDefault();
      Locale.setDefault(Locale.ENGLISH);
      DatabaseConnection connection = AppPreferences.getConnectionConfig(this.context);
      try {
        SalesClient salesClient = new SalesClient(connection);
        for (Order order : orders) {
          if (isCancelled())
            break; 
          // Orders for which isInstallment() is true are skipped, while cancellation stops the
          // whole batch.
          if (order.isInstallment())
            continue; 
          showProgress("Enviando pedido do código " + order.internalCode);
          // When isCash() is true the header is sent first and the returned store code is saved
          // with flag "P" before the items, so a later run works against that store code; other
          // orders reuse the store code they already have.
          if (order.isCash()) {
            String day;
            String time;
            if (order.date != null) {
              day = new SimpleDateFormat("dd/MM/yyyy").format(order.date);
              time = new SimpleDateFormat("HH:mm:ss").format(order.date);
            } else {
              day = "";
              time = "";
            } 
            int storeCode = salesClient.setPedido(order.internalCode, order.number, order.client.code, order.paymentMethod.code, order.items.size(), day, time, order.observation, order.getStatus().toString(), order.weight);
            // A zero store code means the header was refused, which aborts the remaining orders.
            if (storeCode == 0)
              throw new IllegalStateException("Erro, o servidor não aprovou o pedido " + order.internalCode + "!"); 
            order.storeCode = storeCode;
            order.installmentFlag = "P";
            this.orderDao.update(order);
          } 
          // items the server already holds are skipped
          int sentItems = salesClient.getQuantidadeItens(order.storeCode);
          for (OrderItem orderItem : order.items) {
            // The server's item count is compared with each item's position; with three items and
            // one already stored, positions 1 and 2 are sent.
            if (sentItems > order.items.indexOf(orderItem))
              continue; 
            // an item the server does not answer is sent again until the server's item count grows
            while (true) {
              double price = order.paymentMethod.priceFor(orderItem.product);
              // A zero price from the payment method falls back to the item's own value.
              if (price == 0.0D)
                price = orderItem.value; 
              int previousSentItems = sentItems;
              try {
                String result = salesClient.setPedidoItens(order.storeCode, orderItem.product.id, 0, orderItem.quantity, price, orderItem.discount, orderItem.surcharge);
                // A result other than null or "S" is an error, and the server text is appended
                // unless it is just "N".
                if (result != null && !result.equals("S")) {
                  String message = "Erro, o servidor não aprovou o item do pedido" + order.internalCode + "!";
                  throw new IllegalStateException(!result.equals("N") ? message + "\n" + result : message);
                } 
                orderItem.note = "S";
                // Only an explicit "S" ends the retry at once; a null result falls through to
                // recount the server's items.
                if ("S".equals(result))
                  break; 
              } catch (Exception exception) {
                orderItem.note = "N";
                throw exception;
              } finally {
                try {
                  // The item's note is saved whether the send succeeded or failed, so "S" or "N"
                  // records the last attempt.
                  this.itemDao.update(orderItem);
                } catch (Exception exception) {
                  reportError("Erro ao alterar o item do pedido!", exception);
                } 
              } 
              sentItems = salesClient.getQuantidadeItens(order.storeCode);
              if (previousSentItems < sentItems)
                break; 
              // When the count did not grow, the earlier count is kept and the same item is sent
              // again.
              sentItems = previousSentItems;
            } 
          } 
          // "S" is stored only after every item is handled, marking the order as fully sent.
          order.installmentFlag = "S";
          this.orderDao.update(order);
        } 
      } finally {
        // Both the session and the default locale are restored even when a send throws.
        connection.session = null;
        Locale.setDefault(defaultLocale);
      } 
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    } 
  }
  
  /** Rethrows any throwable without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The generic cast is unchecked and erased at runtime, so any throwable leaves without a
    // throws clause, and the RuntimeException return type lets callers write it after "throw".
    throw (T)thrown;
  }
}
