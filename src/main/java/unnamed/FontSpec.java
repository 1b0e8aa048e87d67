package unnamed;

public final class FontSpec {
   public short level = 0;
   public int flags = 0;
   public short meterB = 0;
   public short meterA = 0;
   public int amount = Settings.getInstance().dataSize;
   public short meterC = 0;
   public int count = 0;
   public boolean enabled = Settings.getInstance().vibrationOn;

   public final void fillMeterA(short value) {
      if (this.meterA < 100) {
         if ((this.flags & 1) == 0) {
            this.flags |= 1;
         }

         this.meterA = 100;
      }

   }

   public final void fillMeterB(short value) {
      if (this.meterB < 100) {
         if ((this.flags & 2) == 0) {
            this.flags |= 2;
         }

         this.meterB = 100;
      }

   }

   public final void setAmount(int amount, short value) {
      if (this.meterC < 100) {
         this.amount = amount;
         this.meterC = 100;
      }

   }

   public final boolean isSameAs(FontSpec other) {
      if (other == null) {
         return false;
      } else if (this.flags != other.flags) {
         return false;
      } else if (this.amount != other.amount) {
         return false;
      } else if (this.enabled != other.enabled) {
         return false;
      } else {
         return this.count == other.count;
      }
   }
}
