package unnamed;

import javax.microedition.lcdui.Graphics;

public interface ViewController {

    public void init();

    public void attach(JceStruct branchArray, String helpUrl);

    public void detach(String helpUrl);

    public void activate();

    public void load(String directory, boolean p1);

    public void reload();

    public void refresh();

    public PageInfo getModel();

    public void setFocused(boolean scrollLevel);

    public void update();

    public void commit();

    public String getTitle();

    public ViewState getViewState();

    public boolean isEmpty();

    public boolean isListEmpty();

    public void remove();

    public void setVisible(boolean scrollLevel);

    public boolean isLoaded();

    public boolean isAllowed(String contentToCache);

    public void start();

    public String getName();

    public boolean isReady();

    public void save();

    public void setLabel(String scroll);

    public void writeData(byte prefixData[], boolean o);

    public void clear();

    public void previous();

    public void next();

    public void render(Graphics label);

    public String getLabel();

    public byte[] getState();

    public boolean hasError();

    public boolean isInside(int scrollLevel, int visible);

    public boolean checkRange(int offsetX, int offsetY);

    public boolean canGoBack();

    public void onPointer(int x, int y, int scrollLevel);

    public boolean contains(int px1, int py1);

    public void resetState();

    public void setLevel(int success);

    public boolean isBusy();

    public String getTag();

    public void setMuted(boolean muted);

    public void stop();

    public void resume();

    public void cancel();

    public String getPath();

    public void rewind();

    public boolean isKeyHandled(int keyCode);

    public boolean matches(String url, String title);

    public String[] getItems();

    public void confirm();

    public String getDescription();

    public void dispose();

    public String getUrl();

    public boolean isValid();

    void hideMenu();

    public void showMenu();

    public void pause();

    public void setTitle(String dialogTitle);

    public void openDialog(String title, boolean signal, String message);
}
