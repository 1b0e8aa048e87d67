package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen notice: 0 start, 1 network check, 2 first-run network mode choice, 3 saving on exit.
 * Modes 0 and 2 show the tab screen once BrowserController has started.
 */
public final class SplashScreen extends ViewElement {
    // HttpCommunicator network modes 1..3
    private static final String[] networkModes = {"Интернет (прямое)", "WAP-шлюз, порт 80", "WAP-шлюз, порт 9201"};

    private int mode;
    private int selected = 0;
    private String status;

    public SplashScreen(int mode) {
        this.mode = mode;
        if (mode == 1) {
            this.status = "Проверка сети...";
            HttpCommunicator.getInstance().startAsync(true);
        } else if (mode == 3) {
            this.status = "Сохранение...";
        } else {
            this.status = "Загрузка...";
        }
    }

    public final boolean isFocusable() {
        return this.mode != 3;
    }

    // Called on each UI tick
    public final void onHide() {
        BrowserController browser = BrowserController.getNavigator();
        if (this.mode == 0 && browser.started) {
            this.mode = -1;
            this.display.showScreen(browser.tabs, true);
        } else if (this.mode == 1 && !HttpCommunicator.isRunning()) {
            this.mode = 4;
            this.status = HttpCommunicator.isInitialized()
                    ? "Сеть доступна: " + networkModes[HttpCommunicator.getNetworkMode() - 1]
                    : "Нет подключения к сети";
            this.display.refreshViewport();
        }
    }

    public final boolean handleKey(Event event) {
        if (this.mode == 4 && (event.getType() == 257 || event.getType() == 260)) {
            this.display.restoreScreen();
        } else if (this.mode == 2) {
            int choice = -1;
            if (event.getType() == 257) {
                if (event.lParam == Canvas.UP) {
                    this.selected = (this.selected + networkModes.length - 1) % networkModes.length;
                } else if (event.lParam == Canvas.DOWN) {
                    this.selected = (this.selected + 1) % networkModes.length;
                } else if (event.lParam == Canvas.FIRE || this.display.isBackKey(event.wParam)) {
                    choice = this.selected;
                }
            } else if (event.getType() == 260 && event.lParam >= this.bounds.height / 3) {
                choice = (event.lParam - this.bounds.height / 3) / (TextRenderer.fontPlain.getHeight() + 4);
            }
            if (choice >= 0 && choice < networkModes.length) {
                HttpCommunicator.applyNetworkMode(HttpCommunicator.getInstance(), choice + 1);
                this.mode = 0;
            }
            this.display.refreshViewport();
        }
        return true;
    }

    public final void paint(Graphics g) {
        int w = this.bounds.width;
        int h = this.bounds.height;
        g.setColor(ColorPalette.palette[0]);
        g.fillRect(0, 0, w, h);
        g.setFont(TextRenderer.fontBold);
        g.setColor(ColorPalette.palette[1]);
        TextRenderer.drawText("QQ Browser", w / 2, h / 3 - 2 * TextRenderer.fontBold.getHeight() - 8, 17, g);
        g.setFont(TextRenderer.fontPlain);
        if (this.mode == 2) {
            TextRenderer.drawText("Тип подключения:", w / 2, h / 3 - TextRenderer.fontPlain.getHeight() - 4, 17, g);
            WidgetRenderer.drawMenu(networkModes, TextRenderer.fontPlain, this.selected, 4, h / 3, w - 8, g);
            WidgetRenderer.drawBottomBar(this.bounds, "Ок", null, g);
        } else {
            TextRenderer.drawText(this.status, w / 2, h / 2, 17, g);
        }
    }
}
