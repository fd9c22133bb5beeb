/*
 * Checks GifDecoderView's decoder against the JDK's ImageIO GIF reader, and its playback under
 * Robolectric's native graphics. Every frame of the six tutorial assets and a generated noise GIF
 * must match the reader pixel for pixel, and a cut file keeps its earlier frames. The playback
 * test steps the paused main looper by set amounts, draws the view into a bitmap and samples two
 * points.
 */
package parkey.sma.com.parkey.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifDecoderViewTest {

    /**
     * Opaque ARGB values as Bitmap.getPixel returns them; in assertShown, 0 means a transparent
     * pixel, where nothing was drawn.
     */
    private static final int BLUE = 0xFF1565C0, WHITE = 0xFFFFFFFF;

    /**
     * The six tutorial GIFs and an interlaced 256-colour one whose LZW table fills up decode frame
     * for frame as the JDK's reader does; a truncated GIF keeps the frames before the cut.
     */
    @Test
    public void decodesEveryFrameAsTheJdkReader() throws Exception {
        for (int i = 1; i <= 7; i++) {
            // Passes 1 to 6 read the tutorial assets; pass 7 uses the generated noise image.
            byte[] bytes = i <= 6 ? asset(i) : noise();
            GifDecoderView.Gif gif = GifDecoderView.decode(bytes);
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(bytes)));
            // The frame count is fixed here as well as compared with the reader, so a count both
            // get wrong alike still fails.
            assertEquals(i <= 6 ? 2 : 1, gif.frames.size());
            assertEquals(reader.getNumImages(true), gif.frames.size());
            for (int f = 0; f < gif.frames.size(); f++) {
                // With scan width gif.width, getRGB fills a width*height ARGB array row by row,
                // the layout compared with each decoded frame.
                int[] expected = reader.read(f).getRGB(0, 0, gif.width, gif.height, null, 0, gif.width);
                assertArrayEquals(expected, gif.frames.get(f));
            }
        }
        byte[] first = asset(1);
        // Without its last 20 bytes the two-frame first asset must still decode to one frame.
        assertEquals(1, GifDecoderView.decode(Arrays.copyOf(first, first.length - 20)).frames.size());
    }

    /** Frames change at the custom delay and, without looping, the last one stays; non-GIF data shows nothing. */
    @Test
    public void playsTheFramesOnceAtTheCustomDelay() throws Exception {
        // setup takes the activity through resume, so the view set as its content is laid out and
        // has a size to draw.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GifDecoderView view = new GifDecoderView(activity);
        activity.setContentView(view);
        view.setLoopAnimation(false);
        view.setUseCustomDelay(true);
        view.setCustomDelayMs(250);
        view.setBytes(asset(1)); // a blue disc on the left, then on the right
        view.startAnimation();
        // Runs only what is due now, which shows the first frame.
        ShadowLooper.idleMainLooper();
        assertShown(view, BLUE, WHITE);
        ShadowLooper.idleMainLooper(249, TimeUnit.MILLISECONDS);
        assertShown(view, BLUE, WHITE);
        // 249 ms plus this 1 ms reaches the 250 ms custom delay, the point where the second frame
        // appears.
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertShown(view, WHITE, BLUE);
        // Another 400 ms passes a further delay, yet the second frame stays because looping is
        // off.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertShown(view, WHITE, BLUE);

        // Bytes that begin like a GIF but hold nothing more give no frame, so nothing is drawn.
        view.setBytes("GIF".getBytes());
        assertShown(view, 0, 0);
    }

    /** The colours drawn where the first frame's disc is, and where the second's is. */
    private static void assertShown(GifDecoderView view, int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int y = bitmap.getHeight() / 2;
        // The sample points are 20/96 and 75/96 of the width on the middle row; for a
        // 96-pixel-wide view that is x = 20 and x = 75.
        assertEquals(left, bitmap.getPixel(bitmap.getWidth() * 20 / 96, y));
        assertEquals(right, bitmap.getPixel(bitmap.getWidth() * 75 / 96, y));
    }

    private static byte[] asset(int page) {
        return CommonUtilities.getAssetImageBytes(RuntimeEnvironment.getApplication(), "parkeytutorial_" + page + ".gif");
    }

    /** 120x90 random pixels of 256 random colours, written interlaced by the JDK's GIF writer. */
    private static byte[] noise() throws Exception {
        // A fixed seed gives the same palette and pixels on each run, so a failure repeats.
        Random random = new Random(7);
        byte[] palette = new byte[3 * 256];
        random.nextBytes(palette);
        // The 768 random bytes are split into red, green and blue thirds of 256 entries each.
        IndexColorModel colours = new IndexColorModel(8, 256, Arrays.copyOfRange(palette, 0, 256),
                Arrays.copyOfRange(palette, 256, 512), Arrays.copyOfRange(palette, 512, 768));
        BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_BYTE_INDEXED, colours);
        for (int y = 0; y < 90; y++) {
            for (int x = 0; x < 120; x++) {
                image.getRaster().setSample(x, y, 0, random.nextInt(256));
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // With MODE_DEFAULT the JDK's GIF writer writes the image interlaced.
        param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the stream, which flushes it into out before toByteArray reads
        // it.
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        return out.toByteArray();
    }
}
