/*
 * Stores orders in the SQLite table pedidos and rebuilds Order objects from it, implementing the
 * Repository contract for orders. Writes go through insert, which uses ContentValues, or through
 * SQL text built by string concatenation and run by execute. Reads go through get and
 * query(String), which map each cursor row to an Order and load its client, payment method and
 * items through ClientDao, PaymentMethodDao and OrderItemDao. Every method opens its own database
 * through a new DatabaseHelper and closes it in a finally block, so no connection is held between
 * calls. The count and sum methods split orders with status 'A' by whether ped_enviado is 'S'.
 */
package app.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.cache.store.Repository;
import app.model.Client;
import app.model.Order;
import app.model.PaymentMethod;
import app.util.ContextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Has no mutable state other than the public fields below, which get and query(String) overwrite
 * on each call.
 */
public final class OrderDao implements Repository<Order>
{
    /**
     * Used to create a new DatabaseHelper on every call.
     */
    public Context context;
    /**
     * This and the next two DAOs are replaced with new instances at the start of each get and
     * query(String) call, so an instance assigned from outside is overwritten before it is used.
     */
    public OrderItemDao itemDao;
    public ClientDao clientDao;
    public PaymentMethodDao paymentDao;
    /**
     * Read only by get; query(String), and so getAll and query(column, value), builds its helper
     * DAOs without applying this flag.
     */
    public boolean loadNested = true;

    public OrderDao( Context context )
    {
        this.context = context;
    }

    @Override
    public long insert( Order order )
    {
        // Each insert opens its own writable database, and the finally block closes it even when
        // the insert throws.
        SQLiteDatabase database = new DatabaseHelper( context ).getWritableDatabase( );

        try
        {
            ContentValues values = new ContentValues( );

            values.put( "ped_codigo_servidor", order.storeCode );
            values.put( "ped_codigo_interno", order.internalCode );
            values.put( "ped_vendedor", order.number );
            // client and paymentMethod must be non-null because their codes are read here; update
            // has the same requirement.
            values.put( "ped_cliente", order.client.code );
            values.put( "ped_forma_pagamento", order.paymentMethod.code );
            values.put( "ped_peso", order.weight );
            values.put( "ped_desconto", order.discountTotal );
            values.put( "ped_acrescimo", order.feeTotal );
            values.put( "ped_sub_total", order.totalValue );
            values.put( "ped_total", order.netTotal );
            // The date is stored as millisecond text, for example "1000" for a date 1000 ms after
            // the epoch; a null date is stored as "0", which get reads back as new Date(0).
            values.put( "ped_data_time", ( order.date != null ? order.date.getTime( ) : 0 ) + "" );
            values.put( "ped_observacao", ContextUtils.format( order.observation ) );
            values.put( "ped_enviado", order.getInstallmentFlag( ) );
            // Stored as text; get and query(String) rebuild the status from the first character
            // only.
            values.put( "ped_status", order.getStatus( ).toString( ) );

            // Returns the new row id from SQLiteDatabase.insert, which is -1 when the row could
            // not be inserted.
            return database.insert( "pedidos", null, values );
        }
        finally
        {
            database.close( );
        }
    }

