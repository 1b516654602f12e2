/*
 * Shows the Mac's still pictures over the video. A still packet's payload is one whole encoded
 * image (PNG or JPEG) that BitmapFactory reads; it is copied out of the receive buffer, decoded on
 * the receive thread and put on the view on the main thread. clear() takes it away.
 */
package io.pelnerix.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import java.util.Arrays;

/** The still picture over the video. */
final class StillOverlay implements StreamReceiver.StillListener {

    private final ImageView view;
    private volatile int shown, cleared, bad;
    private volatile long bytes;

    StillOverlay(ImageView view) {
        this.view = view;
    }

    @Override
    public void still(byte[] data, int off, int len) {
        byte[] copy = Arrays.copyOfRange(data, off, off + len);
        Bitmap b = BitmapFactory.decodeByteArray(copy, 0, len);
        if (b == null) { bad++; return; }
        shown++;
        bytes += len;
        view.post(() -> {
            view.setImageBitmap(b);
            view.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void clear() {
        cleared++;
        view.post(() -> {
            view.setVisibility(View.GONE);
            view.setImageBitmap(null);
        });
    }

    String summary() {
        return String.format("still shown=%d cleared=%d bad=%d bytes=%d", shown, cleared, bad, bytes);
    }
}
