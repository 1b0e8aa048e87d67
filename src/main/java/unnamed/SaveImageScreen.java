package unnamed;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// "Save image": a box over the page with the focused image, its name and size.
// "Ок" (MarkupPage 140) asks for a folder (BrowseDialog) and writes the cached image bytes there.
public final class SaveImageScreen implements ResultListener {

    // length of the image in bytes
    public long lastTick;

    private MarkupPage host;

    private String url;

    private String fileName;

    private boolean busy;

    public SaveImageScreen(MarkupPage host) {
        this.host = host;
    }

    // The focused element has an image that is in the cache
    public static boolean isVisible(PageElement element) {
        return element != null && element.imageUrl != null && element.imageUrl.length() > 0
                && Engine.getResourceBytes(element.imageUrl) != null;
    }

    public final void initFromUrl(String url) {
        this.url = url;
        this.fileName = GeneralUtils.getFileName(url, null);
        if (this.fileName == null || this.fileName.trim().length() == 0) {
            this.fileName = "image";
        }
        if (FileUtil.splitExtension(this.fileName)[1].length() == 0) {
            this.fileName = this.fileName + ".png";
        }
    }

    public final void setBusy(boolean busy) {
        this.busy = busy;
    }

    public final boolean isBusy() {
        return this.busy;
    }

    public final void paint(Graphics g) {
        int width = MainCanvas.getInstance().getWidth() - 20;
        int lineHeight = TextRenderer.fontPlain.getHeight() + 4;
        int imageSize = lineHeight * 3;
        int height = WidgetRenderer.tabHeight + imageSize + lineHeight * 2 + 8;
        int x = 10;
        int y = (MainCanvas.getInstance().getHeight() - WidgetRenderer.footerHeight - height) / 2;
        g.setColor(ColorPalette.palette[0]);
        g.fillRect(x, y, width, height);
        g.setColor(ColorPalette.palette[1]);
        g.drawRect(x, y, width - 1, height - 1);
        WidgetRenderer.drawTitleBar("\u0421\u043e\u0445\u0440. \u0438\u0437\u043e\u0431\u0440\u0430\u0436.", x, y, width, WidgetRenderer.alignCenter, g);
        int rowY = y + WidgetRenderer.tabHeight + 4;
        Image image = Engine.getImage(this.url);
        if (image != null) {
            if (image.getWidth() > width - 8 || image.getHeight() > imageSize) {
                int w = image.getWidth() * imageSize / image.getHeight();
                image = DrawUtil.scaleImage(image, w < width - 8 ? w : width - 8, imageSize);
            }
            g.drawImage(image, x + width / 2, rowY, Graphics.HCENTER | Graphics.TOP);
        }
        rowY += imageSize + 4;
        int textWidth = width - 8;
        g.setFont(TextRenderer.fontPlain);
        g.setColor(ColorPalette.palette[1]);
        TextRenderer.drawText(GraphicsClip.truncateText("\u0418\u043c\u044f: " + this.fileName, TextRenderer.fontPlain, textWidth), x + 4, rowY, Graphics.LEFT | Graphics.TOP, g);
        rowY += lineHeight;
        TextRenderer.drawText("\u0420\u0430\u0437\u043c\u0435\u0440: " + GeneralUtils.formatSize(this.lastTick), x + 4, rowY, Graphics.LEFT | Graphics.TOP, g);
    }

    // The box keeps the keys; FIRE saves like "Ок"
    public final boolean handleKey(Event event) {
        if (event.getType() == 257 && event.lParam == 8) {
            this.host.onValueChanged(140, -1);
        }
        return true;
    }

    public final void saveToFile() {
        BrowserController.openBrowser(this, this.fileName);
    }

    // The folder is chosen: write the image there under a free name
    public final void onResult(String source, String dir, int code) {
        byte[] data = Engine.getResourceBytes(this.url);
        String name = FileUtil.uniqueFileName(dir, this.fileName);
        FileConnection fc = null;
        OutputStream out = null;
        try {
            if (data == null) {
                throw new Exception("image not cached");
            }
            fc = (FileConnection) Connector.open(FileUtil.buildUrl(name, dir));
            if (!fc.exists()) {
                fc.create();
            }
            out = fc.openOutputStream();
            out.write(data);
            MainCanvas.getInstance().showMessageFor("\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043e: " + dir + name, 2000L);
        } catch (Exception e) {
            MainCanvas.getInstance().showMessageFor("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u0435", 2000L);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (fc != null) {
                    fc.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public final void onFinished() {
        this.host.onStart();
    }
}