    @Override
    public void update( Order order )
    {
        // Builds one UPDATE statement; numeric fields are appended unquoted, text fields are
        // wrapped in single quotes.
        StringBuilder builder = new StringBuilder( );
        // Uses the same millisecond encoding as insert, with 0 for a missing date.
        long now = order.date != null ? order.date.getTime( ) : 0;

        builder.append( "UPDATE pedidos SET " );
        builder.append( "ped_codigo_servidor" ).append( " = " ).append( order.storeCode ).append( ", " );
        builder.append( "ped_codigo_interno" ).append( " = " ).append( order.internalCode ).append( ", " );
        builder.append( "ped_vendedor" ).append( " = " ).append( order.number ).append( ", " );
        builder.append( "ped_cliente" ).append( " = " ).append( order.client.code ).append( ", " );
        builder.append( "ped_forma_pagamento" ).append( " = " ).append( order.paymentMethod.code ).append( ", " );
        builder.append( "ped_peso" ).append( " = " ).append( order.weight ).append( ", " );
        builder.append( "ped_desconto" ).append( " = " ).append( order.discountTotal ).append( ", " );
        builder.append( "ped_acrescimo" ).append( " = " ).append( order.feeTotal ).append( ", " );
        builder.append( "ped_sub_total" ).append( " = " ).append( order.totalValue ).append( ", " );
        builder.append( "ped_total" ).append( " = " ).append( order.netTotal ).append( ", " );
        builder.append( "ped_data_time" ).append( " = '" ).append( now ).append( "' , " );
        // quotes are doubled so the text stays inside the SQL literal
        builder.append( "ped_observacao" ).append( " = '" )
                .append( String.valueOf( ContextUtils.format( order.observation ) ).replace( "'", "''" ) ).append( "' , " );
        builder.append( "ped_enviado" ).append( " = '" ).append( order.getInstallmentFlag( ) ).append( "' , " );
        // The status is appended through its string form, matching what insert writes.
        builder.append( "ped_status" ).append( " = '" ).append( order.getStatus( ) ).append( "'  WHERE " );
        // The row is matched by the primary key pedido_pk, while get looks orders up by
        // ped_codigo_interno.
        builder.append( "pedido_pk" ).append( " = " ).append( order.id );

        // execute returns no row count, so an id that matches no row changes nothing and raises no
        // error.
        execute( builder.toString( ) );
    }

    @Override
    public void removeAt( int orderCode )
    {
        // Deletes by the primary key pedido_pk, not by the internal code that get uses.
        execute( "DELETE FROM pedidos WHERE pedido_pk = " + orderCode );
    }

    @Override
    public void clear( )
    {
        // Removes every row of pedidos.
        execute( "DELETE FROM pedidos" );
    }

    @Override
    public List<Order> getAll( )
    {
        // Each order is built with its client, payment method and items through query(String).
        return query( "SELECT * FROM pedidos ORDER BY ped_codigo_interno" );
    }

    /**
     * Rewrites only the observation; unlike update, the text is not passed through
     * ContextUtils.format, and String.valueOf turns a null observation into the text null.
     */
    public void updateObservation( Order order )
    {
        StringBuilder builder = new StringBuilder( );
        builder.append( "UPDATE pedidos SET " );
        // quotes are doubled so the text stays inside the SQL literal
        builder.append( "ped_observacao" ).append( " = '" )
                .append( String.valueOf( order.observation ).replace( "'", "''" ) ).append( "' " );
        builder.append( " WHERE " ).append( "pedido_pk" ).append( " = " ).append( order.id );

        execute( builder.toString( ) );
    }

    @Override
    public Order get( int orderCode )
    {
        StringBuilder builder = new StringBuilder( );
        builder.append( "SELECT * FROM pedidos WHERE " );
        // The lookup key is the internal code, so the argument here is not the primary key used by
        // update and removeAt.
        builder.append( "ped_codigo_interno" ).append( " = " ).append( orderCode );

        // New helper DAOs are created for each call so that the loadNested setting applied below
        // affects only this lookup.
        itemDao = new OrderItemDao( context );
        paymentDao = new PaymentMethodDao( context );
        clientDao = new ClientDao( context );

        // if the load nested is off
        if( ! loadNested )
        {
            // Each helper's own switch is set to false before any lookup, so the client, payment
            // method and items are fetched without their own nested data.
            itemDao.loadNested = false;
            paymentDao.setWithDetails( false );
            clientDao.setEagerLoad( false );
        }

        SQLiteDatabase database = null;
        Cursor cursor = null;

        try
        {
            database = new DatabaseHelper( context ).getReadableDatabase( );
            cursor = database.rawQuery( builder.toString( ), null );

            // Only the first matching row is used; if no row matches, get returns null.
            if( cursor.moveToFirst( ) )
            {
                // The stored date text must parse as a long and the status text must be non-empty,
                // otherwise building the order throws.
                Order order = new Order(
                        cursor.getInt( cursor.getColumnIndex( "pedido_pk" ) ),
                        cursor.getInt( cursor.getColumnIndex( "ped_codigo_servidor" ) ),
                        cursor.getInt( cursor.getColumnIndex( "ped_codigo_interno" ) ),
                        cursor.getInt( cursor.getColumnIndex( "ped_vendedor" ) ),
                        clientDao.get( cursor.getInt( cursor.getColumnIndex( "ped_cliente" ) ) ),
                        paymentDao.get( cursor.getInt( cursor.getColumnIndex( "ped_forma_pagamento" ) ) ),
                        null,// products are set after construction
                        cursor.getDouble( cursor.getColumnIndex( "ped_peso" ) ),
                        cursor.getDouble( cursor.getColumnIndex( "ped_desconto" ) ),
                        cursor.getDouble( cursor.getColumnIndex( "ped_acrescimo" ) ),
                        cursor.getDouble( cursor.getColumnIndex( "ped_sub_total" ) ),
                        cursor.getDouble( cursor.getColumnIndex( "ped_total" ) ),
                        new Date( Long.parseLong( cursor.getString( cursor.getColumnIndex( "ped_data_time" ) ) ) ),
                        cursor.getString( cursor.getColumnIndex( "ped_observacao" ) ),
                        cursor.getString( cursor.getColumnIndex( "ped_enviado" ) ),
                        cursor.getString( cursor.getColumnIndex( "ped_status" ) ).charAt( 0 )
                );

                // Items are loaded after construction because findByOrder takes the built order.
                order.items = itemDao.findByOrder( order );

                return order;
            }

            return null;
        }
        finally
        {
            // Closes the cursor first, then the database.
            closeQuietly( cursor, database );
        }
    }

