/*
 * Drives the TV app's phone view end to end under Robolectric. Each test first switches the phone
 * view on through the settings screen, then reads the LAN address and six-digit code from the
 * pairing dialog that opens. After that the test talks to the embedded HTTP server over raw
 * sockets. The http helper writes each request by hand, so a test can set or leave out Host,
 * Origin and other headers exactly, and pair reduces the reply to either the issued key or the
 * status. The server is stopped after every test.
 */
package com.elteren.netmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elteren.netmonitor.data.Prefs;
import com.elteren.netmonitor.ui.PhoneSettingsUi;
import com.elteren.netmonitor.ui.SettingsRows;
import com.elteren.netmonitor.ui.Ui;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The phone view: pairing, the guard, the page and forgetting phones (job 13). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Robo.RealClock.class, qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneViewTest {

    /**
     * Decor view of MainActivity, the root that Robo searches when it finds and presses views by
     * their text.
     */
    private View screen;
    private int port;
    /**
     * The six digits without the space the dialog shows between them, so "123 456" is stored as
     * "123456".
     */
    private String code;

    @Before
    public void pairingShown() throws Exception {
        // Reset before the activity is built, so the pairing that this test sees comes from this
        // setup alone.
        PhoneAuth.reset();
        Robo.tv();
        Robo.cable("192.168.1.50");
        // Switched off before MainActivity starts, so the check is already off when the activity
        // reads it.
        Prefs.setUpdateCheck(Robo.app(), false);
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be pressed.
        screen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        Robo.press(screen, "Settings");
        Robo.press(screen, "Phone");
        // Choosing On in the Phone view row is what opens the pairing dialog read on the next
        // line.
        Robo.choose(screen, "Phone view", "On");
        String shown = Robo.dialogText();
        Matcher address = Pattern.compile("http://192\\.168\\.1\\.50:(\\d+)\n").matcher(shown);
        // The code is shown alone on its line as two groups of three digits, for example "\n123
        // 456\n".
        Matcher digits = Pattern.compile("\n(\\d{3}) (\\d{3})\n").matcher(shown);
        // Both find() calls must succeed before group() can be read. The whole dialog text is the
        // failure message, so a failed run shows what was on screen.
        assertTrue(shown, address.find() && digits.find());
        port = Integer.parseInt(address.group(1));
        code = digits.group(1) + digits.group(2);
    }

    @After
    public void stop() {
        // Stops the server that this test's setup started, so it does not keep running into the
        // next test.
        PhoneServer.stop();
    }

    /** One request over a plain socket: {status, headers, body}. */
    private String[] http(String method, String path, String... headers) throws Exception {
        // The request line, for example "GET /api/live HTTP/1.1\r\n".
        StringBuilder req = new StringBuilder(method + " " + path + " HTTP/1.1\r\n");
        boolean host = false;
        for (String h : headers) {
            req.append(h).append("\r\n");
            // Records whether the caller sent its own Host, so the guard test's Host replaces the
            // default instead of adding a second one.
            host |= h.startsWith("Host:");
        }
        // The default Host matches the loopback address and port that the socket connects to.
        if (!host) req.append("Host: 127.0.0.1:").append(port).append("\r\n");
        // No body is ever sent. Connection: close makes the server end the stream after its reply,
        // which is what lets transferTo below finish.
        req.append("Content-Length: 0\r\nConnection: close\r\n\r\n");
        try (Socket s = new Socket("127.0.0.1", port)) {
            OutputStream out = s.getOutputStream();
            // ISO-8859-1 writes each header character as a single byte.
            out.write(req.toString().getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = s.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            in.transferTo(all);
            String text = all.toString(StandardCharsets.UTF_8);
            int split = text.indexOf("\r\n\r\n");
            // The status is characters 9 to 11 of a line like "HTTP/1.1 401 Unauthorized", giving
            // "401". The headers, including the status line, run up to the first blank line, and
            // the body is everything after it.
            return new String[] {text.substring(9, 12), text.substring(0, split), text.substring(split + 4)};
        }
    }

    private String pair(String header) throws Exception {
        String[] r = http("POST", "/api/pair", header);
        // matches() needs the whole body to be exactly {"key":"…"}.
        Matcher key = Pattern.compile("\\{\"key\":\"([^\"]+)\"}").matcher(r[2]);
        // Returns the key on a 200 with that body, otherwise the three-character status. Callers
        // therefore compare the result with "401" or "429", or tell a key apart by its length.
        return r[0].equals("200") && key.matches() ? key.group(1) : r[0];
    }

    /** The link behind the QR code on screen, as a phone's camera reads it. */
    private String scanQr() throws Exception {
        // The latest dialog is still the pairing dialog opened in setup.
        View dialog = Robo.dialog().getWindow().getDecorView();
        // The QR code is the first ImageView holding a BitmapDrawable in a depth-first walk of the
        // dialog.
        Bitmap qr = ((BitmapDrawable) findImage(dialog).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // Fills the pixels as ARGB ints row by row with the width as stride, the layout that
        // RGBLuminanceSource reads.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // decode throws when no code is found in the image, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
    }

    /**
     * Depth-first in child order. The first match wins, and null comes back when there is none.
     */
    private static ImageView findImage(View v) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) return (ImageView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ImageView found = findImage(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void pairingByCodeOrQrGivesAKeyTheApiTakes() throws Exception {
        // The link is read from the image itself, not from the dialog text.
        String link = scanQr();
        // The pairing token travels in the URL fragment after "#p=".
        assertTrue(link, link.startsWith("http://192.168.1.50:" + port + "/#p="));
        String key = pair("X-TVM-Code: " + code);
        assertEquals("401", pair("X-TVM-Code: " + code));       // a code works once
        // The token from the QR link gives back the same key that the code gave.
        assertEquals(key, pair("X-TVM-Pair: " + link.substring(link.indexOf("#p=") + 3)));

        // An API call proves the key by sending it in the X-TVM-Key header.
        String[] live = http("GET", "/api/live", "X-TVM-Key: " + key);
        assertEquals("200", live[0]);
        assertTrue(live[2], live[2].contains("\"tag\":") && live[2].contains("\"gd\":["));
        String[] info = http("GET", "/api/info", "X-TVM-Key: " + key);
        assertEquals("200", info[0]);
        assertTrue(info[2], info[2].contains("\"version\":\"1.0\""));

        // A request with no key and a request with a wrong key are both refused with 401.
        assertEquals("401", http("GET", "/api/live")[0]);
        assertEquals("401", http("GET", "/api/live", "X-TVM-Key: wrong-key-wrong-key-wrong")[0]);

        // Closes the pairing dialog, which leaves the Phone settings page with its forget row in
        // front.
        Robo.button(DialogInterface.BUTTON_POSITIVE);
        Robo.press(screen, "Forget paired phones…");
        // Confirms the forget dialog.
        Robo.button(DialogInterface.BUTTON_POSITIVE);
        // The key paired earlier stops working once the phones are forgotten.
        assertEquals("401", http("GET", "/api/live", "X-TVM-Key: " + key)[0]);
    }

    @Test
    public void tenMissesLockPairing() throws Exception {
        // The wrong code is "000000", unless that happens to be the real code, in which case it is
        // "111111".
        String wrong = code.equals("000000") ? "111111" : "000000";
        for (int i = 0; i < 10; i++) assertEquals("401", pair("X-TVM-Code: " + wrong));
        // After ten misses even the right code gets 429, so the lock holds whatever code is sent.
        assertEquals("429", pair("X-TVM-Code: " + code));
    }

    @Test
    public void guardRefusesRebindingCrossSiteAndOtherMethods() throws Exception {
        // A Host that is neither the TV's address nor loopback is refused with 421.
        assertEquals("421", http("GET", "/", "Host: tv.example.com")[0]);
        assertEquals("200", http("GET", "/", "Host: localhost:" + port)[0]);
        // The bracketed IPv6 loopback with a port is accepted.
        assertEquals("200", http("GET", "/", "Host: [::1]:" + port)[0]);
        assertEquals("421", http("GET", "/", "Host: 127.0.0.1.evil.example")[0]);
        // A cross-site Origin gets 403 even when the code is valid.
        assertEquals("403", http("POST", "/api/pair", "X-TVM-Code: " + code, "Origin: http://evil.example")[0]);
        // Sec-Fetch-Site: cross-site is refused the same way as a foreign Origin.
        assertEquals("403", http("POST", "/api/pair", "X-TVM-Code: " + code, "Sec-Fetch-Site: cross-site")[0]);
        // After this, pair must still return a 22-character key rather than a status, so none of
        // the refused requests used up the code.
        assertEquals("405", http("PUT", "/api/live")[0]);
        // None of them used the code up.
        assertEquals(22, pair("X-TVM-Code: " + code).length());
    }

    @Test
    public void pageIsServedWithItsScriptHashInTheCsp() throws Exception {
        String[] page = http("GET", "/");
        assertEquals("200", page[0]);
        // (?s) lets . span lines, and the lazy match takes the body of the first inline script.
        Matcher script = Pattern.compile("(?s)<script>(.*?)</script>").matcher(page[2]);
        assertTrue(script.find());
        // The hash is the Base64 of SHA-256 over the script text's UTF-8 bytes, the form that a
        // CSP 'sha256-…' source takes.
        String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(script.group(1).getBytes(StandardCharsets.UTF_8)));
        // Checked in the header part of the reply, page[1], not in the body.
        assertTrue(page[1], page[1].contains("Content-Security-Policy: default-src 'none'; script-src 'sha256-" + hash + "'"));
        // HEAD gets the headers with an empty body.
        assertEquals("", http("HEAD", "/")[2]);
    }

    @Test
    public void compactPairingShowsTheAddress() {
        // Closes the TV's pairing dialog before the device is switched to a phone.
        Robo.button(DialogInterface.BUTTON_POSITIVE);
        // A normal UI mode, no leanback and portrait 411×891 dp qualifiers make the device a
        // phone.
        shadowOf((UiModeManager) Robo.app().getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        shadowOf(Robo.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, false);
        RuntimeEnvironment.setQualifiers("w411dp-h891dp-port");
        // A plain Activity hosts the settings page on its own, without MainActivity.
        Activity phone = Robolectric.buildActivity(Activity.class).setup().get();
        Ui ui = new Ui(phone);
        assertTrue(ui.compact);
        LinearLayout page = ui.column();
        SettingsRows rows = new SettingsRows(phone, ui);
        // Builds the phone page with a no-op text callback, and rows.refresh() runs after it is
        // built.
        new PhoneSettingsUi(phone, ui, rows, text -> { }).buildPage(page);
        rows.refresh();
        // Set as the content view so the views are laid out and get real widths.
        phone.setContentView(page);
        Robo.press(page, "Show QR code   ›");
        View dialog = Robo.dialog().getWindow().getDecorView();
        // The address must be laid out with a width above zero in the compact dialog, not merely
        // present.
        assertTrue(Robo.find(dialog, "http://192.168.1.50:" + port).getWidth() > 0);
    }
}
