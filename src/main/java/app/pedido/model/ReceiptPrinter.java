/*
 * Renders receipts, order slips and report pages as strings carrying brace tags such as {reset},
 * {center}, {b} and {br}, and sends them to an ESC/POS printer. The constructor opens the device
 * connection and builds the escPrinter and the separator line, and every later method shares them.
 * Each print method builds one string in a StringBuilder or by concatenation, calls initialize and
 * then print, and some finish with feedLines. Column widths, date patterns and header wording
 * switch on settings.isDpp350(). close releases the device opened in the constructor.
 */
package app.pedido.model;

import android.annotation.SuppressLint;
import android.content.Context;

import app.cache.model.DeviceInfo;
import app.model.Client;
import app.model.Installment;
import app.model.Order;
import app.model.OrderItem;
import app.model.Product;
import app.model.Receivable;
import app.printer.EscPosPrinter;
import app.printer.PrinterLink;
import app.printer.ProtocolInputStream;
import app.printer.ProtocolOutputStream;
import app.util.ContextDevice;
import app.util.CurrencyFormatter;
import app.util.LocalDevice;
import app.util.PrintDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds one open printer connection for its whole lifetime, so one instance serves a run of print
 * calls until close.
 */
public class ReceiptPrinter implements ReceiptWriter {

  /**
   * Opened and connected in the constructor; close() is the only place it is released.
   */
  public PrintDevice device;
  /**
   * Set in both constructor branches, so every print method can use it without a null check.
   */
  public EscPosPrinter escPrinter;
  public DeviceInfo settings;

  /**
   * Built once in the constructor with the layout-dependent dash run, then prefixed to several
   * blocks so they share the same rule line.
   */
  public String separator;


  /**
   * Any IOException from connecting or opening the streams leaves the constructor, so no
   * half-built instance is returned.
   */
  public ReceiptPrinter(Context context, DeviceInfo settings) throws IOException {
    this.settings = settings;
    // The static PrintDevice.useLocal flag, not the context, decides which device type is built.
    this.device = (PrintDevice.useLocal ? new LocalDevice() : new ContextDevice(context));
    // The connection must be made before openInput and openOutput, which read from it.
    device.connect(settings.serial);
    InputStream input = device.openInput();
    OutputStream output = device.openOutput();

    PrinterLink link = new PrinterLink(input, output);
    // When the link reports ready, the printer is driven through the framed channel streams;
    // otherwise the raw device streams go straight to EscPosPrinter.
    if (link.isReady()) {
      // The printer is reached through channel 1 of the link protocol
      PrinterLink.Channel channel = link.new Channel(link, 1, null);
      ProtocolInputStream sl4aInput = new ProtocolInputStream(channel);
      ProtocolOutputStream sl4aOutput = new ProtocolOutputStream(channel);
      this.escPrinter = new EscPosPrinter(sl4aInput, sl4aOutput);

    } else {
      this.escPrinter = new EscPosPrinter(input, output);
    }
    
    // The isDpp350() layout gets a longer dash run to match its wider columns.
    String middle = (settings.isDpp350() ? "------------------------" : "----------------");
    this.separator = "{reset}{center}{w}{h}" + middle + "{br}";
  }


  @Override
  public void printAccountHeader(Client client, String number, String part, String total) {
    String now = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());

    StringBuilder sb = new StringBuilder();
    sb.append("{reset}{center}{w}{h}{b}RELATORIO{br}");
    sb.append("{reset}{center}{b}DEBITOS PENDENTES{br}{br}");

    sb.append("{reset}{b}CLIENTE: {reset}").append(client.code).append(" - ")
        .append(client.name).append("{br}");

    sb.append("{reset}{b}DATA E HORA: {reset}").append(now).append("{br}{br}");

