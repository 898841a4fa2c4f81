package app.testutil;

import static app.testutil.Tasks.idle;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** A RecyclerView's rows as the screen shows them, and a finger's tap on one. */
public final class Rows {

    /** The text of that view in each row a layout pass on a tall screen shows. */
    public static List<String> texts(RecyclerView list, int view) {
        layOut(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(view)).getText().toString());
        return texts;
    }

    /** The text of that view in the row at that adapter position. */
    public static String text(RecyclerView list, int position, int view) {
        layOut(list);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(view)).getText().toString();
    }

    /**
     * Lays the list out at an exact 800 by 3000 px so every row that fits gets a bound view
     * holder. Rows beyond 3000 px stay unbound and are missing from texts(), and text() fails on
     * them.
     */
    private static void layOut(RecyclerView list) {
        list.requestLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 3000);
    }

    /** A finger's tap on the row at that position (RecyclerItemClickListener reads touches, not clicks). */
    public static void tap(RecyclerView list, int position) {
        // Does not lay the list out itself: the row must already be bound, or the null holder
        // throws here.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The row's centre in the list's own coordinates, since getX and getY are relative to the
        // parent, which is the list receiving the events.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The UP comes 50 ms after the DOWN at the same point, so it reads as a short tap with no
        // movement.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs what the tap posted, such as a started screen or a finish.
        idle();
    }
}
