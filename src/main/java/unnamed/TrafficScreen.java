/*
 * Shows a data-usage screen with current, previous and total network traffic, the start time of
 * counting, and heap figures. Traffic is measured as the difference between HttpCommunicator's
 * running byte totals and base values held in static fields. The total bases and the start time
 * are persisted in RecordStoreCache2's db3. restoreState reloads the bases, and refreshStats turns
 * the bases into display strings before opening a new screen. If refreshStats runs before
 * restoreState, the bases are still 0 and the raw counters are shown. The reset command asks for
 * confirmation through the popup, then rebases everything to zero.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TrafficScreen extends BaseForm {
   /**
    * Identifier shared by the confirmation popup opened for command 100 and the selection check
    * for command 98.
    */
   private static final int RESET_DIALOG_ID = ScrollTextPanel.nextId();
   private static final int fontHeight;
   /**
    * Starts as font height plus 4, e.g. a 16 px font gives 20. Each constructor call overwrites
    * this static value with an even split of the screen area.
    */
   private static int rowHeight;
   private static long totalSentBase;
   private static long totalReceivedBase;
   /**
    * Session bases are never persisted; restoreState takes them from the live counters, so current
    * traffic starts from zero on each restore.
    */
   private static long sessionSentBase;
   private static long sessionReceivedBase;
   private static String previousTraffic;
   private static String currentTraffic;
   private static String totalTraffic;
   private static String startTime;
   private static String freeMemory;
   private static String totalMemory;

   static {
      rowHeight = (fontHeight = TextRenderer.fontPlain.getHeight()) + 4;
      totalSentBase = 0L;
      totalReceivedBase = 0L;
      sessionSentBase = 0L;
      sessionReceivedBase = 0L;
      previousTraffic = "";
      currentTraffic = "";
      totalTraffic = "";
      startTime = "";
      freeMemory = "";
      totalMemory = "";
   }

   private TrafficScreen() {
      // Splits the area between tab bar and footer into nine rows, e.g. height 320, footer 30, tab
      // 20 gives 270 / 9 = 30.
      rowHeight = (this.bounds.height - WidgetRenderer.footerHeight - WidgetRenderer.tabHeight) / 9;
   }

   // Records: 262149 initialized flag, 262150/262151 sent/received base,
   // 262152 start time, 262153 traffic total at the last start.
   public static void restoreState() {
      boolean initialized = RecordStoreCache2.getDb3().getBoolean(262149);
      long lastTotal = RecordStoreCache2.getDb3().getLong(262153);
      // Loaded before the flag check; resetCounters overwrites these values when the store was
      // never initialized.
      totalSentBase = RecordStoreCache2.getDb3().getLong(262150);
      totalReceivedBase = RecordStoreCache2.getDb3().getLong(262151);
      startTime = GeneralUtils.formatDateTime(RecordStoreCache2.getDb3().getLong(262152));
      if (!initialized) {
         resetCounters();
      } else {
         // The current live counters become the session baseline, so "current" traffic counts only
         // from this restore.
         sessionSentBase = HttpCommunicator.getTotalBytesSent();
         sessionReceivedBase = HttpCommunicator.getTotalBytesReceived();
         // Previous traffic is the counter sum now minus the sum stored at the last start, e.g.
         // 5000 - 3000 formats 2000 bytes.
         previousTraffic = GeneralUtils.formatSize(sessionSentBase + sessionReceivedBase - lastTotal);
         // Stores today's sum so that the next restoreState measures from this point.
         RecordStoreCache2.getDb3().putLong(262153, sessionSentBase + sessionReceivedBase);
      }
   }

   private static void resetCounters() {
      // Total and session bases both take the live counters, so all three traffic figures read
      // zero until more bytes move.
      totalSentBase = HttpCommunicator.getTotalBytesSent();
      totalReceivedBase = HttpCommunicator.getTotalBytesReceived();
      sessionSentBase = HttpCommunicator.getTotalBytesSent();
      sessionReceivedBase = HttpCommunicator.getTotalBytesReceived();
      currentTraffic = GeneralUtils.formatSize(0L);
      totalTraffic = GeneralUtils.formatSize(0L);
      previousTraffic = GeneralUtils.formatSize(0L);
      // Current time minus TrafficHelper.startMillis, which is the absolute time only while that
      // offset is 0.
      long startMillis = TrafficHelper.getElapsedMillis();
      startTime = GeneralUtils.formatDateTime(startMillis);
      // Setting this flag makes the next restoreState take the branch that keeps the stored bases.
      RecordStoreCache2.getDb3().putBoolean(262149, true);
      RecordStoreCache2.getDb3().putLong(262150, sessionSentBase);
      RecordStoreCache2.getDb3().putLong(262151, sessionReceivedBase);
      RecordStoreCache2.getDb3().putLong(262152, startMillis);
      RecordStoreCache2.getDb3().putLong(262153, totalSentBase + totalReceivedBase);
   }

   public static void refreshStats() {
      TrafficScreen screen = new TrafficScreen();
      // Each figure is sent plus received minus its bases, e.g. sent 1200 with base 200 and
      // received 5000 with base 1000 gives 5000.
      long sessionSent = HttpCommunicator.getTotalBytesSent() - sessionSentBase;
      currentTraffic = GeneralUtils.formatSize(HttpCommunicator.getTotalBytesReceived() - sessionReceivedBase + sessionSent);
      long totalSent = HttpCommunicator.getTotalBytesSent() - totalSentBase;
      totalTraffic = GeneralUtils.formatSize(HttpCommunicator.getTotalBytesReceived() - totalReceivedBase + totalSent);
      Runtime runtime = Runtime.getRuntime();
      // Collects garbage first so the free-memory figure excludes reclaimable objects; integer
      // division truncates to whole KB, e.g. 1536000 bytes gives 1500.
      runtime.gc();
      String text = String.valueOf(runtime.totalMemory() / 1024L);
      totalMemory = text + "Кб";
      text = String.valueOf(runtime.freeMemory() / 1024L);
      freeMemory = text + "Кб";
      screen.display.showScreen(screen, true);
   }

   public final void onValueChanged(int command, int value) {
      switch(command) {
      case 0:
         this.display.restoreScreen();
         return;
      case 98:
         // Resets the counters only when the popup's selected index is the reset dialog's id, and
         // only then closes the popup.
         if (this.popup.getSelectedIndex() == RESET_DIALOG_ID) {
            resetCounters();
            this.popup.reset();
         }
         break;
      case 99:
         this.popup.reset();
         return;
      case 100:
         // Mode 2 confirmation; updateLayout then gives this popup "Ок" (98) and "Закрыть" (99).
         this.popup.show("Трафик не может быть восстановлен,очистить его. Продолжить? ", 2, RESET_DIALOG_ID, true);
      }

   }

   public final void paintContent(Graphics g) {
      g.setColor(ColorPalette.palette[0]);
      g.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
      WidgetRenderer.drawTitleBar("Данные", this.bounds.x, this.bounds.y, this.bounds.width, WidgetRenderer.alignCenter, g);
      g.setFont(TextRenderer.fontPlain);
      int rowY = this.bounds.y + WidgetRenderer.tabHeight;
      g.setColor(ColorPalette.palette[1]);
      // Vertically centers text in its row, e.g. row 30 with font 16 gives offset 7. Anchor 20 is
      // Graphics.TOP | Graphics.LEFT.
      TextRenderer.drawText("Текущий трафик: " + currentTraffic, this.bounds.x + 5, rowY + (rowHeight - fontHeight) / 2, 20, g);
      rowY += rowHeight;
      TextRenderer.drawText("Пред. трафик: " + previousTraffic, this.bounds.x + 5, rowY + (rowHeight - fontHeight) / 2, 20, g);
      rowY += rowHeight;
      TextRenderer.drawText("Общий трафик: " + totalTraffic, this.bounds.x + 5, rowY + (rowHeight - fontHeight) / 2, 20, g);
      rowY += rowHeight;
      TextRenderer.drawText("Время начала: " + startTime, this.bounds.x + 5, rowY + (rowHeight - fontHeight) / 2, 20, g);
      rowY += rowHeight;
      // An empty row separates the traffic lines from the memory lines.
      rowY += rowHeight;
      TextRenderer.drawText("Всего: " + totalMemory, this.bounds.x + 5, rowY + (rowHeight - fontHeight) / 2, 20, g);
      rowY += rowHeight;
      TextRenderer.drawText("Свободно: " + freeMemory, this.bounds.x + 5, rowY + (rowHeight - fontHeight) / 2, 20, g);
      // The note is pinned to the last row above the footer rather than following the rows above.
      rowY = this.bounds.y + this.bounds.height - WidgetRenderer.footerHeight - rowHeight;
      TextRenderer.drawText("Примечание: Для справки. ", this.bounds.x + 4, rowY + (rowHeight - fontHeight) / 2, 20, g);
   }

   protected final void updateLayout() {
      // While the popup is shown, modes 1 and 3 get no right command and the other modes get
      // close. The command codes match the cases in onValueChanged.
      if (this.popup.isActive()) {
         int mode = this.popup.getMode();
         if (mode != 1 && mode != 3) {
            this.rightCommand = new MenuItem("Закрыть", 99, this, 0);
         } else {
            this.rightCommand = null;
         }

         this.leftCommand = new MenuItem("Ок", 98, this, 0);
      } else {
         this.leftCommand = new MenuItem("Очистить", 100, this, 0);
         this.rightCommand = new MenuItem("Назад", 0, this, 0);
      }

   }

   protected final void prepareMenu() {
   }
}
