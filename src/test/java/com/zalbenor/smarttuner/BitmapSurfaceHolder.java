/*
 * Gives a SurfaceView under Robolectric a surface backed by one Bitmap. attachTo announces it to
 * the view's registered callbacks. A drawing thread then locks, draws into and posts that bitmap,
 * and a test reads the same bitmap under the same lock to see what was drawn.
 */
package com.zalbenor.smarttuner;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The host's part of a SurfaceView that Robolectric lacks: a surface that draws into a Bitmap.
 * Robolectric's own holder returns null from lockCanvas and getSurfaceFrame and never calls the
 * surface callbacks; attachTo hands this holder to them as a created surface.
 */
public class BitmapSurfaceHolder implements SurfaceHolder {
    public final Bitmap bitmap;
    /**
     * Held from lockCanvas to unlockCanvasAndPost, so a reader of the bitmap waits for a frame in
     * progress to finish; as a ReentrantLock it must be unlocked by the thread that locked it.
     */
    private final ReentrantLock lock = new ReentrantLock();

    public BitmapSurfaceHolder(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public static BitmapSurfaceHolder attachTo(SurfaceView view, int width, int height) {
        BitmapSurfaceHolder holder = new BitmapSurfaceHolder(width, height);
        // Only callbacks the view registered on Robolectric's fake holder are told; each hears
        // surfaceCreated before surfaceChanged, with this holder and the given size.
        for (Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        }
        return holder;
    }

    @Override public Canvas lockCanvas() {
        lock.lock();
        return new Canvas(bitmap);
    }

    @Override public Canvas lockCanvas(Rect dirty) {
        // The dirty rectangle is ignored: the whole bitmap is handed out each time.
        return lockCanvas();
    }

    @Override public void unlockCanvasAndPost(Canvas canvas) {
        lock.unlock();
    }

    @Override public Rect getSurfaceFrame() {
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override public void addCallback(Callback callback) {}
    @Override public void removeCallback(Callback callback) {}
    @Override public boolean isCreating() { return false; }
    @Override public void setType(int type) {}
    @Override public void setFixedSize(int width, int height) {}
    @Override public void setSizeFromLayout() {}
    @Override public void setFormat(int format) {}
    @Override public void setKeepScreenOn(boolean screenOn) {}
    @Override public Surface getSurface() { return null; }
}
