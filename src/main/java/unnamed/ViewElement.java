/*
 * Base class for elements drawn on the MainCanvas. Each element's bounds start from the canvas
 * viewport, and the input, paint and lifecycle hooks do nothing until a subclass overrides them.
 * syncBounds copies a changed viewport into bounds and, through setBounds, fires onBoundsChanged.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ViewElement {
	public MainCanvas display;
	public Rect2 bounds;
	
	public ViewElement() {
		display = MainCanvas.getInstance();
		
		bounds = new Rect2(display.getViewport());
	}

	public void onStart() {
	  this.display.refreshViewport();
	}
	
	public void onActivate() {
	}
	
	public void syncBounds() {
		Rect2 viewport = this.display.getViewport();
		
		// The equality check keeps onBoundsChanged from firing when the viewport has not changed.
		if (viewport != null && this.bounds != null && !viewport.equals(this.bounds)) {
			this.bounds.set(viewport.x, viewport.y, viewport.width, viewport.height);
			setBounds(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
		}
	}
	  
	public boolean handleKey(Event event) {
		return false;
	}

	public void paint(Graphics g)
	{
	}

	public Rect2 getBounds() {
		return bounds;
	}
	public boolean isFocusable() {
		return false;
	}
	
	public void onBoundsChanged() {
		
	}

	public void onHide() {
		
	}
	public void setBounds(int x, int y, int width, int height) {
		// Bounds change in place, so any caller holding the object returned by getBounds sees the
		// new values.
		bounds.set(x, y, width, height);
		onBoundsChanged();
	}
}
