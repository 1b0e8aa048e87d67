/*
 * Keeps the speed-dial shortcut list in a static Vector, loaded lazily from record list 7 of the
 * record store cache and rewritten in full after each change, and provides a two-field editor
 * screen for one slot's name and URL. Editing goes from showEditor through key or pointer events
 * to a platform TextBox, whose commands come back to commandAction, and saving passes through
 * onValueChanged to setShortcut. Moving shortcuts keeps a copy of the list and of eight snapshot
 * records taken before the first move. commitBackup puts that copy back, while resetBackup drops
 * it and saves the moved order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class SpeedDialScreen extends BaseForm implements CommandListener {
	/**
	 * Null until ensureLoaded runs; the defaults supply eight entries, and several methods address
	 * positions 0 to 7 directly.
	 */
	private static Vector shortcuts;
	/**
	 * Copy of every entry taken on the first move of a session; null outside one.
	 */
	private static Vector shortcutsBackup;	
	/**
	 * The eight snapshot records as read before the first move, written back by commitBackup.
	 */
	private static byte[][] snapshots;

	/**
	 * Entries 0 to 6 feed the seven preset shortcuts, and refreshSnapshot skips any URL equal to
	 * one of them.
	 */
	private static final String[] defaultUrls = new String[] {
			"http://info.3g.qq.com/g/s?aid=index&g_ut=2",
			"http://z.qq.com/",
			"http://ti.3g.qq.com/g/s?aid=i&g_ut=2",
			TrafficHelper.getServerUrl(),
			TrafficHelper.buildUrl( 0 ),
			TrafficHelper.getToken(),
			TrafficHelper.getUserName() };
	
	/**
	 * Despite its name, showEditor places this over the lower (URL) box that paintContent draws,
	 * so a tap here opens the URL editor.
	 */
	private Rect2 nameArea = new Rect2();

	/**
	 * Despite its name, showEditor places this over the upper (name) box, so a tap here opens the
	 * name editor.
	 */
	private Rect2 urlArea = new Rect2();
	
	/**
	 * Position in shortcuts of the entry being edited.
	 */
	private int selectedIndex;	
	private String nameText = "";
	private String urlText = "";
	
	/**
	 * 0 selects the name field and 1 the URL field; commandAction writes the OK result into
	 * whichever field this names at that moment.
	 */
	private int focusedField = 0;
	
	/**
	 * The TextBox most recently opened by showTextBox, read back when its OK command arrives.
	 */
	private TextBox editBox = null;

	/**
	 * The three commands are added to every TextBox; commandAction tells them apart by identity.
	 */
	private Command okCommand = new Command( "\u041e\u043a", 4, 0 );
	private Command pasteCommand = new Command( "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c", 4, 2 );
	private Command backCommand = new Command( "\u041d\u0430\u0437\u0430\u0434", 2, 0 );
	
	private static final int errorId = ScrollTextPanel.nextId();

	/**
	 * 0 gives soft keys with ids 168 and 169, 1 gives only id 170 while the error popup is up;
	 * onValueChanged toggles it.
	 */
	private int menuMode = 0;
	public static PageModel mainDisplay;
	public static DomNode homePanel;
	
	/**
	 * Static, so the hint appears at most three times for the whole run.
	 */
	private static int hintCount = 0;

	public SpeedDialScreen() {
		menuMode = 0;
	}
	
	/**
	 * Loads the list only once, and always returns true.
	 */
	public static boolean ensureLoaded() {
		if( shortcuts == null ) {
			// A zero stored under key 524303 of getDb3() turns on the icon-path migration below.
			boolean convertToBuiltinIcons = ( 0 == RecordStoreCache2.getDb3().getInt( 524303 ) );
			shortcuts = new Vector();
			Vector v = RecordStoreCache2.getInstance().loadRecordList( (byte) 7 );
			if( v.size() > 0 ) {
				// A failure on any record ends the loop: entries already read are kept and the
				// migration is not saved.
				try {
					boolean changed = false;
					for( int i = 0 ; i < v.size() ; ++i ) {
						byte[] data = (byte[]) v.elementAt( i );
						ByteArrayInputStream bais = new ByteArrayInputStream( data );
						DataInputStream dataStream = new DataInputStream( bais );
						
						// Record layout is url, name and icon path as UTF strings, then hits,
						// lastUsed and index as ints, in the order saveShortcuts writes them.
						ShortcutItem item = new ShortcutItem( dataStream.readUTF(),
								dataStream.readUTF(), dataStream.readUTF(),
									dataStream.readInt(), dataStream.readInt(), dataStream.readInt() );
						
						// map old icon files to the built-in shortcut icons
						if( convertToBuiltinIcons ) {
							if( item.iconPath.equalsIgnoreCase( "file://default.png" ) ) {
								item.iconPath = "file://shortcut/" + 6;
								changed = true;
							}
							else if( item.iconPath.equalsIgnoreCase( "file://3gqq.png" ) ) {
								item.iconPath = "file://shortcut/" + 0;
								changed = true;
							}
							else if( item.iconPath.equalsIgnoreCase( "file://qzone.png" ) ) {
								item.iconPath = "file://shortcut/" + 1;
								changed = true;
							} 
							else if( item.iconPath.equalsIgnoreCase( "file://microblog.png" ) ) {
								item.iconPath = "file://shortcut/" + 2;
								changed = true;
							} 
							else if( item.iconPath.equalsIgnoreCase( "file://usercenter.png" ) ) {
								item.iconPath = "file://shortcut/" + 3;
								changed = true;
							} 
							else if( item.iconPath.equalsIgnoreCase( "file://nd.png" ) ) {
								item.iconPath = "file://shortcut/" + 4;
								changed = true;
							} 
							else if( item.iconPath.equalsIgnoreCase( "file://novel.png" ) ) {
								item.iconPath = "file://shortcut/" + 5;
								changed = true;
							}
						}
						
						shortcuts.addElement( item );
						
						dataStream.close();
						bais.close();
					}
					
					// Saved once after the loop, so the next load finds no old paths left to
					// convert.
					if( changed ) {
						saveShortcuts();
					}
				}
				catch( Exception ex ) {
				}
			}
			
			// An empty store, or one whose first record failed, gets the default eight entries,
			// saved at once.
			if( shortcuts.size() == 0 ) {
				addDefaultShortcuts( shortcuts );
				saveShortcuts();
			}
		}
		return true;
	}
	
	/**
	 * Serializes each entry in the field order ensureLoaded reads and replaces record list 7 as a
	 * whole; errors are only printed.
	 */
	private static void saveShortcuts() {
		int count = shortcuts.size();
		try {
			Vector v = new Vector();
			for( int i = 0 ; i < count ; ++i ) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dataStream = new DataOutputStream( baos );
				ShortcutItem item = (ShortcutItem) shortcuts.elementAt( i );
				dataStream.writeUTF( item.url );
				dataStream.writeUTF( item.name );
				dataStream.writeUTF( item.iconPath );
				dataStream.writeInt( item.hits );
				dataStream.writeInt( item.lastUsed );
				dataStream.writeInt( item.index );
				baos.flush();
				dataStream.close();
				baos.close();
				v.addElement( baos.toByteArray() );
			}
			RecordStoreCache2.getInstance().saveRecords( (byte) 7, v );
		}
		catch( Exception ex ) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Appends seven presets with index 0 to 6 and blank entries up to index 7, eight in all;
	 * presets use built-in icons 0 to 5 and 7, leaving icon 6 for user entries.
	 */
	private static void addDefaultShortcuts( Vector v ) {

		ShortcutItem tencent = new ShortcutItem( defaultUrls[ 0 ], "\u817e\u8baf", "file://shortcut/" + 0, 0, 0, 0 );
		ShortcutItem qzone = new ShortcutItem( defaultUrls[ 1 ], "\u7a7a\u95f4", "file://shortcut/" + 1, 0, 0, 1 );

		ShortcutItem microblog = new ShortcutItem( defaultUrls[ 2 ], "\u5fae\u535a", "file://shortcut/" + 2, 0, 0, 2 );
		ShortcutItem personal = new ShortcutItem( defaultUrls[ 3 ], "\u4e2a\u4eba", "file://shortcut/" + 3, 0, 0, 3 );
		ShortcutItem netdisk = new ShortcutItem( defaultUrls[ 4 ], "Netdisk", "file://shortcut/" + 4, 0, 0, 4 );
		ShortcutItem novel = new ShortcutItem( defaultUrls[ 5 ], "\u5c0f\u8bf4", "file://shortcut/" + 5, 0, 0, 5 );
		
		ShortcutItem messageBox = new ShortcutItem(
				defaultUrls[ 6 ],
				"Message Box", "file://shortcut/" + 7, 0, 0, 6 );

		v.addElement( tencent );
		v.addElement( qzone );
		v.addElement( microblog );
		v.addElement( personal );
		v.addElement( netdisk );
		v.addElement( novel );
		v.addElement( messageBox );

		// fill the remaining slots up to 8 with empty entries
		for( int i = 7 ; i < 8 ; ++i ) {
			ShortcutItem sc = new ShortcutItem( "", "", "", 0, 0, i );
			v.addElement( sc );
		}
	}
	
	/**
	 * Returns the shared live list, so changes made through it are written by the next
	 * saveShortcuts.
	 */
	public static Vector getShortcuts() {
		ensureLoaded();
		return shortcuts;
	}
	
	/**
	 * Matches on each entry's index field, not its position; an index outside 0 to 7 changes
	 * nothing but still saves and reloads the home page.
	 */
	public static void clearShortcut( int index ) {
		ensureLoaded();
		if( index >= 0 && index < 8 ) {
			for( int i = 0 ; i < shortcuts.size() ; ++i ) {
				ShortcutItem item = (ShortcutItem) shortcuts.elementAt( i );
				if( item.index == index ) {
					item.url = "";
					item.name = "";
					item.iconPath = "";
				}
			}
		}
		saveShortcuts();		
		BrowserController.getNavigator().loadHomePage();
	}
	
	/**
	 * Fills the first of positions 0 to 7 whose url is null or empty, using the generic icon 6;
	 * returns false when all eight are taken.
	 */
	public static boolean addShortcut( String url, String name ) {
		ensureLoaded();
		for( int i = 0 ; i < 8 ; ++i ) {
			ShortcutItem item = (ShortcutItem) shortcuts.elementAt( i );
			if( null == item.url || item.url.equals( "" ) ) {
				item.url = url;
				item.name = name;
				item.iconPath = "file://shortcut/" + 6;
				saveShortcuts();
				BrowserController.getNavigator().loadHomePage();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * An icon is set only when the slot has none, so an existing built-in or snapshot icon
	 * survives an edit of name or URL.
	 */
	private static boolean setShortcut( String url, String name, String iconPath, int index ) {
		if( index >= 0 && index <= 7 ) {
			ShortcutItem item = (ShortcutItem) shortcuts.elementAt( index );
			item.url = url;
			item.name = name;
			if( item.iconPath == null || item.iconPath.equals( "" ) )
				item.iconPath = "file://shortcut/" + 6;

			saveShortcuts();
			BrowserController.getNavigator().loadHomePage();
			return true;
		}
		return false;
	}
	
	/**
	 * Copies slot index into the edit strings, places the tap rectangles and shows this screen;
	 * shortcuts must already be loaded.
	 */
	public final void showEditor( int index ) {
		selectedIndex = index;
		ShortcutItem item = (ShortcutItem) shortcuts.elementAt( selectedIndex );
		nameText = item.name;
		urlText = item.url;
		
		int lineh = TextRenderer.fontBold.getHeight() + 2;
		
		int off = WidgetRenderer.tabHeight;
		
		// Example: with tabHeight 20 and lineh 14, this rectangle gets y = 38, where paintContent
		// draws the name box (20 + 14 + 4).
		urlArea.set( 6, off += lineh + 4, bounds.width - 8 - 10, lineh );
		
		nameArea.set( urlArea );
		// Two lines plus 12 pixels lower, which in the example gives y = 78, where paintContent
		// draws the URL box (38 + 14 + 8 + 14 + 4).
		nameArea.y += lineh + lineh + 12;
		
		display.showScreen( this, true );
	}
	
	
	public final void paintContent( Graphics g ) {
		
		g.setColor( ColorPalette.palette[ 0 ] );
		g.fillRect( 0, 0, bounds.width, bounds.height );

		String title = "Edit Speed Dial";
		WidgetRenderer.drawTitleBar(
				"Edit Speed Dial", 0, 0, bounds.width,
				WidgetRenderer.alignCenter, g );
		
		g.setColor( ColorPalette.palette[ 0 ] );
		g.fillRect( 0, 0, bounds.width, bounds.height );

		WidgetRenderer.drawTitleBar(
				title, 0, 0, bounds.width,
				WidgetRenderer.alignCenter, g );
		
		g.setFont( TextRenderer.fontPlain );
		// Each field is a label, a gap of lineh + 4, then the box, followed by lineh + 8 before
		// the next label.
		int off = WidgetRenderer.tabHeight;
		int lineh = TextRenderer.fontBold.getHeight() + 2;
		
		// name
		g.setColor( ColorPalette.palette[ 1 ] );
		String label = "Speed Dial Name";
		TextRenderer.drawText( label, 6, off, Graphics.TOP | Graphics.LEFT, g );
		off += lineh + 4;
		
		// name text box
		WidgetRenderer.drawTextField( nameText, TextRenderer.fontPlain, 6, off, bounds.width - 8 - 10, lineh, nameText.length(), false, false, true, false, null, g );
		if( focusedField == 0 ) {
			WidgetRenderer.drawFrame( 6, off, bounds.width - 8 - 10, lineh, g );
		}
		off += lineh + 8;
		
		// url
		g.setColor( ColorPalette.palette[ 1 ] );
		label = "Speed Dial URL";

		TextRenderer.drawText( label, 6, off, Graphics.TOP | Graphics.LEFT, g );
		off += lineh + 4;


		// url text box
		WidgetRenderer.drawTextField( urlText, TextRenderer.fontPlain, 6, off, bounds.width - 8 - 10, lineh, urlText.length(), false, false, true, false, null, g );
		if( focusedField == 1 ) {
			WidgetRenderer.drawFrame( 6, off, bounds.width - 8 - 10, lineh, g );
		}
		off += lineh + 8;


		// wrap the hint text into lines; each entry is a line's start index
		Vector paragraph = new Vector();

		// Greedy wrap by character: w starts at the 6-pixel margin, and when the next character
		// would pass the box width (width minus 18) its index starts a new line and w restarts at
		// the margin.
		char[] hint = "To add speed dials, Press 5 when the cursor is on the page title; or enter Menu in Bookmark or History Management page. ".toCharArray();
		int w = 6;
		paragraph.addElement( new Integer( 0 ) );
		for( int i = 0 ; i < hint.length ; ++i ) {
			int cw = CharMetrics.charWidth2( TextRenderer.fontPlain, hint[ i ] );

            if( ( w + cw ) <= bounds.width - 8 - 10 ) {
				w += cw;
			} else {
				w = 6;
				paragraph.addElement( new Integer( i ) );
			}
		}

		g.setColor( 0x737373 );
		g.setFont( TextRenderer.fontPlain );

		// Each line runs from its start index to one before the next start, and the last to the
		// end of the hint; for example, starts {0, 40} in a 120-character hint give characters 0
		// to 39 and 40 to 119.
		for( int i = 0 ; i < paragraph.size() ; ++i ) {
			int s = ( (Integer) paragraph.elementAt( i ) ).intValue();
			int e = 0;
			if( i + 1 < paragraph.size() ) {
				e = ( (Integer)paragraph.elementAt( i + 1 ) ).intValue() - 1;
			} else {
				e = hint.length - 1;
			}
			g.drawString( String.valueOf( hint, s, e - s + 1 ), 6, off, Graphics.TOP | Graphics.LEFT );
			off += TextRenderer.fontPlain.getHeight();
		}

	}
	
	protected final void prepareMenu() {}
	
	/**
	 * Mode 0 offers items 168 and 169, and mode 1 offers only 170 while the validation popup is
	 * showing.
	 */
	protected final void updateLayout() {
		if( menuMode == 0 ) {
			leftCommand = new MenuItem( "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c", 168, this, 0 );
			rightCommand = new MenuItem( "\u041d\u0430\u0437\u0430\u0434", 169, this, 0 );
		} else if( menuMode == 1 ) {
			leftCommand = null;
			rightCommand = new MenuItem( "\u041d\u0430\u0437\u0430\u0434", 170, this, 0 );
		}
	}
	
	/**
	 * With two fields, UP and DOWN both just toggle focus; FIRE opens the editor for the focused
	 * field, and every key is reported as handled.
	 */
	protected final boolean onKeyPress( Event e ) {
		switch( e.lParam ) {
		case Canvas.UP:
			focusedField = ( focusedField + 1 ) % 2;
			onStart();
			break;
		
		case Canvas.DOWN:
			focusedField = ( focusedField + 1 ) % 2;			
			onStart();			
			break;
		
		case Canvas.FIRE:
			if( focusedField == 0 ) {
				openNameEditor();
			} else if( focusedField == 1 ) {
				openUrlEditor();
			}
			break;
		}
		return true;
	}
	
	protected final boolean onKeyRelease( Event e ) {
		// Type 260 events carry a point in wParam and lParam; the focus set here matches the box
		// drawn under that rectangle.
		if( 260 == e.getType() ) {
			if( nameArea.contains( e.wParam, e.lParam ) ) {
				focusedField = 1;
				openUrlEditor();
			} else if( urlArea.contains( e.wParam, e.lParam ) ) {			
				focusedField = 0;			
				openNameEditor();
			}
		}
		return true;
	}


	private void openUrlEditor() {
		// The prefix is stored into urlText itself, so backing out of the box still leaves it
		// there and it passes the empty check on save.
		if( null == urlText || urlText.equals( "" ) ) {
			urlText = "http://";
		}
		showTextBox( "Speed Dial URL", urlText, 256, 0 );
	}

	private void openNameEditor() {
		showTextBox( "Speed Dial Name", nameText, 256, 0 );
	}


	/**
	 * OK stores the trimmed text into the field named by focusedField and returns to this screen;
	 * Back returns without storing; Paste opens clipboard history aimed at the open box.
	 */
	public final void commandAction( Command c, Displayable d ) {
		if( c.equals( okCommand ) ) {
			if( focusedField == 0 ) {
				nameText = editBox.getString();
				if( nameText != null ) nameText = nameText.trim();
			} else if( focusedField == 1 ) {
				urlText = editBox.getString();
				if( urlText != null ) urlText = urlText.trim();
			}
			display.showScreen( this, false );
		} else if( c.equals( backCommand ) ) {
			display.showScreen( this, false );
		} else if( c.equals( pasteCommand ) ) {
			ClipboardManager.getInstance( 1 ).showHistoryWithReturn( editBox, editBox );
		}
	}
	
	/**
	 * A new TextBox is built on each call, and Paste is offered only while the clipboard has
	 * items; this object receives its commands.
	 */
	private void showTextBox( String title, String init, int maxSize, int constraint ) {
		editBox = new TextBox( title, init, 256, 0 );
		editBox.addCommand( okCommand );
		if( ClipboardManager.getInstance( 1 ).hasItems() ) {
			editBox.addCommand( pasteCommand );
		}
		editBox.addCommand( backCommand );
		editBox.setCommandListener( this );
		display.showDisplayableStacked( editBox, false );
	}
	
	public final void onValueChanged( int id, int tag ) {
		super.onValueChanged( id, tag );
		switch( id ) {
		// Name is checked before URL; a failure flips menuMode so that only the popup-dismiss item
		// remains, and success writes the slot and restores the previous screen.
		case 168:
			if( ( null == nameText ) || nameText.equals( "" ) ) {
				menuMode = ( menuMode + 1 ) % 2;
				super.popup.show( "Speed Dial Name can not be left empty. ", 2, errorId, true );
				break;
			}
			if( ( null == urlText ) || urlText.equals( "" ) ) {
				menuMode = ( menuMode + 1 ) % 2;
				super.popup.show( "Speed Dial URL can not be left empty. ", 2, errorId, true );
				break;
			}
			setShortcut( urlText, nameText, null, selectedIndex );
			display.restoreScreen();
			break;
		case 169:
			display.restoreScreen();
			break;
		// Dismissing the popup flips menuMode back, restoring the save and back items.
		case 170:
			super.popup.reset();
			menuMode = ( menuMode + 1 ) % 2;
			break;
		}
	}
	
	/**
	 * Keeps the moved order: the pre-move copy is dropped and the current list is saved.
	 */
	public static void resetBackup() {
		shortcutsBackup = null;
		saveShortcuts();
	}
	
	/**
	 * Replaces the live list with the copy taken before the first move and rewrites the eight
	 * snapshot records read then, undoing the moves; it relies on moveShortcut having taken that
	 * copy.
	 */
	public static void commitBackup() {
		shortcuts = shortcutsBackup;
		shortcutsBackup = null;
		if( null != snapshots ) {
			RecordStore2 rc = new RecordStore2();
			if( rc.open( "mttsnapshot", true ) ) {
				for( int i = 0 ; i < 8 ; ++i ) {
					byte[] data = snapshots[ i ];
					rc.writeBytes( i + 2097153, data, true );
				}
			}
			snapshots = null;
		}
		BrowserController.getNavigator().loadHomePage();
	}
	
	/**
	 * Swaps url, name and icon between position index and its neighbour on a wrapping grid of 4
	 * columns by 2 rows, and returns the neighbour's position; index fields stay with their
	 * positions.
	 */
	public static int moveShortcut( int index, int dir ) {
		if( shortcutsBackup == null ) {
			shortcutsBackup = new Vector( shortcuts.size() );
			for( int i = 0 ; i < shortcuts.size() ; ++i ) {
				ShortcutItem item = (ShortcutItem) shortcuts.elementAt( i );
				ShortcutItem copy = new ShortcutItem(
						item.url,
						item.name,
						item.iconPath, item.hits, item.lastUsed, item.index );
				shortcutsBackup.addElement( copy );
			}
		}
		
		if( null == snapshots ) {
			// create it the first time
			snapshots = new byte[ 8 ][];
			RecordStore2 rc = new RecordStore2();
			if( rc.open( "mttsnapshot", true ) ) {
				for( int i = 0 ; i < 8 ; ++i ) {
					snapshots[ i ] = rc.getData( i + 2097153 );
				}
			}
		}
		int toIndex = 0;
		// Example: index 5 gives 1 for UP ((5 + 4) % 8) and for DOWN (9 % 8), 4 for LEFT and 6 for
		// RIGHT; any other dir leaves toIndex at 0.
		switch( dir ) {
			case Canvas.UP:
				toIndex = ( index + 8 - 4 ) % 8;
				break;
			case Canvas.DOWN:
				toIndex = ( index + 4 ) % 8;
				break;
			case Canvas.LEFT:
				toIndex = ( index + 8 - 1 ) % 8;
				break;
			case Canvas.RIGHT:
				toIndex = ( index + 1 ) % 8;
				break;
		}

		// swap them
		ShortcutItem fromItem = (ShortcutItem) shortcuts.elementAt( index );
		ShortcutItem toItem = (ShortcutItem) shortcuts.elementAt( toIndex );
		String tmp;
		tmp = fromItem.url;
		fromItem.url = toItem.url;
		toItem.url = tmp;
		tmp = fromItem.name;
		fromItem.name = toItem.name;
		toItem.name = tmp;
		tmp = fromItem.iconPath;
		fromItem.iconPath = toItem.iconPath;
		toItem.iconPath = tmp;
		
		// swap the snapshots
		fromItem = (ShortcutItem) shortcuts.elementAt( index );
		toItem = (ShortcutItem) shortcuts.elementAt( toIndex );
		byte[] fromSnapshot = null;
		byte[] toSnapshot = null;
		
		RecordStore2 rc = new RecordStore2();
		int fromSlot = -1;
		int toSlot = -1;
		// A snapshot icon names its record slot by its last character; the data is read from that
		// slot and the path is renamed to the item's own index, so that the data can be stored
		// there below.
		if( fromItem.iconPath != null && fromItem.iconPath.startsWith( "file://rms" ) ) {
			// get index
			fromSlot = Integer.parseInt( fromItem.iconPath.substring( fromItem.iconPath.length() - 1 ) );
			
			// get the data
			if( rc.open( "mttsnapshot", true ) ) {
				fromSnapshot = rc.getData( fromSlot + 2097153 );
			}
			fromItem.iconPath = "file://rms" + "/mttsnapshot/" + fromItem.index;
		}
		if( toItem.iconPath != null && toItem.iconPath.startsWith( "file://rms" ) ) {
			// get index
			toSlot = Integer.parseInt( toItem.iconPath.substring( toItem.iconPath.length() - 1 ) );
			
			// get the data
			if( rc.open( "mttsnapshot", true ) ) {
				toSnapshot = rc.getData( toSlot + 2097153 );
			}
			toItem.iconPath = "file://rms" + "/mttsnapshot/" + toItem.index;
		}

		// write them
		if( null != fromSnapshot ) {
			rc.writeBytes( 2097153 + fromItem.index, fromSnapshot, true );
		}
		if( null != toSnapshot ) {
			rc.writeBytes( 2097153 + toItem.index, toSnapshot, true );
		}
		
		return toIndex;
	}
	
	/**
	 * Returns the stored record for that slot, or null when the store cannot be opened.
	 */
	public static byte[] loadSnapshot( int index ) {
		RecordStore2 rc = new RecordStore2();
		if( rc.open( "mttsnapshot", true ) ) {
			return rc.getData( index + 2097153 );
		}
		return null;
	}
	
	/**
	 * URLs equal to a default are skipped; otherwise every entry whose url matches, ignoring case,
	 * gets the engine's serialized state as its snapshot record, and a non-empty icon is pointed
	 * at it.
	 */
	public static void refreshSnapshot( String url ) {
		int foundInPreFav = -1;
		if( url == null || url.equalsIgnoreCase( "" ) == true ) {
			foundInPreFav = -1;
		} else {
			for( int i = 0 ; i < defaultUrls.length ; i++ ) {
				if( url.equalsIgnoreCase( defaultUrls[ i ] ) ) {
					foundInPreFav = i;
					break;
				}
				
			}
		}
		if( foundInPreFav >= 0 && foundInPreFav < 8 ) {
			return;
		}
		
		for( int snapshotFoundIndex = 0 ; snapshotFoundIndex < shortcuts.size() ; ++snapshotFoundIndex ) {
			ShortcutItem found = (ShortcutItem) shortcuts.elementAt( snapshotFoundIndex );
			if( found.url.equalsIgnoreCase( url ) ) {
				// update it
				byte[] byteImage = Engine.getInstance().serializeState();
				RecordStore2 rc = new RecordStore2();
				if( rc.open( "mttsnapshot", true ) && byteImage != null ) {
					rc.writeBytes( snapshotFoundIndex + 2097153, byteImage, true );
				}
				
				// update the item
				ShortcutItem item = (ShortcutItem) shortcuts.elementAt( snapshotFoundIndex );
				// make sure this icon points to snapshot
				if( item.iconPath != null && !item.iconPath.equals( "" ) ) {
					item.iconPath = "file://rms" + "/mttsnapshot/" + snapshotFoundIndex;
					saveShortcuts();
				}
			}
		}
	}
	
	/**
	 * Picks one of two messages by the Settings flag and shows it for 3000 ms.
	 */
	public static void showHint() {
		if( hintCount < 3 ) {
			boolean enabled = Settings.getInstance().getEnabled();
			if( enabled ) {
				MainCanvas.getInstance().showMessageAt( "\u041d\u0430\u0436\u043c\u0438 5 \u0434\u043b\u044f \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u044f", 3000L, -1, -1, true );
			} else {
				MainCanvas.getInstance().showMessageAt( "\u041d\u0430\u0436\u043c\u0438 1 \u0434\u043b\u044f \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u044f", 3000L, -1, -1, true );
			}
			
			++hintCount;
		}
	}
}
