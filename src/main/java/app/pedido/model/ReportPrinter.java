/*
 * Prints receipts and reports on a printer reached through the static DialogHelper.printer. The
 * constructor stores the device serial in SessionState and connects before any other method
 * writes. Each method writes one block of lines. Header methods write a centred bold title and
 * column captions, and the row methods pad their fields to fixed widths so the values line up
 * under those captions. Alignment and bold or normal commands are sent as separate calls between
 * writes, so most methods first set the alignment they need.
 */
package app.pedido.model;

import app.cache.model.DeviceInfo;
import app.util.CurrencyFormatter;
import app.model.Client;
import app.model.Installment;
import app.model.Order;
import app.model.OrderItem;
import app.model.Product;
import app.model.Receivable;
import app.printer.sdk.service.DialogHelper;
import app.printer.sdk.service.MessageSink;
import app.printer.SessionState;
import app.text.TextFormat;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements every ReceiptWriter callback as direct writes to DialogHelper.printer, with CRLF line
 * endings throughout; close() does nothing.
 */
public class ReportPrinter implements ReceiptWriter
{
   /**
    * Row of dashes ending in CRLF, set once in the constructor and written between blocks and
    * before each item row.
    */
   public String      separator;

   /**
    * SessionState.serial is a static field, so the most recently built ReportPrinter sets the
    * serial that other code reading SessionState sees. The connect call uses the same serial right
    * after it is stored.
    */
   public ReportPrinter(DeviceInfo deviceInfo)
   {
      final String MAX_LETTERS = "--------------------------------\r\n";

      SessionState.serial = deviceInfo.serial;

      DialogHelper.printer.connect( deviceInfo.serial );
      separator = MAX_LETTERS;      
   }
   
   /**
    * Writes the pending-debt report header: a centred bold title, the client code and name, the
    * time stamp, and the caption row that printInstallmentLine fills.
    */
   @Override
   public void printAccountHeader( Client client, String line0, String line1, String path )
   {
      String timeStamp = TextFormat.formatNow( new SimpleDateFormat("dd/MM/yyyy HH:mm"));

      // CENTER and BOLD apply only to the two title lines; LEFT and NORMAL are sent before the
      // body so the client line is not centred.
      DialogHelper.printer.sendCommand( MessageSink.CENTER);
      DialogHelper.printer.sendCommand( MessageSink.BOLD);
      DialogHelper.printer.write( "RELATORIO\r\n");
      DialogHelper.printer.write( "DEBITO PENDENTE\r\n\r\n");

      DialogHelper.printer.sendCommand( MessageSink.LEFT);
      DialogHelper.printer.sendCommand( MessageSink.NORMAL);

      DialogHelper.printer.write( TextFormat.newBuilder("CLIENTE: ")
                                   .append(client.code).append(" - ").append(client.name).append("\r\n").toString());

      // The blank line after the time stamp separates the header from the column captions.
      TextFormat.sendConcatenated( "DATA E HORA: ", timeStamp, "\r\n\r\n", DialogHelper.printer );

      // The captions match printInstallmentLine's 13-character and 11-character padded columns,
      // followed by the value.
      DialogHelper.printer.write( "VENC. | CARNE/PARC. | VALOR R$\r\n" );
   }
   
   /**
    * Centres two caller-supplied lines and closes them with the separator; the alignment stays
    * CENTER for whatever is written next.
    */
   @Override
   public void printLabelLine( String text0, String text1 )
   {
      DialogHelper.printer.sendCommand( MessageSink.CENTER );
      DialogHelper.printer.write( text0 + "\r\n");
      DialogHelper.printer.write( text1 + "\r\n" );
      DialogHelper.printer.write( separator );
   }
   
   /**
    * Despite its name, this writes the products report header with the employee taken from path,
    * the time stamp, and the two-line code and quantity caption used by printCustomerAmount and
    * printCustomerLine.
    */
   @Override
   public void printFooter( String text0, String text1, String path )
   {
      String timeStamp = TextFormat.formatNow( new SimpleDateFormat("dd/MM/yyyy HH:mm"));

      DialogHelper.printer.sendCommand( MessageSink.CENTER );
      DialogHelper.printer.sendCommand( MessageSink.BOLD );
      DialogHelper.printer.write( "RELATORIO\r\n");
      DialogHelper.printer.write( "PRODUTOS\r\n\r\n" );

      DialogHelper.printer.sendCommand( MessageSink.LEFT );
      DialogHelper.printer.sendCommand( MessageSink.NORMAL );
      
      // sendConcatenated is given the label, the value and the line ending as separate arguments,
      // together with the printer as the target.
      TextFormat.sendConcatenated( "FUNCIONARIO: ", path, "\r\n", DialogHelper.printer );
      
      TextFormat.sendConcatenated( "DATA E HORA: ", timeStamp, "\r\n\r\n", DialogHelper.printer );
      
      DialogHelper.printer.write( "CODIGO - PRODUTO\r\n" );
      DialogHelper.printer.write( "QUANTIDADE\r\n" );
   }
   
