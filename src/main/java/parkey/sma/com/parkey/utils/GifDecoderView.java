/*
 * Displays an animated GIF supplied as bytes. setBytes runs the static decode, which walks the GIF
 * blocks and passes each image's LZW data to lzw. Each decoded image is painted onto one shared
 * ARGB canvas, and a snapshot of that canvas becomes a frame; setBytes turns the snapshots into
 * bitmaps with matching delays. startAnimation posts the nextFrame runnable, which advances
 * currentFrame and reposts itself with each frame's delay until a detach, a new setBytes or a new
 * start removes it. onMeasure and onDraw both read currentFrame to size the view and to draw that
 * frame scaled to fit.
 */
package parkey.sma.com.parkey.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows an animated GIF (GIF87a/GIF89a) given as bytes. setBytes decodes every frame at once
 * (LZW, local/global colour tables, transparency, interlacing, disposal) into full-size bitmaps;
 * startAnimation then steps through them, scaled to fit the view and centred.
 */
public class GifDecoderView extends View {

    private static final String TAG = GifDecoderView.class.getSimpleName();
    /** Used for frames whose GIF delay is 0. */
    private static final int DEFAULT_DELAY_MS = 100;

    /**
     * setBytes fills this list and delays together, so index i of delays holds the delay in
     * milliseconds of bitmap i, or 0 when the GIF gave none.
     */
    private final List<Bitmap> frames = new ArrayList<Bitmap>();
    private final List<Integer> delays = new ArrayList<Integer>();
    /**
     * Shared by onMeasure, onDraw and nextFrame; setBytes and startAnimation reset it to 0, and
     * nextFrame either wraps it or leaves it on the last frame.
     */
    private int currentFrame = 0;
    private boolean loopAnimation = true;
    private boolean useCustomDelay = false;
    private int customDelayMs = DEFAULT_DELAY_MS;
    /**
     * Bitmap filtering smooths frames when onDraw scales them.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused on every draw instead of allocating a new Rect.
     */
    private final Rect dst = new Rect();

    public GifDecoderView(Context context) {
        super(context);
    }

    public GifDecoderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoopAnimation(boolean loopAnimation) {
        this.loopAnimation = loopAnimation;
    }

    /** With true, every frame lasts customDelayMs instead of the delay stored in the GIF. */
    public void setUseCustomDelay(boolean useCustomDelay) {
        this.useCustomDelay = useCustomDelay;
    }

    public void setCustomDelayMs(int customDelayMs) {
        this.customDelayMs = customDelayMs;
    }

    /** Decodes the GIF; the first frame is shown until startAnimation. Bad data shows nothing. */
    public void setBytes(byte[] bytes) {
        // Removes any pending nextFrame from the previous GIF so it does not advance the new
        // frames.
        stopAnimation();
        frames.clear();
        delays.clear();
        currentFrame = 0;
        if (bytes != null) {
            try {
                Gif gif = decode(bytes);
                for (int i = 0; i < gif.frames.size(); i++) {
                    // Each int[] is a full logical-screen canvas, so every bitmap has the GIF's
                    // width and height.
                    frames.add(Bitmap.createBitmap(gif.frames.get(i), gif.width, gif.height, Bitmap.Config.ARGB_8888));
                    delays.add(gif.delays.get(i));
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "not a GIF", e);
            }
        }
        // The measured size depends on the first frame, so layout is requested as well as a
        // redraw.
        requestLayout();
        invalidate();
    }

    /** Plays from the first frame. Without looping it stops on the last frame. */
    public void startAnimation() {
        stopAnimation();
        currentFrame = 0;
        invalidate();
        // A single frame needs no timer; the first step waits for frame 0's delay.
        if (frames.size() > 1) {
            postDelayed(nextFrame, frameDelay(0));
        }
    }

    private void stopAnimation() {
        removeCallbacks(nextFrame);
    }

    /** The frame on screen, or null before setBytes gave a valid GIF. */
    private Bitmap getCurrentFrame() {
        return frames.isEmpty() ? null : frames.get(currentFrame);
    }

