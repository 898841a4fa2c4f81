/*
 * Persists order line items in the pedido_itens SQLite table, one column per OrderItem field, and
 * rebuilds OrderItem objects from query rows. Every method opens its own database through a new
 * DatabaseHelper and closes it before returning, so no connection is shared between calls. Reads
 * funnel through query(String), which maps each row and resolves the product reference through
 * ProductDao, while findByOrder and getAll only build the SQL. The loadNested flag must be set
 * before a read to affect the ProductDao created for that read.
 */
package app.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.cache.store.Repository;
import app.model.Order;
import app.model.OrderItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no open connection between calls, so instances can be reused freely as long as context
 * stays valid.
 */
public final class OrderItemDao implements Repository<OrderItem>
{
    public Context context;
    /**
     * Replaced by a fresh ProductDao on every get or query call, so assigning it from outside has
     * no lasting effect.
     */
    public ProductDao productDao;
    /**
     * Read only by query(String): when false, the ProductDao used there gets computeDerived set to
     * false; get(int) ignores it.
     */
    public boolean loadNested = true;

    public OrderItemDao( Context context )
    {
        this.context = context;
    }

    @Override
    public long insert( OrderItem item )
    {
        SQLiteDatabase database = new DatabaseHelper( context ).getWritableDatabase( );

        try
        {
            ContentValues values = new ContentValues( );

            values.put( "pdi_codigo_pedido", item.orderCode );
            // Dereferences item.product, so an item without a product throws a
            // NullPointerException before anything is written.
            values.put( "pdi_produto", item.product.id );
            values.put( "pdi_qtd", item.quantity );
            values.put( "pdi_preco", item.value );
            values.put( "pdi_desconto", item.discount );
            values.put( "pdi_acrescimo", item.surcharge );
            values.put( "pdi_total", item.total );
            values.put( "pdi_enviado", item.getNote( ) );

            // Returns the new row id, or -1 if SQLiteDatabase could not insert the row.
            return database.insert( "pedido_itens", null, values );
        }
        finally
        {
            // The finally block closes the database even when building the values or inserting
            // throws.
            database.close( );
        }
    }

    @Override
    public void update( OrderItem item )
    {
        SQLiteDatabase database = new DatabaseHelper( context ).getWritableDatabase( );

        try
        {
            ContentValues values = new ContentValues( );

            // The order code and product are not written, so an update cannot move an item to
            // another order or product.
            values.put( "pdi_qtd", item.quantity );
            values.put( "pdi_preco", item.value );
            values.put( "pdi_desconto", item.discount );
            values.put( "pdi_acrescimo", item.surcharge );
            values.put( "pdi_total", item.total );
            values.put( "pdi_enviado", String.valueOf( item.getNote( ) ) );

            // Matches on item.code, so an item never inserted, or with a code that has no row,
            // updates nothing and raises no error.
            database.update( "pedido_itens", values, "pdi_codigo = " + item.code, null );
        }
        finally
        {
            database.close( );
        }
    }

    @Override
    public void removeAt( int itemCode )
    {
        // Deletes by the item's own code, not by order code.
        execute( "DELETE FROM pedido_itens WHERE pdi_codigo = " + itemCode );
    }

    @Override
    public void clear( )
    {
        execute( "DELETE FROM pedido_itens" );
    }

    @Override
    public List<OrderItem> getAll( )
    {
        return query( "SELECT pdi_codigo, pdi_codigo_pedido, pdi_produto, pdi_qtd, pdi_preco, pdi_desconto, " +
                "pdi_acrescimo, pdi_total, pdi_enviado FROM pedido_itens" );
    }

    @Override
    public List<OrderItem> query( String column, Object value )
    {
        return null;
    }

