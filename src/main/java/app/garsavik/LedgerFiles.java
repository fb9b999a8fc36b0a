/*
 * Keeps a folder of named text files, and every name must pass okName before any path is built
 * from it. Writes go through writeVerified, which writes UTF-8 bytes to a sibling name.tmp, syncs
 * them and reads them back. Only then does write or writeRotate rename the temp file into place.
 * All operations except freeBytes are synchronized on the instance, so two calls on the same
 * object never interleave their temp-file and rename steps.
 */
package app.garsavik;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * The ledger's storage: one folder of small text files.
 *
 * <p>Every write is temp-file + fsync + verify-by-reading-back + rename, so a torn or truncated file is never
 * promoted over the live one. Names are whitelisted to plain words: no traversal, no odd characters. All
 * reads and writes are synchronized on this instance.</p>
 */
public final class LedgerFiles {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /** Hard ceiling for any single stored document. */
    private static final long MAX_BYTES = 96L * 1024 * 1024;

    private final File dir;

    /**
     * A failed mkdirs is not reported; later reads then return null and writes return false.
     */
    public LedgerFiles(File dir) {
        this.dir = dir;
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
    }

    /**
     * Example: "sales-2" and "a.b" pass, "../x" fails on its first character, "a..b" fails on the
     * contains check, and an 81-character name fails the length bound of one plus at most 79.
     */
    static boolean okName(String name) {
        // Plain data names: starts alphanumeric, no slashes/dots-dots, short.
        return name != null && name.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,79}") && !name.contains("..");
    }

    /** Read a file's text, or null if the name is invalid, the file is missing or too large, or reading fails. */
    public synchronized String read(String name) {
        if (!okName(name)) return null;
        File f = new File(dir, name);
        // The length is checked before reading so an oversized file is never loaded, and a
        // directory with this name counts as missing.
        if (!f.isFile() || f.length() > MAX_BYTES) return null;
        try {
            return new String(readBytes(f), UTF8);
        } catch (IOException ex) {
            return null;
        }
    }

    /** Write a file atomically (temp -> fsync -> verify -> rename). Returns true only if the live file
     *  now holds exactly {@code content}. */
    public synchronized boolean write(String name, String content) {
        if (!okName(name) || content == null) return false;
        // The temp file sits beside the target so the rename stays in one folder; a leftover
        // name.tmp from an earlier failed write is overwritten.
        File tmp = new File(dir, name + ".tmp");
        if (!writeVerified(tmp, content)) return false;
        // Returns the rename result; when it is false, the verified content is left behind in
        // name.tmp.
        return tmp.renameTo(new File(dir, name));
    }

    /**
     * Rotating write: live -> rotateName (overwritten), then content -> live. The new content is verified on
     * disk before the live file is replaced; the previous version survives as the rotate partner for one
     * cycle.
     */
    public synchronized boolean writeRotate(String name, String rotateName, String content) {
        // The two names must differ, otherwise the rotate step would rename the live file onto
        // itself.
        if (!okName(name) || !okName(rotateName) || name.equals(rotateName) || content == null) return false;
        File tmp = new File(dir, name + ".tmp");
        if (!writeVerified(tmp, content)) return false;
        File live = new File(dir, name);
        // With no live file yet, as on a first write, there is nothing to rotate and the temp file
        // simply becomes the live one.
        if (live.isFile()) {
            File old = new File(dir, rotateName);
            // On success the old content ends up under rotateName and the new content under name.
            if (!live.renameTo(old)) {
                // Could not keep a rotate copy; the new content still replaces the live file.
                return tmp.renameTo(live);
            }
        }
        return tmp.renameTo(live);
    }

    public synchronized boolean remove(String name) {
        if (!okName(name)) return false;
        File f = new File(dir, name);
        // Removing a name that does not exist counts as success, so repeated removes all return
        // true.
        return !f.exists() || f.delete();
    }

    /** "name\tsize\tmtime" lines, one per stored file. */
    public synchronized String list() {
        StringBuilder sb = new StringBuilder();
        // listFiles returns null when the folder is missing or unreadable, which is reported as an
        // empty listing.
        File[] files = dir.listFiles();
        if (files == null) return "";
        // Sorting by path gives the same name order on every call.
        Arrays.sort(files);
        for (File f : files) {
            // Subfolders and names that fail okName are left out, so every listed name can be
            // passed back to read.
            if (!f.isFile() || !okName(f.getName())) continue;
            sb.append(f.getName()).append('\t').append(f.length()).append('\t')
              .append(f.lastModified()).append('\n');
        }
        return sb.toString();
    }

    /**
     * Not synchronized: it only asks the file system how much space this process can use on the
     * folder's volume.
     */
    public long freeBytes() {
        return dir.getUsableSpace();
    }

    private static boolean writeVerified(File tmp, String content) {
        // The text is encoded once, so the same array is both written and compared.
        byte[] want = content.getBytes(UTF8);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tmp);
            fos.write(want);
            fos.flush();
            // sync asks the device to persist the bytes before verification and before any rename
            // can promote the file.
            fos.getFD().sync();
            fos.close();
            // Null marks the stream as closed, so the finally block does not close it a second
            // time.
            fos = null;
            // Verify-by-read against the temp file: the bytes on disk must match.
            boolean ok = tmp.length() == want.length && Arrays.equals(readBytes(tmp), want);
            // On a length or content mismatch the temp file is deleted, so a bad copy can never be
            // renamed into place; the length test short-circuits before any read.
            if (!ok) {
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
                return false;
            }
            return true;
        } catch (IOException ex) {
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            return false;
        } finally {
            // fos is non-null here only when an exception hit before the explicit close; close
            // errors are ignored because the write has already failed.
            if (fos != null) { try { fos.close(); } catch (IOException ignored) { } }
        }
    }

    static byte[] readBytes(File f) throws IOException {
        FileInputStream fis = new FileInputStream(f);
        try {
            // The buffer is presized to the file length, at least 32 bytes. The int cast fits
            // because read caps length at MAX_BYTES, and writeVerified first checks that length
            // equals an array's size.
            ByteArrayOutputStream bos = new ByteArrayOutputStream((int) Math.max(32, f.length()));
            byte[] buf = new byte[65536];
            int n;
            while ((n = fis.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toByteArray();
        } finally {
            fis.close();
        }
    }
}
