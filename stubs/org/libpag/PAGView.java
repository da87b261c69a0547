// Stand-in for libpag's PAGView: draws the composition's image scaled into the view and reports
// start and end of playback to its listeners on the main looper.
package org.libpag;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

public class PAGView extends View {
    public interface PAGViewListener {
        void onAnimationStart(PAGView view);

        void onAnimationEnd(PAGView view);

        void onAnimationCancel(PAGView view);

        void onAnimationRepeat(PAGView view);

        void onAnimationUpdate(PAGView view);
    }

    private final List<PAGViewListener> listeners = new ArrayList<>();
    private PAGFile composition;
    private int repeatCount = 1;

    public PAGView(Context context) {
        super(context);
    }

    public void setComposition(PAGFile file) {
        composition = file;
        invalidate();
    }

    public void setRepeatCount(int count) {
        repeatCount = count;
    }

    public void addListener(PAGViewListener listener) {
        listeners.add(listener);
    }

    /**
     * Posts start then end straight away, with no frames; repeatCount is ignored and update,
     * repeat and cancel never fire, whereas libpag animates over time.
     */
    public void play() {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            for (PAGViewListener l : new ArrayList<>(listeners)) l.onAnimationStart(this);
        });
        main.post(() -> {
            for (PAGViewListener l : new ArrayList<>(listeners)) l.onAnimationEnd(this);
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (composition != null) {
            canvas.drawBitmap(composition.bitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }
}