   /**
    * Same layout as printFooter with the subtitle "PRODUTOS PEDIDOS" and an extra payment line.
    * The employee is read from line3 and the payment from line0.
    */
   @Override
   public void printDateLine( String line0, String line1, String line2, String line3 )
   {
      String timeStamp = TextFormat.formatNow( new SimpleDateFormat("dd/MM/yyyy HH:mm"));

      DialogHelper.printer.sendCommand( MessageSink.CENTER);
      DialogHelper.printer.sendCommand( MessageSink.BOLD);
      DialogHelper.printer.write( "RELATORIO\r\n");
      DialogHelper.printer.write( "PRODUTOS PEDIDOS\r\n\r\n");

      DialogHelper.printer.sendCommand( MessageSink.LEFT);
      DialogHelper.printer.sendCommand( MessageSink.NORMAL);
      
      // The employee line is printed before the payment line, even though the payment value comes
      // from the earlier parameter.
      TextFormat.sendConcatenated( "FUNCIONARIO: ", line3, "\r\n", DialogHelper.printer );
      TextFormat.sendConcatenated( "PAGAMENTO: ", line0, "\r\n", DialogHelper.printer );
      TextFormat.sendConcatenated( "DATA E HORA: ", timeStamp, "\r\n\r\n", DialogHelper.printer );
      
      DialogHelper.printer.write( "CODIGO - PRODUTO\r\n" );
      DialogHelper.printer.write( "QUANTIDADE\r\n" );
   }

   /**
    * Writes the receipts report header with the employee from text2 and the caption row whose
    * columns printInstallmentRow fills.
    */
   @Override
   public void printSectionLine( String text0, String text1, String text2 )
   {
      String timeStamp = TextFormat.formatNow( new SimpleDateFormat("dd/MM/yyyy HH:mm"));

      DialogHelper.printer.sendCommand( MessageSink.CENTER);
      DialogHelper.printer.sendCommand( MessageSink.BOLD);
      DialogHelper.printer.write( "RELATORIO\r\n");
      DialogHelper.printer.write( "RECEBIMENTOS\r\n\r\n");

      DialogHelper.printer.sendCommand( MessageSink.LEFT);
      DialogHelper.printer.sendCommand( MessageSink.NORMAL);
      
      TextFormat.sendConcatenated( "FUNCIONARIO: ", text2, "\r\n", DialogHelper.printer );
      TextFormat.sendConcatenated( "DATA E HORA: ", timeStamp, "\r\n\r\n", DialogHelper.printer );
      
      // The caption matches printInstallmentRow's padded widths of 10, 9 and 5 characters,
      // followed by the amount.
      DialogHelper.printer.write( "CLIENTE | CARN | PARC | VALOR R$\r\n" );
   }

   /**
    * Same title and employee and time block as printSectionLine, but without a caption row.
    */
   @Override
   public void printHeaderLine( String text0, String text1, String text2 )
   {
      String timeStamp = TextFormat.formatNow( new SimpleDateFormat("dd/MM/yyyy HH:mm"));

      DialogHelper.printer.sendCommand( MessageSink.CENTER);
      DialogHelper.printer.sendCommand( MessageSink.BOLD );
      DialogHelper.printer.write( "RELATORIO\r\n");
      DialogHelper.printer.write( "RECEBIMENTOS\r\n\r\n");

      DialogHelper.printer.sendCommand( MessageSink.LEFT);
      DialogHelper.printer.sendCommand( MessageSink.NORMAL );
      
      TextFormat.sendConcatenated( "FUNCIONARIO: ", text2, "\r\n", DialogHelper.printer );
      TextFormat.sendConcatenated( "DATA E HORA: ", timeStamp, "\r\n\r\n", DialogHelper.printer );
   }