    private int frameDelay(int index) {
        if (useCustomDelay) {
            return customDelayMs;
        }
        int delay = delays.get(index);
        // A delay of 0 is replaced, so such a frame lasts DEFAULT_DELAY_MS.
        return delay > 0 ? delay : DEFAULT_DELAY_MS;
    }

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            // At the last frame it wraps to 0 when looping; otherwise it returns without
            // reposting, so the last frame stays on screen.
            if (currentFrame + 1 < frames.size()) {
                currentFrame++;
            } else if (loopAnimation) {
                currentFrame = 0;
            } else {
                return;
            }
            invalidate();
            postDelayed(this, frameDelay(currentFrame));
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        // Removes the pending runnable so the animation does not keep posting for a view that is
        // off screen.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Bitmap frame = getCurrentFrame();
        int w = frame == null ? 0 : frame.getWidth();
        int h = frame == null ? 0 : frame.getHeight();
        // The natural size is the frame plus padding, and resolveSize fits it to the parent's
        // spec; with no GIF the view asks only for its padding.
        setMeasuredDimension(resolveSize(w + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(h + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap frame = getCurrentFrame();
        if (frame == null) {
            return;
        }
        int availW = getWidth() - getPaddingLeft() - getPaddingRight();
        int availH = getHeight() - getPaddingTop() - getPaddingBottom();
        // The smaller ratio fits both axes and keeps the aspect ratio; for example, a 100x50 frame
        // in a 300x300 area gets scale 3, is drawn 300x150 and has its top 75 pixels below the
        // padding.
        float scale = Math.min(availW / (float) frame.getWidth(), availH / (float) frame.getHeight());
        int w = Math.round(frame.getWidth() * scale);
        int h = Math.round(frame.getHeight() * scale);
        int left = getPaddingLeft() + (availW - w) / 2;
        int top = getPaddingTop() + (availH - h) / 2;
        dst.set(left, top, left + w, top + h);
        // A null source rectangle draws the whole bitmap into dst.
        canvas.drawBitmap(frame, null, dst, paint);
    }

    /** Decoded GIF: the logical screen size, one ARGB canvas per frame and its delay in ms. */
    static final class Gif {
        int width;
        int height;
        final List<int[]> frames = new ArrayList<int[]>();
        final List<Integer> delays = new ArrayList<Integer>();
    }

    static Gif decode(byte[] b) {
        // Needs the 6-byte signature and version plus the 7-byte logical screen descriptor; only
        // "GIF8" is checked, not the rest of the version.
        if (b.length < 13 || b[0] != 'G' || b[1] != 'I' || b[2] != 'F' || b[3] != '8') {
            throw new IllegalArgumentException("missing GIF8 header");
        }
        Gif gif = new Gif();
        gif.width = u16(b, 6);
        gif.height = u16(b, 8);
        // In this packed byte, bit 7 says a global colour table follows, and the low 3 bits n give
        // its size as 2 << n entries; for example n = 7 gives 256 colours.
        int flags = b[10] & 0xff;
        int pos = 13;
        int[] globalTable = null;
        if ((flags & 0x80) != 0) {
            globalTable = colorTable(b, pos, 2 << (flags & 7));
            pos += 3 * globalTable.length;
        }
        // One canvas is carried across frames, so each image paints over what the earlier ones
        // left, because a frame may cover only part of the screen.
        int[] canvas = new int[gif.width * gif.height];
        // The graphic control values apply to the next image only and are reset after it; -1 means
        // there is no transparent index.
        int delay = 0, transparent = -1, dispose = 0;
        try {
            while (pos < b.length) {
                int block = b[pos++] & 0xff;
                // 0x21 introduces an extension: a label byte, then data sub-blocks, each led by
                // its length and ended by a 0 byte.
                if (block == 0x21) {
                    // Extension: only the graphic control one matters (delay, transparency, disposal).
                    if ((b[pos] & 0xff) == 0xF9) {
                        // After the label come the block size, the packed flags (disposal in bits
                        // 2-4, transparency in bit 0), the delay in hundredths of a second and the
                        // transparent index; for example a delay of 5 becomes 50 ms.
                        int packed = b[pos + 2] & 0xff;
                        dispose = (packed >> 2) & 7;
                        delay = u16(b, pos + 3) * 10;
                        transparent = (packed & 1) != 0 ? b[pos + 5] & 0xff : -1;
                    }
                    // Skips the label, then every sub-block (including a graphic control block
                    // already read), then the terminator.
                    pos++;
                    while ((b[pos] & 0xff) != 0) {
                        pos += (b[pos] & 0xff) + 1;
                    }
                    pos++;
                } else if (block == 0x2C) {
                    // The image descriptor holds left, top, width and height as 16-bit values,
                    // followed by a packed byte.
                    int ix = u16(b, pos), iy = u16(b, pos + 2), iw = u16(b, pos + 4), ih = u16(b, pos + 6);
                    int f = b[pos + 8] & 0xff;
                    pos += 9;
                    int[] table = globalTable;
                    // A local table replaces the global one for this image only.
                    if ((f & 0x80) != 0) {
                        table = colorTable(b, pos, 2 << (f & 7));
                        pos += 3 * table.length;
                    }
                    // The LZW minimum code size is followed by sub-blocks, which are joined into
                    // one stream up to a zero length.
                    int minCodeSize = b[pos++] & 0xff;
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    for (int len = b[pos++] & 0xff; len != 0; len = b[pos++] & 0xff) {
                        data.write(b, pos, len);
                        pos += len;
                    }
                    byte[] pixels = lzw(data.toByteArray(), minCodeSize, iw * ih);
                    // Bit 6 of the packed byte marks interlacing.
                    int[] rows = rowOrder(ih, (f & 0x40) != 0);
                    // Disposal 3 needs the canvas as it was before this image, so it is copied
                    // before painting.
                    int[] previous = dispose == 3 ? canvas.clone() : null;
                    for (int r = 0; r < ih; r++) {
                        int y = iy + rows[r];
                        // Pixels past the logical screen are clipped; transparent indices and
                        // indices beyond the table leave the canvas untouched, and with no table
                        // nothing is painted.
                        for (int c = 0; c < iw && y < gif.height; c++) {
                            int x = ix + c;
                            int index = pixels[r * iw + c] & 0xff;
                            if (x < gif.width && index != transparent && table != null && index < table.length) {
                                canvas[y * gif.width + x] = table[index];
                            }
                        }
                    }
                    // A copy is stored because canvas keeps changing for later frames.
                    gif.frames.add(canvas.clone());
                    gif.delays.add(delay);
                    // Disposal prepares the canvas of the next frame: 2 clears the frame's area,
                    // 3 restores what was there before it.
                    if (dispose == 2) {
                        for (int y = iy; y < Math.min(iy + ih, gif.height); y++) {
                            for (int x = ix; x < Math.min(ix + iw, gif.width); x++) {
                                canvas[y * gif.width + x] = 0;
                            }
                        }
                    } else if (dispose == 3) {
                        canvas = previous;
                    }
                    delay = 0;
                    transparent = -1;
                    dispose = 0;
                } else {
                    // 0x3B is the trailer; anything else is not GIF data.
                    break;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // Truncated file: keep the frames decoded so far.
            Log.w(TAG, "truncated GIF after " + gif.frames.size() + " frames");
        }
        return gif;
    }

    /** Decodes GIF LZW data into npix colour indices (missing pixels stay 0). */
    static byte[] lzw(byte[] data, int minCodeSize, int npix) {
        byte[] out = new byte[npix];
        // Clear is 2^minCodeSize and end is the next code; for example, minCodeSize 2 gives clear
        // 4, end 5, first free code 6 and 3-bit codes.
        int clear = 1 << minCodeSize, end = clear + 1;
        int available = clear + 2, codeSize = minCodeSize + 1, mask = (1 << codeSize) - 1;
        // The dictionary holds up to 4096 codes, each stored as a prefix code plus a last index;
        // stack holds one decoded string in reverse order.
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        int old = -1, first = 0, bits = 0, datum = 0, pos = 0, op = 0;
        while (op < npix) {
            // Bits are gathered little-endian into datum, 8 at a time, until a whole code is
            // present; when the data runs out, decoding stops and the rest of out stays 0.
            if (bits < codeSize) {
                if (pos >= data.length) {
                    break;
                }
                datum |= (data[pos++] & 0xff) << bits;
                bits += 8;
                continue;
            }
            int code = datum & mask;
            datum >>= codeSize;
            bits -= codeSize;
            // Clear resets the code width and the dictionary, and the next code is output
            // directly.
            if (code == clear) {
                codeSize = minCodeSize + 1;
                mask = (1 << codeSize) - 1;
                available = clear + 2;
                old = -1;
                continue;
            }
            // A code above available is not yet defined, so decoding stops.
            if (code == end || code > available) {
                break;
            }
            // The first code after a clear is a root index: it is output as is and nothing is
            // added to the dictionary.
            if (old == -1) {
                out[op++] = suffix[code];
                old = first = code;
                continue;
            }
            int inCode = code, sp = 0;
            if (code == available) {
                // The code being defined now: previous string plus its own first index.
                stack[sp++] = (byte) first;
                code = old;
            }
            // Follows prefix links back to a root index, pushing each last index on the way.
            while (code > end) {
                stack[sp++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[sp++] = (byte) first;
            // The new entry is the previous string plus this string's first index; at 4096 the
            // table stays full until a clear.
            if (available < 4096) {
                prefix[available] = (short) old;
                suffix[available] = (byte) first;
                available++;
                // The code width grows when available reaches the next power of two; for example,
                // with 3-bit codes, available 8 gives codeSize 4 and mask 15.
                if ((available & mask) == 0 && available < 4096) {
                    codeSize++;
                    mask += available;
                }
            }
            old = inCode;
            // Pops the string in order, and output stops at npix.
            while (sp > 0 && op < npix) {
                out[op++] = stack[--sp];
            }
        }
        return out;
    }

    /** Row on the image of each row in stream order; interlaced images come in four passes. */
    private static int[] rowOrder(int height, boolean interlaced) {
        int[] rows = new int[height];
        int k = 0;
        // The interlaced passes take every 8th row from 0, every 8th from 4, every 4th from 2 and
        // every 2nd from 1; for example, height 5 gives 0, 4, 2, 1, 3.
        int[][] passes = interlaced ? new int[][]{{0, 8}, {4, 8}, {2, 4}, {1, 2}} : new int[][]{{0, 1}};
        for (int[] pass : passes) {
            for (int y = pass[0]; y < height; y += pass[1]) {
                rows[k++] = y;
            }
        }
        return rows;
    }

    private static int[] colorTable(byte[] b, int pos, int size) {
        int[] table = new int[size];
        for (int i = 0; i < size; i++, pos += 3) {
            // Builds opaque ARGB from the red, green and blue bytes.
            table[i] = 0xff000000 | (b[pos] & 0xff) << 16 | (b[pos + 1] & 0xff) << 8 | (b[pos + 2] & 0xff);
        }
        return table;
    }

    private static int u16(byte[] b, int pos) {
        // Little-endian, like the GIF 16-bit fields read here.
        return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8;
    }
}
