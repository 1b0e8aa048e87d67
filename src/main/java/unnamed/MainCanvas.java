/*
 * Singleton full-screen canvas that runs the UI. Key and pointer callbacks turn input into events
 * in a small bounded queue. A background thread started by start4 drains that queue, forwards each
 * event to the current screen, synthesizes auto-repeat and repaints the merged dirty rectangle. A
 * stack of shown screens and displayables lets restoreScreen go back one level. A message overlay
 * is drawn over the screen, and its timeout and slide-in steps come back through Scheduler
 * callbacks into onSelect. start4 waits until the first paint has measured the canvas before it
 * starts the thread.
 */
package unnamed;

import java.io.IOException;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends Canvas implements PushListener, Runnable {

	/**
	 * Pending input events, guarded by queueLock; enqueueEvent drops the oldest to keep at most
	 * five.
	 */
	private Vector eventQueue = new Vector(5);

	private final Object queueLock = new Object();

	/**
	 * Set by the first paint once viewport holds the measured size; start4 waits on paintLock
	 * until then.
	 */
	private boolean sized = false;

	private int targetFps = 60;

	/**
	 * Incremented once per UI-loop iteration and wrapped to zero near Integer.MAX_VALUE.
	 */
	private int tickCount = 0;

	private volatile boolean uiThreadRunning = false;

	private Object stackLock = new Object();

	/**
	 * Holds both ViewElement screens and plain Displayables in the order shown; guarded by
	 * stackLock.
	 */
	private Stack screenStack = new Stack();

	private ViewElement currentScreen;

	/**
	 * Measured canvas area; getWidth and getHeight are overridden to return its size.
	 */
	private Rect2 viewport;

	private MIDlet midlet = null;

	/**
	 * Candidate raw codes for the back action; isBackKey caches the first one that matches.
	 */
	private static int[] backKeyCodes = {
		-6, -20, 21, -21, -1, -16, -202, 105, 57345
	};
	/**
	 * Candidate codes for the confirm action, searched the same way by isConfirmKey.
	 */
	private static int[] confirmKeyCodes = {
		-7, 22, -22, -4, -18, -203, 106, 57346
	};

	private static int[] helpKeyCodes = {-8};

	private static int[] menuKeyCodes = {-11};

	// Key codes learned on the first match; -99999999 means not detected yet
	private static int cachedBackKey = -99999999;

	private static int cachedConfirmKey = -99999999;

	private static int cachedMenuKey = -99999999;

	private static int cachedHelpKey = -99999999;

	private final Object paintLock = new Object();

	private static MainCanvas instance;

	/**
	 * True between a press and its release of a key or pointer; when false, the idle loop may use
	 * the half-second refresh wait.
	 */
	public static boolean keyHeld = false;

	/**
	 * The UI thread sleeps on this monitor, and wakeUi notifies it so new events or dirty areas
	 * are handled at once.
	 */
	private final Object wakeLock = new Object();

	private boolean repeating = false;

	/**
	 * Idle iterations to count down before the first repeat fires; stopRepeat resets it to 6.
	 */
	private int repeatDelay = 6;

	/**
	 * Key code being repeated, 0 for none, or 50000 for a held pointer.
	 */
	private int repeatKey;

	private boolean paused = false;

	private int pointerStartX = -1;

	private int pointerStartY = -1;

	/**
	 * Once true, every further pointerDragged queues an event without the 5-pixel threshold.
	 */
	private boolean dragging = false;

	/**
	 * Time of the last event forwarded to a screen; the loop derives its wait times from how long
	 * ago that was.
	 */
	private long lastInputTime = 0L;

	private boolean messageVisible;

	private String message;

	/**
	 * Receives the y argument of showMessageFull and is used as the top edge of a positioned
	 * message.
	 */
	private int messageX;

	/**
	 * Receives the x argument; a positioned message is right-aligned to it, and a negative value
	 * selects the bar above the footer.
	 */
	private int messageY;

	private Font messageFont = TextRenderer.fontPlain;

	/**
	 * True for messages shown with a negative timeout; the next key or pointer press hides them.
	 */
	private boolean messageTimed;

	private boolean messageImageReady = false;

	private Image messageBuffer = null;

	/**
	 * Downward offset of the bar message; it starts at one row height and shrinks by 5 per
	 * scheduled step so the bar slides up.
	 */
	private int messageOffset = 0;

	private int messageRowHeight = messageFont.getHeight() + 4;

	/**
	 * Value 1 draws the icon and blocks showing any new message until this one is hidden.
	 */
	private int messageIcon = 0;

	private Image messageIconImage;

	/**
	 * When set and nothing else keeps the loop busy, the loop waits 2 s and then marks the footer
	 * dirty.
	 */
	private boolean pendingSoftKeyRepaint;

	private boolean pendingHelpRepaint;

	private boolean stopped;

	/**
	 * Union of areas to repaint, built by markDirty and cleared by the UI loop; zero width or
	 * height means nothing is pending.
	 */
	private int dirtyX;

	private int dirtyY;

	private int dirtyWidth;

	private int dirtyHeight;

	/**
	 * Private, so getInstance is the only way to get the canvas; paint later widens the viewport
	 * to the clip size if that is larger.
	 */
	private MainCanvas() {
		super.setFullScreenMode(true);
		this.viewport = new Rect2(0, 0, super.getWidth(), super.getHeight());
	}

	public static synchronized MainCanvas getInstance() {
		if (instance == null) {
			instance = new MainCanvas();
		}

		return instance;
	}

	/**
	 * Returns the singleton so the call can be chained after getInstance.
	 */
	public final MainCanvas setMIDlet(MIDlet m) {
		this.midlet = m;
		return instance;
	}

	/**
	 * Marks the current screen's bounds dirty, or the whole viewport when no screen is set;
	 * markDirty also wakes the UI thread.
	 */
	public final void refreshViewport() {
		Rect2 r = viewport;

		if (currentScreen != null) {
			r = currentScreen.getBounds();
		}

		if (r != null) {
			markDirty(r.x, r.y, r.width, r.height);
		}
	}

	/**
	 * An interrupt ends the wait early, and the thread is then still started.
	 */
	public final void start4() {
		synchronized (paintLock) {
			try {
				while (sized == false) {
					paintLock.wait();
				}
			} catch (InterruptedException ie) {}
		}

		if (uiThreadRunning) {
			return;
		}

		stopped = false;
		uiThreadRunning = true;

		new Thread(this, "UI-Thread").start();
	}

	/**
	 * Waking the thread lets it see stopped at once instead of after its current timed wait.
	 */
	public final void stop() {
		if (uiThreadRunning == false) {
			return;
		}

		stopped = true;
		uiThreadRunning = false;
		wakeUi();
	}

	public final MIDlet getMIDlet() {
		return midlet;
	}

	public final int getFrameRate() {
		return targetFps;
	}

	public final int getTickCount() {
		return tickCount;
	}

	/**
	 * Also cancels any key repeat, so a release that arrives while the canvas is hidden cannot
	 * leave a key repeating.
	 */
	protected final void hideNotify() {
		if (currentScreen != null) {
			currentScreen.onActivate();
			stopRepeat();
		}
	}

	/**
	 * Wakes the loop so it starts its 300 ms paused waits.
	 */
	public final void pause() {
		paused = true;
		wakeUi();
	}

	public final void resume() {
		paused = false;
	}

	private void startRepeat(int key, int delay) {
		repeating = true;
		repeatKey = key;
		repeatDelay = delay;
	}

	public final void stopRepeat() {
		repeating = false;
		repeatKey = 0;
		repeatDelay = 6;
	}

	/**
	 * Hides a sticky message, then queues a press with the raw code in wParam and its game action
	 * in lParam; the UI thread handles it.
	 */
	protected final void keyPressed(int keyCode) {
		dismissSticky();
		Event e = new Event(257);
		e.wParam = keyCode;
		e.lParam = getGameAction(keyCode);
		keyHeld = true;

		enqueueEvent(e);
	}

	protected final void keyReleased(int keyCode) {
		Event e = new Event(258);
		e.wParam = keyCode;
		keyHeld = false;

		enqueueEvent(e);
	}

	/**
	 * Events are dropped when no screen is set, and the input time is recorded only for events
	 * that are delivered.
	 */
	private void forwardEvent(Event event) {
		if (currentScreen != null) {
			lastInputTime = GeneralUtils.now();
			currentScreen.handleKey(event);
		}
	}

	/**
	 * With five events already queued the oldest is dropped: queue A..E plus F becomes B..F.
	 */
	private void enqueueEvent(Event event) {
		synchronized (queueLock) {
			if (eventQueue.size() < 5) {
				eventQueue.addElement(event);
			} else {
				eventQueue.removeElementAt(0);
				eventQueue.addElement(event);
			}
		}

		wakeUi();
	}

	private Event pollEvent() {
		Event e = null;

		synchronized (queueLock) {
			if (eventQueue.size() > 0) {
				e = (Event)eventQueue.elementAt(0);

				eventQueue.removeElementAt(0);
			}
		}
		return e;
	}

	/**
	 * Stores the press point for the drag threshold; run turns this event into a repeat that later
	 * fires one long-press event.
	 */
	protected final void pointerPressed(int x, int y) {
		dismissSticky();
		Event e = new Event(260);
		pointerStartX = x;
		e.wParam = x;
		pointerStartY = y;
		e.lParam = y;
		dragging = false;
		keyHeld = true;

		enqueueEvent(e);
	}

	/**
	 * Movement under 5 pixels on both axes is ignored until dragging starts: from (10,10), a move
	 * to (13,14) queues nothing, while a move to (15,10) queues a drag, and all later moves queue
	 * one too.
	 */
	protected final void pointerDragged(int x, int y) {
		if (dragging || Math.abs(x - pointerStartX) >= 5
				|| Math.abs(y - pointerStartY) >= 5) {
			dragging = true;
			Event e = new Event(261);
			e.wParam = x;
			e.lParam = y;

			enqueueEvent(e);
		}
	}

	protected final void pointerReleased(int x, int y) {
		Event e = new Event(262);
		e.wParam = x;
		e.lParam = y;
		keyHeld = false;

		enqueueEvent(e);
	}

	/**
	 * Draws the current screen, then the message overlay, either as a bar above the footer or as a
	 * boxed label at a given point.
	 */
	protected final void paint(Graphics g) {
		if (sized == false) {
			synchronized (paintLock) {
				// The first paint takes the larger of the reported size and the clip size, then
				// releases start4.
				viewport.width = Math.max(super.getWidth(), g.getClipWidth());
				viewport.height = Math.max(super.getHeight(), g.getClipHeight());
				sized = true;
				paintLock.notifyAll();

				if (currentScreen != null) {
					// The screen gets the viewport object itself, so changes to viewport are seen
					// through its bounds.
					currentScreen.bounds = viewport;
				}
			}

		}

		g.setFont(TextRenderer.fontDefault);
		g.setClip(0, 0, viewport.width, viewport.height);

		if (currentScreen != null) {
			currentScreen.paint(g);
		}

		if (messageVisible && message != null && message.length() > 0) {
			int blendColor;
			int x = viewport.x;
			int y = viewport.y;
			int messageWidth = viewport.width;
			int messageHeight = viewport.height;
			g.setClip(0, 0, messageWidth, messageHeight);

			int canvasWidth = messageFont.stringWidth(message);

			// messageY is the right edge: a 60-pixel-wide message at x 100 starts at 40.
			int messageLeft = messageY - canvasWidth;
			int messageTop = messageX;

			g.setFont(messageFont);

			// A negative position shows the message as a bar above the footer
			if (messageY < 0) {
				int footerHeight = WidgetRenderer.footerHeight;
				Settings s = Settings.getInstance();

				// With showHints on, the footer height is not subtracted, so the bar sits at the
				// bottom edge.
				if (s.showHints) {
					footerHeight = 0;
				}

				// The bar sits one row above the footer: height 320, footer 30 and font 16 give
				// 320-30-16-4 = 270, before the slide offset.
				int messageCoordValue = y + messageHeight - footerHeight - messageFont.getHeight() - 4;
				int imageDrawX = x;

				// The tinted bar image is built once per message, and the first slide step is
				// scheduled here.
				if (messageImageReady == false) {
					messageImageReady = true;
					messageBuffer = Image.createImage(viewport.width, messageFont.getHeight() + 4);

					int blendAlpha2 = -452984832;
					messageBuffer = DrawUtil.applyMask(messageBuffer, blendAlpha2 | ColorPalette.palette[106]);
					scrollMessage();
				}

				// Clipping above the footer hides the part of the bar that is still below its
				// final place while it slides.
				g.setClip(0, 0, messageWidth, messageHeight - footerHeight);
				g.drawImage(messageBuffer, imageDrawX, messageCoordValue + messageOffset, Graphics.LEFT | Graphics.TOP);

				if (messageIcon == 1) {
					// Loaded lazily; a load failure leaves it null, so the message draws without
					// the icon and the load is retried on the next paint.
					if (messageIconImage == null) {
						try {
							Image messageIcon = Image.createImage("/msg_icon.png");

							messageIconImage = messageIcon;
						} catch (IOException ioe) {
							messageIconImage = null;
						}
					}

					if (messageIconImage != null) {
						int iconX = imageDrawX + 2;
						int iconY = messageCoordValue + messageOffset + (messageRowHeight - messageIconImage.getHeight()) / 2;
						g.drawImage(messageIconImage, iconX, iconY, Graphics.LEFT | Graphics.TOP);
						// The text is moved right past the icon.
						imageDrawX += 2 + messageIconImage.getWidth();
					}
				}

				WidgetRenderer.drawHeaderLabel(imageDrawX, messageCoordValue + messageOffset, message, g, messageFont);

				return;
			}

			blendColor = ColorPalette.palette[106];
			g.setColor(blendColor);
			// The box pads the text by 4 on each side, so it is 8 wider and 8 taller than the
			// text.
			DrawUtil.fillTiled(g, messageLeft, messageTop, canvasWidth + 8, messageFont.getHeight() + 8, 0xE5000000 | ColorPalette.palette[106]);
			g.setColor(ColorPalette.palette[105]);
			TextRenderer.drawText(message, messageLeft + 4, messageTop + 4, Graphics.LEFT | Graphics.TOP, g);
		}
	}

	/**
	 * Moves the bar 5 pixels up and reschedules itself as task 3 every 100 ms until the offset is
	 * 0; offsets 1 to 4 go straight to 0. With a row height of 20 the offset runs 15, 10, 5, 0.
	 */
	private void scrollMessage() {
		if (messageVisible && messageOffset > 0) {
			messageOffset = messageOffset > 4 ? messageOffset - 5 : 0;

			Scheduler.getInstance().schedule(3, 100L, this);
		}
	}

	public final void showDisplayable(Displayable d) {
		showDisplayableStacked(d, true);
	}

	/**
	 * Makes a displayable current and optionally records it for restoreScreen, then sleeps 100 ms
	 * on the calling thread.
	 */
	public final void showDisplayableStacked(Displayable d, boolean addToStack) {
		stopRepeat();

		if (d == null) {
			return;
		}

		Display display = Display.getDisplay(midlet);
		display.setCurrent(d);

		if (addToStack) {
			synchronized (stackLock) {
				screenStack.push(d);
			}
		}

		try {
			Thread.sleep(100L);
		} catch (InterruptedException ie) {}
	}

	/**
	 * The alert returns to the top of the stack, or to this canvas when that top is a ViewElement
	 * drawn on it, or to the display's current screen when the stack is empty.
	 */
	public final void showAlert(Alert a) {
		Display d = Display.getDisplay(midlet);
		Object current = null;

		try {
			current = screenStack.peek();
		} catch (EmptyStackException ese) {}

		if (current == null) {
			current = d.getCurrent();
		} else if (current instanceof ViewElement) {
			current = this;
		}

		d.setCurrent(a, (Displayable)current);
	}

	/**
	 * Goes back one level. If the top of the stack is already showing (the current ViewElement on
	 * this canvas, or the current displayable), it is popped and the entry below is shown;
	 * otherwise the top entry itself is shown again. The bottom entry is never popped, and nothing
	 * happens when no displayable is current.
	 */
	public final void restoreScreen() {
		synchronized (stackLock) {
			if (screenStack.empty() == false) {
				Display d = Display.getDisplay(midlet);
				Displayable dNow = d.getCurrent();
				Object dTarget = screenStack.peek();

				if (dNow != null) {
					if (dNow.equals(this)) {
						if (dTarget.equals(currentScreen)) {
							if (screenStack.size() > 1) {
								screenStack.pop();
								dTarget = screenStack.peek();

								popStackTo(dTarget);
							}
						} else {
							popStackTo(dTarget);
						}
					} else {
						if (dTarget.equals(dNow)) {
							if (screenStack.size() > 1) {
								screenStack.pop();
								dTarget = screenStack.peek();

								popStackTo(dTarget);
							}
						} else {
							popStackTo(dTarget);
						}
					}
				}
			}
		}
	}

	/**
	 * Pops down to and including the target, then shows it with addToStack so it is pushed back.
	 * Stack [A,B,C] with target B pops C and B, and showing B gives [A,B]. Nothing happens if the
	 * target is absent. The show methods lock stackLock again, which Java allows on the same
	 * thread.
	 */
	private void popStackTo(Object object) {
		synchronized (stackLock) {
			if (screenStack.search(object) == -1) {
				return;
			}

			Object element;

			do {
				element = screenStack.pop();
			} while (!element.equals(object));

			if (element instanceof ViewElement) {
				showScreen((ViewElement)element, true);
			} else {
				showDisplayableStacked((Displayable)element, true);
			}
		}
	}

	public final Rect2 getViewport() {
		return viewport;
	}

	public final int getWidth() {
		return viewport.width;
	}

	public final int getHeight() {
		return viewport.height;
	}

	/**
	 * Brings this canvas to the front if another displayable is current, swaps in the new screen,
	 * notifies the old one and syncs the new one's bounds. A null screen still brings the canvas
	 * forward but changes nothing else. refreshViewport runs before the swap, so it marks the old
	 * screen's bounds.
	 */
	public final void showScreen(ViewElement screen, boolean addToStack) {
		stopRepeat();
		refreshViewport();

		Display d = Display.getDisplay(midlet);
		Displayable dc = d.getCurrent();

		if (dc == null || !dc.equals(this)) {
			d = Display.getDisplay(midlet);
			d.setCurrent(this);
			super.setFullScreenMode(true);
		}

		if (screen == null) {
			return;
		}

		ViewElement oldScreen = currentScreen;
		currentScreen = screen;

		if (oldScreen != null) {
			oldScreen.onActivate();
		}

		currentScreen.syncBounds();

		// Focusable screens keep the loop polling in short waits, so the loop is woken to start
		// that at once.
		if (currentScreen.isFocusable()) {
			wakeUi();
		}

		if (addToStack) {
			synchronized (stackLock) {
				screenStack.push(currentScreen);
			}
		}
	}

	public final ViewElement getCurrentScreen() {
		return currentScreen;
	}

	/**
	 * Digits, '#' and '*' give -1, so they never count as a direction or fire; codes the platform
	 * rejects with an exception also give -1.
	 */
	public final int getGameAction(int keyCode) {
		final boolean challengedKey = isGameKey(keyCode);
		int retValue = -1;

		if (challengedKey == false) {
			try {
				retValue = super.getGameAction(keyCode);
			} catch (IllegalArgumentException ignored) {}
		}

		return retValue;
	}

	public static boolean isGameKey(int keyCode) {
		int min = Math.min('0', '9');
		int max = Math.max('0', '9');

		if ((keyCode >= min && keyCode <= max) || keyCode == '#' || keyCode == '*') {
			return true;
		}

		return false;
	}

	/**
	 * Digits and keys that map to a direction or fire are kept out of the soft-key tables below.
	 */
	private boolean isActionKey(int keyCode) {
		int action = getGameAction(keyCode);
		final boolean isGame = isGameKey(keyCode);

		if (isGame || action == Canvas.FIRE || action == Canvas.UP
				|| action == Canvas.DOWN || action == Canvas.LEFT
				|| action == Canvas.RIGHT) {
			return true;
		}

		return false;
	}

	/**
	 * Until a back key is learned, action keys are rejected and the code is looked up in
	 * backKeyCodes. The first hit is cached, and after that only that exact code counts, even if
	 * another code in the table is pressed.
	 */
	public final boolean isBackKey(int keyCode) {
		if (cachedBackKey != -99999999) {
			if (keyCode == cachedBackKey) {
				return true;
			}

			return false;
		}

		if (isActionKey(keyCode)) {
			return false;
		}

		int idx = GeneralUtils.indexOfInt(keyCode, backKeyCodes);

		if (idx != -1) {
			cachedBackKey = backKeyCodes[idx];

			return true;
		}

		return false;
	}

	/**
	 * Same detection and caching as isBackKey, using confirmKeyCodes.
	 */
	public final boolean isConfirmKey(int keyCode) {
		if (cachedConfirmKey != -99999999) {
			if (keyCode == cachedConfirmKey) {
				return true;
			}

			return false;
		}

		if (isActionKey(keyCode)) {
			return false;
		}

		int idx = GeneralUtils.indexOfInt(keyCode, confirmKeyCodes);

		if (idx != -1) {
			cachedConfirmKey = confirmKeyCodes[idx];

			return true;
		}

		return false;
	}

	/**
	 * Same detection and caching as isBackKey, using menuKeyCodes.
	 */
	public final boolean isMenuKey(int keyCode) {
		if (cachedMenuKey != -99999999) {
			if (keyCode == cachedMenuKey) {
				return true;
			}

			return false;
		}

		if (isActionKey(keyCode)) {
			return false;
		}

		int idx = GeneralUtils.indexOfInt(keyCode, menuKeyCodes);

		if (idx != -1) {
			cachedMenuKey = menuKeyCodes[idx];

			return true;
		}

		return false;
	}

	/**
	 * Same detection and caching as isBackKey, using helpKeyCodes.
	 */
	public final boolean isHelpKey(int keyCode) {
		if (cachedHelpKey != -99999999) {
			if (keyCode == cachedHelpKey) {
				return true;
			}

			return false;
		}

		if (isActionKey(keyCode)) {
			return false;
		}

		int idx = GeneralUtils.indexOfInt(keyCode, helpKeyCodes);

		if (idx != -1) {
			cachedHelpKey = helpKeyCodes[idx];

			return true;
		}

		return false;
	}

	public final void wakeUi() {
		synchronized (wakeLock) {
			wakeLock.notifyAll();
		}
	}

	/**
	 * Each iteration handles at most one queued event or one repeat step, calls the screen's
	 * per-tick hook, repaints the dirty area and then sleeps unless more work is pending. Any
	 * throwable is swallowed, so the loop runs until stop.
	 */
	public final void run() {
		while (stopped == false) {
			try {
				if (tickCount++ > Integer.MAX_VALUE - 7) {
					tickCount = 0;
				}

				MainCanvas internalRef = this;

				Event event = pollEvent();

				if (event != null) {
					// A press on a direction, or on the learned confirm key while a UrlInputForm
					// is shown, starts a repeat after 6 idle iterations.
					if (257 == event.getType()) {
						if (Canvas.RIGHT == event.lParam
								|| Canvas.DOWN == event.lParam
								|| Canvas.LEFT == event.lParam
								|| Canvas.UP == event.lParam
								|| (cachedConfirmKey == event.wParam
									&& internalRef.currentScreen != null
									&& (internalRef.currentScreen instanceof UrlInputForm))) {
							internalRef.startRepeat(event.wParam, 6);
						}
					} else if (260 == event.getType()) {
						// 50000 marks a held pointer instead of a key
						internalRef.startRepeat(50000, 10);
					} else {
						// Any other event, such as a release or a drag, ends the repeat.
						if (internalRef.repeatKey != 0) {
							internalRef.stopRepeat();
						}
					}

					internalRef.forwardEvent(event);
				} else if (internalRef.repeating
						&& internalRef.repeatKey != 0) {
					// Idle iterations count repeatDelay down; at zero, the press is sent again on
					// every later idle iteration.
					if (internalRef.repeatDelay > 0) {
						internalRef.repeatDelay--;
					} else {
						Event e;

						// A held pointer fires a single type-263 event and then stops repeating.
						if (50000 == internalRef.repeatKey) {
							e = new Event(263);
							e.wParam = internalRef.repeatKey;
							e.lParam = 9;

							internalRef.stopRepeat();
						} else {
							e = new Event(257);
							e.wParam = internalRef.repeatKey;
							e.lParam = internalRef.getGameAction(internalRef.repeatKey);
						}

						internalRef.forwardEvent(e);
					}
				}

				// Called every iteration while a screen is set, before the repaint.
				if (currentScreen != null) {
					currentScreen.onHide();
				}

				// With no screen set, the loop tries to return to the previous entry on the stack.
				if (currentScreen == null) {
					restoreScreen();
				} else {
					if (currentScreen != null) {
						// The rectangle is read and cleared before repainting, so areas marked
						// during the paint are kept for the next iteration; with nothing dirty the
						// repaint region is empty.
						int x = internalRef.dirtyX;
						int y = internalRef.dirtyY;
						int w = internalRef.dirtyWidth;
						int h = internalRef.dirtyHeight;
						internalRef.dirtyHeight = 0;
						internalRef.dirtyWidth = 0;
						internalRef.dirtyY = 0;
						internalRef.dirtyX = 0;
						internalRef.repaint(x, y, w, h);
					} else {
						internalRef.repaint();
					}

					// Blocks until the paint has finished.
					internalRef.serviceRepaints();
				}

				if ((eventQueue != null && eventQueue.size() != 0)
						|| stopped) {
					continue;
				}

				internalRef = this;

				synchronized (wakeLock) {
					try {
						// An area marked dirty since the repaint also skips the sleep; continue
						// leaves the synchronized block first.
						if (internalRef.dirtyX != 0 || internalRef.dirtyY != 0
								|| internalRef.dirtyWidth != 0
								|| internalRef.dirtyHeight != 0) {
							continue;
						}

						long now = GeneralUtils.now();
						long delta = now - internalRef.lastInputTime;

						if (internalRef.currentScreen != null
								&& internalRef.currentScreen.isFocusable()) {
							internalRef.refreshViewport();

							// Focusable screens wait until about 50 ms after the last input, with
							// a 5 ms floor: 20 ms after input the wait is 30 ms, and from 45 ms on
							// it is 5 ms.
							long wait = delta > 50L ? 5 : 50 - delta;
							wait = (wait < 5L ? 0x5L : wait);
							internalRef.wakeLock.wait(wait);
						} else {
							// While a repeat is pending, the wait is 50 ms during the initial
							// delay and then the same 50-ms-from-input wait.
							if (internalRef.repeating) {
								long wait = 50L;

								if (internalRef.repeatDelay <= 0) {
									wait = delta > 50L ? 5 : 50 - delta;

									wait = wait < 5L ? 5L : wait;
								}
								internalRef.wakeLock.wait(wait);
							} else {
								// Within 500 ms of the last input, with nothing held, the loop
								// waits out the rest of that half second and then refreshes the
								// screen once.
								if (keyHeld == false && delta < 500L) {
									internalRef.wakeLock.wait(500L - delta);
									internalRef.refreshViewport();
								} else if (internalRef.paused) {
									internalRef.wakeLock.wait(300L);
								} else if (internalRef.pendingHelpRepaint) {
									internalRef.wakeLock.wait(500L);
									internalRef.pendingHelpRepaint = false;
									internalRef.markDirty(0, internalRef.viewport.height - WidgetRenderer.footerHeight, internalRef.viewport.width, WidgetRenderer.footerHeight);
								} else if (internalRef.pendingSoftKeyRepaint) {
									internalRef.wakeLock.wait(2000L);
									internalRef.pendingSoftKeyRepaint = false;
									internalRef.markDirty(0, internalRef.viewport.height - WidgetRenderer.footerHeight, internalRef.viewport.width, WidgetRenderer.footerHeight);
								} else {
									// With nothing pending, the thread sleeps until wakeUi is
									// called.
									internalRef.wakeLock.wait();
								}
							}
						}
					} catch (InterruptedException ignored) {}
				}
			} catch (Throwable e) {}
		}
	}

	/**
	 * Grows the pending rectangle to cover the new area, clipping the new right and bottom edges
	 * to the viewport. Pending (10,10,20,20) plus (25,5,10,10) gives left 10, top 5, right 35,
	 * bottom 30, so (10,5,25,25). A pending rectangle with zero width or height is replaced
	 * instead of merged.
	 */
	public final void markDirty(int dx, int dy, int dw, int dh) {
		if (dirtyWidth != 0 && dirtyHeight != 0) {
			int formerRight = dirtyX + dirtyWidth;
			int formerBottom = dirtyY + dirtyHeight;
			int nextRight = dx + dw;
			int nextBottom = dy + dh;

			if (nextRight > getWidth()) {
				nextRight = getWidth();
			}

			if (nextBottom > getHeight()) {
				nextBottom = getHeight();
			}

			dirtyX = Math.min(dx, dirtyX);
			dirtyY = Math.min(dy, dirtyY);
			dirtyWidth = Math.max(nextRight, formerRight) - dirtyX;
			dirtyHeight = Math.max(nextBottom, formerBottom) - dirtyY;
		} else {
			dirtyX = dx;
			dirtyY = dy;
			dirtyWidth = dw;
			dirtyHeight = dh;
		}

		wakeUi();
	}

	public final void showMessage(String text) {
		showMessageFor(text, 2000L);
	}

	/**
	 * Shows nothing while another message is up.
	 */
	public final void showMessageIfIdle(String text) {
		if (message == null) {
			showMessageFor(text, 2000L);
		}
	}

	/**
	 * The -1 position selects the bar style.
	 */
	public final void showMessageFor(String text, long timeoutMs) {
		showMessageAt(text, timeoutMs, -1, -1, true);
	}

	public final void showMessageAt(String text, long timeoutMs, int x, int y, boolean stack) {
		showMessageFull(text, timeoutMs, x, y, stack, 0);
	}

	/**
	 * Empty text is ignored, and a message with icon 1 cannot be replaced until it is hidden.
	 * Otherwise the previous message and its timeout are cleared, and the bar starts one row low
	 * so scrollMessage can slide it up.
	 */
	public final void showMessageFull(String text, long timeoutMs, int x, int y, boolean stack, int icon) {
		if (text == null || text.length() == 0) {
			return;
		}

		if (messageIcon == 1 && message != null) {
			return;
		}

		hideMessage(false, true);

		messageY = x;
		messageX = y;
		messageIcon = icon;
		messageVisible = true;
		messageOffset = messageRowHeight;
		message = text;

		// When stack is true, the screen area is marked dirty so the message is drawn.
		if (stack) {
			refreshViewport();
		}

		// Positive timeout hides the message later, negative keeps it until the next input
		if (timeoutMs > 0) {
			messageTimed = false;

			Scheduler.getInstance().schedule(2, timeoutMs, this);
		} else if (timeoutMs < 0) {
			messageTimed = true;
		} else {
			messageTimed = false;
		}
	}

	/**
	 * Drops the cached bar image, so the next message rebuilds it; with unschedule set, a pending
	 * timeout (task 2) is cancelled.
	 */
	private void hideMessage(boolean stack, boolean unschedule) {
		if (unschedule) {
			Scheduler.getInstance().cancel(2);
		}

		messageVisible = false;
		messageBuffer = null;
		messageImageReady = false;
		messageOffset = 0;
		message = null;

		if (stack) {
			refreshViewport();
		}
	}

	private void dismissSticky() {
		if (messageTimed) {
			messageTimed = false;

			hideMessage(true, true);
		}
	}

	/**
	 * Scheduler callback, keyed by the task id passed to schedule.
	 */
	public final void onSelect(int taskId) {
		switch (taskId) {
			case 1 :
				showMessageAt(null, 0L, 0, 0, true);
			break;

			// Message timeout scheduled by showMessageFull
			case 2 :
				// The timeout has already fired, so it is not cancelled again.
				hideMessage(true, false);
			break;

			// Slide-in step scheduled by scrollMessage
			case 3 :
				refreshViewport();
				scrollMessage();
			break;

			case 6 :
				SpeedDialScreen.showHint();
			break;

		}
	}
}