   /**
    * Writes the order header. Its time comes from order.date, not from formatNow, so a reprinted
    * order shows the order's own date and time.
    */
   @Override
   public void printOrderHeader( Order order, String line0, String line1, String line2 )
   {
      // order.date is formatted directly, so the order must carry a date.
      String datetime = new SimpleDateFormat("dd/MM/yyyy HH:mm").format( order.date );
      Client client = order.client;

      DialogHelper.printer.sendCommand( MessageSink.CENTER );
      DialogHelper.printer.write( line0 + "\r\n");
      DialogHelper.printer.write( line1 + "\r\n" );
      DialogHelper.printer.write( separator );
      // BOLD affects only the order number line; NORMAL is restored before the seller and client
      // details.
      DialogHelper.printer.sendCommand( MessageSink.BOLD );

      DialogHelper.printer.write( TextFormat.newBuilder("PEDIDO ")
                                    .append(order.internalCode).append("\r\n\r\n").toString());

      DialogHelper.printer.sendCommand( MessageSink.LEFT );
      DialogHelper.printer.sendCommand( MessageSink.NORMAL );
      
      TextFormat.sendConcatenated( "VENDEDOR: ", line2, "\r\n", DialogHelper.printer );
      TextFormat.sendConcatenated( "DATA E HORA: ", datetime, "\r\n", DialogHelper.printer );
      
      DialogHelper.printer.write( TextFormat.newBuilder("CLIENTE: ")
                                    .append(client.code).append(" - ").append(client.name).append("\r\n").toString());

      // Unlike the receipt methods, the nickname is printed here even when it is empty or equals
      // the name.
      DialogHelper.printer.write( TextFormat.newBuilder("APELIDO: ").append(client.nickname).append("\r\n").toString() );

      DialogHelper.printer.write( TextFormat.newBuilder("CIDADE: ").append(client.address.city).append("\r\n").toString() );

      DialogHelper.printer.write( TextFormat.newBuilder("PAGAMENTO: ")
                                    .append(order.paymentMethod.name).append("\r\n\r\n").toString() );

      DialogHelper.printer.write( "DESCRICAO\r\n" );
      DialogHelper.printer.write( "PRODUTO | QTDE | PRECO | TOTAL\r\n" );
   }
   
   /**
    * Prints msg centred and bold, then restores NORMAL. The alignment stays CENTER, so the caller
    * or the next method must reset it.
    */
   @Override
   public void printTitle( String msg )
   {
      DialogHelper.printer.sendCommand( MessageSink.CENTER );
      DialogHelper.printer.sendCommand( MessageSink.BOLD);

      DialogHelper.printer.write( msg );

      // The closing CRLF pair is written after NORMAL, so the blank lines are not emphasised.
      DialogHelper.printer.sendCommand( MessageSink.NORMAL );
      DialogHelper.printer.write( "\r\n\r\n" );
   }

   /**
    * Writes the separator, then "id - name", then the amount on its own line; printCustomerLine
    * produces the same output.
    */
   @Override
   public void printCustomerAmount( Product product, String amount )
   {
      DialogHelper.printer.sendCommand( MessageSink.LEFT);
      DialogHelper.printer.write( separator );

      DialogHelper.printer.write( product.id + " - " + product.name + "\r\n");

      DialogHelper.printer.write( amount + "\r\n" );
   }
   
   /**
    * Closes a product list with a blank line, the separator, and the count of products printed.
    */
   @Override
   public void printCount( int count )
   {
      DialogHelper.printer.sendCommand( MessageSink.LEFT );
      // The leading CRLF guarantees a blank line before the separator, whatever the last row
      // wrote.
      DialogHelper.printer.write( TextFormat.newBuilder("\r\n").append(separator).toString() );
      DialogHelper.printer.write( "PRODUTOS IMPRESSOS: " + count + "\r\n");
   }

   /**
    * Writes one row under printAccountHeader's captions. The value is passed in already formatted.
    */
   @Override
   public void printInstallmentLine( Installment installment, String value )
   {
      // The two-digit year keeps the date at 8 characters, so the %-13s padding below adds 5
      // spaces.
      String dueDate = new SimpleDateFormat("dd/MM/yy").format( installment.dueDate );

      DialogHelper.printer.sendCommand( MessageSink.LEFT );
      DialogHelper.printer.write( String.format( "%-13s", dueDate ) );

      // The carnê and instalment pair is joined as "code/orderCode" and padded to 11. A longer
      // value is not cut off, and it shifts the value column to the right.
      DialogHelper.printer.write( String.format( "%-11s", installment.code + "/" + installment.orderCode ) );

      DialogHelper.printer.write( value + "\r\n" );
   }
   
