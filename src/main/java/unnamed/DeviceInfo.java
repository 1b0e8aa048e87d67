/*
 * Holds static device data shared by the whole program: a platform id chosen once, at class load,
 * from the "microedition.platform" system property, along with ready and touch flags, fixed byte
 * arrays and a code string. Callers read the id through getPlatformId and the raw property through
 * getPlatform.
 */
package unnamed;

public abstract class DeviceInfo {
   private static int platformId;
   public static boolean ready = false;
   public static boolean touchScreen;
   public static byte[] versionBytes = new byte[]{1, 0, 8};
   public static byte[] tagBytes = new byte[]{77, 84, 84, 49, 48, 95, 66, 69,
         84, 65, 49, 95, 66, 85, 73, 76, 68, 48, 48, 51, 54};
   public static String code = "4628";
   public static byte[] dataBytes = new byte[]{3, -56, -121, 54, 126, -103, 10,
         82, 119, -1, 86, 38, -14, -53, 3, 32, -81, 61, -89, 13, 105, -63, -29,
         10, -30, 105, -77, 16, 83, 84, -99, 46};

   // Maps the device vendor from the platform property to a platform id.
   static {
      String property = System.getProperty("microedition.platform");
      if (property != null) {
         String lower = property.toLowerCase();
         // The property is lowercased first, so the vendor match ignores case; for example,
         // "Nokia6300" yields id 1.
         if (lower.indexOf("sonyericsson") != -1) {
            platformId = 4;
         } else if (lower.indexOf("nokia") != -1) {
            platformId = 1;
         } else if (lower.indexOf("j2me") == -1 && lower.indexOf("mot") == -1 && lower.indexOf("motorola") == -1) {
            platformId = 2;
         } else {
            platformId = 3;
         }
      } else {
         platformId = 2;
      }
   }

   public static final int getPlatformId() {
      return platformId;
   }

   public static final String getPlatform() {
      return System.getProperty("microedition.platform");
   }

   public static final void setReady(boolean flag) {
      ready = true;
   }
}
