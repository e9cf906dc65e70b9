import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Every picture of the game, by id: ids are handed out in the order the pictures are loaded
public final class ImageBank {
    private static Image[] images;
    private static int count;
    private static Image sheet;
    private static Graphics graphics;

    /**
     * Drops every earlier id. Capacity is the most pictures add() can take: one more throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void init(int capacity) {
        images = new Image[capacity];
        count = 0;
    }

    public static int loadImage(String path) {
        try {
            return add(Image.createImage(path));
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("Unable to load image ").append(path).toString());
            // -1 takes no slot: count stays as it was.
            return -1;
        }
    }

    // The file holds the bytes of one picture
    public static int loadPackedImage(String path) {
        try {
            InputStream in = ImageBank.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            // Reads the whole stream into memory before the picture is decoded.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            in.close();
            byte[] data = out.toByteArray();
            return add(Image.createImage(data, 0, data.length));
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Unable to load packed image ").append(path).toString());
            return -1;
        }
    }

    // A sheet holds several pictures that cutImage takes out one by one
    public static void openSheet(String path) {
        try {
            sheet = Image.createImage(path);
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("Unable to load sheet ").append(path).toString());
        }
    }

    public static int sheetWidth() {
        return sheet.getWidth();
    }

    public static int sheetHeight() {
        return sheet.getHeight();
    }

    /**
     * Only between openSheet and closeSheet. The rectangle is in sheet pixels, and transform 0
     * leaves the cut-out as it is.
     */
    public static int cutImage(int x, int y, int width, int height) {
        return add(Image.createImage(sheet, x, y, width, height, 0));
    }

    public static void closeSheet() {
        sheet = null;
    }

    public static int widthOf(int id) {
        return images[id].getWidth();
    }

    public static int heightOf(int id) {
        return images[id].getHeight();
    }

    // Draws on the Graphics of the paint in progress, at the picture's top-left corner
    public static void draw(int id, int x, int y) {
        // setGraphics must have been called first. BaseCanvas.paint does so before every render.
        graphics.drawImage(images[id], x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    private static int add(Image image) {
        // The id is the picture's index in images.
        images[count] = image;
        return count++;
    }
}
