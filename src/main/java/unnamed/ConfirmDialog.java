/*
 * A banner element that shows a wrapped message and lets the user pick one of two choices: the
 * message text (selection 0) or the icon at the right edge (selection 1). The constructor narrows
 * the wrap width to leave room for icons in types 1 and 2, and sizes the bounds to the wrapped
 * text. Pointer-style events (260 press, 261, 262 release) and confirm events (257) go through
 * handleKey, while directional key codes go through handleKeyCode. Both paths end in
 * actions.closeTab, and choice 0 also calls hideBanner. paint draws the background, the icons and
 * the lines, and highlights whichever choice is selected.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ConfirmDialog extends ViewElement {
  private Vector lines;
  public byte type;
  private ScreenStack navigator;
  private ScreenController actions;
  /**
   * Set by event 261 and cleared by event 260. While it is set, a release (event 262) triggers no
   * action.
   */
  private boolean keyHeld;
  /**
   * Current choice: -1 for none, 0 for the message text, 1 for the right-hand icon. Both key
   * handlers read it and paint uses it.
   */
  public byte selection = -1;
  /**
   * Choice recorded on a press (event 260) so that the following release (event 262) can act on
   * it.
   */
  private byte lastSelection = -1;
  
  public ConfirmDialog(byte dialogType, String msg, ScreenStack deviceScreens, ScreenController pageActions) {
    type = dialogType;
    navigator = deviceScreens;
    actions = pageActions;
    // Wrap width is the viewport width less a 2 px margin on each side, less 32 for type 1 (an
    // icon at each end) or 16 for type 2 (one left icon). Example: a 240 px viewport with type 1
    // gives 204 px.
    int boundsWidth = display.getViewport().width - 4;
    
    if (dialogType == 1) boundsWidth -= 32;
    else if (dialogType == 2) boundsWidth -= 16;
    
    lines = GeneralUtils.wrapText(msg, TextRenderer.getFont(), boundsWidth, -1);
    // Adds 4 px of padding to the text height. Example: 3 lines of a 12 px font give 40 px.
    int neededHeight = lines.size() * TextRenderer.getFont().getHeight() + 4;
    
    // Only types 1 and 2 replace the bounds set up by ViewElement. They span the full viewport
    // width, starting at y = footerHeight.
    if (dialogType == 1 || dialogType ==2) {
    	this.bounds = new Rect2(0, WidgetRenderer.footerHeight,
    						display.getViewport().width,
    						neededHeight);
    }
  }
  
  public final boolean handleKey(Event event) {
    boolean handled = false;
    switch (event.getType()) {
      case 257:
        if (selection >= 0) {
          // Confirms on lParam 8, or on wParam 53 while the setting is off. Choice 0 closes the
          // tab and hides the banner; choice 1 calls closeTab(true, true).
          if (event.lParam == 8 || !Settings.getInstance().getEnabled() && event.wParam == 53) {
            if (selection == 0) {
              actions.closeTab(false, false);
              actions.hideBanner();
            }
            else if (selection == 1) {
              actions.closeTab(true, true);
            }
            handled = true;
          }          
        }
        break;
    case 260:
		// wParam and lParam serve as x and y. A press outside the bounds clears both the current
		// and the remembered choice.
		if (!(handled = bounds.contains(event.wParam, event.lParam))) {
			lastSelection = this.selection = -1;
		} else {
			// Right-hand hit zone is any x past width minus 18, for example past 222 on bounds 240
			// wide.
			if (event.wParam > bounds.width - 4 - 14 /* icon width */) {
				lastSelection = this.selection = 1;
				Theme theme = Engine.getScene();
				theme.setEnabled(false);
				display.refreshViewport();
			} else {
				char [] line = (char[])lines.firstElement();
				int lineWidth = TextRenderer.getFont().charsWidth(line, 0, line.length);
				// The text hit zone covers only the first wrapped line, shifted right by the 16 px
				// left icon. A press between the two zones selects nothing but still counts as
				// handled.
				if (event.wParam > 16 && event.wParam < lineWidth + 16) {
					lastSelection = this.selection = 0;
					Theme theme = Engine.getScene();
					theme.setEnabled(false);
					display.refreshViewport();
				}
			}
		}
		keyHeld = false;
    	break;
    case 261:
    	handled = bounds.contains(event.wParam, event.lParam);
    	keyHeld = true;
    	break;
    case 262:
		handled = bounds.contains(event.wParam, event.lParam);
		// Acts only when no event 261 came after the press.
		if (!keyHeld && lastSelection >= 0) {
			if (lastSelection == 1) {
				actions.closeTab(true, true);
			} else if (lastSelection == 0) {
				actions.closeTab(false, false);
				actions.hideBanner();
			}

		}

		break;
    }
    return handled;
  }
  
  public final boolean handleKeyCode(int keyCode) {
    boolean consumed = true;
    
    if (selection >= 0) {
      switch (keyCode) {
        // These codes move two steps by falling through into the one-step case 25. Example: from
        // 1, code 20 gives -1, which switches the navigator to display mode 3 instead of
        // repainting.
        case 20:
        case 22:
        case 23:
          selection--;
        // fall through
        
        case 25:
          selection--;
          if (selection < 0) {
        	navigator.setDisplayMode(3);
        	return consumed;
          }
          display.repaint(bounds.x, bounds.y, bounds.width, bounds.height);
          break;
        
        // Mirror of the case above. From 0, code 26 gives 1 and repaints; code 19 gives 2, which
        // clears the choice and hides the banner.
        case 19:
        case 21:
        case 24:
          selection++;
        // fall through
        
        case 26:
          selection++;
          if (selection > 1) {
            selection = -1;
            actions.hideBanner();
            display.refreshViewport();
          }
          else {
            display.repaint(bounds.x, bounds.y, bounds.width, bounds.height);
          }
          break;
        default:
          consumed = false;        
      }
    }
    else {
      // With no choice active, every key is left to other handlers.
      consumed = false;
    }
    
    return consumed;    
  }
  
  public final void paint(Graphics g) {
    Font font = TextRenderer.getFont();
    
    // Fill entire bounds with a color:
    g.setColor(ColorPalette.palette[5]);
    g.fillRect(0, 0, display.getViewport().width, bounds.height);
    
    int color = ColorPalette.palette[6];

    // Horizontal text offset
    int horzOffset = 2;

    if (type == 1 || type == 2) {
      horzOffset += 16;
      // Centres the 14 px icons vertically in the bounds.
      int yOffset = (bounds.height - 14) / 2;

      Image icons = null;

      try {
        // The icon strip is loaded again on every paint, and a load failure leaves icons null.
        icons = Image.createImage("/safe.png");
      } catch (IOException e) {
      }

      if (type == 1) {
        // Source x 15 and x 30 select 14x14 cells of the strip for the left and right icons; type
        // 2 uses the cell at x 0.
        WidgetRenderer.drawClippedImage(icons, 2, yOffset, 15, 0, 14, 14, 20, g);

        WidgetRenderer.drawClippedImage(icons, bounds.width - 2 - 14, yOffset, 30, 0, 14, 14, 20, g);
        if (selection == 1) {
          WidgetRenderer.fillBox(bounds.width - 2 - 14, yOffset, 14, 14, g);
        }

      } else {
        WidgetRenderer.drawClippedImage(icons, 2, yOffset, 0, 0, 14, 14, 20, g);
      }

      g.setColor(ColorPalette.palette[110]);
      g.drawLine(this.bounds.x, this.bounds.height - 1, this.bounds.x + this.bounds.width, this.bounds.height - 1);

      // The text colour shows whether the message text is the current choice.
      if (selection == 0) {
        color = ColorPalette.palette[9];
      } else {
        color = ColorPalette.palette[111];
      }

    }

    g.setFont(font);

    for (int i = 0; i < lines.size(); i++) {
      // draw lines

      final int yOffset = 2;

      int textY = i * font.getHeight() + yOffset;
      char[] line = (char[])lines.elementAt(i);

      int width = 0;

      // Only type 1 measures each line, so that it can back the selected text with a highlight and
      // underline it 2 px above the line's bottom.
      if (type == 1) {
        width = font.charsWidth(line, 0, line.length);
        if (selection == 0) {

          g.setColor(ColorPalette.palette[73]);

          g.fillRect(horzOffset, textY, width, font.getHeight());
        }

      }

      g.setColor(color);

      g.drawChars(line, 0, line.length, horzOffset, textY, Graphics.LEFT | Graphics.TOP);

      if (type == 1) {
        g.drawLine(horzOffset, textY + font.getHeight() - 2, horzOffset + width, textY + font.getHeight() - 2);
      }

    }
    
  }  
}