    String header = (settings.isDpp350() ?
        "{reset}{center}{b}VENCIMENTO   |   CARNE/PARCELA   |   VALOR R${br}" :
        "{reset}{center}{b}VENC. | CARNE/PARC. | VALOR R${br}");
    sb.append(header);

    String info = sb.toString();
    this.escPrinter.initialize();
    this.escPrinter.print(info);
    this.escPrinter.feedLines(10);
  }

  @Override
  public void printCustomerLine(Product product, String total) {
    // The leading {br} puts a blank line between consecutive product blocks, and the total goes on
    // its own line below the code and name.
    StringBuilder sb = new StringBuilder("{reset}{br}");
    sb.append(product.id).append(" - ").append(product.name).append("{br}");

    sb.append("{reset}").append(total).append("{br}");

    String info = sb.toString();
    escPrinter.initialize();
    escPrinter.print(info);
  }

  @Override
  public void printOrderHeader(Order order, String code, String status, String username) {
    String pattern = "dd/MM/yyyy HH:mm";
    SimpleDateFormat formatter = new SimpleDateFormat(pattern);

    String date = formatter.format(order.date);

    Client client = order.client;

    StringBuilder sb = new StringBuilder("{reset}{center}{b}" + code + "{br}");
    sb.append("{reset}{center}{b}").append(status).append("{br}");
    sb.append(separator);
    sb.append("{reset}{center}{w}{h}{b}PEDIDO ").append(order.internalCode).append("{br}{br}");
    sb.append("{reset}{b}VENDEDOR: {reset}").append(username).append("{br}");
    sb.append("{reset}{b}DATA E HORA: {reset}").append(date).append("{br}");
    sb.append("{reset}{b}CLIENTE: {reset}").append(client.code).append(" - ").append(client.name).append("{br}");
    sb.append("{reset}{b}APELIDO: {reset}").append(client.nickname).append("{br}");
    sb.append("{reset}{b}CIDADE: {reset}").append(client.address.city).append("{br}");
    sb.append("{reset}{b}PAGAMENTO: {reset}").append(order.paymentMethod.name).append("{br}{br}");
    // The column header's spacing follows the same layout switch as the row methods, so the two
    // line up.
    sb.append("{reset}{b}DESCRICAO{br}").append(settings.isDpp350() ?
        "{reset}{b}PRODUTO   |   QTDE   |   PRECO   |   TOTAL{br}" :
        "{reset}{b}PRODUTO | QTDE | PRECO | TOTAL{br}");

    String info = sb.toString();
    this.escPrinter.initialize();
    this.escPrinter.print(info);
  }

  @Override
  @SuppressLint("SimpleDateFormat")
  public void printInstallmentLine(Installment installment, String total) {
    String pattern = (settings.isDpp350() ? "dd/MM/yyyy" : "dd/MM/yy");
    SimpleDateFormat formatter = new SimpleDateFormat(pattern);
    String dueDate = formatter.format(installment.dueDate);

    StringBuilder sb = new StringBuilder();
    sb.append("{reset}");
    String dueDateFmt = String.format((settings.isDpp350() ? "%-21s" : "%-13s"), dueDate);
    sb.append(dueDateFmt);
    String cardInstallmentFmt = String.format((settings.isDpp350() ? "%-17s" : "%-11s"),
        installment.code + "/" + installment.orderCode);
    sb.append(cardInstallmentFmt);
    sb.append(total);

    String info = sb.toString();
    this.escPrinter.initialize();
    this.escPrinter.print(info);
    this.escPrinter.feedLines(10);
  }

  @Override
  public void printOrderItem(OrderItem item, String quantity, String total) {
    StringBuilder sb = new StringBuilder("{reset}{br}");
    sb.append(item.product.name).append("{br}");

    // The 7 characters of "{reset}" count toward the width. For example, id 1234 becomes
    // "{reset}1234" (11 chars) and gets 7 spaces on the narrow layout or 10 on the wide one.
    String productCodeFmt = String.format((settings.isDpp350() ? "%-21s" : "%-18s"),
        "{reset}" + item.product.id);
    sb.append(productCodeFmt);

    String quantityFmt = String.format((settings.isDpp350() ? "%-11s" : "%-7s"), item.quantity);
    sb.append(quantityFmt);

    String priceFmt = String.format((settings.isDpp350() ? "%-12s" : "%-8s"), quantity);
    sb.append(priceFmt);

    sb.append(total);

    String info = sb.toString();
    this.escPrinter.initialize();
    this.escPrinter.print(info);
  }

  @Override
  public void printCustomerAmount(Product product, String price) {
    StringBuilder sb = new StringBuilder("{reset}{br}");
    sb.append(product.id).append(" - ").append(product.name).append("{br}");

    sb.append("{reset}").append(price).append("{br}");

    String info = sb.toString();
    this.escPrinter.initialize();
    this.escPrinter.print(info);
  }

  @Override
  public void printInstallmentRow(Client client, Installment installment, String quantity) {
    StringBuilder sb = new StringBuilder();

    sb.append("{reset}");
    String clientCode = String.format("%-10s", client.code);
    sb.append(clientCode);

    String installmentCode = String.format("%-9s", installment.code);
    sb.append(installmentCode);

    String partCode = String.format("%-6s", installment.orderCode);
    sb.append(partCode);

    sb.append("{right}");
    sb.append(quantity);

    String info = sb.toString();

    this.escPrinter.initialize();
    this.escPrinter.print(info);
    this.escPrinter.feedLines(10);
  }

  @Override
  public void printReceiptHeader(Client client, String number, String part, String valorPagamento, String total, Date paymentDate, String code, String status, String username) {
    String pattern = "dd/MM/yyyy HH:mm";
    SimpleDateFormat formatter = new SimpleDateFormat(pattern);

    String date = formatter.format(paymentDate);
    String info = "{reset}{center}{b}" + code + "{br}";
    info += "{reset}{center}{b}" + status + "{br}";
    // The StringBuilder round trip gives the same result as plain concatenation of separator.
    info = new StringBuilder(info).append(separator).toString();
    info += "{reset}{center}{w}{h}RECIBO" + "{br}" + "{br}";
    info += "{reset}{b}CLIENTE : {reset}" + client.code + " - " + client.name + "{br}";
    // If the name differs from a null nickname, isEmpty throws NullPointerException. A nickname
    // equal to the name or empty is skipped.
    if (!client.name.equals(client.nickname) && !client.nickname.isEmpty()) {
      info += "{reset}{b}APELIDO: {reset}" + client.nickname + "{br}";
    }
    info += "{reset}{b}CIDADE  : {reset}" + client.address.city + "{br}";
    info += "{reset}{b}CARNES  : {reset}" + number + "{br}";
    info += "{reset}{b}PARCELAS: {reset}" + part + "{br}";
    info += "{reset}{b}PGTO.   : {reset}" + date + "{br}";
    info += "{reset}{b}FUNC.   : {reset}" + username + "{br}";
    info = new StringBuilder(info).append(separator).toString();
    info += "{reset}{right}{w}{h}PAGO:{/w} R$" + valorPagamento + "{br}";
    if (total != null) {
      info += "{br}";
      info += "{reset}{right}{w}{h}SALDO DEVEDOR:{/w} R$" + total + "{br}";
    }
    info += "{br}";
    info += "{reset}{center}{s}OBRIGADO(A)!{br}";

    this.escPrinter.initialize();
    this.escPrinter.print(info);
    this.escPrinter.feedLines(110);
  }

  @Override
  public void printReceiptAccountDetail(Receivable trans, Client client, String code, String status, String username) {
    Installment installment = (Installment)trans.source;

    StringBuilder sb = new StringBuilder();
    String pattern = "dd/MM/yyyy HH:mm";
    SimpleDateFormat formatter = new SimpleDateFormat(pattern);

    String date = formatter.format(trans.date);
    pattern = "dd/MM/yyyy";
    SimpleDateFormat formatter2 = new SimpleDateFormat(pattern);
    String dueDate = formatter2.format(installment.dueDate);

    String viaStr;
    // A sequence of 0 prints a plain RECIBO title, and a sequence of 1 prefixes "2 VIA - ". The
    // printed copy number is always sequence plus one.
    if (trans.sequence > 0) {
      viaStr = (trans.sequence + 1) + " VIA - ";
    } else {
      viaStr = "";
    }
    String value = CurrencyFormatter.format(trans.getTotalPaid());
    String balance = null;
    // The balance is only computed when underpaid, as getBalance() plus getRemaining(). For
    // example, 50.0 and 20.0 format as 70.0. Otherwise balance stays null and the SALDO DEVEDOR
    // line is skipped below.
    if (trans.isUnderpaid()) {
      double remaining = trans.getRemaining();
      balance = CurrencyFormatter.format(trans.getBalance() + remaining);
    }

    String info = "{reset}{center}{b}" + code + "{br}";
    info += "{reset}{center}{b}" + status + "{br}";
    info = new StringBuilder(info).append(separator).toString();
    info += "{reset}{center}{w}{h}" + viaStr + "RECIBO" + "{br}" + "{br}";
    info += "{reset}{b}CLIENTE: {reset}" + client.code + " - " + client.name + "{br}";
    if (!client.name.equals(client.nickname) && !client.nickname.isEmpty()) {
      info += "{reset}{b}APELIDO: {reset}" + client.nickname + "{br}";
    }
    info += "{reset}{b}CIDADE : {reset}" + client.address.city + "{br}";
    info += "{reset}{b}CARNE  : {reset}" + installment.code + "{br}";

    // The PARCELA line is built separately so the order code and the due date share one printed
    // line.
    sb.append("{reset}{b}PARCELA: {reset}");
    sb.append(installment.orderCode);
    sb.append("{b}  VENC: {reset}");
    sb.append(dueDate);
    sb.append("{br}");
    info += sb.toString();

    info += "{reset}{b}PGTO.  : {reset}" + date + "{br}";
    info += "{reset}{b}FUNC.  : {reset}" + username + "{br}";
    info = new StringBuilder(info).append(separator).toString();
    info += "{reset}{right}{w}{h}PAGO:{/w} R$" + value + "{br}";
    if (balance != null) {
      info += "{br}";
      info += "{reset}{right}{w}{h}SALDO DEVEDOR:{/w} R$" + balance + "{br}";
    }
    info += "{br}";
    info += "{reset}{center}{s}OBRIGADO(A)!{br}";

    this.escPrinter.initialize();
    this.escPrinter.print(info);
    this.escPrinter.feedLines(110);
  }

  @Override
  public void printReceiptLine(Receivable trans, String total) {
    StringBuilder sb = new StringBuilder(separator);
    sb.append("{reset}{right}{w}{h}TOTAL: R$").append(total).append("{reset}{br}{br}");

    String info = sb.toString();
    this.escPrinter.initialize();
    this.escPrinter.print(info);

    if (trans == null)
      return;

    String pattern = "dd/MM/yyyy HH:mm";
    SimpleDateFormat formatter = new SimpleDateFormat(pattern);
    String date = formatter.format(trans.date);

    // The cash and cheque lines each appear only for a positive amount, and the combined TOTAL
    // only when both are positive. For example, principalPaid 100 and chequePaid 0 print just
    // DINHEIRO; 100 and 50 print DINHEIRO, CHEQUE and TOTAL from getTotalPaid().
    boolean isCash = trans.principalPaid > 0;
    boolean isCheck = trans.chequePaid > 0;
    boolean isMixed = isCash && isCheck;
    info = separator + "{reset}{center}{b}VALOR DA ENTRADA{reset}{br}";
    info += "{reset}{b}DATA E HORA: " + date + "{reset}{br}{br}";
    if (isCash) {
      info += "{reset}{right}{b}DINHEIRO: " +
              "R$" + CurrencyFormatter.format(trans.principalPaid)
              + "{reset}{br}";
    }
    if (isCheck) {
      info += "{reset}{right}{b}CHEQUE: " +
              "R$" + CurrencyFormatter.format(trans.chequePaid)
              + "{reset}{br}";
    }
    if (isMixed) {
      info += "{reset}{right}{b}TOTAL: " +
              "R$" + CurrencyFormatter.format(trans.getTotalPaid())
              + "{reset}{br}";
    }
    info += "{br}";

    // A second initialize resets styles left over from the first block before the entry block
    // prints.
    this.escPrinter.initialize();
    this.escPrinter.print(info);
  }

  @Override
  public void close() throws IOException {
    if (this.device != null) {
      this.device.close();
    }
  }

  @Override
  public void feedLines(int lines) {
    this.escPrinter.feedLines(lines);
  }

  @Override
  public void printText(String total) {
    StringBuilder sb = new StringBuilder(separator);
    sb.append("{reset}{right}{b}TOTAL: R$").append(total).append("{reset}{br}{br}");

    String info = sb.toString();
    this.escPrinter.initialize();
    this.escPrinter.print(info);
  }

  @Override
  public void printLabelValue(String name, String value) {
    StringBuilder sb = new StringBuilder();
    sb.append("{reset}");
    String leftFmt = String.format((settings.isDpp350() ? "%-37s" : "%-22s"), name);
    String rightFmt = String.format("%-6s", value);
    sb.append(leftFmt);
    sb.append(rightFmt);
    sb.append("{br}");

    String info = sb.toString();
    this.escPrinter.initialize();
    this.escPrinter.print(info);
  }

  @Override
  public void printSectionLine(String company, String sector, String username) {
    String pattern = "dd/MM/yyyy HH:mm";
    SimpleDateFormat formatter = new SimpleDateFormat(pattern);
    String date = formatter.format(new Date());

    StringBuilder sb = new StringBuilder();

    sb.append("{reset}{center}{w}{h}{b}RELATORIO{br}");
    sb.append("{reset}{center}{b}RECEBIMENTOS{br}{br}");
    sb.append("{reset}{b}FUNCIONARIO: {reset}").append(username).append("{br}");
    sb.append("{reset}{b}DATA E HORA: {reset}").append(date).append("{br}{br}");
    sb.append(settings.isDpp350() ?
        "{reset}{right}{b}CLIENTE | CARN | PARC | VALOR R${br}" :
        "{reset}{b}CLIENTE | CARN | PARC | VALOR R${br}");

    String info = sb.toString();
    this.escPrinter.initialize();
    this.escPrinter.print(info);
    this.escPrinter.feedLines(10);
  }

  @Override
  public void printTotalLine(String company, String sector, String username, String app) {
    String pattern = "dd/MM/yyyy HH:mm";
    SimpleDateFormat formatter = new SimpleDateFormat(pattern);
    String date = formatter.format(new Date());

    StringBuilder sb = new StringBuilder();

    sb.append("{reset}{center}{b}").append(company).append("{br}");
    sb.append("{reset}{center}{b}").append(sector).append("{br}");
    sb.append(separator);
    sb.append("{reset}{center}{w}{h}TESTE{br}");
    sb.append("{reset}{b}MODULO DO APP: {reset}").append(app).append("{br}");
    sb.append("{reset}{b}COLABORADOR  : {reset}").append(username).append("{br}");
    sb.append("{reset}{b}DATA         : {reset}").append(date).append("{br}");

    String info = sb.toString();
    this.escPrinter.initialize();
    this.escPrinter.print(info);
  }

  @Override
  public void printCount(int count) {
    StringBuilder sb = new StringBuilder(separator);
    sb.append("{reset}{b}PRODUTOS IMPRESSOS:{reset} ").append(count).append("{br}{br}");

    String info = sb.toString();

    this.escPrinter.feedLines(5);
    this.escPrinter.initialize();
    this.escPrinter.print(info);
    this.escPrinter.feedLines(110);
  }

  @Override
  public void printTitle(String message) {
    StringBuilder sb = new StringBuilder();
    sb.append("{reset}{center}{b}");
    sb.append(message);
    sb.append("{br}");

    String info = sb.toString();
    this.escPrinter.initialize();
    this.escPrinter.print(info);
    this.escPrinter.feedLines(10);
  }

  @Override
  public void printLabelLine(String company, String sector) {
    StringBuilder sb = new StringBuilder();

    sb.append("{reset}{center}{b}").append(company).append("{br}");
    sb.append("{reset}{center}{b}").append(sector).append("{br}");
    sb.append(separator);

    String info = sb.toString();
    this.escPrinter.initialize();
    this.escPrinter.print(info);
  }

  @Override
  public void printHeaderLine(String company, String sector, String username) {
    String pattern = "dd/MM/yyyy HH:mm";
    SimpleDateFormat formatter = new SimpleDateFormat(pattern);
    String date = formatter.format(new Date());

    StringBuilder sb = new StringBuilder();

    sb.append("{reset}{center}{w}{h}{b}RELATORIO{br}");
    sb.append("{reset}{center}{b}RECEBIMENTOS{br}{br}");
    sb.append("{reset}{b}FUNCIONARIO: {reset}").append(username).append("{br}");
    sb.append("{reset}{b}DATA E HORA: {reset}").append(date).append("{br}{br}");

    String info = sb.toString();
    this.escPrinter.initialize();
    this.escPrinter.print(info);
    this.escPrinter.feedLines(10);
  }

  @Override
  public void printFooter(String company, String sector, String username) {
    String pattern = "dd/MM/yyyy HH:mm";
    SimpleDateFormat formatter = new SimpleDateFormat(pattern);
    String date = formatter.format(new Date());

    StringBuilder sb = new StringBuilder();

    sb.append("{reset}{center}{w}{h}{b}RELATORIO{br}");
    sb.append("{reset}{center}{b}PRODUTOS{br}{br}");
    sb.append("{reset}{b}FUNCIONARIO: {reset}").append(username).append("{br}");
    sb.append("{reset}{b}DATA E HORA: {reset}").append(date).append("{br}{br}");
    sb.append("{reset}{b}CODIGO - PRODUTO{br}");
    sb.append("{reset}{b}QUANTIDADE{br}");

    String info = sb.toString();
    this.escPrinter.initialize();
    this.escPrinter.print(info);
    this.escPrinter.feedLines(10);
  }

  @Override
  public void printDateLine(String payment, String company, String sector, String username) {
    String pattern = "dd/MM/yyyy HH:mm";
    SimpleDateFormat formatter = new SimpleDateFormat(pattern);
    String date = formatter.format(new Date());

    StringBuilder sb = new StringBuilder();

    sb.append("{reset}{center}{w}{h}{b}RELATORIO{br}");
    sb.append("{reset}{center}{b}PRODUTOS VENDIDOS{br}{br}");
    sb.append("{reset}{b}FUNCIONARIO: {reset}").append(username).append("{br}");
    sb.append("{reset}{b}PAGAMENTO: {reset}").append(payment).append("{br}");
    sb.append("{reset}{b}DATA E HORA: {reset}").append(date).append("{br}{br}");
    sb.append("{reset}{b}CODIGO - PRODUTO{br}");
    sb.append("{reset}{b}QUANTIDADE{br}");

    String info = sb.toString();
    this.escPrinter.initialize();
    this.escPrinter.print(info);
    this.escPrinter.feedLines(10);
  }
}
