/*
 * Extends the platform Scroller without changing behaviour; both startScroll overrides forward all
 * their arguments unchanged to the superclass.
 */
package app.activity;

import android.content.Context;
import android.widget.Scroller;

public class CustomScroller extends Scroller {

    public CustomScroller(Context context) {
        super(context);
    }

    /**
     * Without a duration argument, the superclass picks its own default scroll duration.
     */
    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, duration);
    }

}
