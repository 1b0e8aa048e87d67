package unnamed;

final class KeyActionHandler extends Component {

    private final Browser owner;

    KeyActionHandler(Browser owner, int keyCode) {
        super(9);
        this.owner = owner;
    }

    public final boolean contains(int x, int y) {
        switch (y) {
        case 1:
            Browser.getController(owner).taskManager.moveDown();
            break;
        case 2:
            Browser.getController(owner).taskManager.moveUp();
            break;
        case 5:
            Browser.getController(owner).taskManager.select();
            break;
        case 6:
            Browser.getController(owner).taskManager.back();
        }
        Browser.refreshView(owner);
        return true;
    }

    public final void update() {
    }

    public final void show() {
        Browser.getController(owner).taskManager.selectedIndex  = -1;
        Browser.setMode(owner, 101);
    }

    public final void release() {
    }

    public final void hide() {
        Browser.getController(owner).taskManager.selectedIndex  = -1;
        Browser.setMode(owner, 101);
        Browser.refreshView(owner);
    }
}