   /**
    * Writes a test slip: two centred lines, the separator, a bold "TESTE" title, then the module,
    * employee and time stamp, and two blank lines.
    */
   @Override
   public void printTotalLine( String text0, String text1, String employeeName, String period )
   {
      String timeStamp = TextFormat.formatNow( new SimpleDateFormat("dd/MM/yyyy HH:mm") );

      DialogHelper.printer.sendCommand( MessageSink.CENTER );
      DialogHelper.printer.write( text0 + "\r\n");
      DialogHelper.printer.write( text1 + "\r\n" );
      DialogHelper.printer.write( separator );
      DialogHelper.printer.sendCommand( MessageSink.BOLD );
      DialogHelper.printer.write( "TESTE\r\n\r\n" );

      DialogHelper.printer.sendCommand( MessageSink.LEFT );
      DialogHelper.printer.sendCommand( MessageSink.NORMAL );

      // The "MODULO DO APP" line shows the period argument; the labels are padded with spaces so
      // the colons line up.
      TextFormat.sendConcatenated( "MODULO DO APP: ", period, "\r\n", DialogHelper.printer );
      
      TextFormat.sendConcatenated( "COLABORADOR  : ", employeeName, "\r\n", DialogHelper.printer );
      
      TextFormat.sendConcatenated( "DATA         : ", timeStamp, "\r\n", DialogHelper.printer );

      DialogHelper.printer.write( "\r\n" );
      DialogHelper.printer.write( "\r\n" );
   }
   
   /**
    * Writes one order row: the product name on its own line, then id, quantity, price and total in
    * columns padded to 10, 7 and 8 characters under printOrderHeader's captions.
    */
   @Override
   public void printOrderItem( OrderItem orderItem, String price, String total )
   {
      DialogHelper.printer.sendCommand( MessageSink.LEFT );
      DialogHelper.printer.write( separator );

      DialogHelper.printer.write( orderItem.product.name + "\r\n" );
      // String.format pads but does not truncate, so an id longer than 10 characters pushes the
      // rest of the row to the right.
      DialogHelper.printer.write( String.format( "%-10s", orderItem.product.id ) );
      DialogHelper.printer.write( String.format(  "%-7s", orderItem.quantity ) );
      DialogHelper.printer.write( String.format(  "%-8s", price ) );
      DialogHelper.printer.write( total + "\r\n" );
   }

   /**
    * Output is identical to printCustomerAmount.
    */
   @Override
   public void printCustomerLine( Product product, String amount )
   {
      DialogHelper.printer.sendCommand( MessageSink.LEFT);
      DialogHelper.printer.write( separator );

      DialogHelper.printer.write( product.id + " - " + product.name + "\r\n");

      DialogHelper.printer.write( amount + "\r\n" );
   }
   
   /**
    * Writes a label padded to 22 characters and a value padded to 6, joined with CRLF through
    * concatPair. For example, "ITENS" followed by "3" fills 28 columns before the line break.
    */
   @Override
   public void printLabelValue( String label, String value )
   {
      DialogHelper.printer.sendCommand( MessageSink.LEFT );
      DialogHelper.printer.write( String.format(  "%-22s", label ) );
      DialogHelper.printer.write( TextFormat.concatPair( String.format(  "%-6s", value ), "\r\n") );
   }

   /**
    * Writes one receipts report row of client code, carnê and instalment, padded to 10, 9 and 5
    * characters, followed by the pre-formatted amount.
    */
   @Override
   public void printInstallmentRow( Client client, Installment installment, String amount )
   {
      DialogHelper.printer.sendCommand( MessageSink.LEFT );
      DialogHelper.printer.write( String.format( "%-10s", client.code ) );
      DialogHelper.printer.write( String.format(  "%-9s", installment.code ) );
      DialogHelper.printer.write( String.format(  "%-5s", installment.orderCode ) );
      DialogHelper.printer.write( amount + "\r\n" );
   }
   
