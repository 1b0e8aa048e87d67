/*
 * Moves the owner's page layout cursor in one of four directions, picked by the second argument of
 * contains, and on show or hide clears the layout tracking state and puts the owner into mode 101.
 */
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
            owner.getPageModel().layoutInfo.moveUp();
            break;
        case 2:
            owner.getPageModel().layoutInfo.moveLeft();
            break;
        case 5:
            owner.getPageModel().layoutInfo.moveRight();
            break;
        case 6:
            owner.getPageModel().layoutInfo.moveDown();
        }
        // Repaints after every call, even for codes other than 1, 2, 5 and 6 that move nothing,
        // and always reports the input as handled.
        owner.repaint();
        return true;
    }

    public final void update() {
    }

    public final void show() {
        owner.getPageModel().layoutInfo.trackingState = -1;
        owner.setMode(101);
    }

    public final void release() {
    }

    public final void hide() {
        owner.getPageModel().layoutInfo.trackingState = -1;
        owner.setMode(101);
        owner.repaint();
    }
}
