package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

// Chooser over the JSR-75 file system: a file to upload (show) or the folder a download is
// saved to (showWithOptions with pickFile false). The choice goes to the ResultListener as
// onResult(file name or "", folder URL, 0), then onFinished(); cancelling only calls onFinished().
public final class BrowseDialog implements CommandListener {

    private ResultListener target;

    // 0: choosing a folder to save into, 1: choosing a file to open
    private int state = 1;

    // a folder is being listed
    private boolean busy;

    // the folder listed, "" for the roots
    private String dir = "";

    private List list;

    private Command chooseCommand = new Command("\u0412\u044b\u0431\u0440\u0430\u0442\u044c", Command.OK, 1);

    private Command backCommand = new Command("\u041d\u0430\u0437\u0430\u0434", Command.BACK, 2);

    static boolean isBusy(BrowseDialog dialog) {
        return dialog.busy;
    }

    static int getState(BrowseDialog dialog) {
        return dialog.state;
    }

    public final void show(ResultListener target, String title) {
        showWithOptions(target, title, true, title);
    }

    // name: what the folder is chosen for (shown as the title); title: used when name is empty
    public final void showWithOptions(ResultListener target, String name, boolean pickFile, String title) {
        this.target = target;
        this.state = pickFile ? 1 : 0;
        this.list = new List(name != null && name.length() > 0 ? name : title, List.IMPLICIT);
        if (!pickFile) {
            this.list.addCommand(this.chooseCommand);
        }
        this.list.addCommand(this.backCommand);
        this.list.setCommandListener(this);
        open(Folder.getBaseDir());
        if (this.list.size() == 0) {
            open("");
        }
        MainCanvas.getInstance().showDisplayableStacked(this.list, true);
    }

    // Lists a folder: ".." first (not at the roots), then the folders, and the files when a file is chosen
    private void open(String path) {
        this.busy = true;
        Enumeration e = FileUtil.listFiles(path, false);
        if (e != null) {
            this.dir = path;
            this.list.deleteAll();
            if (path.length() > 0) {
                this.list.append("..", null);
            }
            while (e.hasMoreElements()) {
                String entry = (String) e.nextElement();
                if (entry.endsWith("/") || this.state == 1) {
                    this.list.append(entry, null);
                }
            }
        }
        this.busy = false;
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            int index = this.list.getSelectedIndex();
            if (index < 0) {
                return;
            }
            String entry = this.list.getString(index);
            if (entry.equals("..")) {
                goUp();
            } else if (entry.endsWith("/")) {
                open(this.dir.length() == 0 ? FileUtil.buildUrl(entry, "") : this.dir + entry);
            } else {
                finish(entry);
            }
        } else if (c == this.chooseCommand) {
            if (this.dir.length() > 0) {
                finish("");
            }
        } else if (c == this.backCommand) {
            if (this.dir.length() > 0) {
                goUp();
            } else {
                MainCanvas.getInstance().restoreScreen();
                this.target.onFinished();
            }
        }
    }

    // To the parent folder; from a root back to the roots
    private void goUp() {
        String path = this.dir.substring(0, this.dir.length() - 1);
        path = path.substring(0, path.lastIndexOf('/') + 1);
        if (path.equals("file:///")) {
            path = "";
        }
        open(path);
    }

    private void finish(String fileName) {
        MainCanvas.getInstance().restoreScreen();
        this.target.onResult(fileName, this.dir, 0);
        this.target.onFinished();
    }
}
