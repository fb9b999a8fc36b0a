/*
 * Runs the file jobs end to end through the page bridge on a Robolectric activity. It covers reads
 * and writes in a ledger folder below the app's files folder, and a rotate that keeps the previous
 * content. It also covers three picker flows: export, import and saving a report. Each picker flow
 * starts an activity for a result, which the test answers with a file URI or a cancel before
 * awaiting the page callback. Report type and payload are checked before any picker starts.
 */
package app.garsavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/** Jobs 2, 3, 4 and 18: ledger files, export, import and saving a report, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void ledgerFilesWriteRotateListAndRemove() {
        Page p = new Page();
        // write answers true, and read returns the text. A read of a missing file returns null, as
        // checked after the remove.
        assertEquals(true, p.call("write", "ledger.json", "{\"v\":1}"));
        assertEquals("{\"v\":1}", p.call("read", "ledger.json"));
        // writeRotate moves the current content to the second name before writing, so ledger.prev
        // holds the first version.
        assertEquals(true, p.call("writeRotate", "ledger.json", "ledger.prev", "{\"v\":2}"));
        assertEquals("{\"v\":2}", p.call("read", "ledger.json"));
        assertEquals("{\"v\":1}", p.call("read", "ledger.prev"));
        String list = (String) p.call("list");
        // Each list line is the name, a tab, the byte size, a tab and a further field. Both files
        // hold seven bytes.
        assertTrue(list, list.startsWith("ledger.json\t7\t") && list.contains("\nledger.prev\t7\t"));
        assertEquals(true, p.call("remove", "ledger.prev"));
        assertNull(p.call("read", "ledger.prev"));
        // freeBytes comes back as a Double and must be positive.
        assertTrue((Double) p.call("freeBytes") > 0);
        // Names that could leave the folder, and rotating onto itself, are refused.
        assertEquals(false, p.call("write", "../x", "a"));
        assertEquals(false, p.call("write", "a..b", "a"));
        // Rotating a file onto its own name is refused with false.
        assertEquals(false, p.call("writeRotate", "ledger.json", "ledger.json", "a"));
        assertNull(p.call("read", "../ledger/ledger.json"));
        // The ../ledger path above shows that files sit one folder below getFilesDir, so a ../x
        // write would have landed here. Its absence shows that the refused write created nothing.
        assertFalse(new File(p.activity.getFilesDir(), "x").exists());
    }

    @Test
    public void exportWritesThePickedFileOrHearsCancel() throws Exception {
        Page p = new Page();
        // exportFile opens a create-document picker titled with the suggested name. The chosen URI
        // then receives the text as UTF-8.
        p.call("exportFile", "ledger.json", "نص الدفتر");
        ShadowActivity.IntentForResult pick = p.started();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        assertEquals("ledger.json", pick.intent.getStringExtra(Intent.EXTRA_TITLE));
        File target = tmp.newFile("out.json");
        // Answering RESULT_OK with a file URI completes the pick, and the write reports ok.
        p.answer(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertEquals("ok", p.await("__onExportDone"));
        assertEquals("نص الدفتر", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));

        p.call("exportFile", "ledger.json", "x");
        // A cancelled picker reports cancel.
        p.answer(p.started(), Activity.RESULT_CANCELED, null);
        assertEquals("cancel", p.await("__onExportDone"));
    }

    @Test
    public void importReadsThePickedFileOnce() throws Exception {
        Page p = new Page();
        File src = tmp.newFile("in.json");
        Files.write(src.toPath(), "{\"زبون\":3}".getBytes(StandardCharsets.UTF_8));
        // importFile uses an open-document picker, and the file's text is held until takeImport.
        p.call("importFile");
        ShadowActivity.IntentForResult pick = p.started();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        p.answer(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(src)));
        assertEquals("ok", p.await("__onImportReady"));
        assertEquals("{\"زبون\":3}", p.call("takeImport"));
        // takeImport yields the text once and null after that.
        assertNull(p.call("takeImport"));

        p.call("importFile");
        p.answer(p.started(), Activity.RESULT_CANCELED, null);
        assertEquals("cancel", p.await("__onImportReady"));
    }

    @Test
    public void reportIsSavedDecodedOrRefusedBeforeAnyPicker() throws Exception {
        Page p = new Page();
        byte[] csv = "اسم,عدد\nرز,3\n".getBytes(StandardCharsets.UTF_8);
        // The payload is Base64 of the CSV bytes, and the picker's MIME type comes from the .csv
        // extension.
        p.call("saveReportFile", "r.csv", Base64.getEncoder().encodeToString(csv));
        ShadowActivity.IntentForResult pick = p.started();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        assertEquals("text/csv", pick.intent.getType());
        File target = tmp.newFile("r.csv");
        p.answer(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertEquals("ok", p.await("__onReportSave"));
        // The target receives exactly the decoded bytes.
        assertArrayEquals(csv, Files.readAllBytes(target.toPath()));

        // An unknown extension and an unpadded payload both report fail, and no picker was started
        // for either.
        p.call("saveReportFile", "r.exe", "TQ==");
        assertEquals("fail", p.await("__onReportSave"));
        p.call("saveReportFile", "r.pdf", "TQ");
        assertEquals("fail", p.await("__onReportSave"));
        assertNull(shadowOf(p.activity).getNextStartedActivityForResult());
    }
}
