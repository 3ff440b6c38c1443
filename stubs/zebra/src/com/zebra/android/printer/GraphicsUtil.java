// Stand-in for the Zebra printer SDK (com.zebra.android), written from the app's calls: prints a
// bitmap as a one-bit CPCL EG (expanded graphics) label on the connection.
package com.zebra.android.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.zebra.android.comm.ZebraPrinterConnection;
import com.zebra.android.comm.ZebraPrinterConnectionException;

/**
 * The bitmap is scaled only if width and height are both positive. Each row becomes (w+7)/8 hex
 * bytes with the leftmost pixel in the top bit, padded with white, so w=10 gives 2 bytes. With
 * insideFormat set, the header and PRINT lines are left out.
 */
public class GraphicsUtil {
    private ZebraPrinterConnection connection;

    GraphicsUtil(ZebraPrinterConnection connection) {
        this.connection = connection;
    }

    public void printImage(Bitmap image, int x, int y, int width, int height, boolean insideFormat)
            throws ZebraPrinterConnectionException {
        Bitmap img = (width > 0 && height > 0) ? Bitmap.createScaledBitmap(image, width, height, false) : image;
        int w = img.getWidth(), h = img.getHeight(), wb = (w + 7) / 8;
        StringBuilder sb = new StringBuilder();
        if (!insideFormat) {
            sb.append("! 0 200 200 ").append(h).append(" 1\r\n");
        }
        sb.append("EG ").append(wb).append(" ").append(h).append(" ").append(x).append(" ").append(y).append(" ");
        for (int r = 0; r < h; r++) {
            for (int b = 0; b < wb; b++) {
                int v = 0;
                for (int i = 0; i < 8; i++) {
                    int c = b * 8 + i;
                    int p = c < w ? img.getPixel(c, r) : Color.WHITE;
                    // A dark, opaque pixel is a printed dot.
                    if (Color.alpha(p) >= 128 && Color.red(p) + Color.green(p) + Color.blue(p) < 384) {
                        v |= 0x80 >> i;
                    }
                }
                sb.append(String.format("%02X", v));
            }
        }
        sb.append("\r\n");
        if (!insideFormat) {
            sb.append("PRINT\r\n");
        }
        connection.write(sb.toString().getBytes());
    }
}
