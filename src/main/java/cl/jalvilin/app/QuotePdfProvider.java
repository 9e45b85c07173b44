/*
 * prepare() first deletes cached quote folders older than a day, then writes the PDF bytes to
 * quote-pdfs/<random UUID>/JalviLin-<quoteNumber>.pdf in the cache and returns a content URI under
 * the package name plus ".quote-pdfs". The provider callbacks map such a URI back to that file
 * through resolve(), which rejects any other path shape. Reads go through query() for name and
 * size and openFile() for the bytes; every change operation is refused.
 */
package cl.jalvilin.app;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

/** Serves each quote PDF read-only from its own short-lived cache subdirectory. */
public final class QuotePdfProvider extends ContentProvider {
    static final String MIME = "application/pdf";
    private static final String AUTHORITY_SUFFIX = ".quote-pdfs";
    /**
     * 24 hours in milliseconds, 86,400,000; older folders go on the next prepare().
     */
    private static final long RETENTION_MS = 24 * 60 * 60 * 1000L;

    static Uri prepare(Context context, String quoteNumber, byte[] bytes) throws IOException {
        File root = directory(context);
        File[] old = root.listFiles();
        long cutoff = System.currentTimeMillis() - RETENTION_MS;
        // Removes the files directly inside each stale folder, then the folder; failures are
        // ignored, so a folder that cannot be emptied stays.
        if (old != null) for (File directory : old) if (directory.lastModified() < cutoff) {
            File[] children = directory.listFiles();
            if (children != null) for (File child : children) //noinspection ResultOfMethodCallIgnored
                child.delete();
            //noinspection ResultOfMethodCallIgnored
            directory.delete();
        }
        // A new UUID folder per call keeps two exports of the same quote from overwriting each
        // other.
        String token = UUID.randomUUID().toString(), name = "JalviLin-" + quoteNumber + ".pdf";
        File directory = new File(root, token);
        // mkdirs also returns false if the folder already exists, which refuses the write.
        if (!directory.mkdirs()) throw new IOException("No se pudo preparar la carpeta temporal.");
        File file = new File(directory, name);
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(bytes);
        } catch (IOException error) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            //noinspection ResultOfMethodCallIgnored
            directory.delete();
            // A failed write deletes the partial file and folder before rethrowing.
            throw error;
        }
        // The path is token/name, the shape resolve() expects; it is only served when quoteNumber
        // is "COT-" followed by 5 to 16 digits.
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + AUTHORITY_SUFFIX)
                .appendPath(token).appendPath(name).build();
    }

    private static File directory(Context context) {
        return new File(context.getCacheDir(), "quote-pdfs");
    }

    /**
     * Accepts exactly two segments, a 36-character token of hex digits and dashes and the
     * JalviLin-COT-nnnnn.pdf name that prepare() writes (5 to 16 digits), so a URI can only name a
     * file one level inside quote-pdfs; anything else throws IllegalArgumentException.
     */
    private File resolve(Uri uri) {
        List<String> parts = uri.getPathSegments();
        if (parts.size() != 2 || !parts.get(0).matches("[0-9a-f-]{36}")
                || !parts.get(1).matches("JalviLin-COT-[0-9]{5,16}\\.pdf"))
            throw new IllegalArgumentException("Ruta de cotización no válida.");
        return new File(new File(directory(getContext()), parts.get(0)), parts.get(1));
    }

    /**
     * The URI is checked first, so a bad path throws instead of reporting a PDF type.
     */
    @Override public String getType(Uri uri) { resolve(uri); return MIME; }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] arguments, String order) {
        File file = resolve(uri);
        // With no projection, returns name and size; unknown columns get null, and a missing or
        // expired file yields an empty cursor.
        if (columns == null) columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        if (file.isFile()) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : columns) {
                if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add(file.getName());
                else if (OpenableColumns.SIZE.equals(column)) row.add(file.length());
                else row.add(null);
            }
        }
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only plain "r" mode is accepted; any write or truncate mode is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("El PDF es de solo lectura.");
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public boolean onCreate() { return true; }
    /**
     * Files only come from prepare(), so inserting, updating and deleting through the provider
     * always throw.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
}