   /**
    * Writes a receipt that covers several carnês and instalments. It prints the amount paid and,
    * only when balance is non-null, the outstanding debt. The payment time comes from accountDate,
    * and the employee from the last argument.
    */
   @Override
   public void printReceiptHeader( Client client,
                                   String installments,
                                   String cards,
                                   String amount2,
                                   String balance,
                                   Date accountDate,
                                   String text0,
                                   String text1,
                                   String employee
                                   )
   {
      String timeStamp = new SimpleDateFormat("dd/MM/yyyy HH:mm").format( accountDate );
      DialogHelper.printer.sendCommand( MessageSink.CENTER );
      DialogHelper.printer.write( text0 + "\r\n");
      DialogHelper.printer.write( text1 + "\r\n" );
      DialogHelper.printer.write( separator );
      DialogHelper.printer.sendCommand( MessageSink.BOLD );
      DialogHelper.printer.write( "RECIBO\r\n\r\n" );
      DialogHelper.printer.sendCommand( MessageSink.LEFT );
      DialogHelper.printer.sendCommand( MessageSink.NORMAL );

      DialogHelper.printer.write( TextFormat.newBuilder("CLIENTE : ")
                                   .append(client.code).append(" - ").append(client.name).append("\r\n").toString());

      // The nickname line appears only when it differs from the name and is not empty. An
      // identical nickname or an empty one is skipped.
      if ( !client.name.equals(client.nickname) )
         if ( !client.nickname.isEmpty())
            DialogHelper.printer.write( TextFormat.newBuilder(  "APELIDO : ").append(client.nickname).append("\r\n").toString() );
      DialogHelper.printer.write( TextFormat.newBuilder(   "CIDADE  : ").append(client.address.city).append("\r\n").toString() );
      
      TextFormat.sendConcatenated( "CARNES  : ", installments, "\r\n", DialogHelper.printer );
      TextFormat.sendConcatenated( "PARCELAS: ", cards, "\r\n", DialogHelper.printer );
      TextFormat.sendConcatenated( "PGTO.   : ", timeStamp, "\r\n", DialogHelper.printer );
      TextFormat.sendConcatenated( "FUNC.   : ", employee, "\r\n", DialogHelper.printer );
      
      DialogHelper.printer.write( separator );
      DialogHelper.printer.sendCommand( MessageSink.RIGHT );
      TextFormat.sendConcatenated( "PAGO: R$", amount2, "\r\n", DialogHelper.printer );

      // A null balance means no debt remains, so the "SALDO DEVEDOR" block is left out.
      if ( balance != null)
         TextFormat.sendConcatenated( "\r\nSALDO DEVEDOR: R$", balance, "\r\n", DialogHelper.printer );

      DialogHelper.printer.write( "\r\n" );
      DialogHelper.printer.write( "OBRIGADO(A)!" );
      DialogHelper.printer.write( "\r\n" );
      DialogHelper.printer.write( "\r\n" );
   }
   
   /**
    * Writes a receipt for a single instalment payment. The receivable's source must be an
    * Installment, otherwise the cast fails with ClassCastException. The amount paid and any
    * outstanding debt are computed here rather than passed in.
    */
   @Override
   public void printReceiptAccountDetail( Receivable receivable,
                                          Client client,
                                          String text0,
                                          String text1,
                                          String employee
                                          )
   {
      Installment installment = (Installment) receivable.source;
      String datetime = new SimpleDateFormat("dd/MM/yyyy HH:mm").format( receivable.date );
      String dueDate = new SimpleDateFormat("dd/MM/yyyy").format( installment.dueDate );
      // voucher stays empty for the first print. money is the receivable's total paid, formatted
      // for currency.
      String voucher = "", money = CurrencyFormatter.format( receivable.getTotalPaid() );
      String balance = null;

      // reprints are labelled with their copy number
      if ( receivable.sequence > 0) voucher = Integer.toString(receivable.sequence + 1) + " VIA - ";
         
      // The balance is computed only when isUnderpaid reports a shortfall. Otherwise it stays null
      // and the debt line is not printed.
      if ( receivable.isUnderpaid())
      {
         // The printed debt is getRemaining() plus getBalance(). For example, a remaining 50.0 and
         // a balance of 10.0 print the formatted value of 60.0.
         double extra = receivable.getBalance();
         balance = CurrencyFormatter.format( receivable.getRemaining() + extra );
      }

      DialogHelper.printer.sendCommand( MessageSink.CENTER );
      DialogHelper.printer.write( text0 + "\r\n");
      DialogHelper.printer.write( text1 + "\r\n" );
      DialogHelper.printer.write( separator );
      DialogHelper.printer.sendCommand( MessageSink.BOLD );
      // With sequence 1 the title becomes "2 VIA - RECIBO"; with sequence 0 it is just "RECIBO".
      DialogHelper.printer.write( voucher + "RECIBO"  +"\r\n\r\n" );

      DialogHelper.printer.sendCommand( MessageSink.LEFT );
      DialogHelper.printer.sendCommand( MessageSink.NORMAL );

      DialogHelper.printer.write( TextFormat.newBuilder("CLIENTE: ")
                                    .append(client.code).append(" - ").append(client.name).append("\r\n").toString());

      if ( !client.name.equals(client.nickname) )
         if ( !client.nickname.isEmpty())
            DialogHelper.printer.write( TextFormat.newBuilder("APELIDO: ").append(client.nickname).append("\r\n").toString() );
      DialogHelper.printer.write( TextFormat.newBuilder("CIDADE : ").append(client.address.city).append("\r\n").toString() );

      DialogHelper.printer.write( TextFormat.newBuilder( "CARNE  : ").append(installment.code).append("\r\n").toString() );
      DialogHelper.printer.write( TextFormat.newBuilder( "PARCELA: ").append(installment.orderCode)
                                           .append( "  VENC: ").append( dueDate).
                                           append("\r\n").toString());

      TextFormat.sendConcatenated( "PGTO.  : ", datetime, "\r\n", DialogHelper.printer );
      TextFormat.sendConcatenated( "FUNC.  : ", employee, "\r\n", DialogHelper.printer );
      
      DialogHelper.printer.write( separator );
      DialogHelper.printer.sendCommand( MessageSink.RIGHT );
      TextFormat.sendConcatenated( "PAGO: R$", money, "\r\n", DialogHelper.printer );

      if ( balance != null)
         TextFormat.sendConcatenated( "\r\nSALDO DEVEDOR: R$", balance, "\r\n", DialogHelper.printer );

      DialogHelper.printer.write( "\r\n" );
      DialogHelper.printer.write( "OBRIGADO(A)!" );
      DialogHelper.printer.write( "\r\n" );
      DialogHelper.printer.write( "\r\n" );
   }

