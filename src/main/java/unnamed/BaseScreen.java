package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

public abstract class BaseScreen extends BaseForm implements ResultListener, ViewListener {

    public BrowserController midlet = BrowserController.getNavigator();
    public Component responder;
    public ViewController controller;

    public final void onFinished() {
        if (responder != null) {
            responder.hide();
        }
        onStart();
    }

    public void onResult(String name, String path, int iceModel) {
        if (responder != null) {
            responder.setLabel(FileUtil.buildUrl(name, path));
        }
    }

    public void createController() {
        controller = Engine.addObject(this, bounds.width, bounds.height, 0);
    }

    public final void onError(String error) {
        try {
            this.display.getMIDlet().platformRequest(error);
            if (DeviceInfo.getPlatformId() == 1) {
                midlet.startAsyncTask();
            }
        } catch (ConnectionNotFoundException ex) {
            ;
        }
    }
}
