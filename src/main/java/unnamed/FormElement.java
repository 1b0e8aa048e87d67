/*
 * A form that keeps its fields in the order they were added and turns their current state into a
 * submission body. Controls, select groups and stored name/value items are told apart by
 * getTypeCode. encodeForm yields an ampersand-joined, URL-encoded string, while encodeMultipart
 * writes form-data parts into a byte stream and hands any file field to the request separately.
 * restoreDefaults puts the fields back to their initial state, and writeTo/readFrom serialize the
 * URL, content type and method after the base node data.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class FormElement extends DomNode {
  public String url = null;
  public String contentType = null;
  public String method = "GET";
  /**
   * Fields in insertion order; both encoders emit pairs in this order.
   */
  private Vector items = new Vector();

  public final void addItem(DomNode item) {
    this.items.addElement(item);
    // Controls get a back-reference to this form.
    if (item.getTypeCode() == -730) ((Control) item).form = this;
  }

  /**
   * Unchecks every type-6 control whose name matches item's, ignoring case, then checks item, so
   * item ends checked even when it is in the list itself. A null name on item unchecks nothing,
   * since equalsIgnoreCase(null) is false.
   */
  public final void activateOnly(Control item) {
    for (int i = 0, count = this.items.size(); i < count; ++i) {
      DomNode node;
      if ((node = (DomNode) this.items.elementAt(i)).getTypeCode() == -730) {
        Control actionNode = (Control) node;
        switch (actionNode.inputType) {
          case 6:
            if (actionNode.styleName != null && actionNode.styleName.equalsIgnoreCase(item.styleName))
              actionNode.checked = false;
            break;
        }
      }
    }

    item.checked = true;
  }

  private static void writeBytes(ByteArrayOutputStream stream, String text) {
    byte[] data;
    stream.write(data = GeneralUtils.encodeUtf8(text), 0, data.length);
  }

  /**
   * Writes one text part as UTF-8: the boundary line (mimeBoundary already carries its leading
   * dashes), the Content-Disposition header naming the field, an empty line, the value and a
   * closing CRLF.
   */
  private void writePart(ByteArrayOutputStream stream, String name, String value, String mimeBoundary) {
    StringBuffer textBuilder = new StringBuffer();
    textBuilder.append(new StringBuffer().append(mimeBoundary).append("\r\n").toString());
    textBuilder.append("Content-Disposition: form-data; name=\"");
    textBuilder.append(name);
    textBuilder.append("\"\r\n\r\n");
    textBuilder.append(value);
    textBuilder.append("\r\n");
    writeBytes(stream, textBuilder.toString());
  }

  /**
   * Returns 1 once the closing boundary is written. It returns 3 when a file field points at a
   * file whose size is not positive, and then nothing after it is written. The file's bytes never
   * go into stream: only the part header, size and open handle are passed on through
   * request.listener, and each later file field replaces the earlier one.
   */
  public final int encodeMultipart(HttpRequest3 request, ByteArrayOutputStream stream, Control button) {
    if (stream == null) stream = new ByteArrayOutputStream();
    // Every part line and the closing line use this same boundary, dashes included.
    String sep = "--9200DF34328C1986EB810E75487ED2941EAC28CC6";
    int count = this.items.size();

    for (int i = 0; i < count; ++i) {
      DomNode node;
      switch ((node = (DomNode) this.items.elementAt(i)).getTypeCode()) {
        case 111:
        case -111:
          GroupElement select;
          OptionElement option;
          // A single select sends its selected option, or an empty value if there is none; a
          // multiple select sends one part per selected option child.
          if (!(select = (GroupElement) node).multiple) {
            option = (OptionElement) select.getChild(select.selectedIndex);
            String value = getValue(option);
            this.writePart(stream, select.styleName, value, sep);
          } else for (DomNode child = node.firstChild; child != null; child = child.nextSibling)
            if (child.getTypeCode() == -356 && (option = (OptionElement) child).selected) {
              this.writePart(stream, select.styleName, getValue(option), sep);
            }
          break;
        case 493:
          this.writePart(stream, ((StoredItem) node).extra, ((StoredItem) node).note, sep);
          break;
        case -730:
          Control control;
          // Unnamed controls are never submitted.
          if ((control = (Control) node).styleName == null) break;
          if (GeneralUtils.equalsIgnoreCaseSafe(control.typeName, "filesubmit")) {
            String fieldName = control.styleName;
            String filePath = control.value;
            String fname = control.fileName;
            byte[] header = null;
            int fileHandle = 0;
            long size = 0L;
            // The size is read from the file system only when a path is set and file access
            // exists. Otherwise size stays 0 and the names default to empty strings.
            if (filePath != null && FileUtil.isFileConnectionSupported()) {
              size = FileUtil.getFileSize(fileHandle = FileUtil.openExisting(filePath, "", 1));
            } else {
              if (fieldName == null) fieldName = "";
              if (fname == null) fname = "";
            }

            if (size <= 0L && filePath != null && FileUtil.isFileConnectionSupported()) {
              return 3;
            }

            // fname can still be null here only when a path was opened, so the path itself is
            // used.
            if (fname == null) fname = filePath;
            int slash;
            // Keeps the part after the last slash, e.g. /e:/pics/a.jpg becomes a.jpg.
            if ((slash = fname.lastIndexOf('/')) >= 0) fname = fname.substring(slash + 1);
            StringBuffer buff = new StringBuffer();
            buff.append(new StringBuffer().append(sep).append("\r\n").toString());
            buff.append("Content-Disposition: form-data; name=\"");
            buff.append(fieldName);
            buff.append("\"; filename=\"");
            buff.append(fname);
            buff.append("\"\r\nContent-Type: ");
            buff.append(GeneralUtils.getMimeType(fname));
            buff.append("\r\n\r\n");
            header = GeneralUtils.encodeUtf8(buff.toString());
            UploadFile handle = new UploadFile();
            String type = GeneralUtils.getMimeType(fname);
            handle.data = header;
            handle.size = (int) size;
            handle.handle = fileHandle;
            request.listener = handle;
            break;
          }

          if (!GeneralUtils.equalsIgnoreCaseSafe(control.typeName, "filesubmit"))
            switch (control.inputType) {
              // Types 1 and 6 fall through to the write only when checked; types 3, 5 and 9 are
              // always sent, and other types never are.
              case 1:
              case 6:
                if (!control.checked) break;

              case 3:
              case 5:
              case 9:
                this.writePart(stream, control.styleName, control.value, sep);
            }
          break;
      }
    }

    // The pressed button is sent last, with a missing value written as empty.
    if (button.styleName != null) {
      if (button.value == null) button.value = "";
      this.writePart(stream, button.styleName, button.value, sep);
    }

    // The closing boundary adds two dashes after the separator.
    writeBytes(stream, new StringBuffer().append(sep).append("--\r\n").toString());
    return 1;
  }

  /**
   * Builds name=value pairs joined by ampersands. Control values go through encodePart with the
   * charset, while select and stored values use encodeUrl, which is told only whether the charset
   * is UTF-8.
   */
  public final String encodeForm(Control actionNode, String charset) {
    int count = this.items.size();
    StringBuffer builder = new StringBuffer();
    // Accepts a Content-Type parameter, e.g. "charset= UTF-8" becomes "UTF-8".
    if (charset != null && charset.startsWith("charset=")) charset = charset.substring(8, charset.length()).trim();
    boolean useUrlEncoder = "utf-8".equalsIgnoreCase(charset);

    for (int i = 0; i < count; ++i) {
      DomNode item;
      switch ((item = (DomNode) this.items.elementAt(i)).getTypeCode()) {
        case -730:
          builder.append(encodePart((Control) item, charset));
          break;
        case 111:
        case -111:
          GroupElement select;
          OptionElement option;
          String value;
          if (!(select = (GroupElement) item).multiple) {
            option = (OptionElement) select.getChild(select.selectedIndex);
            value = getValue(option);
            builder.append(select.styleName).append("=").append(UrlUtils.encodeUrl(value, useUrlEncoder)).append("&");
          } else for (DomNode child = item.firstChild; child != null; child = child.nextSibling)
            if (child.getTypeCode() == -356 && (option = (OptionElement) child).selected) {
              value = getValue(option);
              builder.append(select.styleName).append("=").append(UrlUtils.encodeUrl(value, useUrlEncoder)).append("&");
            }
          break;
        case 493:
          StoredItem stored = (StoredItem) item;
          builder.append(stored.extra).append("=").append(UrlUtils.encodeUrl(stored.note, useUrlEncoder)).append("&");
      }
    }

    // The action control is appended only when it is type 8 with both a name and a value, and it
    // gets no trailing ampersand.
    if (actionNode.inputType == 8 && actionNode.value != null && actionNode.styleName != null)
      builder.append(actionNode.styleName).append("=").append(UrlUtils.encodeUrl(actionNode.value, useUrlEncoder));

    // Each pair ends with an ampersand, so the last one is dropped, e.g. a=1&b=2& gives a=1&b=2.
    if (builder.toString().endsWith("&"))
      return builder.toString().substring(0, builder.length() - 1);
    else return builder.toString();
  }

  /**
   * Uses the option's value. Without one, it uses the text of the first text child, or null if
   * there is no such child or it has no characters. A missing option gives an empty string.
   */
  private static String getValue(OptionElement option) {
    if (option == null) return "";
    String value;
    if ((value = option.value) == null) {
      for (DomNode node = option.firstChild; node != null; node = node.nextSibling) {
        if (node.getTypeCode() == -464) {
          TextNode textNode = (TextNode) node;
          return textNode.chars != null ? new String(textNode.chars) : null;
        }
      }

      value = null;
    }

    return value;
  }

  /**
   * Selects go back to the index held in startOffset and stored items to their tag. Checkable
   * types go back to defaultChecked, and types 3, 5, 9 and 11 to defaultValue.
   */
  public final void restoreDefaults() {
    int count = this.items.size();
    for (int i = 0; i < count; ++i) {
      DomNode item;
      switch ((item = (DomNode) this.items.elementAt(i)).getTypeCode()) {
        case 111:
        case -111:
          GroupElement select;
          (select = (GroupElement) item).selectedIndex = select.startOffset;
          break;
        case 493:
          StoredItem store;
          (store = (StoredItem) item).note = store.tag;
          break;
        case -730:
          Control actionNode;
          switch ((actionNode = (Control) item).inputType) {
            case 1:
            case 6:
              actionNode.checked = actionNode.defaultChecked;
              break;

            case 3:
            case 5:
            case 9:
            case 11:
              actionNode.value = actionNode.defaultValue;
          }
      }
    }
  }

  /**
   * Field order must match readFrom, after the base node's data.
   */
  public final void writeTo(DataOutputStream stream) throws IOException {
    super.writeTo(stream);
    GeneralUtils.writeNullableUtf(stream, this.url);
    GeneralUtils.writeNullableUtf(stream, this.contentType);
    GeneralUtils.writeNullableUtf(stream, this.method);
  }

  public final void readFrom(DataInputStream stream) throws IOException {
    super.readFrom(stream);
    this.url = GeneralUtils.readNullableUtf(stream);
    this.contentType = GeneralUtils.readNullableUtf(stream);
    this.method = GeneralUtils.readNullableUtf(stream);
  }

  /**
   * Same type rules as the multipart path. Returns one pair with a trailing ampersand, or an empty
   * string when the control is skipped.
   */
  private static String encodePart(Control item, String charset) {
    StringBuffer builder = new StringBuffer();
    switch (item.inputType) {
      case 1:
      case 6:
        if (!item.checked) break;

      case 3:
      case 5:
      case 9:
        builder.append(item.styleName).append("=").append(UrlUtils.encodeUrlWithCharset(item.value, charset)).append("&");
    }

    return builder.toString();
  }
}
