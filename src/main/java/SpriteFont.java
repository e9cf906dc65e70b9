/*
 * Turns text into rows of character codes and draws them with fixed-width glyph images cut from a
 * font picture through ImageBank. All state is static and shared: init must run first to create
 * the text table and the per-font arrays, loadFont fills the next font slot, and selectFont picks
 * the font that every draw call uses. Texts are added in load order, so a text's id is its
 * position in the table. The area width bounds wrapping and centring, and the area height stops
 * drawing.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

// Fixed-width picture fonts and the table of texts, kept as rows of character codes
public final class SpriteFont {
    // The characters in code order: 0-9 the digits, 10-35 the letters, then the blank and the punctuation
    private static final String CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ .,:!?'-/()_";
    /**
     * Characters missing from CHARACTERS are stored as this blank code.
     */
    private static final int BLANK = 36;
    private static Vector texts;
    private static int[] firstGlyph;
    private static int[] glyphWidth;
    private static int[] glyphHeight;
    private static int fontCount;
    private static int current;
    private static int areaWidth;
    private static int areaHeight;

    /**
     * Capacity is the number of fonts that loadFont can add before the arrays overflow.
     */
    public static void init(int capacity) {
        texts = new Vector();
        firstGlyph = new int[capacity];
        glyphWidth = new int[capacity];
        glyphHeight = new int[capacity];
        fontCount = 0;
        current = 0;
    }

    // The font picture is one row of equal cells, one for each character in code order
    public static int loadFont(String path) {
        ImageBank.openSheet(path);
        // CHARACTERS holds 48 characters, so a picture 480 pixels wide gives cells 10 pixels wide.
        int width = ImageBank.sheetWidth() / CHARACTERS.length();
        int height = ImageBank.sheetHeight();
        glyphWidth[fontCount] = width;
        glyphHeight[fontCount] = height;
        // drawCodes finds a glyph as this index plus its code, which holds as long as the cuts
        // below get consecutive indices.
        firstGlyph[fontCount] = ImageBank.cutImage(0, 0, width, height);
        for (int code = 1; code < CHARACTERS.length(); ++code) {
            ImageBank.cutImage(code * width, 0, width, height);
        }
        ImageBank.closeSheet();
        return fontCount++;
    }

    public static void selectFont(int font) {
        current = font;
    }

    // Adds count texts of the file, one a line (-1: all of them), to the end of the table
    public static void loadStrings(String path, int count) {
        try {
            InputStream in = SpriteFont.class.getResourceAsStream(path);
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int read;
            // A count of -1 never reaches 0, so the whole file is read; a count of 0 adds nothing.
            // Skipping '\r' lets files with CRLF line ends load the same as LF files.
            while (count != 0 && (read = in.read()) != -1) {
                if (read == '\n') {
                    texts.addElement(line.toByteArray());
                    line.reset();
                    --count;
                } else if (read != '\r') {
                    int code = CHARACTERS.indexOf(read);
                    line.write(code < 0 ? BLANK : code);
                }
            }
            // A last line without a newline is still kept, but an empty one is not; empty lines in
            // the middle are kept as empty texts, so later ids do not shift.
            if (count != 0 && line.size() > 0) {
                texts.addElement(line.toByteArray());
            }
            in.close();
        } catch (Exception e) {
            // Texts read before the failure stay in the table.
            System.out.println(new StringBuffer().append("Unable to load texts ").append(path).toString());
        }
    }

    public static void setAreaWidth(int width) {
        areaWidth = width;
    }

    public static void setAreaHeight(int height) {
        areaHeight = height;
    }

    // Draws the text wrapped at the area's width; returns the y under its last line
    public static int drawText(int id, int x, int y, boolean measureOnly, int align) {
        byte[] text = getTextBytes(id);
        // For example, an area 176 wide, x 16 and glyphs 8 wide give 20 characters a line.
        int perLine = (areaWidth - x) / glyphWidth[current];
        int start = 0;
        while (start < text.length) {
            int end = start + perLine;
            if (end >= text.length) {
                end = text.length;
            } else {
                int blank = end;
                // The loop walks back from the cut point to the nearest blank. For "HELLO WORLD"
                // at 8 a line, it stops at index 5, so the first line is "HELLO". If there is no
                // blank, the word is cut at perLine.
                while (blank > start && text[blank] != BLANK) {
                    --blank;
                }
                if (blank > start) {
                    end = blank;
                }
            }
            drawCodes(text, start, end, x, y, measureOnly, align);
            // y grows even when measureOnly is true, so a measuring call returns the text's height
            // without drawing it.
            y += glyphHeight[current];
            start = end;
            while (start < text.length && text[start] == BLANK) {
                ++start;
            }
        }
        return y;
    }

    // Draws the text on one line, without wrapping
    public static int drawLine(int id, int x, int y, boolean measureOnly, int align) {
        byte[] text = getTextBytes(id);
        drawCodes(text, 0, text.length, x, y, measureOnly, align);
        return y + glyphHeight[current];
    }

    public static int drawInt(int value, int x, int y, boolean measureOnly) {
        String digits = Integer.toString(value);
        byte[] codes = new byte[digits.length()];
        for (int i = 0; i < codes.length; ++i) {
            // A minus sign maps to the '-' code, so negative numbers draw too.
            codes[i] = (byte) CHARACTERS.indexOf(digits.charAt(i));
        }
        drawCodes(codes, 0, codes.length, x, y, measureOnly, 0);
        return y + glyphHeight[current];
    }

    public static int drawChars(byte[] codes, int x, int y, boolean measureOnly, int align) {
        drawCodes(codes, 0, codes.length, x, y, measureOnly, align);
        return y + glyphHeight[current];
    }

    public static int textLength(int id) {
        return getTextBytes(id).length;
    }

    public static int charWidth(int font) {
        return glyphWidth[font];
    }

    public static int lineHeight(int font) {
        return glyphHeight[font];
    }

    public static int blankChar() {
        return BLANK;
    }

    public static byte[] getTextBytes(int id) {
        return (byte[]) texts.elementAt(id);
    }

    // Align 1 centres the codes between x and the area's right edge; 0 starts them at x
    private static void drawCodes(byte[] codes, int from, int to, int x, int y, boolean measureOnly, int align) {
        // Lines at or below the area's bottom are skipped, but callers still advance y past them.
        if (measureOnly || y >= areaHeight) {
            return;
        }
        int width = glyphWidth[current];
        if (align == 1) {
            // For example, an area 176 wide, x 0 and 10 codes 8 wide move x by (176 - 80) / 2 =
            // 48.
            x += (areaWidth - x - (to - from) * width) / 2;
        }
        for (int i = from; i < to; ++i) {
            ImageBank.draw(firstGlyph[current] + codes[i], x + (i - from) * width, y);
        }
    }
}
