/*
 * Turns an image picked through a content URI into a compact JPEG data URI, or returns null on any
 * failure. The stream is copied into memory under a size cap, its dimensions are read without
 * decoding the pixels, and a power-of-two sample size keeps the decoded image near twice the
 * target size. The bitmap is then rotated or mirrored according to its EXIF orientation, scaled so
 * its longer side is at most maxDimension, drawn onto white and compressed at quality 78. It is
 * then Base64-encoded, and results longer than 500000 characters return null.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class NativePhoto {
    static String prepare(Activity activity, Uri uri) {
        // This overload limits the longer side of the image to 640 pixels.
        return prepare(activity, uri, 640);
    }

    static String prepare(Activity activity, Uri uri, int maxDimension) {
        // Both streams are closed by try-with-resources. Every exception below, including the
        // IOExceptions thrown by the size and format checks, reaches the final catch and yields
        // null.
        try (InputStream source = activity.getContentResolver().openInputStream(uri); ByteArrayOutputStream raw = new ByteArrayOutputStream()) {
            // A null stream is treated like any other read failure.
            if (source == null) throw new IOException();
            byte[] chunk = new byte[8192];
            for (int read; (read = source.read(chunk)) != -1;) {
                // Reading fails as soon as the copied bytes would exceed 10,485,760 (10 MiB),
                // before the chunk that would cross the limit is written.
                if (raw.size() + read > 10_485_760) throw new IOException();
                raw.write(chunk, 0, read);
            }
            byte[] bytes = raw.toByteArray();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels
            // are decoded.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            // Non-positive sizes mean the bytes could not be read as an image. Multiplying as a
            // long rejects images above 100,000,000 pixels without int overflow.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || (long) bounds.outWidth * bounds.outHeight > 100_000_000L) throw new IOException();
            // Halve the sample size until the decoded image is at most twice the target size.
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            while (bounds.outWidth / decode.inSampleSize > maxDimension * 2 || bounds.outHeight / decode.inSampleSize > maxDimension * 2) decode.inSampleSize *= 2;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
            if (bitmap == null) throw new IOException();
            int orientation;
            try (ByteArrayInputStream metadata = new ByteArrayInputStream(bytes)) {
                // The EXIF data is read from a fresh stream over the same bytes, and unreadable
                // metadata falls back to normal orientation.
                orientation = new ExifInterface(metadata).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException ignored) {
                orientation = ExifInterface.ORIENTATION_NORMAL;
            }
            Matrix orientationMatrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) orientationMatrix.postRotate(90);
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) orientationMatrix.postRotate(180);
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) orientationMatrix.postRotate(270);
            else if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) orientationMatrix.postScale(-1, 1);
            else if (orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) orientationMatrix.postScale(1, -1);
            else if (orientation == ExifInterface.ORIENTATION_TRANSPOSE) { orientationMatrix.postRotate(90); orientationMatrix.postScale(-1, 1); }
            else if (orientation == ExifInterface.ORIENTATION_TRANSVERSE) { orientationMatrix.postRotate(270); orientationMatrix.postScale(-1, 1); }
            // This applies the orientation transform, so width and height swap in the 90- and
            // 270-degree cases.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), orientationMatrix, true);
            // The ratio is capped at 1, so an image is never enlarged, and Math.max(1, ...) keeps
            // each side at least one pixel. Continuing the example, 1000x750 gives a ratio of 0.64
            // and an output of 640x480.
            float ratio = Math.min(1, (float) maxDimension / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            int width = Math.max(1, Math.round(bitmap.getWidth() * ratio)), height = Math.max(1, Math.round(bitmap.getHeight() * ratio));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Paint onto white so transparent areas do not turn black in the JPEG.
            Bitmap flattened = Bitmap.createBitmap(scaled.getWidth(), scaled.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(flattened);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(scaled, 0, 0, null);
            flattened.compress(Bitmap.CompressFormat.JPEG, 78, output);
            // NO_WRAP keeps the Base64 on a single line so the data URI contains no line breaks.
            String data = "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
            // The limit counts the whole string, including the data URI prefix.
            if (data.length() > 500_000) throw new IOException();
            return data;
        } catch (Exception ignored) {
            return null;
        }
    }
}
