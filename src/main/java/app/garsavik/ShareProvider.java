package app.garsavik;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;

/**
 * Serves report attachments from {cache}/share as content:// Uris. Authority is
 * {packageName}.share; names that fail {@link #nameOk} are FileNotFound.
 */
public class ShareProvider extends ContentProvider {
  /** The share directory; created on demand. */
  public static File dir(Context c) {
    File d = new File(c.getCacheDir(), "share");
    // The mkdirs result is ignored because it is also false when the directory already exists,
    // which is the usual case.
    d.mkdirs();
    return d;
  }

  /** content:// Uri for a report file name (precondition: {@link #nameOk}). */
  public static Uri uriFor(Context c, String name) {
    // The name is appended without escaping, which is why it must pass nameOk first; the
    // "{package}.share" authority routes the Uri to this provider.
    return Uri.parse("content://" + c.getPackageName() + ".share/" + name);
  }

  /** The shared name predicate — {@link LedgerFiles#okName}. */
  public static boolean nameOk(String n) { return LedgerFiles.okName(n); }

  private File fileFor(Uri u) throws FileNotFoundException {
    String name = u.getLastPathSegment();
    List<String> segs = u.getPathSegments();
    // Requiring exactly one segment rejects nested paths such as "a/b.pdf", which
    // getLastPathSegment alone would reduce to "b.pdf".
    if (name == null || segs == null || segs.size() != 1 || !nameOk(name))
      throw new FileNotFoundException("bad name");
    return new File(dir(getContext()), name);
  }

  @Override public boolean onCreate() { return true; }

  @Override public String getType(Uri u) {
    // String.valueOf turns a missing segment into the text "null", so no null reaches the
    // extension checks.
    String n = String.valueOf(u.getLastPathSegment()).toLowerCase(Locale.US);
    if (n.endsWith(".png")) return "image/png";
    if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
    String ledger = ReportFiles.mimeFor(String.valueOf(u.getLastPathSegment()));
    if (ledger != null) return ledger;
    return "application/octet-stream";
  }

  @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
    File f = fileFor(u);
    // A null mode or "r" gives read-only access, "rw" and "rwt" give read-write with create, and
    // "wa" appends; any other string, such as "w", writes with create and truncate.
    int m = "r".equals(mode) || mode == null ? ParcelFileDescriptor.MODE_READ_ONLY
        : "rw".equals(mode) ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
        : "rwt".equals(mode) ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
            | ParcelFileDescriptor.MODE_TRUNCATE
        : "wa".equals(mode) ? ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
            | ParcelFileDescriptor.MODE_APPEND
        : ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
            | ParcelFileDescriptor.MODE_TRUNCATE;
    return ParcelFileDescriptor.open(f, m);
  }

  @Override public Cursor query(Uri u, String[] proj, String s, String[] a, String sort) {
    File f;
    try { f = fileFor(u); } catch (FileNotFoundException e) { return null; }  // unknown or invalid name
    // A null projection defaults to the name and size columns that receiving apps read for an
    // attachment.
    if (proj == null) proj = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    Object[] row = new Object[proj.length];
    for (int i = 0; i < proj.length; i++)
      row[i] = OpenableColumns.DISPLAY_NAME.equals(proj[i]) ? f.getName()
          : OpenableColumns.SIZE.equals(proj[i]) ? Long.valueOf(f.length()) : null;
    MatrixCursor c = new MatrixCursor(proj, 1);
    c.addRow(row);
    return c;
  }

  @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  @Override public int delete(Uri u, String s, String[] a) { return 0; }
  @Override public Uri insert(Uri u, ContentValues v) { return null; }
}
