package com.letv.cache.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Observable;
import java.util.Observer;

/**
 * ImageView that observes one image task at a time and shows the Drawable it loads.
 */
public class LetvImageView extends ImageView implements Observer {
    /**
     * The posted Runnable reads this on the UI thread, and volatile makes the latest binding
     * visible there.
     */
    private volatile Observable observable;

    public LetvImageView(Context context) {
        super(context);
    }

    public LetvImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Binds the view to a task; the previously bound task no longer reaches it.
     */
    public synchronized void boundObservable(Observable observable) {
        if (this.observable != null) {
            this.observable.deleteObserver(this);
        }
        this.observable = observable;
        // A null observable throws here, after the old task has already been unbound.
        observable.addObserver(this);
    }

    /**
     * Called from a loader thread; the image is set on the UI thread.
     */
    @Override
    public void update(final Observable observable, final Object data) {
        post(new Runnable() {
            @Override
            public void run() {
                // This drops a result that arrives after the view was bound to another task.
                if (observable == LetvImageView.this.observable) {
                    setImageDrawable((Drawable) data);
                }
            }
        });
    }
}
