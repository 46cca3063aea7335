package app.server;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the bitmap at the given URL off the main thread and shows it in the ImageView. On any
 * failure the view is left empty, so callers can fall back to showing the URL another way.
 */
public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    private final ImageView imageView;

    public ImageLoadTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first URL is used; the stream is closed whether decoding succeeds or fails.
        try (InputStream in = new URL(urls[0]).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // Decoding failures land here as null too, so onPostExecute leaves the view untouched.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            // Runs on the main thread, where the view may be changed.
            imageView.setImageBitmap(bitmap);
        }
    }
}