    @Override
    public OrderItem get( int itemCode )
    {
        StringBuilder builder = new StringBuilder( );
        builder.append( "SELECT pdi_codigo, pdi_codigo_pedido, pdi_produto, pdi_qtd, pdi_preco, pdi_desconto, " );
        builder.append( "pdi_acrescimo, pdi_total, pdi_enviado FROM pedido_itens WHERE pdi_codigo = " ).append( itemCode );

        // This fresh ProductDao is left with its default settings, so loadNested is not applied
        // here.
        productDao = new ProductDao( context );

        SQLiteDatabase database = null;
        Cursor cursor = null;

        try
        {
            database = new DatabaseHelper( context ).getReadableDatabase( );
            cursor = database.rawQuery( builder.toString( ), null );

            // Only the first row is read; null is returned when no row has the given code.
            if( cursor.moveToFirst( ) )
            {
                // Each product code is looked up through productDao while this cursor is still
                // open.
                OrderItem orderProduct = new OrderItem(
                        cursor.getInt( cursor.getColumnIndex( "pdi_codigo" ) ),// pk of the pedido_itens item
                        cursor.getInt( cursor.getColumnIndex( "pdi_codigo_pedido" ) ),// pk of the pedido
                        productDao.get( cursor.getInt( cursor.getColumnIndex( "pdi_produto" ) ) ),// pk of the product
                        cursor.getDouble( cursor.getColumnIndex( "pdi_qtd" ) ),
                        cursor.getDouble( cursor.getColumnIndex( "pdi_preco" ) ),
                        cursor.getDouble( cursor.getColumnIndex( "pdi_desconto" ) ),// discount
                        cursor.getDouble( cursor.getColumnIndex( "pdi_acrescimo" ) ),// surcharge
                        cursor.getDouble( cursor.getColumnIndex( "pdi_total" ) ),
                        cursor.getString( cursor.getColumnIndex( "pdi_enviado" ) )
                );

                return orderProduct;
            }

            return null;
        }
        finally
        {
            // Runs on both the return paths and on exceptions, closing the cursor before the
            // database.
            closeQuietly( cursor, database );
        }
    }

    public List<OrderItem> query( String sql )
    {
        productDao = new ProductDao( context );

        // if the load product is off
        if( ! loadNested ) productDao.computeDerived = false;

        List<OrderItem> items = new ArrayList<>( );

        SQLiteDatabase database = null;
        Cursor cursor = null;

        try
        {
            database = new DatabaseHelper( context ).getReadableDatabase( );

            cursor = database.rawQuery( sql, null );

            // moveToNext starts before the first row, so an empty result skips the loop and
            // returns an empty list, never null.
            while( cursor.moveToNext( ) )
            {
                OrderItem orderProduct = new OrderItem(
                        cursor.getInt( cursor.getColumnIndex( "pdi_codigo" ) ),// pk of the pedido_itens item
                        cursor.getInt( cursor.getColumnIndex( "pdi_codigo_pedido" ) ),// pk of the pedido
                        productDao.get( cursor.getInt( cursor.getColumnIndex( "pdi_produto" ) ) ),// pk of the product
                        cursor.getDouble( cursor.getColumnIndex( "pdi_qtd" ) ),
                        cursor.getDouble( cursor.getColumnIndex( "pdi_preco" ) ),
                        cursor.getDouble( cursor.getColumnIndex( "pdi_desconto" ) ),// discount
                        cursor.getDouble( cursor.getColumnIndex( "pdi_acrescimo" ) ),// surcharge
                        cursor.getDouble( cursor.getColumnIndex( "pdi_total" ) ),
                        cursor.getString( cursor.getColumnIndex( "pdi_enviado" ) )
                );

                items.add( orderProduct );
            }

            return items;
        }
        finally
        {
            closeQuietly( cursor, database );
        }
    }

    public List<OrderItem> findByOrder( Order order )
    {
        StringBuilder builder = new StringBuilder( );
        builder.append( "SELECT pdi_codigo, pdi_codigo_pedido, pdi_produto, pdi_qtd, pdi_preco, pdi_desconto, " );
        builder.append( "pdi_acrescimo, pdi_total, pdi_enviado FROM pedido_itens WHERE " );
        // Filters by the order's internalCode; for example internalCode 42 yields WHERE
        // pdi_codigo_pedido = 42.
        builder.append( "pdi_codigo_pedido" ).append( " = " ).append( order.internalCode );

        return query( builder.toString( ) );
    }

    /**
     * Accepts nulls so callers can pass whatever was opened before a failure; the finally block
     * still closes the database if closing the cursor throws.
     */
    public void closeQuietly( Cursor cursor, SQLiteDatabase database )
    {
        try
        {
            if( cursor != null ) cursor.close( );
        }
        finally
        {
            if( database != null ) database.close( );
        }
    }

    /**
     * Runs statements that return no rows; the database is closed even if execSQL throws.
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
