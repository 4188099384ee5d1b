/*
 * Turns a text into a QR symbol with zxing's encoder, for the phone pairing link. The symbol is
 * held as its module matrix; get answers false outside it, which leaves the quiet zone that
 * PhoneServer.qrBitmap draws around the symbol light.
 */
package com.elteren.netmonitor;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

/** A QR symbol: {@link #size} modules per side, each dark or light. */
final class Qr {

    /** Modules per side. */
    final int size;
    private final ByteMatrix modules;

    private Qr(ByteMatrix modules) {
        this.modules = modules;
        this.size = modules.getWidth();
    }

    /** The symbol for {@code text}, at error-correction level M. */
    static Qr encode(String text) {
        try {
            return new Qr(Encoder.encode(text, ErrorCorrectionLevel.M).getMatrix());
        } catch (Exception e) {
            throw new IllegalArgumentException("Too long for a QR code", e);
        }
    }

    /** Whether the module at (x, y) is dark; false outside the symbol. */
    boolean get(int x, int y) {
        return x >= 0 && y >= 0 && x < size && y < size && modules.get(x, y) == 1;
    }
}
