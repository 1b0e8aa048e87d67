/*
 * Shows the screen where the user decides what to do with a pending download: save it, install or
 * open it, or retry after a network error. setFileInfo builds two HTML strings from a
 * DownloadTask, a choice page and a form page, and publishes them in static fields for other code
 * to read. updateLayout sets the soft keys to command ids, and onValueChanged carries them out.
 * For a save, the file name is validated and FileUtil.prepareWrite is called before the task goes
 * to midlet.handleTask. Text input goes through a native LCDUI TextBox whose result commandAction
 * writes back into the task, and onTick and buildUploadParams hand one task over through the
 * static pendingFile.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class DownloadPage extends BaseScreen implements ValueListener, CommandListener {

	private MarkupPage host = null;

	private DownloadTask fileInfo = null;

	/**
	 * Set only by onTick and cleared by buildUploadParams once that method reads it, so each
	 * stored task yields at most one parameter body.
	 */
	public static DownloadTask pendingFile = null;

	private static Command backCommand = new Command("Назад", Command.BACK, 2);

	private static Command okCommand = new Command("Ок", Command.OK, 1);

	private static Command pasteCommand = new Command("Вставить",
			Command.SCREEN, 3);
	
	private Font font = TextRenderer.fontPlain;

	/**
	 * Set true by showTip and showNetworkError and false again on retry or close; isLoading
	 * reports it.
	 */
	private boolean loading  = false;

	/**
	 * Both HTML strings are static and overwritten by each setFileInfo call; a null task rebuilds
	 * only pageHtml, so formHtml keeps whatever an earlier task left.
	 */
	public static String pageHtml = "";

	public static String formHtml = "";
	
    /**
     * Command ids passed to onValueChanged through the MenuItem soft keys built in updateLayout,
     * or called directly.
     */
    public static final int COMMAND_OK = 120;

    public static final int COMMAND_EXIT = 119;

    public static final int COMMAND_RETRY = 150;

    public static final int COMMAND_BACK = 97;

    public static final int COMMAND_VISIT = 115;

    public static final int COMMAND_HELP = 143;

    public static final int COMMAND_CHANGE_DIR = 146;
    
	public DownloadPage(MarkupPage host) {
		this.host = host;
		bounds = new Rect2(display.getViewport());
		popup = new ScrollTextPanel();
	}

	/**
	 * While the popup is open only a left OK key exists; id 147 and COMMAND_OK both just reset the
	 * popup in onValueChanged. Without a task (error page) OK retries; otherwise OK saves and the
	 * right key is Back or Close, depending on controller.isAllowed().
	 */
	protected final void updateLayout() {
		if (popup.isActive()) {
			if (popup.getSelectedIndex() == BrowserController.CONNECT_KEY) {
				leftCommand = new MenuItem("Ок", 147, this, 0);
				rightCommand = null;
			}
			else{
				leftCommand = new MenuItem("Ок", COMMAND_OK, this, 0);
				rightCommand = null;
			}
			return;
		}
		if (fileInfo == null) {
			rightCommand = null;
			leftCommand = new MenuItem("Ок", COMMAND_RETRY, this, 0);
		} else {
			leftCommand = new MenuItem("Ок", COMMAND_VISIT, this, 0);
			if(controller.isAllowed()){
				rightCommand = new MenuItem("Назад", COMMAND_BACK, this, 0);
			}else{
				rightCommand = new MenuItem("Закрыть", COMMAND_EXIT, this, 0);
			}
		}
	}

	public final void createController() {
		// The controller gets the screen width and the height left after the title bar and footer.
		controller = Engine.addObject(this, bounds.width,bounds.height
								- ScreenStack.titleHeight - WidgetRenderer.footerHeight, 0);
		controller.init();
	}

	public final void onValueChanged(int id, int state) {
		// Ids 19 to 26 go straight to the controller; onKeyPress produces 23 to 26 from menu
		// entries.
		switch (id) {
		case 19:
			controller.resetState();
			break;
		case 20:
			controller.clear();
			break;
		case 21:
			controller.previous();
			break;
		case 22:
			controller.next();
			break;
		case 23:
			controller.refresh();
			break;
		case 24:
			controller.select();
			break;
		case 25:
			controller.cancel();
			break;
		case 26:
			controller.confirm();
			break;
		case COMMAND_BACK:
			controller.goBack();
			break;
		case COMMAND_VISIT:
			if(controller.isAllowed()){
				// The name is checked before any file work; a null or blank name gets its own
				// message instead of the character list.
				boolean isValid = FileUtil.isValidFileName(fileInfo.fileName);
				if(!isValid){
					String m = "Советы: \n"
						+ "В имени файла не должны быть следующие символы:<>\\/:*?|\"";
					if(fileInfo.fileName==null || fileInfo.fileName.trim().equals("")){
						m="Советы: \n"
							+ "Имя файла не может быть пустым. ";
					}
					popup.show(m, 1,
							BrowserController.CONNECT_KEY, true);
					return;
				}
				// Codes 5, 3, 6 and 4 show a message and abort; 2 makes the name unique through
				// setFileName and carries on, and any other code carries on unchanged. For
				// example, ret 2 with "a.mp3" gives a fresh name from FileUtil.uniqueFileName
				// before the task is handed over.
				int ret = FileUtil.prepareWrite(fileInfo.fileName, fileInfo.baseDir, fileInfo.total);
				if (ret == 5) {
					popup.show("Ваш телефон не поддерживает загрузку. Выберите Установить или Открыть. ",
							2,
							BrowserController.CONNECT_KEY, true);
					return;
				}else if (ret == 3) {
					popup.show("Карта памяти полностью заполнена. Удалите файлы. ",
							2,
							BrowserController.CONNECT_KEY, true);
					return;
				}else if (ret == 2) {
					setFileName(fileInfo.fileName);
				} else if (ret == 6) {
					popup.show("Операция не удалась: пожалуйста проверьте настройки разрешения.",
							2,
							BrowserController.CONNECT_KEY, true);
					return;
				} else if (ret == 4) {
					popup.show("Не удалось создать файл. Пожалуйста проверьте имя файла и папку для сохранения.",
							2,
							BrowserController.CONNECT_KEY, true);
					return;
				}
				// The screen is closed first, then the target folder is opened and the task handed
				// to the midlet.
				onHide3();
				Folder.openFolder(fileInfo.baseDir);
				midlet.handleTask(fileInfo);
			}else{
				// simulate a right soft key press
				Event evt = new Event(257);
				// Builds an event of type 257 with lParam 8, the value onKeyPress treats as the
				// right soft key.
				evt.wParam = 8;
				evt.lParam = 8;
				handleKey(evt);
			}
			break;
		case COMMAND_RETRY:
			loading  = false;
			display.restoreScreen();
			host.popup.reset();
			onStart();
			break;
		case COMMAND_EXIT:
			onHide3();
			break;
		case COMMAND_OK:	
		case 130:
		case 132:
		case 147:
			popup.reset();
			break;
		case COMMAND_HELP:
			// After resetting the popup this case shares the invalid-directory message with
			// COMMAND_CHANGE_DIR.
			popup.reset();
			// fall through
		case COMMAND_CHANGE_DIR:
			popup.show("Недопустимые каталог. Пожалуйста выберите снова. ",
					1,
					BrowserController.CONNECT_KEY, true);
			break;
		}
	}
	public final void onHide3() {
		// The finally block clears the current download, starts the next one and repaints even if
		// restoring the screen throws.
		try {
			loading  = false;
			display.restoreScreen();
			host.popup.reset();
			
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			midlet.currentDownload = null;
			midlet.startNextDownload();
			onStart();
		}
	}

	public final void onLink(String title, String url, boolean password,
			String hint, int max) {
		// A max of zero or less falls back to 256 characters.
		if (max <= 0) {
			max = 256;
		}
		int m = TextField.ANY;
		if (hint != null && hint.toLowerCase().indexOf('n') != -1) {
			// Numeric
			m |= TextField.NUMERIC;
		}
		if (password) {
			// Password
			m |= TextField.PASSWORD;
		}
		if (title == null) {
			title = "";
		}
		if (url == null) {
			url = "";
		}
		// MIDP's TextBox throws IllegalArgumentException when the initial text is longer than
		// maxSize, so the text is cut to max first.
		if (url.length() > max) {
			url = url.substring(0, max);
		}
		// The mode starts at TextField.ANY and gains the NUMERIC flag when the hint contains 'n'
		// and the PASSWORD flag for passwords.
		TextBox zbox = new TextBox(title, url, max, m );
		zbox.addCommand(okCommand);
		zbox.addCommand(backCommand);
		zbox.setCommandListener(this);
		display.showDisplayableStacked(zbox, true);
	}

	public final boolean isBusy() {
		return false;
	}

	public final boolean isLoading() {
		return loading;
	}
	public final void showTip() {
		loading  = true;
		createController();
		controller.openDialog("download://tip", false, null);
	}
	public final void showNetworkError() {
		loading  = true;
		createController();
		controller.openDialog("tencent://networkerror", false, null);
	}
	/**
	 * Back only closes the TextBox. OK stores the text in the controller and then, by the current
	 * element's type, treats it as a file name (type 4) or a directory (type 9).
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c.equals(backCommand)) {
			display.restoreScreen();
		} else if (c.equals(okCommand)) {
			String val = ((TextBox) d).getString();
			controller.setInputText(val);
			PageElement node = controller.getCurrentScreen();
			if (node.type == 4) {
				if (val.trim().equals("")) {
					fileInfo.fileName = "";
				} else {
					String[] ss = FileUtil.splitExtension(val);
					String name = ss[0];
					String ext = ss[1];
					// The separator is dropped when there is no extension, so "readme" stays
					// "readme". A jar or jad name on platform 1 uses "_", so "game.jar" becomes
					// "game_jar".
					String sep = ".";
					if(ext.equals("")){
						sep = "";
					}
					if("jar".equals(ext)||"jad".equals(ext)){
						if (DeviceInfo.getPlatformId() == 1) {
							sep = "_";
						}
					}
					fileInfo.fileName = new StringBuffer().append(name)
							.append(sep).append(ext).toString();
				}
			} else if (node.type == 9) {
				// A directory that does not exist still gets stored after the invalid-directory
				// popup is shown.
				if (!FileUtil.fileExists("", val)) {
					onValueChanged(COMMAND_CHANGE_DIR, -1);
				}
				fileInfo.baseDir = val;
			}
			display.restoreScreen();
		} else {
			if (c.equals(pasteCommand)) {
				TextBox tb = (TextBox) d;
				ClipboardManager cbr = ClipboardManager
						.getInstance(1);
				cbr.showHistory(tb);
			}
		}
	}

	/**
	 * A null task builds the network error page. Otherwise the task is kept, its name made unique
	 * in baseDir, and both pages are built. The install link carries the escaped URL, and the save
	 * link carries the file name and size as query parameters.
	 */
	public final void setFileInfo(DownloadTask fileInfo) {
		if (fileInfo != null) {
			this.fileInfo = fileInfo;
			String[] ss = FileUtil.splitExtension(this.fileInfo.fileName);
			String ext = ss[1];
			if (ext != null && !"jar".equals(ext)) {
				"jad".equals(ext);
			}
			setFileName(this.fileInfo.fileName);
			String url = fileInfo.url;
			this.fileInfo.url = url;
			boolean dis = this.fileInfo != null && url != null
					&& UrlUtils.getHost(url).endsWith(".transfer.example");
			String open = "Открыть";
			String openTip = "Открыть: загрузить и открыть файл стандартным браузером. <br/>";
			String save = "Сохранить";
			// jar and jad names relabel the open link as a recommended install and change its tip
			// text.
			if (fileInfo.fileName.endsWith(".jar") || fileInfo.fileName.endsWith(".jad")) {
				open = "Установить <span style=\"color:#ff0000\">(Рекомендуется)</span>";
				openTip = "Установить: скачать и установить с помощью стандартного браузера<br/>";
				save = "Сохранить";
			}
			String msg = "<html><head></head><body>Имя файла: "
					+ escapeHtml(fileInfo.fileName) + "<br/>" + "<a href=\"" + "download://install"
					+ "/" + escapeHtml(fileInfo.url) + "\">" + open + "</a><br/>"
					+ "<a href=\"" + "download://save"
					+ "/?filename=" + escapeHtml(fileInfo.fileName) + "&size="+fileInfo.total+"\">" + save + "</a><br/>" + " "
					+ "Советы: <br/>" + openTip + "<a>"
					+ "Сохранить: загрузить и сохранить файл с помощью Mobile Acme Browser"
					+ "</a> <br/>" + " " + "</body></html>";
			pageHtml  = msg;
			formHtml = "<html><head></head><body><form action=\"download://form\">Имя файла: <br/>"
					+ "<input type=\"text\" name=\"filename\" "
					+ " value=\""
					+ escapeHtml(fileInfo.fileName)
					+ "\" /><br/>"
					+ "Директория: <br/>"
					+ "<input name=\"dir\" value=\""
					+ escapeHtml(fileInfo.baseDir)
					+ "\" type=\"file\" /><br/>"
					+ "<input name=\"dir\" type=\"submit\" value=\"Загрузить\" /><br/>"
					+ "</form>"
					+ "<p style=\"color:#ff0000\">"
					+ "Советы: <br/>"
					+ "Измените каталог если нет карты памяти<br/>"
					+ "Длина имени файла может быть ограниченой в некоторых мобильных. <br/>"
					+ "Имя на китайском не поддерживается многими телефонами. <br/>"
					+ "Специальные символы могут не поддерживать телефоны. <br/>"
					+ "Примечание: каталог хранения не может быть в корне. <br/>" + "</p>" + "</body></html>";
		} else {
			pageHtml = "<html><head><meta http-equiv=\"Content-Type\" "
					+ "content=\"text/html; charset=utf-8\" />"
					+ "<title>Ошибка</title>"
					+ "</head>"
					+ "<body>"
					+ "<div style=\"background:#fff4bd\" ><img localsrc=\"/error_qq.png\""
					+ " alt=\"Упс!\" /><br/>"
					+ "<span style=\"color:#d77014;font-size:lager\" >Ошибка сети."
					+ "</span></div>" + "" + "<br/><br/>" + "Ты можешь <br/>"
					+ "<button value=\"Проверить\" type=\"button\""
					+ " mttonclick=\"networktest\"/>  " + "Снова"
					+ "</body></html>";
		}
	}

	/**
	 * Escapes the five HTML-special characters so names and URLs can sit inside attribute values;
	 * a"b becomes a&quot;b, and null becomes the text "null".
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return "null";
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * A blank name is stored as empty; any other name is replaced by FileUtil.uniqueFileName for
	 * the current baseDir. The argument must not be null.
	 */
	private void setFileName(String s) {
		if (!s.trim().equals("")) {
			fileInfo.fileName = FileUtil.uniqueFileName(fileInfo.baseDir, s);
		} else {
			fileInfo.fileName = "";
		}

	}

	public final void onRefresh() {
		responder = null;
	}

	public final void onUrl(String url) {
	}

	public final void onFinish() {
	}

	public final void onTitle(String title) {
		midlet.showCallConfirm(title);
	}

	public final void onShow() {
	}

	public final void confirm(String current, String replacement) {
	}

	public final void onHide2() {
	}

	public final void onState(Component instance) {
		// The component becomes the key responder used by onKeyPress; priority 6 opens the browser
		// for the file name at once.
		responder = instance;
		if (responder.priority == 6) {
			BrowserController.openBrowser(this, fileInfo.fileName);
		}
	}

	public final boolean onPrompt(String message, int duration, String icon) {
		return false;
	}

	public final int readBytes(byte[] buff) {
		return 0;
	}

	public final void onAttribute(String name, String val) {

	}

	/**
	 * After the superclass handles the result, the chosen value becomes the new baseDir and the
	 * name is made unique again for that directory.
	 */
	public final void onResult(String verb, String format, int index) {
		super.onResult(verb, format, index);
		fileInfo.baseDir = FileUtil.buildUrl("", format);
		setFileName(fileInfo.fileName);
	}

	public final void onWarning(String title) {
	}

	public final void onClear() {
	}

	/**
	 * A form submit acts exactly like the OK save command.
	 */
	public final void onSubmit(String method, String url, String type,
			Hashtable vars) {
		onValueChanged(COMMAND_VISIT, -1);
	}

	public final void onCancel() {
	}

	public final void onPageVisited(String domain, String value) {
	}

	public final void onItems(int index, Vector items) {
	}

	public final void onTick() {
		// The task is parked in pendingFile before the screen is closed, so buildUploadParams can
		// still read it after currentDownload is cleared.
		pendingFile = fileInfo;
		onHide3();
		String ua = TrafficHelper
				.buildUrl(1);
		midlet.loadUrl(1, null, ua);
	}

	/**
	 * Builds a form-encoded body from the pending task, for example
	 * "qfileurl=...&qfilename=...&qfilesize=1024&qother=". The last field holds the encoded Cookie
	 * header for the file URL, or stays empty. Returns null when nothing is pending. The bytes use
	 * the platform default encoding.
	 */
	public static byte[] buildUploadParams() {
		if (pendingFile == null) {
			return null;
		}
		StringBuffer s = new StringBuffer();
		s.append("qfileurl=").append(UrlUtils.encodeUrl(pendingFile.url, true));
		s.append("&qfilename=").append(UrlUtils.encodeUrl(pendingFile.fileName, true));
		s.append("&qfilesize=").append(pendingFile.total);
		Hashtable h = CookieManager.getInstance().getCookieHeaders(pendingFile.url, false);
		Object cookie = h.get("Cookie");
		if(cookie!=null){
			s.append("&qother="+UrlUtils.encodeUrl(cookie.toString(), true));
		}else{
			s.append("&qother="+"");
		}
		byte[] b = s.toString().getBytes();
		pendingFile = null;
		return b;
	}

	public final void onEvent(int type, String data, String value) {
	}

	public final void onExit() {
	}
	public final void onLoadComplete() {
		
	}
	public final void onScroll() {
		midlet.showSplash();
	}
	public final void paintContent(Graphics g) {
		g.setFont(font);
		g.setColor(Engine.getScene().getBackgroundColor());
		g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		// The title is "add download" when the controller allows it, the network error text when
		// there is no task, and the plain download text otherwise.
		String title = "Загрузка ";
		if(controller.isAllowed()){
			title =  "Добавить загрузку ";
		}
		else if(fileInfo==null){
			title = "Ошибка сети";
		}
		WidgetRenderer.drawTextInRect(title, bounds,
				WidgetRenderer.alignCenter, g);
		// The controller is drawn below the tab row, and the translation is undone afterwards so
		// later drawing keeps the original origin.
		g.translate(0, WidgetRenderer.tabHeight);
		controller.render(g);
		g.translate(0, -WidgetRenderer.tabHeight);
	}
	protected final boolean onKeyPress(Event evt) {
		switch (evt.getType()) {
		// Event types 260 to 262 pass wParam and lParam to the controller, with lParam shifted up
		// by the title height.
		case 260:
			controller.checkRange(evt.wParam, evt.lParam
					- ScreenStack.titleHeight);
			break;
		case 261:
			controller.isInside(evt.wParam, evt.lParam
					- ScreenStack.titleHeight);
			break;
		case 262:
			controller.contains(evt.wParam, evt.lParam
					- ScreenStack.titleHeight);
			break;
		case 257:
		boolean used = false;
		// With no responder, only the right soft key, help and menu keys count as handled; the
		// right key is handled only if controller.isLoaded() says so.
		if (responder == null) {
			// key 5 acts as the right soft key when the setting is off
			if (!Settings.getInstance().getEnabled()
					&& 53 == evt.wParam) {
				evt.lParam = 8;
			}
			if (evt.lParam == 8) {
				used = controller.isLoaded();
			} else if (display.isHelpKey(evt.wParam)) {
				used = true;
			} else if (display.isMenuKey(evt.wParam)) {
				if(controller.isAllowed()){
					controller.goBack();
				}
				used = true;
			}
		} else {
			// Priorities 1 and 5 call update on the right soft key, and 2 calls show; any other
			// key goes to contains. Every responder case marks the key as used.
			switch (responder.priority) {
			case 1:
				if (evt.lParam == 8) {
					responder.update();
				} else {
					responder.contains(evt.wParam, evt.lParam);
				}
				break;
			case 2:
				if (evt.lParam == 8) {
					responder.show();
				} else {
					responder.contains(evt.wParam, evt.lParam);
				}
				break;
			case 5:

				if (evt.lParam == 8) {
					responder.update();
				} else if (display.isHelpKey(evt.wParam)) {
					responder.release();
				} else {
					responder.contains(evt.wParam, evt.lParam);
				}

				break;
			}
			used = true;
		}
		if (!used) {
			// Unhandled keys are looked up as menu entries by wParam and then by lParam, and the
			// entry's lParam picks a command id.
			Event e = MenuController.findEntry(evt.wParam);
			if (e == null) {
				e = MenuController.findEntry(evt.lParam);
			}
			if (e != null) {
			switch (e.lParam) {
			case 5:
				onValueChanged(25, -1);
				break;
			case 6:
				onValueChanged(26, -1);
				break;
			case 7:
				onValueChanged(23, -1);
				break;
			case 8:
				onValueChanged(24, -1);
				break;

			case 10:
				// Re-applies the current colour mode and persists it in the record store before
				// repainting.
				ColorPalette.setMode(ColorPalette.getMode());
				RecordStoreCache2.getDb3().putInt(65538,
						ColorPalette.getMode());
				onStart();
				break;

			}
			}
		}
		}
		// Every event is consumed and the screen is repainted.
		onStart();
		return true;
	}

	/**
	 * Release events forward the same three types with the same title-height shift and do no key
	 * handling.
	 */
	protected final boolean onKeyRelease(Event evt) {
		switch (evt.getType()) {
		case 260:
			controller.checkRange(evt.wParam, evt.lParam
					- ScreenStack.titleHeight);
			break;
		case 261:
			controller.isInside(evt.wParam, evt.lParam
					- ScreenStack.titleHeight);
			break;
		case 262:
			controller.contains(evt.wParam, evt.lParam
					- ScreenStack.titleHeight);
			break;
		}
		onStart();
		return true;
	}

	protected final void prepareMenu() {
	}

	public final boolean confirm2(String message, String icon) {
		return false;
	}

	public final void onPause() {
	}

	public final void onExit2() {
	}

}