    @Override
    public List<Order> query( String column, Object value )
    {
        // Returns null, not an empty list, when either argument is null; a column and value pair
        // that matches no branch below also returns null.
        if( column == null || value == null ) return null;

        StringBuilder builder = null;

        // The column name picks the filter, and the value's runtime type must match it; for
        // example ("ped_cliente", a Client with code 7) runs SELECT * FROM pedidos WHERE
        // ped_status = 'A' AND ped_cliente = 7.
        if( value instanceof PaymentMethod && column.equals( "ped_forma_pagamento" ) )
        {
            builder = new StringBuilder( );
            builder.append( "SELECT * FROM pedidos WHERE ped_forma_pagamento = " );
            builder.append( ( ( PaymentMethod ) value ).code );
            builder.append( " AND " ).append( "ped_status" ).append( " = 'A' " );
        }
        else if( value instanceof Client && column.equals( "ped_cliente" ) )
        {
            builder = new StringBuilder( );
            builder.append( "SELECT * FROM pedidos WHERE ped_status = 'A'  AND " );
            builder.append( "ped_cliente" ).append( " = " ).append( ( ( Client ) value ).code );
        }
        else if( value instanceof String && column.equals( "cli_apelido" ) )
        {
            // Joins clientes to match a name prefix and lists the pedidos columns by name so the
            // row mapper finds them; the value "Ana" becomes LIKE 'Ana%'.
            builder = new StringBuilder( );
            builder.append( "SELECT " );
            builder.append( "pedido_pk, ped_codigo_servidor, ped_codigo_interno, ped_vendedor, " );
            builder.append( "ped_cliente, ped_forma_pagamento, ped_peso, ped_desconto, ped_acrescimo, " );
            builder.append( "ped_sub_total, ped_total, ped_data_time, ped_observacao, ped_status, ped_enviado" );
            builder.append( " FROM pedidos, clientes WHERE ped_cliente = cli_codigo AND " );
            builder.append( "cli_apelido" ).append( " LIKE " ).append( "'" )
                    .append( String.valueOf( value ).replace( "'", "''" ) ).append( "%'  AND " );
            builder.append( "ped_status" ).append( " = 'A' " ).append( " ORDER BY " ).append( "cli_apelido" );
        }
        else if( value instanceof String && column.equals( "cli_nome" ) )
        {
            builder = new StringBuilder( );
            builder.append( "SELECT " );
            builder.append( "pedido_pk, ped_codigo_servidor, ped_codigo_interno, ped_vendedor, " );
            builder.append( "ped_cliente, ped_forma_pagamento, ped_peso, ped_desconto, ped_acrescimo, " );
            builder.append( "ped_sub_total, ped_total, ped_data_time, ped_observacao, ped_status, ped_enviado" );
            builder.append( " FROM pedidos, clientes WHERE ped_cliente = cli_codigo AND " );
            builder.append( "cli_nome" ).append( " LIKE " ).append( "'" )
                    .append( String.valueOf( value ).replace( "'", "''" ) ).append( "%'  AND " );
            builder.append( "ped_status" ).append( " = 'A' " ).append( " ORDER BY " ).append( "cli_nome" );
        }
        else if( value instanceof String && column.equals( "ped_enviado" ) )
        {
            // This is the only branch that does not restrict results to status 'A'.
            builder = new StringBuilder( );
            builder.append( "SELECT * FROM pedidos WHERE " );
            builder.append( "ped_enviado" ).append( " = '" )
                    .append( String.valueOf( value ).replace( "'", "''" ) ).append( "'" );
        }
        else if( value instanceof Integer && column.equals( "ped_vendedor" ) )
        {
            builder = new StringBuilder( );
            builder.append( "SELECT * FROM pedidos WHERE ped_status = 'A'  AND " );
            // The Integer is appended as a bare number.
            builder.append( "ped_vendedor" ).append( " = " ).append( value );
        }
        else
        {
            return null;
        }

        // Every branch that reaches this point has set the builder, and row mapping is delegated
        // to query(String).
        return query( builder.toString( ) );
    }

