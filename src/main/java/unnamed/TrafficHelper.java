/*
 * Exposes network, proxy, URL and statistics operations by forwarding each call to
 * ServerSyncManager. Instance methods go through the single ServerSyncManager created in the
 * constructor. Static methods call static members of ServerSyncManager or read and write its
 * static fields directly. The only state held here is startMillis, which getElapsedMillis measures
 * from.
 */
package unnamed;

import java.util.Vector;

public final class TrafficHelper {
   /**
    * Offset subtracted by getElapsedMillis; while it stays 0 that method returns the plain current
    * epoch time in milliseconds.
    */
   public static long startMillis = 0L;
   /**
    * Created once per helper in the constructor; every instance method delegates to this object,
    * so they all share its state.
    */
   private ServerSyncManager ph_config = null;

   public TrafficHelper() {
      this.ph_config = new ServerSyncManager();
   }

   /**
    * Passes the three ints through unchanged in the same order and returns the built string as is.
    */
   public static final String formatRecord(int first, int second, int third) {
      return ServerSyncManager.buildQuaString(first, second, third);
   }

   public final void reload() {
      this.ph_config.retryVerify();
   }

   public final boolean isReady() {
      return this.ph_config.isUpdateForced();
   }

   public final String getStatusText() {
      return this.ph_config.getPendingUrl();
   }

   public final void clearLog() {
      ServerSyncManager.initFavorites();
   }

   public final void flushLog() {
      ServerSyncManager.flushDataStore();
   }

   public final String getLogText() {
      return this.ph_config.getStartPage();
   }

   public final void saveState() {
      this.ph_config.clearPendingUrl();
   }

   public final void loadState() {
      this.ph_config.cancelPendingRequest();
   }

   public final void commitChanges() {
      this.ph_config.sendUpdateCheck();
   }

   public final byte[] toBytes() {
      return this.ph_config.buildStatPacket();
   }

   /**
    * Reads the static flag at call time, so it reflects whatever ServerSyncManager last stored
    * there.
    */
   public static boolean isEnabled() {
      return ServerSyncManager.hasRmsData;
   }

   public final void sync() {
      this.ph_config.sendStat();
   }

   public static void addListener(JceStruct struct) {
      ServerSyncManager.fillBaseParams(struct);
   }

   public static int getCount() {
      return ServerSyncManager.nextRequestId();
   }

   public static void clearAll() {
      ServerSyncManager.initSession();
   }

   /**
    * Hands the cipher straight through and returns the derived key bytes from ServerSyncManager.
    */
   public static byte[] serialize(CryptoCipher cipher) {
      return ServerSyncManager.deriveKey(cipher);
   }

   public static String getLabel(int index) {
      return ServerSyncManager.getProxyUrl(index);
   }

   public static String[] getEntries(int index) {
      return ServerSyncManager.getProxyUrls(0);
   }

   public static String[] getKeys(int index) {
      return ServerSyncManager.getProxyNames(0);
   }

   public static boolean isEnabledFor(int index) {
      return ServerSyncManager.isProxyEnabled(5);
   }

   public static void setEnabledFor(int index) {
      ServerSyncManager.removeProxyUrl(5);
   }

   public static String[] listNames() {
      return ServerSyncManager.getKeywordList();
   }

   /**
    * The host string goes through unchanged; the trust decision is made entirely by
    * ServerSyncManager.
    */
   public static boolean isValid(String host) {
      return ServerSyncManager.isTrustedHost(host);
   }

   public static String getServerUrl() {
      return ServerSyncManager.myUrl;
   }

   /**
    * Difference between now and startMillis, e.g. now 10000 with startMillis 4000 gives 6000.
    */
   public static long getElapsedMillis() {
      return System.currentTimeMillis() - startMillis;
   }

   public static String getUserName() {
      return ServerSyncManager.mboxUrl;
   }

   public static String getDeviceId() {
      return ServerSyncManager.infoUrl;
   }

   public static String getServiceUrl() {
      return ServerSyncManager.serviceUrl;
   }

   /**
    * Writes shared static screen size fields on ServerSyncManager; no validation of the width is
    * done here.
    */
   public static void setDisplayWidth(int width) {
      ServerSyncManager.displayWidth = width;
   }

   public static void setLimit(int height) {
      ServerSyncManager.displayHeight = height;
   }

   /**
    * Builds a URL from ndUrl: type 0 returns it bare, 1 appends "?action=fetch", 2 appends
    * "?action=upload", and any other type leaves url null, so callers receive null.
    */
   public static String buildUrl(int type) {
      String url = null;
      switch(type) {
      case 0:
         url = ServerSyncManager.ndUrl;
         break;
      case 1:
         url = ServerSyncManager.ndUrl + "?action=fetch";
         break;
      case 2:
         url = ServerSyncManager.ndUrl + "?action=upload";
      }

      return url;
   }

   public static String getToken() {
      return ServerSyncManager.novelUrl;
   }

   public static String getAccount() {
      return ServerSyncManager.fileUploadUrl;
   }

   public static String getSessionId() {
      return ServerSyncManager.shareUrl;
   }

   public static String getVersion() {
      return ServerSyncManager.bookmarkUrl;
   }

   public static String getLocale() {
      return ServerSyncManager.securityReportUrl;
   }

   /**
    * Returns whatever ServerSyncManager decides about the text against the pattern vector, without
    * inspecting either argument.
    */
   public static final boolean containsItem(String text, Vector patterns) {
      return ServerSyncManager.matchesPattern(text, patterns);
   }

   public static void storeItems(Vector items, int recordId) {
      ServerSyncManager.loadStringList(items, 524313);
   }
}