   /**
    * Writes the separator and a right-aligned total followed by a blank line. It does not set
    * alignment before the separator, so the separator keeps whatever alignment was last sent.
    */
   @Override
   public void printText( String text )
   {
      DialogHelper.printer.write( separator );
      DialogHelper.printer.sendCommand( MessageSink.RIGHT );
      TextFormat.sendConcatenated( "TOTAL: R$", text, "\r\n\r\n", DialogHelper.printer );
   }

   /**
    * Always prints the total through printText. When a receivable is given, it adds the
    * down-payment block with its date and the cash and cheque amounts.
    */
   @Override
   public void printReceiptLine( Receivable receivable, String text )
   {
      printText( text );

      if ( receivable != null )
      {
         String datetime = new SimpleDateFormat("dd/MM/yyyy HH:mm").format( receivable.date );
         // Each payment line is printed only when its amount is strictly positive, so zero or
         // negative amounts are left out.
         boolean isCash = receivable.principalPaid > 0, hasCheck = receivable.chequePaid > 0;

         DialogHelper.printer.sendCommand( MessageSink.CENTER );
         DialogHelper.printer.write( separator );
         DialogHelper.printer.write( "VALOR DA ENTRADA\r\n" );
         TextFormat.sendConcatenated( "DATA E HORA: ", datetime, "\r\n\r\n", DialogHelper.printer );

         DialogHelper.printer.sendCommand( MessageSink.RIGHT );

         if ( isCash )
            DialogHelper.printer.write( TextFormat.newBuilder("DINHEIRO: R$")
                                          .append(CurrencyFormatter.format( receivable.principalPaid )).append("\r\n").toString());

         if ( hasCheck )
            DialogHelper.printer.write( TextFormat.newBuilder("CHEQUE: R$")
                                   .append(CurrencyFormatter.format( receivable.chequePaid )).append("\r\n").toString());

         // A combined total is printed only when both cash and cheque were used. For example, cash
         // 30 and cheque 20 print three lines, while cash 30 alone prints just the DINHEIRO line.
         if ( isCash && hasCheck )
            DialogHelper.printer.write( TextFormat.newBuilder("TOTAL: R$")
                                   .append(CurrencyFormatter.format( receivable.getTotalPaid())).append("\r\n").toString());
         DialogHelper.printer.write( "\r\n" );
      }
   }

   /**
    * Writes count blank lines; a count of zero or less writes nothing.
    */
   @Override
   public void feedLines( int count )
   {
      for ( int i = 0; i < count; i++ )
         DialogHelper.printer.write( "\r\n" );
   }

   /**
    * Has no body; the printer connection opened in the constructor is not closed here.
    */
   @Override
   public void close()
   {
   }
}
