package unnamed;

import javax.microedition.lcdui.Graphics;

public interface ViewController {

    public void init();

    public void attach(JceStruct branchArray, String helpUrl);

    public void load(String directory, boolean p1);

    public void refresh();

    public PageInfo getItems();

    public void setFocused(boolean scrollLevel);

    public void update();

    public void commit();

    public String getTitle();

    public void remove(String pageId);

    public void setVisible(boolean scrollLevel);

    public boolean isLoaded();

    public boolean setInputText(String text);

    public void start();

    public String getText();

    public boolean isReady();

    public void save();

    public void flush();

    public void writeData(byte prefixData[], boolean o);

    public void clear();

    public void previous();

    public void next();

    public void render(Graphics label);

    public String getLabel();

    public String getPath();

    public byte[] readData();

    public boolean hasError();

    public boolean isInside(int scrollLevel, int visible);

    public boolean checkRange(int offsetX, int offsetY);

    public void goBack();

    public void onPointer(int x, int y, int scrollLevel);

    public boolean contains(int px1, int py1);

    public void resetState();

    public void setLevel(int success);

    public boolean isAllowed();

    public boolean canGoForward();

    public String getTag();

    public void stop();

    public void resume();

    public void cancel();

    public void cancel(boolean drop);

    public void select();

    public boolean isKeyHandled(int keyCode);

    public boolean matches(String url, String title);

    public String[] getItems2();

    public boolean hasLoginForm();

    public PageElement getCurrentScreen();

    public void confirm();

    public String getDescription();

    public void dispose();

    public String getUrl();

    public boolean isValid();

    void hideMenu();

    public void showMenu();

    public void pause();

    public void reload();

    public void setTitle(String dialogTitle);

    public void openDialog(String title, boolean signal, String message);
}
