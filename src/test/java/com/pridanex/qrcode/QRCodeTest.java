/*
 * Tests QRCodeTool through Start.exec. A scan opens CaptureActivity only after the camera
 * permission is granted, and the fake camera is fed PNGs rendered by qr. Only text matching the
 * scan's regex is passed to the registered JS callback, and that also closes the scanner.
 * createQRImg is checked by reading its files back with decode and checking size, colours, format
 * and logo.
 */
package com.pridanex.qrcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pridanex.Start;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QRCodeTest {
    private static final String QR = "com.pridanex.qrcode.QRCodeTool.";

    /** A PNG of a QR code holding text, as the camera would see it. */
    private static String qr(String text) throws Exception {
        // A true cell is a dark module and is drawn black. The 240x240 matrix already includes the
        // quiet zone.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                image.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
            }
        }
        // The path is handed to the camera command, which feeds the file to the scanner.
        File file = File.createTempFile("qrc", ".png");
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    private static String decode(BufferedImage image) throws Exception {
        int w = image.getWidth(), h = image.getHeight();
        // getRGB returns row-major ARGB ints with a stride of w, which is the layout
        // RGBLuminanceSource expects.
        RGBLuminanceSource source = new RGBLuminanceSource(w, h, image.getRGB(0, 0, w, h, null, 0, w));
        // The reader throws when no code is found, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void scanHandsMatchingTextToGame() throws Exception {
        Activity game = Start.launch();
        Start.exec(QR + "regCallback(\"window.onQR\")");
        // no camera permission yet: it is only asked for
        Start.exec(QR + "scan(\"^qr:.*\")");
        // Without the permission no CaptureActivity exists; only the CAMERA request is made.
        assertNull(CaptureActivity.getInstance());
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(game).getLastRequestedPermission().requestedPermissions);
        // still refused 500 ms later: the dialog sends the user to the settings
        String shown = Start.exec("wait 600") + Start.exec("show");
        assertTrue(shown, shown.contains("-\"相机\" 打开所需权限"));

        Start.exec("grant android.permission.CAMERA");
        Start.exec(QR + "scan(\"^qr:.*\")");
        CaptureActivity capture = CaptureActivity.getInstance();
        assertSame(capture, Start.top());
        // Text that does not match ^qr:.* produces no JS, and the scanner stays open.
        String out = Start.exec("camera " + qr("other:text"));
        assertFalse(out, out.contains("JS:"));
        assertSame(capture, Start.top());
        out = Start.exec("camera " + qr("qr:it's"));
        // The single quote reaches the callback escaped. The scanner then closes and the game is
        // back on top.
        assertTrue(out, out.contains("JS: if(window.onQR!=null){window.onQR('qr:it\\'s')}"));
        assertNull(CaptureActivity.getInstance());
        assertSame(game, Start.top());
    }

    @Test
    public void emptyFilterTakesAnyTextAndStopScanCloses() throws Exception {
        Activity game = Start.launch();
        Start.exec("grant android.permission.CAMERA");
        Start.exec(QR + "regCallback(\"window.onQR\")");
        // An empty filter accepts any scanned text.
        Start.exec(QR + "scan(\"\")");
        String out = Start.exec("camera " + qr("any text"));
        assertTrue(out, out.contains("JS: if(window.onQR!=null){window.onQR('any text')}"));

        Start.exec(QR + "scan(\"^x$\")");
        assertSame(CaptureActivity.getInstance(), Start.top());
        // stopScan closes the scanner without calling back to the game.
        out = Start.exec(QR + "stopScan()");
        assertNull(CaptureActivity.getInstance());
        assertSame(game, Start.top());
        assertFalse(out, out.contains("JS:"));
        // with no scanner open it does nothing
        assertEquals("=>\n", Start.exec(QR + "stopScan()"));

        // sanceProduct starts the zxing SCAN intent in PRODUCT_MODE.
        out = Start.exec(QR + "sanceProduct()");
        assertTrue(out, out.contains("started: Intent { act=com.google.zxing.client.android.SCAN"));
        assertTrue(out, out.contains("SCAN_MODE=PRODUCT_MODE"));
    }

    @Test
    public void createQRImgWritesCodeInItsColours() throws Exception {
        Start.launch();
        String dir = Files.createTempDirectory("qrimg").toString();
        String png = dir + "/a.png";
        String content = "hello 二维码";
        // The arguments are content, path, a size of 300, blue foreground, yellow background,
        // level M and no logo.
        String out = Start.exec(QR + "createQRImg(\"" + content + "\", \"" + png + "\", 300, \"#0000ff\", \"#ffff00\", \"M\", \"\", 4, 100, 1)");
        assertTrue(out, out.startsWith("=> true"));
        BufferedImage image = ImageIO.read(new File(png));
        assertEquals(300, image.getWidth());
        assertEquals(content, decode(image));
        Set<Integer> colours = new HashSet<>();
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                colours.add(image.getRGB(x, y) & 0xffffff);
            }
        }
        // PNG is lossless, so exactly the two given colours appear. The blue modules are darker
        // than the yellow ones, so the code still decodes.
        assertEquals(Set.of(0x0000ff, 0xffff00), colours);

        // a red logo in the middle of a JPEG still decodes at level H
        BufferedImage red = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
        // i % 60 and i / 60 walk all 3600 pixels of the 60x60 square.
        for (int i = 0; i < 3600; i++) {
            red.setRGB(i % 60, i / 60, 0xff0000);
        }
        ImageIO.write(red, "png", new File(dir + "/logo.png"));
        String jpg = dir + "/b.jpg";
        // Level H keeps the code readable even though the logo covers its centre.
        out = Start.exec(QR + "createQRImg(\"" + content + "\", \"" + jpg + "\", 300, \"#000000\", \"#ffffff\", \"H\", \"" + dir + "/logo.png\", 4, 90, 1)");
        assertTrue(out, out.startsWith("=> true"));
        byte[] bytes = Files.readAllBytes(new File(jpg).toPath());
        // The bytes FF D8 open a JPEG, so the format follows the .jpg extension.
        assertEquals((byte) 0xff, bytes[0]);
        assertEquals((byte) 0xd8, bytes[1]);
        image = ImageIO.read(new File(jpg));
        assertEquals(content, decode(image));
        // (150,150) is the centre of the 300-pixel image. JPEG shifts colours, so red is checked
        // loosely: R above 200, with G and B below 60.
        int middle = image.getRGB(150, 150);
        assertTrue(Integer.toHexString(middle), (middle >> 16 & 0xff) > 200 && (middle >> 8 & 0xff) < 60 && (middle & 0xff) < 60);
    }

    @Test
    public void createQRImgWithoutContentOrReadableLogo() throws Exception {
        Start.launch();
        String dir = Files.createTempDirectory("qrimg").toString();
        String out = Start.exec(QR + "createQRImg(\"\", \"" + dir + "/a.png\", 200, \"#000000\", \"#ffffff\", \"L\", \"\", 4, 100, 1)");
        // Empty content returns false and writes no file.
        assertEquals("=> false\n", out);
        assertFalse(new File(dir + "/a.png").exists());
        // an unreadable logo leaves the plain code (it threw before the mend)
        out = Start.exec(QR + "createQRImg(\"x\", \"" + dir + "/b.png\", 200, \"#000000\", \"#ffffff\", \"L\", \"" + dir + "/none.png\", 4, 100, 1)");
        // A missing logo path still returns true, and the plain code decodes.
        assertEquals("=> true\n", out);
        assertEquals("x", decode(ImageIO.read(new File(dir + "/b.png"))));
    }
}
