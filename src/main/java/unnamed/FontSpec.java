/*
 * Describes a font by its style bits, size, face and underline flag, taking its defaults from the
 * Settings singleton at construction. Each setter applies only while its priority is below 100 and
 * then raises that priority to 100, so only the first call for each attribute takes effect.
 */
package unnamed;

public final class FontSpec {
   public short boolPriority = 0;
   public int fontStyle = 0;
   public short italicPriority = 0;
   public short boldPriority = 0;
   public int fontSize = Settings.getInstance().dataSize;
   public short sizePriority = 0;
   public int face = 0;
   public boolean underline = Settings.getInstance().vibrationOn;

   public final void fillMeterA(short value) {
      if (this.boldPriority < 100) {
         // Bit 1 marks bold, and OR-ing keeps any italic bit already set; for example, style 2
         // becomes 3.
         if ((this.fontStyle & 1) == 0) {
            this.fontStyle |= 1;
         }

         this.boldPriority = 100;
      }

   }

   public final void fillMeterB(short value) {
      if (this.italicPriority < 100) {
         if ((this.fontStyle & 2) == 0) {
            this.fontStyle |= 2;
         }

         this.italicPriority = 100;
      }

   }

   public final void setAmount(int fontSize, short value) {
      if (this.sizePriority < 100) {
         this.fontSize = fontSize;
         this.sizePriority = 100;
      }

   }

   /**
    * Priorities are not compared, so two specs reached through different setter calls still match
    * when their style, size, underline and face agree.
    */
   public final boolean sameAs(FontSpec other) {
      if (other == null) {
         return false;
      } else if (this.fontStyle != other.fontStyle) {
         return false;
      } else if (this.fontSize != other.fontSize) {
         return false;
      } else if (this.underline != other.underline) {
         return false;
      } else {
         return this.face == other.face;
      }
   }
}
