/*
 * Keeps image bytes in a record-store cache named "IC1", keyed by subKey, and decodes them into an
 * Image on request.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageCache {
   public ResourceCache cache = new RecordStoreCache("IC1");

   public ImageCache(HttpCache httpCache) {
   }

   public final Image getImage(String subKey) {
      Image image = null;
      ByteBlobRecord item;
      // A missing entry, empty data, or bytes that fail to decode all return null.
      if ((item = (ByteBlobRecord)this.cache.get(subKey)) != null) {
         byte[] data = item.data;

         try {
            if (data != null && data.length > 0) {
               image = Image.createImage(data, 0, data.length);
            }
         } catch (Throwable t) {}
      }

      return image;
   }

   public final ByteBlobRecord putImage(String subKey, String url, byte[] data) {
      ByteBlobRecord item;
      (item = new ByteBlobRecord()).text = url;
      item.data = data;
      // Entries are stored inactive, with the source url kept in text.
      item.active = false;
      this.cache.putItem(subKey, url, item);
      return item;
   }
}
