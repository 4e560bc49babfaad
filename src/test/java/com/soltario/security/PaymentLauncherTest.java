package com.soltario.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.soltario.stubs.Device;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentLauncherTest {
    private static final String LINK = "upi://pay?pa=ank777@upi&am=250.00&cu=INR&tr=ORD1";
    private Device device;

    @Before
    public void start() throws Exception {
        device = new Device();
        device.start();
    }

    /** Pays and lets the UPI app answer; returns the payment's answer. */
    private JSONObject pay(JSONObject answer) throws Exception {
        // Null means the call is held open for the activity result instead of being answered at
        // once.
        assertNull(device.call("PaymentLauncher", "payWithUpi", new JSONObject().put("uri", LINK)));
        return device.answer(answer).getJSONObject("data");
    }

    private JSONObject response(String text) throws Exception {
        // Result code -1 is Activity.RESULT_OK. The response extra carries the &-joined key=value
        // text that the UPI app returns.
        return new JSONObject().put("resultCode", -1).put("extras", new JSONObject().put("response", text));
    }

    private JSONObject whatsapp(String phone) throws Exception {
        return device.call("PaymentLauncher", "openWhatsapp", new JSONObject().put("phone", phone).put("text", "Hi there"));
    }

    @Test
    public void paysThroughTheChooserAndReadsTheUpiAppsAnswer() throws Exception {
        // The response text is split into key=value pairs. T%201 is URL-decoded to "T 1",
        // ApprovalRefNo is reported as approvalRef, and both Status here and status below are
        // read.
        JSONObject result = pay(response("Status=SUCCESS&txnId=T%201&txnRef=ORD1&responseCode=00&ApprovalRefNo=AP9"));
        assertTrue(device.log.get(0), device.log.get(0).startsWith("! start action=android.intent.action.CHOOSER")
            && device.log.get(0).endsWith("of [action=android.intent.action.VIEW data=" + LINK + " type=null package=null]"));
        assertEquals("{\"status\":\"SUCCESS\",\"txnRef\":\"ORD1\",\"txnId\":\"T 1\",\"responseCode\":\"00\",\"approvalRef\":\"AP9\"}",
            result.toString());
    }

    @Test
    public void opensWhatsappWithTheChat() throws Exception {
        // With both WhatsApp apps installed, the plain com.whatsapp package is chosen.
        device.install("com.whatsapp", Device.filter(Intent.ACTION_VIEW, "https"));
        device.install("com.whatsapp.w4b", Device.filter(Intent.ACTION_VIEW, "https"));
        // The phone is cut to its digits, so +91 98765 43210 becomes 919876543210. The text is
        // percent-encoded into the wa.me link.
        assertEquals("com.whatsapp", whatsapp("+91 98765 43210").getJSONObject("data").getString("app"));
        assertTrue(device.log.toString(), device.log.contains("! start action=android.intent.action.VIEW"
            + " data=https://wa.me/919876543210?text=Hi%20there type=null package=com.whatsapp"));
    }

    @Test
    public void refusesBadLinksAndAnswersNoAppWithoutAUpiApp() throws Exception {
        assertFalse(device.call("PaymentLauncher", "payWithUpi", new JSONObject().put("uri", "https://pay.example/x")).getBoolean("success"));
        device.uninstall(Device.UPI_APP);
        assertEquals("NO_APP", device.call("PaymentLauncher", "payWithUpi", new JSONObject().put("uri", LINK))
            .getJSONObject("data").getString("status"));
    }

    @Test
    public void foldsTheUpiAppsStatusWords() throws Exception {
        // Status words fold to a fixed set. failed becomes FAILURE, PENDING becomes UNKNOWN,
        // result code 0 becomes CANCELLED, and an OK result with no extras is UNKNOWN.
        assertEquals("FAILURE", pay(response("status=failed&txnId=T2")).getString("status"));
        assertEquals("UNKNOWN", pay(response("Status=PENDING")).getString("status"));
        assertEquals("CANCELLED", pay(new JSONObject().put("resultCode", 0)).getString("status"));
        assertEquals("UNKNOWN", pay(new JSONObject().put("resultCode", -1)).getString("status"));
    }

    @Test
    public void readsExtrasWithoutResponseTextAndCutsLongValues() throws Exception {
        // With no response text, the extras are read directly. submitted is upper-cased to
        // SUBMITTED, a 150-character TXNID is cut to 100 characters, and an empty responseCode is
        // left out.
        JSONObject result = pay(new JSONObject().put("resultCode", -1).put("extras", new JSONObject()
            .put("Status", "submitted").put("TXNID", "x".repeat(150)).put("responseCode", "")));
        assertEquals("SUBMITTED", result.getString("status"));
        assertEquals("x".repeat(100), result.getString("txnId"));
        assertFalse(result.has("responseCode"));
    }

    @Test
    public void fallsBackFromWhatsappToBusinessToTheBrowser() throws Exception {
        // 555-0102 is refused while 15550102000 is accepted. With no WhatsApp app installed, the
        // chat falls back to the browser, and to Business once Business is installed. It fails
        // once the browser is gone too.
        assertFalse(whatsapp("555-0102").getBoolean("success"));
        assertEquals("browser", whatsapp("15550102000").getJSONObject("data").getString("app"));
        device.install("com.whatsapp.w4b", Device.filter(Intent.ACTION_VIEW, "https"));
        assertEquals("com.whatsapp.w4b", whatsapp("15550102000").getJSONObject("data").getString("app"));
        device.uninstall("com.whatsapp.w4b");
        device.uninstall(Device.BROWSER);
        assertFalse(whatsapp("15550102000").getBoolean("success"));
    }
}
