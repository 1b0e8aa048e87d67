package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class RequestLoader
  implements CommandHandler, Runnable
{
  RecordStoreManager sessionStore;
  public ImageCache imageCache;
  private RenderHandler wmlCache;
  public HttpCommunicator requestQueue;
  private ConnectionFactory connectionFactory;
  public MenuList statisticsReporter;
  public ConfigHolder configHolder;
  private MessageQueue messageQueue = new MessageQueue();
  private Thread workerThread;
  private boolean running = false;
  private String currentUrl;
  public boolean prefetchEnabled = true;
  public boolean enabled = true;
  public Hashtable replaceRules = new Hashtable(3);
  public Hashtable appendRules = new Hashtable(3);
  short retryCount = 1;
  public HttpCache storageManager;
  public TaskQueue taskQueue;
  private static RequestLoader instance;

  private RequestLoader()
  {
  }

  public static RequestLoader getInstance() {
    if (instance == null) {
      instance = new RequestLoader();
    }
    return instance;
  }

  public final void run() {
    while (this.running)
      try {
        Message2 message = (Message2)this.messageQueue.take(0, null, 0L);
        if (message == null) continue;
        Vector args = message.params;
        switch (message.code) {
        case 1:
          requestHomepage((String)args.elementAt(0), (String)args.elementAt(1), true);
          break;
        case 2:
          loadSubresource((String)args.elementAt(0), (String)args.elementAt(1), (String)args.elementAt(2), (String)args.elementAt(3), (byte[])args.elementAt(4));
          break;
        default:
          break;
        }
      } catch (Exception localException) {
      }
  }

  public final String fetch(String paramString1, String paramString2, String paramString3) {
    return postRequest(paramString1, paramString2, "GET", null, null, null, false, paramString3);
  }

  public final String postRequest(String paramString1, String paramString2, String paramString3, Hashtable paramHashtable, byte[] paramArrayOfByte, UploadFile paramUploadFile, boolean paramBoolean, String paramString4)
  {
    HttpRequest2 localHttpRequest2 = new HttpRequest2(51, paramString2, paramArrayOfByte);
    localHttpRequest2.setHeaders(paramHashtable);
    localHttpRequest2.setMethod(paramString3);
    if ((paramBoolean) && (TrafficHelper.isValid(paramString2))) {
      localHttpRequest2.secure = true;
    }
    if (paramUploadFile != null) {
      localHttpRequest2.cacheEntry = paramUploadFile;
    }
    localHttpRequest2.comment = paramString4;
    if ((paramString4 != null) && (paramString4.length() > 0)) {
      localHttpRequest2.setGzip(true);
    }
    return executeRequest(paramString1, localHttpRequest2, true, false);
  }

  public final String sendMultipart(String paramString1, String paramString2, String paramString3, Hashtable paramHashtable, byte[] paramArrayOfByte, Vector paramVector)
  {
    HttpRequest2 localHttpRequest2 = new HttpRequest2(51, paramString2, paramArrayOfByte);
    localHttpRequest2.setHeaders(paramHashtable);
    localHttpRequest2.setMethod(paramString3);
    localHttpRequest2.setGzip(true);
    localHttpRequest2.cookies = paramVector;
    return executeRequest(paramString1, localHttpRequest2, true, false);
  }

  private static void prepareRequest(HttpRequest2 paramHttpRequest2) {
    paramHttpRequest2.setMaxRedirects(51);
    byte[] arrayOfByte = paramHttpRequest2.getBodyBytes();
    if ((arrayOfByte != null) && (arrayOfByte.length > 0)) {
      paramHttpRequest2.setMethod("POST");
      String str = paramHttpRequest2.getHeader("Content-Type");
      if ((str == null) || (str.trim().equals("")))
        paramHttpRequest2.putHeader("Content-Type", "application/x-www-form-urlencoded");
    }
    else
    {
      paramHttpRequest2.setMethod("GET");
    }

    paramHttpRequest2.putHeader("Accept", "application/vnd.wap.xhtml+xml,application/xml,text/vnd.wap.wml,text/html,application/xhtml+xml,image/png;q=0.5,image/jpeg;q=0.5,image/gif;q=0.5,image/*;q=0.6,*/*;q=0.6");

    if (paramHttpRequest2.isAsync())
      paramHttpRequest2.setRetryCount(5);
    else {
      paramHttpRequest2.setRetryCount(10);
    }
    if (TrafficHelper.isValid(UrlUtils.getHost(paramHttpRequest2.getUrl())))
      paramHttpRequest2.setFollowRedirects(true);
  }

  // Replaces any stored entry for this id with a fresh one built from the request.
  private Document registerEntry(Document paramDocument, String paramString, HttpRequest2 paramHttpRequest2)
  {
    if (paramDocument != null)
    {
      this.sessionStore.closeEntry(paramDocument, true);
    }
    this.taskQueue.removeTasksNamed(paramString);
    if (this.sessionStore.getEntry(paramString) != null) {
      this.sessionStore.deleteEntry(paramString);
    }
    Document document = new Document();
    document.id = paramString;
    document.setUrl(paramHttpRequest2.getUrl());
    document.setKey(paramHttpRequest2.getKey());
    this.sessionStore.addEntry(document);
    return document;
  }

  private HttpRequest2 startRequest(Document paramDocument, HttpRequest2 paramHttpRequest2)
  {
    if (ConnectionFactory.resolve(paramHttpRequest2.getMethod()) == -1) {
      return null;
    }
    paramHttpRequest2.setContentType(paramDocument.id);
    paramHttpRequest2.setKey(paramDocument.name);

    if (paramHttpRequest2.getRedirectUrl() == null) {
      paramHttpRequest2.setRedirectUrl(NamedItem.nextId());
    }
    this.sessionStore.putPage(paramDocument.id, paramHttpRequest2);
    return paramHttpRequest2;
  }

  protected final String executeRequest(String paramString, HttpRequest2 paramHttpRequest2, boolean paramBoolean1, boolean paramBoolean2)
  {
    boolean bool = false;
    Document document = null;
    try {
      document = this.sessionStore.getEntry(paramString);

      if ((paramHttpRequest2 == null) || (paramHttpRequest2.getUrl() == null) || (paramHttpRequest2.getUrl().length() <= 0))
      {
        if ((paramHttpRequest2 == null) || (!paramHttpRequest2.isAsync()))
        {
          paramHttpRequest2.setStatusCode(6002);
          this.statisticsReporter.addTextItem(6002, paramHttpRequest2.getContentType(), paramHttpRequest2.getKey(), null, 5);
          if (document == null) {
            document = new Document();
            document.id = paramString;
          }
          ResponseHandler.getInstance().showError(document, 5010, paramHttpRequest2.getUrl());
          bool = true;
          return null;
        }
        return null;
      }
      if (paramBoolean1) {
        Document localDocument = registerEntry(document, paramString, paramHttpRequest2);
        if ((document != null) && (document == localDocument)) return document.name;
        document = localDocument;
        localDocument.background = paramHttpRequest2.isAsync();
      } else if (document == null) {
        bool = true;
        return null;
      }
      document.prepared = false;
      document.keepPage = paramBoolean2;
      if (startRequest(document, paramHttpRequest2) != null) {
        String str4 = paramHttpRequest2.getUrl();
        String str2 = UrlUtils.replaceAmpEntities(str4, 0);
        paramHttpRequest2.setUrl(str2);
        switch (UrlUtils.getProtocolType(str2)) {
        case 1:
        case 5:
        case 9:
          if ((paramHttpRequest2.getMaxRedirects() == 51) || (paramHttpRequest2.getMaxRedirects() == 57))
          {
            if ((!paramBoolean2) && (!paramHttpRequest2.isAsync())) {
              int eventId = 510;
              if (paramHttpRequest2.getMaxRedirects() == 57)
                eventId = 710;
              this.statisticsReporter.addListItem(eventId, paramHttpRequest2.getContentType(), paramHttpRequest2.getKey(), (Vector)null, 5);
            }
            if (paramHttpRequest2.getMaxRedirects() == 51) {
              prepareRequest(paramHttpRequest2);
              boolean bool1 = true;
              if (paramHttpRequest2.getMaxRedirects() == 57)
                bool1 = false;
              paramHttpRequest2.setCacheable(bool1);
              if (paramHttpRequest2.isAsync()) {
                paramHttpRequest2.setCacheable(false);
              }
            }
          }
          this.requestQueue.fetch(paramHttpRequest2);
          return document.name;
        default:
          return null;
        }
      }
      bool = true;
      return null;
    }
    catch (Exception localException)
    {
      bool = true;
      return null;
    }
    finally
    {
      try
      {
        if ((document != null) && (bool))
          this.sessionStore.closeEntry(document, true);
      }
      catch (Exception localException2) {
      }
    }
  }

  private String loadSubresource(String key, String database, String paramString1, String paramString2, byte[] paramArrayOfByte)
  {
    boolean bool = false;
    Document document = null;
    try {
      String cacheKey = HttpCache.makeKey(key, database);
      if (this.wmlCache.cache.containsKey(cacheKey)) {
        HttpRequest2 localHttpRequest2 = new HttpRequest2(51, database, paramArrayOfByte);
        localHttpRequest2.putHeader("Referer", paramString1);
        document = this.sessionStore.getEntry(key);

        Document localDocument = registerEntry(document, key, localHttpRequest2);
        if ((document != null) && (document == localDocument)) return document.id;
        document = localDocument;

        CacheEntry cacheEntry = null;
        PushTask cacheRecord = this.wmlCache.cache.get(cacheKey);
        if (cacheRecord != null) {
          CacheEntry source = (CacheEntry)cacheRecord;
          if (this.wmlCache.listener != null) {
            this.wmlCache.listener.put(source.itemId, source);
          }
          if (!source.pending) {
            // hand out a copy and drop the content held by the cache
            CacheEntry copy = new CacheEntry();
            copy.itemId = source.itemId;
            copy.url = source.url;
            copy.docType = source.docType;
            copy.charset = source.charset;
            copy.statusCode = source.statusCode;
            copy.content = source.content;

            ((PushTask)copy).index = ((PushTask)source).index;
            ((PushTask)copy).deadline = ((PushTask)source).deadline;
            ((PushTask)copy).text = ((PushTask)source).text;
            ((PushTask)copy).elapsed = ((PushTask)source).elapsed;
            ((PushTask)copy).state = ((PushTask)source).state;

            if (((PushTask)source).buffer != null) {
              ((PushTask)copy).buffer = ((PushTask)source).buffer.copy();
            }
            else {
              ((PushTask)copy).buffer = null;
            }
            cacheEntry = copy;
            source.content = null;
          } else {
            cacheEntry = source;
          }
        }
        if (cacheEntry == null) return null;
        if (cacheEntry.docType == 1) {
          localHttpRequest2.putHeader("Content-Type", "text/vnd.wap.wml");
        }
        else {
          localHttpRequest2.putHeader("Content-Type", "text/html");
        }
        localHttpRequest2.setResponse(cacheEntry.content, false);
        document.charset = cacheEntry.charset;
        document.pageType = cacheEntry.docType;
        document.localDone = true;
        document.prepared = true;
        if (cacheEntry.content == null) {
          int status;
          if (cacheEntry.statusCode < 0)
            status = 5011;
          else {
            status = cacheEntry.statusCode;
          }
          ResponseHandler.getInstance().showError(document, status, database);
          bool = true;
          return null;
        }
        if (startRequest(document, localHttpRequest2) != null) {
          document.setUrl(localHttpRequest2.getUrl());
          document.setKey(localHttpRequest2.getKey());
          this.configHolder.handleRequest(localHttpRequest2);
          return null;
        }
        bool = true;
        return null;
      }
      return null;
    }
    catch (Exception localException)
    {
      bool = true;
      return null;
    }
    finally
    {
      try
      {
        if ((document != null) && (bool))
          this.sessionStore.closeEntry(document, true);
      }
      catch (Exception localException2) {
      }
    }
  }

  public final String requestHomepage(String paramString1, String paramString2, boolean paramBoolean)
  {
    Document document = null;
    try {
      HttpRequest2 localHttpRequest2 = new HttpRequest2(51, "tencent://homepage/", null);
      localHttpRequest2.setCacheable(false);
      localHttpRequest2.setResponse(paramString2, false);
      document = this.sessionStore.getEntry(paramString1);

      Document localDocument = registerEntry(document, paramString1, localHttpRequest2);
      if ((document != null) && (document == localDocument)) return document.id;
      document = localDocument;
      document.prepared = true;
      document.charset = "utf-8";
      if (startRequest(document, localHttpRequest2) == null) {
        return null;
      }
      if (localHttpRequest2.getResponse() == null) {
        return null;
      }
      String response = localHttpRequest2.getResponse();
      HtmlTokenizer localObject2;
      byte b = MarkupUtils.detectDocType((byte)-1, paramString2);
      if (b == 1) {
        localObject2 = new WmlTagParser(document);
        localObject2.feed(response);
      } else {
        localObject2 = new HtmlTagBuilder(document);
        localObject2.feed(response);
        boolean i;
        boolean j;
        if (document.pendingNodes != null) {
          CssParser localObject3 = new CssParser(document);
          if (i = ResponseHandler.getInstance().bindParser(document.pendingNodes, localObject3))
            NodeWalker.getInstance().layout(document);
        }
        else {
          i = true;
        }
        if (document.stylesheet != null) {
          if (j = ResponseHandler.getInstance().runAction(document, document.stylesheet))
            NodeWalker.getInstance().layout(document);
        }
        else {
          j = true;
        }
        if (i && j) document.bodyLoaded = true;
      }

      localObject2.reset();
      if (paramBoolean) {
        if ((this.replaceRules != null) && (this.replaceRules.size() > 0)) {
          Enumeration enumeration = this.replaceRules.elements();
          while (enumeration.hasMoreElements()) {
            RuleEntry rule = (RuleEntry)enumeration.nextElement();
            String name = rule.name;
            String[] keys = rule.labels;
            String[] values = rule.values;
            int k = keys.length;
            if ((document == null) || (document.anchors == null) || (keys == null) || (values == null) || (k != values.length)) {
              continue;
            }
            for (int m = 0; m < document.anchors.size(); m++) {
              ButtonItem anchor = (ButtonItem)document.anchors.elementAt(m);
              if (anchor.theme.equals(name)) {
                for (int n = 0; n < k; n++) {
                  TextElement input = new TextElement();
                  input.setTypeCode((short)-246);
                  input.text = (keys[n] == null ? null : keys[n].toCharArray());

                  TextNode param = new TextNode();
                  param.setTypeCode((short)-464);
                  if ((values[n] != null) && (values[n].length() > 0)) {
                    param.chars = values[n].toCharArray();
                  } else if ((keys[n] != null) && (keys[n].length() > 0)) {
                    param.chars = keys[n].toCharArray();
                  }
                  input.appendChild(param);

                  anchor.appendChild(input);
                  DomNode separator = new DomNode();
                  separator.setTypeCode((short)-67);
                  anchor.appendChild(separator);
                }
                break;
              }
            }
          }
        }
        if ((this.appendRules != null) && (this.appendRules.size() > 0)) {
          Enumeration enumeration = this.appendRules.elements();
          while (enumeration.hasMoreElements()) {
            RuleEntry rule = (RuleEntry)enumeration.nextElement();
            String name = rule.name;
            short l = rule.index;
            String value = rule.restricted;
            String s1 = rule.valueLabelDelimiter;
            String s2 = rule.labelValueDelimiter;
            if ((document == null) || (document.anchors == null)) continue;
            for (int m = 0; m < document.anchors.size(); m++) {
              ButtonItem anchor = (ButtonItem)document.anchors.elementAt(m);
              if (anchor.theme.equals(name)) {
                TextNode param = new TextNode((short)196, 3);
                param.attributes[0] = GeneralUtils.intToBytes(0);
                param.attributes[1] = GeneralUtils.stringToBytes(s1);
                param.chars = (value == null ? null : value.toCharArray());
                param.attributes[2] = GeneralUtils.stringToBytes(s2);
                param.attributes[0] = GeneralUtils.intToBytes(l);
                anchor.appendChild(param);
                break;
              }
            }
          }
        }
        Vector shortcuts = SpeedDialScreen.getShortcuts();
        String snapshotTheme = "mttsnapshot";
        if ((document != null) && (document.anchors != null)) {
          for (int k = 0; k < document.anchors.size(); k++) {
            ButtonItem anchor = (ButtonItem)document.anchors.elementAt(k);
            if (anchor.theme.equalsIgnoreCase(snapshotTheme)) {
              ShortcutItem[] items = new ShortcutItem[8];
              for (int m = 0; m < 8; m++) {
                ShortcutItem item = (ShortcutItem)shortcuts.elementAt(m);
                if ((item.index >= 0) && (item.index < 8)) {
                  items[m] = item;
                }
              }

              for (int m = 0; m < 8; m++) {
                DomNode entry = new DomNode((short)1000, 6);
                if (null != items[m]) {
                  entry.attributes[0] = GeneralUtils.stringToBytes(items[m].name);
                  entry.attributes[1] = GeneralUtils.stringToBytes(items[m].url);
                  entry.attributes[2] = GeneralUtils.stringToBytes(items[m].iconPath);
                  entry.attributes[3] = GeneralUtils.intToBytes(items[m].hits);
                  entry.attributes[4] = GeneralUtils.intToBytes(items[m].lastUsed);
                  entry.attributes[5] = GeneralUtils.intToBytes(items[m].index);
                } else {
                  entry.attributes[0] = GeneralUtils.stringToBytes("");
                  entry.attributes[1] = GeneralUtils.stringToBytes("");
                  entry.attributes[2] = GeneralUtils.stringToBytes("");
                  entry.attributes[3] = GeneralUtils.intToBytes(0);
                  entry.attributes[4] = GeneralUtils.intToBytes(0);
                  entry.attributes[5] = GeneralUtils.intToBytes(m);
                }
                anchor.appendChild(entry);
                // a line break after every four shortcuts
                if ((m + 1) % 4 == 0) {
                  DomNode separator = new DomNode();
                  separator.setTypeCode((short)-67);
                  anchor.appendChild(separator);
                }
              }
            }
          }
        }
        if ((null != RecordStoreCache2.getDb4()) && (null != RecordStoreCache2.getDb4().getData(2097153))) {
          try {
            byte[] markup = RecordStoreCache2.getDb4().getData(2097153);
            String text = GeneralUtils.readUtfFromBytes(markup, 0, markup.length);
            Document replacement = new Document();
            HtmlTokenizer parser = new WmlTagParser(replacement);
            parser.feed(text);
            parser.reset();
            replacement.setFinished(true);
            // swap the located node for the root of the stored markup
            DomNode target = document.locate(document.root);
            DomNode parent;
            DomNode previous;
            if ((target == null) || ((parent = target.parent) == null)) {
              previous = null;
            } else {
              DomNode child = parent.firstChild;
              if ((child != null) && (child.equals(target))) {
                previous = parent;
              } else {
                while ((child.nextSibling != null) && (!child.nextSibling.equals(target))) {
                  child = child.nextSibling;
                }
                previous = child;
              }
            }
            if ((target != null) && (previous != null)) {
              DomNode targetParent = target.parent;
              DomNode targetNext = target.nextSibling;
              DomNode root = replacement.root;
              root.nextSibling = targetNext;
              root.parent = targetParent;
              if (previous == targetParent) {
                targetParent.firstChild = root;
              } else {
                previous.nextSibling = root;
              }
              target.parent = null;
              target.nextSibling = null;
            }
          } catch (Exception localException1) {
          }
        }
      }

      document.setFinished(true);
      Vector localVector2 = new Vector(2);
      localVector2.addElement(document.getTitle());
      this.statisticsReporter.addTypedListItem(100, document.id, document.name, localVector2, 10);
      if (document.isFinished()) {
        Vector localVector3 = new Vector(1);
        localVector3.addElement(document.url);
        this.statisticsReporter.addListItem(518, document.id, document.name, localVector3, 5);
      }
      return null;
    }
    catch (Exception localException)
    {
      return null;
    }
    finally
    {
      try
      {
        if (document != null && !document.isFinished())
          this.sessionStore.closeEntry(document, true);
      }
      catch (Exception localException3) {
      }
    }
  }

  public final boolean saveData(String paramString1, String paramString2) {
    if ((paramString1 != null) && (paramString2 != null)) {
      boolean bool = false;
      Document document = this.sessionStore.getEntry(paramString1);
      if (document != null) {
        if ((!paramString2.equalsIgnoreCase(document.alias)) && (!paramString2.equalsIgnoreCase(document.url))) {
          return bool;
        }
        String str = document.name;
        if (str != null) {
          this.statisticsReporter.messageQueue.remove(str);
        }
        this.sessionStore.closeEntry(document, true);
      }
      else {
        String[] pending = new String[2];
        pending[0] = paramString1;
        pending[1] = paramString2;
        this.messageQueue.put(pending);
      }
      bool = true;
      return bool;
    }
    return false;
  }

  public final void requestPreview(String paramString1, String paramString2, String paramString3)
  {
    if (!this.prefetchEnabled) return;
    HttpRequest2 localHttpRequest2 = new HttpRequest2(51, paramString2, null);
    localHttpRequest2.setAsync(true);
    localHttpRequest2.setCacheable(false);
    localHttpRequest2.putHeader("Referer", paramString3);
    localHttpRequest2.setContentType(paramString1);
    localHttpRequest2.setRedirectUrl(NamedItem.nextId());
    localHttpRequest2.setKey(NamedItem.nextId());
    executeRequest(paramString1, localHttpRequest2, true, false);
  }

  public final void prefetchPage(String paramString1, String paramString2)
  {
    HttpRequest2 localHttpRequest2 = new HttpRequest2(55, paramString2, null);
    prepareRequest(localHttpRequest2);
    localHttpRequest2.setCacheable(false);
    localHttpRequest2.putHeader("Referer", paramString2);
    localHttpRequest2.setContentType(paramString1);
    localHttpRequest2.setMethod("GET");
    localHttpRequest2.putHeader("Accept", "application/vnd.wap.xhtml+xml,application/xml,text/vnd.wap.wml,text/html,application/xhtml+xml,image/png;q=0.5,image/jpeg;q=0.5,image/gif;q=0.5,image/*;q=0.6,*/*;q=0.6");
    localHttpRequest2.setRetryCount(5);
    localHttpRequest2.setRedirectUrl(NamedItem.nextId());
    localHttpRequest2.setKey(NamedItem.nextId());
    localHttpRequest2.setMaxRedirects(55);
    this.requestQueue.fetch(localHttpRequest2);
  }

  public final void clearUrl(String paramString) {
    if (paramString == null) return;
    if (paramString.equals(this.currentUrl)) {
      setCurrentUrl(null);
    }
    this.sessionStore.deleteEntry(paramString);
    this.storageManager.removeKey(paramString);
    this.requestQueue.setFilterData(paramString);
  }

  public final void recordUrl(String paramString1, String paramString2, byte[] paramArrayOfByte, boolean paramBoolean)
  {
    this.imageCache.putImage(paramString1, paramString2, paramArrayOfByte);
  }

  protected static void fetchDocument(Document paramDocument, String paramString) {
    if ((paramString != null) && (paramString.length() > 0))
    {
      String str = paramString;
      if ((str != null) && (str.length() > 0)) {
        HttpRequest2 localHttpRequest2 = new HttpRequest2(53, str, null);
        localHttpRequest2.setRetryCount(10);
        localHttpRequest2.setCacheable(false);
        localHttpRequest2.putHeader("Accept", "application/vnd.wap.xhtml+xml,application/xml,text/vnd.wap.wml,text/html,application/xhtml+xml,image/png;q=0.5,image/jpeg;q=0.5,image/gif;q=0.5,image/*;q=0.6,*/*;q=0.6");
        instance.executeRequest(paramDocument.id, localHttpRequest2, false, false);
      }
    }
  }

  protected final void loadResources(Document paramDocument)
  {
    if (paramDocument == null) return;

    ItemList2 localObject1 = paramDocument.elements;
    if ((localObject1 != null) && (localObject1.items.size() > 0))
    {
      if (paramDocument.background) {
        this.statisticsReporter.addListItem(803, paramDocument.id, paramDocument.name, (Vector)null, 5);
      }
      int j = localObject1.items.size();

      // marks elements whose request id was already filled in from an earlier one with the same source
      boolean[] arrayOfBoolean = new boolean[j];

      Vector localVector = new Vector();
      HttpRequest2 localHttpRequest2 = null;
      int i1 = 0;

      paramDocument.expectedCount = 0;
      paramDocument.doneCount = 0;
      paramDocument.pendingCount = 0;
      paramDocument.doneCount = 0;
      for (int i5 = 0; i5 < j; i5++) {
        if (paramDocument.closed) {
          return;
        }
        DisplayItem groupNode1 = (DisplayItem)localObject1.getItem(i5);
        if ((groupNode1 == null) || (groupNode1.label == null))
        {
          paramDocument.doneCount += 1;
          continue;
        }
        String str = groupNode1.label.trim();
        if ((str == null) || (str.length() <= 0))
        {
          groupNode1.enabled = true;
          paramDocument.doneCount += 1;
          if (paramDocument.doneCount == paramDocument.elements.items.size()) {
            paramDocument.pageLoaded = true;
            paramDocument.setFinished((paramDocument.headLoaded) && (paramDocument.bodyLoaded));
          }
          continue;
        }
        if (arrayOfBoolean[i5])
        {
          continue;
        }

        boolean k = false;
        Image image;
        if ((this.imageCache.cache.containsKey(str)) && ((image = this.imageCache.getImage(str)) != null))
        {
          groupNode1.icon = image;
          k = true;
        }

        if (k) {
          if (!paramDocument.localDone) {
            String cacheKey = HttpCache.makeKey(paramDocument.id, paramDocument.url);
            this.imageCache.cache.put(cacheKey, str);
          }
          paramDocument.doneCount += 1;
          if (!localVector.contains(str)) {
            int i6 = 101;
            if (paramDocument.background) {
              i6 = 105;
            }
            localVector.addElement(str);
            Vector localObject5 = new Vector(3);
            localObject5.addElement(str);
            localObject5.addElement(String.valueOf(paramDocument.doneCount));
            localObject5.addElement(String.valueOf(j));
            this.statisticsReporter.addTypedListItem(i6, paramDocument.id, paramDocument.name, localObject5, 5);
          }
        }
        else {
          paramDocument.expectedCount += 1;
          if (paramDocument.parallelDownload) {
            // images are batched, up to eight sources per request
            i1++;
            if (i1 == 1) {
              localHttpRequest2 = new HttpRequest2(52, str, null);
              localHttpRequest2.setKey(paramDocument.name);
              localHttpRequest2.setMethod("GET");
              localHttpRequest2.setGzip(true);
              localHttpRequest2.putHeader("Referer", paramDocument.url);
              localHttpRequest2.putHeader("Accept", "application/vnd.wap.xhtml+xml,application/xml,text/vnd.wap.wml,text/html,application/xhtml+xml,image/png;q=0.5,image/jpeg;q=0.5,image/gif;q=0.5,image/*;q=0.6,*/*;q=0.6");
              localHttpRequest2.setRetryCount(5);
              localHttpRequest2.setCacheable(true);
              localHttpRequest2.chunks = new Vector();
              localHttpRequest2.chunks.addElement(str);
              localHttpRequest2.setRedirectUrl(NamedItem.nextId());
            }
            else if (i1 == 8)
            {
              i1 = 0;
              localHttpRequest2.chunks.addElement(str);
              executeRequest(paramDocument.id, localHttpRequest2, false, false);
            }
            else {
              localHttpRequest2.chunks.addElement(str);
            }
          }
          else {
            localHttpRequest2 = new HttpRequest2(52, str, null);
            localHttpRequest2.setKey(paramDocument.name);
            localHttpRequest2.setMethod("GET");
            localHttpRequest2.setGzip(paramDocument.parallelDownload);
            localHttpRequest2.putHeader("Referer", paramDocument.url);
            localHttpRequest2.putHeader("Accept", "application/vnd.wap.xhtml+xml,application/xml,text/vnd.wap.wml,text/html,application/xhtml+xml,image/png;q=0.5,image/jpeg;q=0.5,image/gif;q=0.5,image/*;q=0.6,*/*;q=0.6");
            localHttpRequest2.setRetryCount(5);
            localHttpRequest2.setCacheable(false);
            executeRequest(paramDocument.id, localHttpRequest2, false, false);
          }
          String localObject5 = localHttpRequest2.getRedirectUrl();
          if (localObject5 != null) {
            int i9 = Integer.parseInt(localObject5);
            groupNode1.gap = i9;
            for (int i10 = i5; i10 < j; i10++) {
              DisplayItem groupNode2 = (DisplayItem)localObject1.getItem(i10);
              if ((groupNode2 == null) || (!groupNode1.label.equals(groupNode2.label))) continue;
              groupNode2.gap = i9;
              arrayOfBoolean[i10] = true;
            }
          }
        }
      }
      if ((paramDocument.parallelDownload) && (i1 > 0)) {
        executeRequest(paramDocument.id, localHttpRequest2, false, false);
      }
      if (paramDocument.doneCount == paramDocument.elements.items.size()) {
        paramDocument.pageLoaded = true;
        paramDocument.setFinished((paramDocument.headLoaded) && (paramDocument.bodyLoaded));
      }
      return;
    }

    paramDocument.pageLoaded = true;
    paramDocument.setFinished((paramDocument.headLoaded) && (paramDocument.bodyLoaded));
  }

  public final void onCommand(TextItem paramTask) {
    if (paramTask.selected) {
      HttpRequest2 localHttpRequest2 = new HttpRequest2(51, paramTask.hint, null);
      localHttpRequest2.setAsync(false);
      localHttpRequest2.putHeader("Referer", paramTask.subtitle);
      executeRequest(paramTask.label, localHttpRequest2, true, true);
      return;
    }
    String str1 = paramTask.label; String str2 = paramTask.tag; String str3 = paramTask.hint; String str4 = paramTask.subtitle;

    Vector localVector = new Vector(2);
    localVector.addElement(str3);
    localVector.addElement(str4);
    this.statisticsReporter.addTypedListItem(1000, str1, str2, localVector, 5);
  }

  public final HttpRequest2 submitRequest(String paramString1, String paramString2, String paramString3, Hashtable paramHashtable, byte[] paramArrayOfByte)
  {
    HttpRequest2 localHttpRequest2 = new HttpRequest2(57, paramString2, paramArrayOfByte);
    localHttpRequest2.setHeaders(paramHashtable);
    localHttpRequest2.setMethod(paramString3);
    localHttpRequest2.setFollowRedirects(true);
    executeRequest(paramString1, localHttpRequest2, true, false);
    return localHttpRequest2;
  }

  public final void start()
  {
    if (this.running) return;
    this.running = true;
    this.storageManager = HttpCache.getInstance();
    this.imageCache = this.storageManager.getMemoryCache();
    this.wmlCache = this.storageManager.getIndexCache();
    this.statisticsReporter = new MenuList();
    this.statisticsReporter.start("Core");
    this.requestQueue = HttpCommunicator.getInstance();
    this.taskQueue = new TaskQueue();
    this.connectionFactory = ConnectionFactory.getInstance();
    this.sessionStore = RecordStoreManager.getInstance();
    this.configHolder = ConfigHolder.getInstance();
    this.workerThread = new Thread(this);
    this.workerThread.start();
    if (this.requestQueue != null) {
      this.requestQueue.startWorkers();
      this.requestQueue.addListener(1, this.configHolder);
    }
    TextItem task = new TextItem(this.sessionStore.hashCode(), (byte)1, 2000, -2147483647, this.sessionStore);
    this.taskQueue.addTask(task);
  }

  public final void stop()
  {
    this.running = false;
    this.messageQueue.clear();
  }

  public final void setCurrentUrl(String paramString) {
    this.currentUrl = paramString;
    String str1 = null;
    Document document;
    if ((this.sessionStore != null) && ((document = this.sessionStore.getEntry(paramString)) != null))
    {
      str1 = String.valueOf(document.name);
    }
    if (this.statisticsReporter != null) {
      this.statisticsReporter.payload = str1;
    }
    if (this.requestQueue != null)
      this.requestQueue.setBaseUrl(str1);
  }
}