    public int countPending( )
    {
        // Pending means status 'A' and a send flag other than 'S'; under SQL rules a NULL
        // ped_enviado fails the <> test and is not counted.
        String statement = "SELECT COUNT(ped_codigo_interno) FROM pedidos WHERE " +
                "ped_status" + " = 'A' AND " + "ped_enviado" + " <> 'S' ";

        SQLiteDatabase database = null;
        Cursor cursor = null;

        try
        {
            database = new DatabaseHelper( context ).getReadableDatabase( );
            cursor = database.rawQuery( statement, null );

            if( ! cursor.moveToFirst( ) ) return 0;

            // SQLite names an unaliased aggregate column with its expression text, so the column
            // is read under that exact string.
            return cursor.getInt( cursor.getColumnIndex( "COUNT(ped_codigo_interno)" ) );
        }
        finally
        {
            closeQuietly( cursor, database );
        }
    }

    public int maxCode( )
    {
        // On an empty table MAX returns a single row holding NULL.
        String statement = "SELECT MAX(ped_codigo_interno) FROM pedidos";

        SQLiteDatabase database = null;
        Cursor cursor = null;

        try
        {
            database = new DatabaseHelper( context ).getReadableDatabase( );
            cursor = database.rawQuery( statement, null );

            if( ! cursor.moveToFirst( ) ) return 0;

            return cursor.getInt( cursor.getColumnIndex( "MAX(ped_codigo_interno)" ) );
        }
        finally
        {
            closeQuietly( cursor, database );
        }
    }

