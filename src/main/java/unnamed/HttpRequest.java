package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class HttpRequest extends DomNode {
  public String url = null;
  public String contentType = null;
  public String method = "GET";
  private Vector items = new Vector();

  public final void addItem(DomNode item) {
    this.items.addElement(item);
    if (item.getTypeCode() == -730) ((Control) item).form = this;
  }

  public final void activateOnly(Control item) {
    for (int i = 0, count = this.items.size(); i < count; ++i) {
      DomNode itemIter;
      if ((itemIter = (DomNode) this.items.elementAt(i)).getTypeCode() == -730) {
        Control actionNode = (Control) itemIter;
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

  private void writePart(ByteArrayOutputStream stream, String name, String value, String mimeBoundary) {
    StringBuffer textBuilder = null;
    textBuilder = new StringBuffer();
    textBuilder.append(new StringBuffer().append(mimeBoundary).append("\r\n").toString());
    textBuilder.append("Content-Disposition: form-data; name=\"");
    textBuilder.append(name);
    textBuilder.append("\"\r\n\r\n");
    textBuilder.append(value);
    textBuilder.append("\r\n");
    writeBytes(stream, textBuilder.toString());
  }

  public final int encodeMultipart(HttpRequest3 item, ByteArrayOutputStream stream, Control btnnode) {
    if (stream == null) stream = new ByteArrayOutputStream();
    String sep = "--9200DF34328C1986EB810E75487ED2941EAC28CC6";
    int count = this.items.size();

    for (int i = 0; i < count; ++i) {
      DomNode book1;
      switch ((book1 = (DomNode) this.items.elementAt(i)).getTypeCode()) {
        case 111:
        case -111:
          GroupElement select;
          NamedRecord2 opt;
          if (!(select = (GroupElement) book1).multiple) {
            opt = (NamedRecord2) select.getChild(select.selectedIndex);
            String val = getValue(opt);
            this.writePart(stream, select.styleName, val, sep);
          } else for (DomNode opt1 = book1.firstChild; opt1 != null; opt1 = opt1.nextSibling)
            if (opt1.getTypeCode() == -356 && (opt = (NamedRecord2) opt1).selected) {
              String tmp;
              this.writePart(stream, select.styleName, tmp = getValue(opt), sep);
            }
          break;
        case 493:
          this.writePart(stream, ((StoredItem) book1).extra, ((StoredItem) book1).note, sep);
          break;
        case -730:
          Control tmp2;
          if ((tmp2 = (Control) book1).styleName == null) break;
          if (GeneralUtils.equalsIgnoreCaseSafe(tmp2.typeName, "filesubmit")) {
            String opt2 = tmp2.styleName;
            String val1 = tmp2.value;
            String fname = tmp2.fileName;
            byte[] val2 = null;
            int opt3 = 0;
            long size = 0L;
            if (val1 != null && FileUtil.isFileConnectionSupported()) {
              size = FileUtil.getFileSize(opt3 = FileUtil.openExisting(val1, "", 1));
            } else {
              if (opt2 == null) opt2 = "";
              if (fname == null) fname = "";
            }

            if (size <= 0L && val1 != null && FileUtil.isFileConnectionSupported()) {
              return 3;
            }

            if (fname == null) fname = val1;
            int i1;
            if ((i1 = fname.lastIndexOf(47)) >= 0) fname = fname.substring(i1 + 1);
            StringBuffer buff = null;
            buff = new StringBuffer();
            buff.append(new StringBuffer().append(sep).append("\r\n").toString());
            buff.append("Content-Disposition: form-data; name=\"");
            buff.append(opt2);
            buff.append("\"; filename=\"");
            buff.append(fname);
            buff.append("\"\r\nContent-Type: ");
            buff.append(GeneralUtils.getMimeType(fname));
            buff.append("\r\n\r\n");
            val2 = GeneralUtils.encodeUtf8(buff.toString());
            UploadFile handle = new UploadFile();
            String type = GeneralUtils.getMimeType(fname);
            handle.data = val2;
            handle.size = (int) size;
            handle.handle = opt3;
            item.listener = handle;
            break;
          }

          if (!GeneralUtils.equalsIgnoreCaseSafe(tmp2.typeName, "filesubmit"))
            switch (tmp2.inputType) {
              case 1:
              case 6:
                if (!tmp2.checked) break;

              case 3:
              case 5:
              case 9:
                this.writePart(stream, tmp2.styleName, tmp2.value, sep);
            }
          break;
      }
    }

    if (btnnode.styleName != null) {
      if (btnnode.value == null) btnnode.value = "";
      this.writePart(stream, btnnode.styleName, btnnode.value, sep);
    }

    writeBytes(stream, new StringBuffer().append(sep).append("--\r\n").toString());
    return 1;
  }

  public final String encodeForm(Control actionNode, String charset) {
    int count = this.items.size();
    StringBuffer builder = new StringBuffer();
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
          GroupElement opt;
          NamedRecord2 opt1;
          String value;
          if (!(opt = (GroupElement) item).multiple) {
            opt1 = (NamedRecord2) opt.getChild(opt.selectedIndex);
            value = getValue(opt1);
            builder.append(opt.styleName).append("=").append(UrlUtils.encodeUrl(value, useUrlEncoder)).append("&");
          } else for (DomNode opt2 = item.firstChild; opt2 != null; opt2 = opt2.nextSibling)
            if (opt2.getTypeCode() == -356 && (opt1 = (NamedRecord2) opt2).selected) {
              value = getValue(opt1);
              builder.append(opt.styleName).append("=").append(UrlUtils.encodeUrl(value, useUrlEncoder)).append("&");
            }
          break;
        case 493:
          StoredItem opt3 = (StoredItem) item;
          builder.append(opt3.extra).append("=").append(UrlUtils.encodeUrl(opt3.note, useUrlEncoder)).append("&");
      }
    }

    if (actionNode.inputType == 8 && actionNode.value != null && actionNode.styleName != null)
      builder.append(actionNode.styleName).append("=").append(UrlUtils.encodeUrl(actionNode.value, useUrlEncoder));

    if (builder.toString().endsWith("&"))
      return builder.toString().substring(0, builder.length() - 1);
    else return builder.toString();
  }

  private static String getValue(NamedRecord2 item1) {
    if (item1 == null) return "";
    String select;
    if ((select = item1.value) == null) {
      for (DomNode node = item1.firstChild; node != null; node = node.nextSibling) {
        if (node.getTypeCode() == -464) {
          TextNode textNode = (TextNode) node;
          return textNode.chars != null ? new String(textNode.chars) : null;
        }
      }

      select = null;
    }

    return select;
  }

  public final void restoreDefaults() {
    int count = this.items.size();
    for (int i = 0; i < count; ++i) {
      DomNode item;
      switch ((item = (DomNode) this.items.elementAt(i)).getTypeCode()) {
        case 111:
        case -111:
          GroupElement item1;
          (item1 = (GroupElement) item).selectedIndex = item1.startOffset;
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

  private static String encodePart(Control item, String charset) {
    StringBuffer builder = new StringBuffer();
    Control actionNode;
    switch ((actionNode = item).inputType) {
      case 1:
      case 6:
        if (!actionNode.checked) break;

      case 3:
      case 5:
      case 9:
        builder.append(actionNode.styleName).append("=").append(UrlUtils.encodeUrlWithCharset(actionNode.value, charset)).append("&");
    }

    return builder.toString();
  }
}
