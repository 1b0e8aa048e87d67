/*
 * Runnable that opens a file through FileUtil for a BrowseDialog. When the dialog is not busy and
 * is in state 0, it first replaces the path with a unique name built from the filter and path.
 * Mode 1 only opens an existing file; any other mode opens or creates it.
 */
package unnamed;

final class LoadTask implements Runnable {
   private final String path;
   private final String filter;
   private final int mode;
   private final BrowseDialog owner;

   LoadTask(BrowseDialog owner, String path, String filter, int mode) {
      this.owner = owner;
      this.path = path;
      this.filter = filter;
      this.mode = mode;
   }

   public final void run() {
      String rootPath = this.path;
      if (!BrowseDialog.isBusy(this.owner) && BrowseDialog.getState(this.owner) == 0) {
         rootPath = FileUtil.uniqueFileName(this.filter, this.path);
      }

      if (this.mode == 1) {
         FileUtil.openExisting(rootPath, this.filter, this.mode);
      } else {
         FileUtil.openOrCreate(rootPath, this.filter, this.mode);
      }

   }
}
