/*
 * Turns touches on a RecyclerView into row clicks for a ClienteClickListener. Each event goes
 * through a GestureDetector. A completed tap on a row calls onItemClick and takes the event. A
 * long press calls onItemLongClick from the detector's own callback. The row is the child view
 * under the touch point, and its adapter position is what the listener receives.
 */
package app.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.listener.ClienteClickListener;

// turns taps and long presses on a RecyclerView's rows into ClienteClickListener calls
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    private final ClienteClickListener listener;
    private final GestureDetector detector;

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, final ClienteClickListener listener) {
        this.listener = listener;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                // getChildAdapterPosition can return RecyclerView.NO_POSITION for a row that is
                // being removed or whose adapter has changed.
                if (child != null)
                    listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        // The detector sees only events over a row. Returning true intercepts the tap, so the
        // row's own views do not receive it.
        if (child != null && detector.onTouchEvent(e)) {
            listener.onItemClick(child, view.getChildAdapterPosition(child));
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
