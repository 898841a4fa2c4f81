/*
 * Callback for a tap and for a long press on a row, given its view and position.
 */
package app.listener;

import android.view.View;

public interface ClienteClickListener {

    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);
}
