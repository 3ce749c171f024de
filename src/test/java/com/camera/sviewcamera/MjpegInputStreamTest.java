/*
 * Checks the MJPEG frame reader against streams built in memory. Each stream holds solid-colour
 * 64x48 JPEGs, and each image is preceded by a multipart header and a 62-byte block. The tests
 * cover decoding into a caller's bitmap, parts with and without Content-Length, and data that
 * starts like a JPEG but cannot decode. A last test opens a real HTTP stream from CameraServer.
 * jpeg and stream build the input, and assertColor compares pixels with room for JPEG's loss.
 */
package com.camera.sviewcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;

@RunWith(RobolectricTestRunner.class)
public class MjpegInputStreamTest {

    static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Each channel within 24 of the expected colour's, as JPEG leaves it. */
    static void assertColor(int expected, int actual) {
        // Shifts 0, 8 and 16 pick blue, green and red, and alpha is never compared; for red,
        // 0xFFFF0000, the expected channels are 0, 0 and 255.
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals(expected >> shift & 0xFF, actual >> shift & 0xFF, 24);
    }

    /** One part as the camera sends it: header, the 62-byte block marked 00 01, then the image. */
    static MjpegInputStream stream(boolean withLength, byte[]... images) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] image : images) {
            out.write(("--boundary\r\nContent-Type: image/jpeg\r\n"
                    + (withLength ? "Content-Length: " + image.length + "\r\n" : "") + "\r\n").getBytes());
            // Setting bytes 1 and 3 to 1 gives the block its 00 01 00 01 start, and the other 58
            // bytes stay zero.
            byte[] mark = new byte[62];
            mark[1] = 1;
            mark[3] = 1;
            out.write(mark);
            out.write(image);
            // Each part ends with CRLF before the next boundary line.
            out.write("\r\n".getBytes());
        }
        return new MjpegInputStream(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void pixeltobmpFillsTheBitmapAndRefusesDataThatIsNoJpeg() throws IOException {
        // Only the start-of-image marker FF D8 is set and the remaining 298 bytes are zero, so the
        // data begins like a JPEG but cannot decode.
        byte[] notJpeg = new byte[300];
        notJpeg[0] = (byte) 0xFF;
        notJpeg[1] = (byte) 0xD8;
        MjpegInputStream in = stream(true, jpeg(Color.RED), jpeg(Color.BLUE), notJpeg);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);

        // The return value 1 means the frame was decoded into the given bitmap; the third part,
        // which cannot decode, gives 0 instead.
        assertEquals(1, in.readMjpegFrame(bitmap));
        assertColor(Color.RED, bitmap.getPixel(32, 24));
        assertEquals(1, in.readMjpegFrame(bitmap));
        assertColor(Color.BLUE, bitmap.getPixel(32, 24));
        assertEquals(0, in.readMjpegFrame(bitmap));
        in.freeCameraMemory();
    }

    @Test
    public void framesWithoutContentLengthAreCutAtTheEndOfImage() throws IOException {
        // Without Content-Length the reader has to find where each image ends on its own; four
        // parts cycling red, green, blue, red show that every cut lands on the right frame.
        MjpegInputStream in = stream(false, jpeg(Color.RED), jpeg(Color.GREEN), jpeg(Color.BLUE), jpeg(Color.RED));
        // getBmpInf reads the first frame and sets the size that getWidth and getHeight then
        // report.
        Bitmap first = in.getBmpInf();
        assertEquals(64, in.getWidth());
        assertEquals(48, in.getHeight());
        assertColor(Color.RED, first.getPixel(5, 5));
        for (int color : new int[] {Color.GREEN, Color.BLUE, Color.RED})
            assertColor(color, in.readMjpegFrame().getPixel(5, 5));
    }

    @Test
    public void framesThatCannotBeReadGiveNullAndTheNextFrameIsRead() throws IOException {
        byte[] notJpeg = new byte[300];
        notJpeg[0] = (byte) 0xFF;
        notJpeg[1] = (byte) 0xD8;
        MjpegInputStream in = stream(true, notJpeg, jpeg(Color.GREEN));
        // The part that cannot decode gives null but is consumed, so the next call reaches the
        // green frame.
        assertNull(in.getBmpInf());
        assertColor(Color.GREEN, in.getBmpInf().getPixel(5, 5));

        // a JPEG start with less than the 62-byte mark before it
        in = new MjpegInputStream(new SequenceInputStream(
                new ByteArrayInputStream(new byte[] {(byte) 0xFF, (byte) 0xD8}), stream(true, jpeg(Color.BLUE))));
        // The stray bytes give null once, and the following call still reaches the blue frame of
        // the part behind them.
        assertNull(in.getBmpInf());
        assertColor(Color.BLUE, in.getBmpInf().getPixel(5, 5));
    }

    @Test
    public void readOpensTheCameraStreamAndGivesNullWhenNoneAnswers() throws Exception {
        // Port 0 lets the system choose a free port; the sample path is relative to the working
        // directory.
        camera.CameraServer server = new camera.CameraServer(0, "stubs/camera/sample.jpg");
        try {
            MjpegInputStream in = MjpegInputStream.read("http://127.0.0.1:" + server.getPort() + "/?action=stream");
            // The sample image is expected to be 320 pixels wide.
            assertEquals(320, in.getBmpInf().getWidth());
            in.close();
        } finally {
            server.close();
        }
        // Once the server is closed, nothing accepts on its port, so read must give null rather
        // than throw.
        assertNull(MjpegInputStream.read("http://127.0.0.1:" + server.getPort() + "/?action=stream"));
    }
}
