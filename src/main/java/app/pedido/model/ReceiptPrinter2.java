/*
 * Builds printouts (installment lists, payment receipts, orders, per-product totals, payment
 * summaries and stock listings) and sends them line by line to a ReceiptWriter chosen in the
 * constructor from the device settings. Most print methods work in two passes over their data. The
 * first pass finds the widest formatted value. The second left-pads every value with spaces to
 * that width so the figures form a right-aligned column. The constructor must succeed before any
 * print call, and close releases the writer afterwards.
 */
package app.pedido.model;

import android.content.Context;

import app.cache.model.DeviceInfo;
import app.model.Client;
import app.model.Installment;
import app.model.Order;
import app.model.OrderItem;
import app.model.PaymentMethod;
import app.model.Product;
import app.model.Receivable;
import app.text.TextFormat;

import app.exception.PrinterException;
import app.contract.Billable;
import app.util.CurrencyFormatter;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ReceiptPrinter2 {
  /**
   * Device configuration checked in the constructor; its type decides which writer is created.
   */
  public DeviceInfo settings;
  /**
   * Receives every formatted line; all print methods call it directly and check its class to size
   * the paper feeds.
   */
  public ReceiptWriter writer;

  public ReceiptPrinter2(Context context, DeviceInfo settings) throws PrinterException, IOException {
    this.settings = settings;
    // Missing settings, an empty serial or a generic device are rejected with PrinterException
    // before any writer exists.
    if (this.settings == null || this.settings.serial.isEmpty() || this.settings.isGeneric()) {
      throw new PrinterException();
    }
    // Pick the writer that matches the configured device type.
    if (this.settings.isDpp()) {
      // Only the ReceiptPrinter branch receives the Android context; ReportPrinter is built from
      // the settings alone.
      writer = new ReceiptPrinter(context, this.settings);
    } else if (this.settings.isOther()) {
      writer = new ReportPrinter(this.settings);
    }
  }

  /**
   * Prints the label and account header, then one line per installment with its right-aligned
   * nominal value, then the sum of those values.
   */
  public void printInstallments(List<Installment> installments, Client client,
                                String customer, String phone, String address) {
    // A null list throws; an empty list still prints both headers and a total of zero.
    if (installments == null) {
      throw new NullPointerException("As parcelas estão nulas!");
    }
    writer.printLabelLine(customer, phone);
    writer.printAccountHeader(client, customer, phone, address);
    double totalValue = 0;
    int align = 0;
    for (Installment item : installments) {
      // Null entries are skipped here and in the printing pass, so they neither widen the column
      // nor add to the total.
      if (item == null) {
        continue;
      }
      final String sVal = CurrencyFormatter.format(item.nominalValue);
      if (sVal.length() > align) {
        align = sVal.length();
      }
    }
    for (Installment item : installments) {
      if (item == null) {
        continue;
      }
      totalValue += item.nominalValue;
      final String sValue = CurrencyFormatter.format(item.nominalValue);
      // Left-pad so the values line up in one column.
      String spaces = "";
      // Pads up to the widest value from the first pass: with values formatting to 5 and 8
      // characters, align is 8 and the shorter value gets three leading spaces.
      for (int s = sValue.length(); s < align; s++) {
        spaces = TextFormat.concatPair(spaces, " ");
      }
      writer.printInstallmentLine(item, spaces + sValue);
    }
    writer.printText(CurrencyFormatter.format(totalValue));
    // Same closing feed as the order, account-receipt and summary printouts.
    writer.feedLines((writer instanceof ReportPrinter) ? 2 : 110);
  }

  /**
   * Condenses several receivables into one receipt header with the total paid, the client's
   * current debt and the date of the first receivable.
   */
  public void printReceipts(List<Receivable> receivables, Client client,
                         String custName, String custPhone, String custAddress) {
    if (receivables == null || receivables.isEmpty()) {
      throw new NullPointerException("Os recebimentos estão vazios!");
    }
    if (client == null) {
      throw new NullPointerException("O cliente está vazio!");
    }
    double totalValue = 0.0;
    Vector<Integer> lines = new Vector<>();
    String sPeds = "";
    String sOrder = "";
    int i = 0;

    // Every receivable must come from an Installment. A wrong source throws partway through the
    // loop, but nothing has been printed yet because the header is written only after both loops.
    for (Receivable item : receivables) {
      final Billable srcItem = item.source;
      if (!(srcItem instanceof Installment)) {
        throw new IllegalStateException("A parcela não existe!");
      }
      Installment installment = (Installment) srcItem;
      totalValue += item.getTotalPaid();
      final int line = installment.code;
      // Installment codes are kept unique in first-seen order, while order codes are listed for
      // every receivable. Codes 5, 5, 7 with order codes 1, 1, 2 give sPeds "5, 7" and sOrder "1,
      // 1, 2".
      if (!lines.contains(line)) {
        lines.add(line);
      }
      final int count = installment.orderCode;
      sOrder = TextFormat.newBuilder(sOrder).append(count).toString();
      // i tracks the position in the list, so no separator follows the last order code.
      if (i < receivables.size() - 1) {
        sOrder = TextFormat.concatPair(sOrder, ", ");
      }
      i++;
    }
    for (int l = 0; l < lines.size(); l++) {
      final int aux = lines.get(l);
      sPeds = TextFormat.newBuilder(sPeds).append(aux).toString();
      // The separator is left off after the last distinct installment code.
      if (l < lines.size() - 1) {
        sPeds = TextFormat.concatPair(sPeds, ", ");
      }
    }

    // The non-empty check above guarantees get(0) exists.
    final Date time = receivables.get(0).date;
    final String tVal = CurrencyFormatter.format(totalValue);
    final String bal = CurrencyFormatter.format(client.getTotalDebt());
    writer.printReceiptHeader(client, sPeds, sOrder, tVal, bal, time, custName, custPhone, custAddress);
  }

  /**
   * Prints an order with two aligned columns, the unit value and the line total (quantity times
   * value), then the received payment and the order's net total.
   */
  public void printOrder(Order order, Receivable received,
                         String custName, String custPhone, String custAddress) {
    if (order == null) {
      throw new NullPointerException("O pedido está vazio!");
    }
    if (order.items == null || order.items.isEmpty()) {
      throw new NullPointerException("O pedido está sem itens!");
    }
    // desc and tot hold the widest formatted unit value and the widest formatted line total; each
    // column is padded on its own.
    int desc = 0;
    int tot = 0;
    for (OrderItem item : order.items) {
      final int dig = CurrencyFormatter.format(item.value).length();
      final int digTot = CurrencyFormatter.format(item.quantity * item.value).length();
      if (dig > desc) {
        desc = dig;
      }
      if (digTot > tot) {
        tot = digTot;
      }
    }
    writer.printOrderHeader(order, custName, custPhone, custAddress);
    for (OrderItem item : order.items) {
      final String sDesc = CurrencyFormatter.format(item.value);
      final String sTot = CurrencyFormatter.format(item.quantity * item.value);
      String spDesc = "";
      String spTot = "";
      for (int c = sDesc.length(); c < desc; c++) {
        spDesc = TextFormat.concatPair(spDesc, " ");
      }
      for (int c = sTot.length(); c < tot; c++) {
        spTot = TextFormat.concatPair(spTot, " ");
      }
      writer.printOrderItem(item, TextFormat.concatPair(spDesc, sDesc), spTot + sTot);
      // A gap follows every item, and one more gap is added before the receipt line.
      writer.feedLines((writer instanceof ReportPrinter) ? 1 : 25);
    }
    writer.feedLines((writer instanceof ReportPrinter) ? 1 : 25);
    // The total printed is the order's stored net total, not a sum of the item lines.
    writer.printReceiptLine(received, CurrencyFormatter.format(order.netTotal));
    writer.feedLines((writer instanceof ReportPrinter) ? 2 : 110);
  }

  public void printCustomerTotals(Map<Product, Double> clientsTotals, PaymentMethod payMethod,
                                  String custName, String custPhone, String custAddress) {
    final String mName = payMethod == null ? "Todos" : payMethod.name;
    writer.printLabelLine(custName, custPhone);
    writer.printDateLine(mName, custName, custPhone, custAddress);

    // Both header lines are printed even when there is nothing to list, and the count and feed are
    // then skipped.
    if (clientsTotals == null || clientsTotals.isEmpty()) {
      return;
    }
    int spaces = 0;
    for (Map.Entry<Product, Double> item : clientsTotals.entrySet()) {
      final long key = CurrencyFormatter.roundQuantity(item.getValue());
      // Width is the digit count of the rounded quantity; a minus sign counts as one character.
      final int len = String.valueOf(key).length();
      if (len > spaces) {
        spaces = len;
      }
    }
    // This pass walks the same unchanged map as the width pass, so the widths measured there apply
    // to these entries.
    for (Map.Entry<Product, Double> item : clientsTotals.entrySet()) {
      final Product client = item.getKey();
      final long key = CurrencyFormatter.roundQuantity(item.getValue());
      final String sValue = String.valueOf(key);
      String sv = "";
      for (int i = sValue.length(); i < spaces; i++) {
        sv = TextFormat.concatPair(sv, " ");
      }
      final String sVal = TextFormat.concatPair(sv, sValue);
      writer.printCustomerLine(client, sVal);
    }
    // The count is the number of map entries, one per product line.
    writer.printCount(clientsTotals.size());
    writer.feedLines((writer instanceof ReportPrinter) ? 2 : 10);
  }

  /**
   * Prints one row per paid installment with its client and right-aligned amount, then the sum.
   * Receivables and clients are matched by index, so accClient needs an entry at every position
   * that is printed.
   */
  public void printReceiptsWithAccounts(List<Receivable> payedAccounts, List<Client> accClient,
                                        String custName, String custPhone, String custAddress) {
    if (payedAccounts == null || payedAccounts.isEmpty()) {
      throw new NullPointerException("Os recebimentos estão vazios!");
    }
    if (accClient == null || accClient.isEmpty()) {
      throw new NullPointerException("Os clientes estão vazios!");
    }
    writer.printLabelLine(custName, custPhone);
    writer.printSectionLine(custName, custPhone, custAddress);
    double totalValue = 0;
    int w = 0;
    int size = 0;
    // Null receivables and those not sourced from an Installment are left out of the width, so the
    // column fits only the printed rows.
    for (Receivable item : payedAccounts) {
      if (item == null || !(item.source instanceof Installment)) {
        continue;
      }
      final String sInst = CurrencyFormatter.format(item.getTotalPaid());
      final int aux = sInst.length();
      if (aux > w) {
        w = aux;
      }
    }
    // Receivables and clients are matched by position.
    for (; size < payedAccounts.size(); size++) {
      Receivable item = payedAccounts.get(size);
      if (item == null) {
        throw new NullPointerException("O recebimento está vazio!");
      }
      // Order-sourced receivables are neither printed nor added to the total.
      if (item.source instanceof Order) {
        continue;
      }
      if (accClient.get(size) == null) {
        throw new NullPointerException("O cliente está vazio!");
      }
      // Any source that is neither Order nor Installment fails this cast with ClassCastException.
      Installment inst = (Installment) item.source;
      totalValue += item.getTotalPaid();
      final String sInst = CurrencyFormatter.format(item.getTotalPaid());
      String pad = "";
      for (int j = sInst.length(); j < w; j++) {
        pad = TextFormat.concatPair(pad, " ");
      }
      writer.printInstallmentRow(accClient.get(size), inst, pad + sInst);
    }
    writer.printText(CurrencyFormatter.format(totalValue));
    writer.feedLines((writer instanceof ReportPrinter) ? 2 : 110);
  }

  /**
   * Checks the receivable, then its Installment source, then the client, in that order, and leaves
   * all layout to the writer.
   */
  public void printReceiptDetail(Receivable receivable, Client client,
                                 String custName, String custPhone, String custAddress) {
    if (receivable == null) {
      throw new NullPointerException("O recebimento está vazio!");
    }
    Billable srcItem = receivable.source;
    if (!(srcItem instanceof Installment)) {
      throw new IllegalStateException("A parcela não existe!");
    }
    if (client == null) {
      throw new NullPointerException("O cliente está vazio!");
    }
    writer.printReceiptAccountDetail(receivable, client, custName, custPhone, custAddress);
  }

  /**
   * Prints up to three sections, each only when its input is non-empty: totals per payment method,
   * paid accounts split into cash and cheque, and order down payments split the same way. The
   * closing feed is always printed.
   */
  public void printPaymentSummary(Map<PaymentMethod, Double> receivedTotals,
                                  List<Receivable> paidAccounts, List<Receivable> paidOrders,
                                  String custName, String custPhone, String custAddress) {
    writer.printLabelLine(custName, custPhone);
    writer.printHeaderLine(custName, custPhone, custAddress);
    boolean insts = paidAccounts != null && !paidAccounts.isEmpty();
    boolean ords = paidOrders != null && !paidOrders.isEmpty();
    String pad2 = "";
    int size = 0;
    // size is the widest formatted method total. Padding goes before "R$", so with widths 5 and 8
    // the shorter row becomes three spaces, "R$" and its value.
    if (receivedTotals != null && !receivedTotals.isEmpty()) {
      for (Map.Entry<PaymentMethod, Double> item : receivedTotals.entrySet()) {
        final String value = CurrencyFormatter.format(item.getValue());
        final int aux = value.length();
        if (aux > size) {
          size = aux;
        }
      }
      writer.printTitle("PEDIDOS");
      double pedTotal = 0;
      for (Map.Entry<PaymentMethod, Double> item : receivedTotals.entrySet()) {
        final PaymentMethod key = item.getKey();
        final Double value = item.getValue();
        // Each map value is unboxed here, so every entry needs a non-null total.
        pedTotal += value;
        final String sVal = CurrencyFormatter.format(item.getValue());
        String pad = "";
        for (int j = sVal.length(); j < size; j++) {
          pad = TextFormat.concatPair(pad, " ");
        }
        final String pdVal = TextFormat.concatThree(pad, "R$", sVal);
        writer.printLabelValue(key.name, pdVal);
      }
      writer.feedLines((writer instanceof ReportPrinter) ? 1 : 5);
      writer.printText(CurrencyFormatter.format(pedTotal));
    }
    if (insts) {
      writer.feedLines((writer instanceof ReportPrinter) ? 1 : 25);
      double moneyTotal = 0;
      double checkTotal = 0;
      double allTotal = 0;
      // Cash and cheque parts are summed separately for the two rows, and getTotalPaid is summed
      // for the section total.
      for (Receivable item : paidAccounts) {
        moneyTotal += item.principalPaid;
        checkTotal += item.chequePaid;
        allTotal += item.getTotalPaid();
      }
      writer.printTitle("CONTAS PAGAS");
      final String mVal = CurrencyFormatter.format(moneyTotal);
      final String cVal = CurrencyFormatter.format(checkTotal);
      // r is the length of the longer of the cash and cheque strings, so both rows end in the same
      // column.
      int r = mVal.length();
      int size2 = cVal.length();
      if (size2 > r) {
        r = size2;
      }
      String pad = "";
      for (int j = mVal.length(); j < r; j++) {
        pad = TextFormat.concatPair(pad, " ");
      }
      final String pdVal = TextFormat.concatThree(pad, "R$", mVal);
      String checkPad = "";
      for (int i = cVal.length(); i < r; i++) {
        checkPad = TextFormat.concatPair(checkPad, " ");
      }
      final String pdVal2 = TextFormat.concatThree(checkPad, "R$", cVal);
      writer.printLabelValue("DINHEIRO", pdVal);
      writer.printLabelValue("CHEQUE", pdVal2);
      writer.feedLines((writer instanceof ReportPrinter) ? 1 : 5);
      writer.printText(CurrencyFormatter.format(allTotal));
    }
    if (ords) {
      writer.feedLines((writer instanceof ReportPrinter) ? 1 : 25);
      double moneyTotal2 = 0;
      double checkTotal2 = 0;
      double allTotal2 = 0;
      for (Receivable item2 : paidOrders) {
        moneyTotal2 += item2.principalPaid;
        checkTotal2 += item2.chequePaid;
        allTotal2 += item2.getTotalPaid();
      }
      writer.printTitle("ENTRADAS DE PEDIDOS");
      final String payed2 = CurrencyFormatter.format(moneyTotal2);
      final String payed3 = CurrencyFormatter.format(checkTotal2);
      int r2 = payed2.length();
      int size3 = payed3.length();
      if (size3 > r2) {
        r2 = size3;
      }
      String pad = "";
      for (int j = payed2.length(); j < r2; j++) {
        pad = TextFormat.concatPair(pad, " ");
      }
      final String pdVal3 = TextFormat.concatThree(pad, "R$", payed2);
      // pad2 is declared at the top of the method but grows only here, so it starts empty.
      for (int j2 = payed3.length(); j2 < r2; j2++) {
        pad2 = TextFormat.appendTwoTexts(new StringBuilder(), pad2, " ");
      }
      final String pdVal4 = new StringBuilder().append(pad2).append("R$").append(payed3).toString();
      writer.printLabelValue("DINHEIRO", pdVal3);
      writer.printLabelValue("CHEQUE", pdVal4);
      writer.feedLines((writer instanceof ReportPrinter) ? 1 : 5);
      writer.printText(CurrencyFormatter.format(allTotal2));
    }
    writer.feedLines((writer instanceof ReportPrinter) ? 2 : 110);
  }

  /**
   * writer stays null when the device type matched neither constructor branch, so close is skipped
   * then.
   */
  public void close() throws IOException {
    if (writer != null) {
      writer.close();
    }
  }

  /**
   * Prints available stock per product, rounded to whole units and right-aligned, followed by the
   * product count.
   */
  public void printProducts(List<Product> products, String companyName, String cnpj, String sellerName) {
    writer.printLabelLine(companyName, cnpj);
    writer.printFooter(companyName, cnpj, sellerName);
    // Headers are printed even for a null or empty list; the count and feed are then skipped.
    if (products == null || products.isEmpty()) {
      return;
    }
    int spaces = 0;
    for (Product item : products) {
      final long key = CurrencyFormatter.roundQuantity(item.getAvailableStock());
      final int len = String.valueOf(key).length();
      if (len > spaces) {
        spaces = len;
      }
    }
    for (Product product : products) {
      final long key = CurrencyFormatter.roundQuantity(product.getAvailableStock());
      final String sValue = String.valueOf(key);
      String sv = "";
      // Pads to the widest stock figure: with quantities 7 and 1200, spaces is 4 and the line for
      // 7 gets three leading spaces.
      for (int i = sValue.length(); i < spaces; i++) {
        sv = TextFormat.concatPair(sv, " ");
      }
      final String sClient = TextFormat.concatPair(sv, sValue);
      writer.printCustomerAmount(product, sClient);
    }
    writer.printCount(products.size());
    writer.feedLines((writer instanceof ReportPrinter) ? 2 : 10);
  }
}
