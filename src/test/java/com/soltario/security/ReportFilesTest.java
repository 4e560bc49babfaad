/*
 * Tests ReportFiles.save, which takes a name, a MIME type and base64 data. It asks the user for a
 * place with a CREATE_DOCUMENT picker and writes the decoded bytes there. save answers null while
 * the picker is open, and device.answer then delivers the picker's result. Documents maps a name
 * to its content URI and backing file, so the written bytes can be compared.
 */
package com.soltario.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soltario.stubs.Device;
import com.soltario.stubs.Documents;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportFilesTest {
    private static final String CSV = "text/csv";
    /**
     * CSV and this spreadsheet type are saved. application/pdf is refused below.
     */
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    private Device device;

    @Before
    public void start() throws Exception {
        device = new Device();
        device.start();
    }

    private JSONObject save(String name, String mime, String base64) throws Exception {
        return device.call("ReportFiles", "save", new JSONObject().put("name", name).put("mime", mime).put("base64", base64));
    }

    /** Saves and picks the document NAME; returns the save's answer. */
    private JSONObject saveAndPick(String name, String mime, byte[] data) throws Exception {
        assertNull(save(name, mime, Base64.getEncoder().encodeToString(data)));
        // Result code -1 means the picker returned OK, with the chosen document's URI as its data.
        return device.answer(new JSONObject().put("resultCode", -1).put("data", Documents.uri(name).toString()));
    }

    @Test
    public void writesTheReportWhereTheUserPicks() throws Exception {
        byte[] csv = "date,amount\n2026-12-01,250.00\n".getBytes(StandardCharsets.UTF_8);
        // Arbitrary bytes, including 0xff and 0x00, so the round trip shows binary data is written
        // unchanged.
        byte[] xlsx = {0x50, 0x4B, 0x03, 0x04, (byte) 0xff, 0x00, 0x7f};
        assertEquals("{\"saved\":true}", saveAndPick("job.csv", CSV, csv).getJSONObject("data").toString());
        // The picker intent carries the MIME type that was passed to save.
        assertTrue(device.log.toString(), device.log.contains("! start action=android.intent.action.CREATE_DOCUMENT data=null type=text/csv package=null"));
        assertArrayEquals(csv, Files.readAllBytes(Documents.file(Documents.uri("job.csv")).toPath()));
        assertEquals("{\"saved\":true}", saveAndPick("job.xlsx", XLSX, xlsx).getJSONObject("data").toString());
        assertArrayEquals(xlsx, Files.readAllBytes(Documents.file(Documents.uri("job.xlsx")).toPath()));
    }

    @Test
    public void aCancelledPickerSavesNothing() throws Exception {
        assertNull(save("cancelled.csv", CSV, "YQ=="));
        // A cancelled picker (result code 0) still answers successfully, with saved false, and
        // creates no file.
        assertEquals("{\"saved\":false}", device.answer(new JSONObject().put("resultCode", 0)).getJSONObject("data").toString());
        assertFalse(Documents.file(Documents.uri("cancelled.csv")).exists());
    }

    @Test
    public void refusesBadNamesTypesDataAndSizes() throws Exception {
        // These four fail before any picker opens: a name with a parent path, an 81-character
        // name, a PDF type, and base64 text one character past 12,582,912.
        assertFalse(save("../report.csv", CSV, "YQ==").getBoolean("success"));
        assertFalse(save("x".repeat(81), CSV, "YQ==").getBoolean("success"));
        assertFalse(save("report.pdf", "application/pdf", "YQ==").getBoolean("success"));
        assertFalse(save("report.csv", CSV, "Y".repeat(12_582_913)).getBoolean("success"));
        assertFalse(device.log.toString(), device.log.toString().contains("CREATE_DOCUMENT"));

        // Text that is not valid base64 is only caught after the pick. The picker still opens, and
        // the failure comes with the answer.
        assertNull(save("bad.csv", CSV, "!!not base64!!"));
        assertFalse(device.answer(new JSONObject().put("resultCode", -1).put("data", Documents.uri("bad.csv").toString())).getBoolean("success"));
        // The decoded limit is 8,388,608 bytes. One byte more fails after the pick, and exactly
        // that size saves.
        assertFalse(saveAndPick("big.csv", CSV, new byte[8_388_609]).getBoolean("success"));
        assertTrue(saveAndPick("limit.csv", CSV, new byte[8_388_608]).getBoolean("success"));
    }
}
