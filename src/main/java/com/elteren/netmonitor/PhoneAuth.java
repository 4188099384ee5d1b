/*
 * Decides whether phone web requests and pairing attempts are accepted, using only plain values
 * and a caller-supplied clock. A pairing window holds a six-digit code and a random token with an
 * expiry time. checkPair compares either one against the window, and every miss feeds a rolling
 * failure counter that can impose a lockout. All pairing state lives in static fields behind the
 * class lock, so openWindow must run before any pairing can succeed, and reset returns every field
 * to its starting value.
 */
package com.elteren.netmonitor;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;

/**
 * Android-free token logic for the phone web view: the anti-guess rules, the
 * request guard, and the pairing window. Everything operates on plain values and a
 * caller-supplied clock; {@link PhoneServer} owns the I/O.
 */
final class PhoneAuth {

    /**
     * Ten misses counted within one LOCK_MS span trip the lockout.
     */
    static final int    MAX_FAILS = 10;
    static final long   WINDOW_MS = 10 * 60_000L;   // pairing window: 10 minutes
    static final long   LOCK_MS   = 60_000L;        // lockout after MAX_FAILS failures

    private static final SecureRandom RND        = new SecureRandom();
    // Mutable state, guarded by the class lock so concurrent wrong guesses cannot
    // race the failure counter and dodge the lockout.
    private static String pairCode;                 // 6-digit human fallback
    private static String pairToken;                // 128-bit token behind the QR
    /**
     * Expiry in the caller's clock; closeWindow does not touch it, so a closed window is
     * recognised by its null code and token instead.
     */
    private static long pairUntil;
    /**
     * fails counts misses since failStart, and checkPair answers "locked" while now is before
     * lockedUntil.
     */
    private static int fails;
    private static long failStart;
    private static long lockedUntil;

    private PhoneAuth() {}

    /** Random 16-byte token, URL-safe Base64 without padding. */
    static String randomToken() {
        byte[] b = new byte[16];
        RND.nextBytes(b);
        // Sixteen bytes encode to 22 unpadded URL-safe characters, which can sit in a URL fragment
        // or header as they are.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** Opens a pairing window (6-digit code + a random token), returned as {code, token}. */
    static synchronized String[] openWindow(long now) {
        // nextInt(1_000_000) yields 0 to 999999 and %06d zero-pads, so 42 becomes "000042".
        pairCode = String.format(Locale.US, "%06d", RND.nextInt(1_000_000));
        pairToken = randomToken();
        pairUntil = now + WINDOW_MS;
        return new String[] { pairCode, pairToken };
    }

    /** Closes any open window. */
    static synchronized void closeWindow() {
        pairCode = null;
        pairToken = null;
    }

    /** The live QR token, or null when no window is open. */
    static synchronized String qrToken() {
        return pairToken;
    }

    /**
     * The request guard. Returns a rejection, or null when the request may proceed.
     * Everything needs a local peer and an accepted Host header; /api/* additionally
     * refuses cross-site requests and any method but GET and POST.
     */
    static MiniHttp.Response guard(MiniHttp.Request r) {
        // Checks run in order: peer address, then Host, then the /api/ rules; paths outside /api/
        // need only the first two.
        if (!MiniHttp.local(r.remote)) {
            return MiniHttp.Response.json(403, "{\"error\":\"not_local\"}");
        }
        if (!MiniHttp.hostOk(r.header("Host"))) {
            return MiniHttp.Response.json(421, "{\"error\":\"host\"}");
        }
        if (r.path.startsWith("/api/")) {
            // /api/* is the data & control surface; cross-site requests are refused.
            if (MiniHttp.crossSite(r)) {
                return MiniHttp.Response.json(403, "{\"error\":\"cross_site\"}");
            }
            // Only GET and POST are served on /api/*; refuse others up front.
            if (!r.method.equals("GET") && !r.method.equals("POST")) {
                return MiniHttp.Response.json(405, "{\"error\":\"method\"}");
            }
        }
        return null;
    }

    /** Presented API key vs server key. Null when accepted, else an error code. */
    static String checkKey(String given, String key) {
        // An absent or empty key is reported as no_key before any comparison is made.
        if (given == null || given.isEmpty()) {
            return "no_key";
        }
        return MiniHttp.same(given, key) ? null : "bad_key";
    }

    /**
     * Checks a pair attempt: a wrong code or a wrong token counts toward the lockout.
     *
     * @return null on success (a matching code is consumed), else "locked" | "no_code"
     *         | "bad_code"
     */
    static synchronized String checkPair(String code, String token, long now) {
        // Every non-digit is stripped, so "123 456" and "123-456" both become "123456".
        String given = code == null ? "" : code.replaceAll("[^0-9]", "");
        String givenToken = token == null ? "" : token;
        // An attempt with nothing to compare returns before the lockout check and is not counted
        // as a failure.
        if (given.isEmpty() && givenToken.isEmpty()) {
            return "no_code";
        }
        if (now < lockedUntil) {
            return "locked";
        }
        boolean open = now < pairUntil;
        // Token presented but mismatched must count as a failure, otherwise guessing
        // random 128-bit tokens against a closed window would never trip the lockout.
        if (open && pairToken != null && !givenToken.isEmpty()
                && MiniHttp.same(givenToken, pairToken)) {
            // A matching token is accepted but not cleared, so it keeps working until the window
            // expires or is closed.
            return null;
        }
        if (open && pairCode != null && !given.isEmpty()
                && MiniHttp.same(given, pairCode)) {
            // A matching code is single-use: once it is nulled, a repeat of the same code fails.
            pairCode = null;
            return null;
        }
        // Every other outcome counts, including attempts made after the window closed or expired.
        failed(now);
        // whichever was attempted and failed is the more useful reason to report
        String tried = !givenToken.isEmpty() ? pairToken : pairCode;
        return (tried != null && open) ? "bad_code" : "no_code";
    }

    private static void failed(long now) {
        // A miss more than LOCK_MS after failStart opens a fresh span, and its count starts at
        // one.
        if (now - failStart > LOCK_MS) {
            failStart = now;
            fails = 0;
        }
        // Example: ten misses at seconds 0 through 9 bring fails to 10 at second 9, which locks
        // until second 69 and zeroes the counter.
        if (++fails >= MAX_FAILS) {
            lockedUntil = now + LOCK_MS;
            fails = 0;
        }
    }

    static synchronized void reset() {
        closeWindow();
        fails = 0;
        failStart = 0;
        lockedUntil = 0;
        pairUntil = 0;
    }
}