    /**
     * The SQL must return every pedidos column under its own name, because each value is looked up
     * with getColumnIndex, which returns -1 for a missing name.
     */
    public List<Order> query( String sql )
    {
        List<Order> orders = new ArrayList<>( );

        // These helper DAOs are built with their default settings, because loadNested is not
        // applied here.
        itemDao = new OrderItemDao( context );
        paymentDao = new PaymentMethodDao( context );
        clientDao = new ClientDao( context );

        Cursor cursor = null;
        SQLiteDatabase database = null;

        try
        {
            database = new DatabaseHelper( context ).getReadableDatabase( );
            cursor = database.rawQuery( sql, null );

            // moveToNext starts before the first row, so the loop visits each row once, and an
            // empty result yields an empty list.
            while( cursor.moveToNext( ) )
            {
                Order order = new Order(
                        cursor.getInt( cursor.getColumnIndex( "pedido_pk" ) ),
                        cursor.getInt( cursor.getColumnIndex( "ped_codigo_servidor" ) ),
                        cursor.getInt( cursor.getColumnIndex( "ped_codigo_interno" ) ),
                        cursor.getInt( cursor.getColumnIndex( "ped_vendedor" ) ),
                        clientDao.get( cursor.getInt( cursor.getColumnIndex( "ped_cliente" ) ) ),
                        paymentDao.get( cursor.getInt( cursor.getColumnIndex( "ped_forma_pagamento" ) ) ),
                        null,// products are set after construction
                        cursor.getDouble( cursor.getColumnIndex( "ped_peso" ) ),
                        cursor.getDouble( cursor.getColumnIndex( "ped_desconto" ) ),
                        cursor.getDouble( cursor.getColumnIndex( "ped_acrescimo" ) ),
                        cursor.getDouble( cursor.getColumnIndex( "ped_sub_total" ) ),
                        cursor.getDouble( cursor.getColumnIndex( "ped_total" ) ),
                        new Date( Long.parseLong( cursor.getString( cursor.getColumnIndex( "ped_data_time" ) ) ) ),
                        cursor.getString( cursor.getColumnIndex( "ped_observacao" ) ),
                        cursor.getString( cursor.getColumnIndex( "ped_enviado" ) ),
                        cursor.getString( cursor.getColumnIndex( "ped_status" ) ).charAt( 0 )
                );

                // Each row causes further lookups for its client, payment method and items, so the
                // cost grows with the number of rows returned.
                order.items = itemDao.findByOrder( order );

                orders.add( order );
            }

            return orders;
        }
        finally
        {
            closeQuietly( cursor, database );
        }
    }

    public double sumPending( )
    {
        // Sums the net total of pending orders; SUM over no rows yields NULL.
        String statement = "SELECT SUM(ped_total) FROM pedidos WHERE " +
                "ped_status" + " = 'A' AND " + "ped_enviado" + " <> 'S' ";

        SQLiteDatabase database = null;
        Cursor cursor = null;

        try
        {
            database = new DatabaseHelper( context ).getReadableDatabase( );
            cursor = database.rawQuery( statement, null );

            if( ! cursor.moveToFirst( ) ) return 0;

            return cursor.getDouble( cursor.getColumnIndex( "SUM(ped_total)" ) );
        }
        finally
        {
            closeQuietly( cursor, database );
        }
    }

    public int countSent( )
    {
        // Counts orders whose send flag is 'S', whatever their status.
        String statement = "SELECT COUNT(ped_codigo_interno) FROM pedidos WHERE " +
                "ped_enviado" + " = 'S' ";

        SQLiteDatabase database = null;
        Cursor cursor = null;

        try
        {
            database = new DatabaseHelper( context ).getReadableDatabase( );
            cursor = database.rawQuery( statement, null );

            if( ! cursor.moveToFirst( ) ) return 0;

            return cursor.getInt( cursor.getColumnIndex( "COUNT(ped_codigo_interno)" ) );
        }
        finally
        {
            closeQuietly( cursor, database );
        }
    }

    public double sumSent( )
    {
        // Sums the net total of orders whose send flag is 'S', whatever their status.
        String statement = "SELECT SUM(ped_total) FROM pedidos WHERE " +
                "ped_enviado" + " = 'S' ";

        SQLiteDatabase database = null;
        Cursor cursor = null;

        try
        {
            database = new DatabaseHelper( context ).getReadableDatabase( );
            cursor = database.rawQuery( statement, null );

            if( ! cursor.moveToFirst( ) ) return 0;

            return cursor.getDouble( cursor.getColumnIndex( "SUM(ped_total)" ) );
        }
        finally
        {
            closeQuietly( cursor, database );
        }
    }

    /**
     * Accepts nulls because the database or cursor may not have been assigned before an exception.
     */
    public void closeQuietly( Cursor cursor, SQLiteDatabase database )
    {
        try
        {
            if( cursor != null ) cursor.close( );
        }
        finally
        {
            // The database is closed in a nested finally, so it is closed even if closing the
            // cursor throws.
            if( database != null ) database.close( );
        }
    }

    /**
     * Runs one statement with no bound arguments on a new writable database, closes it in all
     * cases, and lets any SQL exception propagate to the caller.
     */
    public void execute( String query )
    {
        SQLiteDatabase database = new DatabaseHelper( context ).getWritableDatabase( );

        try
        {
            database.execSQL( query );
        }
        finally
        {
            database.close( );
        }
    }
}
