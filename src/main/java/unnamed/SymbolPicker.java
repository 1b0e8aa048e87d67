package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A component pop up to select a symbol.
 * 
 */
public final class SymbolPicker extends ViewElement {
	
	/**
	 * The selectable symbols.
	 */
	private char[] symbols = new char[] {
		' ', '.', ',', '-', '_', '?', '!', 39, '@', ':', ';', '/',
		'(',')', '+', '=', '*', '#', '%', '\"', '^', '\\', '&', '~', '[', ']',
		'{', '}', '<', '>', '|', '`', 36 };

	/**
	 * How many symbols are arranged in one line.
	 */
	private int columns;
	/**
	 * columns and rows are set only by onBoundsChanged.
	 */
	private int rows;
	
	/**
	 * The padding around the symbol grid.
	 */
	private static int cellPadding = 4;
	
	/**
	 * How many pixels a cell cost.
	 * cellSize = font_height + 4.
	 */
	private static final int cellSize = TextRenderer.fontPlain.getHeight() + 4;
	
	// reference to the parent
	private EditableTarget listener;

	/**
	 * The choose symbol.
	 */
	private int selected = 1;
	
	/**
	 * The area containing all symbols.
	 */
	private Rect2 gridArea = new Rect2();
	
	/**
	 * Set by a move event so that the following release does not pick a symbol.
	 */
	private boolean dragging = false;
	
	public boolean closing = false;
	
	/**
	 * Constructor
	 * @param listener
	 * The listener which should be notified when a symbol is selected.
	 */
	public SymbolPicker( EditableTarget listener ) {
		this.listener = listener;
		columns = 0;
		rows = 0;
		// ensure positioning
		onBoundsChanged();
	}
	
	/**
	 * Size changed, re-layout is required
	 */
	public final void onBoundsChanged() {
		// re-layout
		columns = (bounds.width - 8) / cellSize;
		// Needs bounds.width of at least cellSize + 8, otherwise columns is 0 and this divides by
		// zero. For width 176 and cellSize 16: 10 columns, 33 symbols in 4 rows, padding 8, height
		// 4*16 + 16 + 24 = 104. cellPadding is static, so every layout overwrites it for all
		// pickers.
		rows = (symbols.length / columns) + ( symbols.length % columns > 0 ? 1 : 0 );
		// pad the cell using the blank
		cellPadding = ( bounds.width - cellSize * columns ) >> 1;
		// determine the height
		int height = rows * cellSize + ( cellPadding << 1 ) + 24;
		// re-adjust the bounds
		bounds.y = bounds.height - height;
		bounds.height = height;
		// update the gridArea accordingly
		gridArea = new Rect2( bounds.x + cellPadding, bounds.y + cellPadding, 
				columns * cellSize,
				( symbols.length + columns - 1 ) / columns * cellSize );
	}
	
	/**
	 * Handle pointer interaction on the symbol board.
	 * @param e
	 * The event
	 */
	public final void handlePointer( Event e ) {
		if( !gridArea.contains( e.wParam, e.lParam ) ) {
			return;
		}

		if( 260 == e.getType() ) {
			// A press selects the cell under it only if that cell holds a symbol, since the last
			// row may be partly empty.
			int rowId = ( e.lParam - gridArea.y ) / cellSize;
			int colId = ( e.wParam - gridArea.x ) / cellSize;
			int candId = rowId * columns + colId;
			if( candId < symbols.length ) {
				selected = candId;
			}
		} else if( 261 == e.getType() ) {
			// sliding
			dragging = true;
		} else if( 262 == e.getType() ) {
			// A release on the selected cell without dragging confirms it, so a single tap both
			// selects and picks.
			if( !dragging ) {
				// calculate if it hits in the selected symbol
				int rowId = ( e.lParam - gridArea.y ) / cellSize;
				int colId = ( e.wParam - gridArea.x ) / cellSize;
				int candId = rowId * columns + colId;
				if( candId == selected ) {
					closing = false;
					// notify the listener
					listener.onSymbolSelected();
					onStart();
				}
			}
			dragging = false;
		}
	}
	
	/**
	 * The keyboard interaction on the symbol board.
	 * @param keyCode
	 * Keycode
	 */
	public final void handleKey( int keyCode ) {
		int act = display.getGameAction( keyCode );
		if( act == Canvas.UP ) {
			// UP and DOWN stop at the grid edges, while LEFT and RIGHT wrap through the whole
			// list.
			if( selected >= columns ) {
				selected -= columns;
			}
		} else if( act == Canvas.DOWN ) {
			if( selected + columns < symbols.length ) {
				selected += columns;
			}
		} else if( act == Canvas.LEFT ) {
			selected = ( selected + symbols.length - 1 ) % symbols.length;
		} else if( act == Canvas.RIGHT ) {
			selected = ( selected + 1 ) % symbols.length;
		} else if( act == Canvas.FIRE ) {
			closing = false;
			// notify the listener
			listener.onSymbolSelected();
			onStart();
		}
	}

	/**
	 * Paint all symbols.
	 * @param g
	 */
	public final void paint( Graphics g ) {
		g.setFont( TextRenderer.fontPlain );

		// draw the background
		ThemeRenderer.drawFramedRect( bounds.x, bounds.y, bounds.width, bounds.height + 2,
				ColorPalette.palette[ 18 ],
				ColorPalette.palette[ 17 ], g );
		
		// draw the symbols
		g.setColor( ColorPalette.palette[ 19 ] );
		for( int id = 0 ; id < symbols.length ; id++ ) {
			TextRenderer.drawChar(
					symbols[ id ],
					bounds.x + cellPadding + ( id % columns ) * cellSize + ( cellSize >> 1 ), // center horizontally
					bounds.y + cellPadding + ( id / columns ) * cellSize, // up jusitfied
					Graphics.TOP | Graphics.HCENTER,
					g );
		}
		
		// draw the chosen symbol
		// draw the focus frame
		ThemeRenderer.drawFramedRect(
				bounds.x + cellPadding + ( selected % columns ) * cellSize,
				bounds.y + cellPadding + ( selected / columns ) * cellSize,
				cellSize,
				cellSize,
				ColorPalette.palette[ 21 ],
				ColorPalette.palette[ 21 ], g );
		
		// The selected symbol is drawn again over its focus frame in the highlight colour.
		g.setColor( ColorPalette.palette[ 20 ] );
		TextRenderer.drawChar(
				symbols[ selected ],
				bounds.x + cellPadding + ( selected % columns ) * cellSize + ( cellSize >> 1 ), // center horizontally
				bounds.y + cellPadding + ( selected / columns ) * cellSize, // up jusitfied
				Graphics.TOP | Graphics.HCENTER,
				g );
	}
	
	/**
	 * Get the current selected chracter.
	 * @return
	 * Selected character
	 */
	public final char getSelectedChar() {
		return symbols[ selected ];
	}
}
