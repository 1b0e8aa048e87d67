/*
 * Turns page and resource loads into HttpRequest objects, keeps one Document entry per id in the
 * session store and hands the requests to the HTTP communicator queue. start() must run first,
 * because it fills every collaborator field and starts a worker thread. That thread drains the
 * message queue, sending code 1 messages to requestHomepage and code 2 messages to
 * loadSubresource. executeRequest is the shared network path: it checks the URL, replaces the
 * store entry, tags the request with the document's id, name and a generated request id, and
 * enqueues it. On failure the methods close the document entry in their finally blocks and return
 * null rather than throw.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class RequestLoader
  implements CommandHandler, Runnable
{
  /**
   * Holds Document entries keyed by id; set in start() and used by nearly every load path.
   */
  RecordStoreManager sessionStore;
  public ImageCache imageCache;
  private RenderHandler wmlCache;
  public HttpCommunicator requestQueue;
  private ConnectionFactory connectionFactory;
  public MenuList statisticsReporter;
  public ConfigHolder configHolder;
  /**
   * Work for the worker thread: run() takes from it, saveData puts id and url pairs into it, and
   * stop() clears it.
   */
  private MessageQueue messageQueue = new MessageQueue();
  private Thread workerThread;
  /**
   * Guards start() against a second start and keeps the run() loop alive; stop() sets it false.
   */
  private boolean running = false;
  /**
   * Id of the current document; clearUrl resets it when that id is removed.
   */
  private String currentUrl;
  /**
   * When false, requestPreview returns without sending anything.
   */
  public boolean prefetchEnabled = true;
  public boolean enabled = true;
  /**
   * RuleEntry values, each applied by requestHomepage to the first anchor whose theme equals the
   * rule name.
   */
  public Hashtable replaceRules = new Hashtable(3);
  /**
   * RuleEntry values, each appended by requestHomepage as one parameter node to the first anchor
   * whose theme equals the rule name.
   */
  public Hashtable appendRules = new Hashtable(3);
  short retryCount = 1;
  public HttpCache storageManager;
  public TaskQueue taskQueue;
  /**
   * Created on the first getInstance call; the static fetchDocument sends its request through it.
   */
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

  /**
   * Loops until stop() clears running. A null message is skipped, and any exception is swallowed,
   * so one bad message does not end the thread. Code 1 carries (id, markup) and code 2 carries
   * (id, url, referer, unused, body).
   */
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
      } catch (Exception e) {
      }
  }

  /**
   * Plain GET with no headers, body or upload, and secure turned off.
   */
  public final String fetch(String id, String url, String comment) {
    return postRequest(id, url, "GET", null, null, null, false, comment);
  }

  /**
   * Builds the request and sends it through executeRequest with register set, so any entry already
   * stored under the id is replaced.
   */
  public final String postRequest(String id, String url, String method, Hashtable headers, byte[] body, UploadFile uploadFile, boolean secure, String comment)
  {
    HttpRequest request = new HttpRequest(51, url, body);
    request.setHeaders(headers);
    request.setMethod(method);
    // The secure flag is honoured only when TrafficHelper accepts the URL.
    if ((secure) && (TrafficHelper.isValid(url))) {
      request.secure = true;
    }
    if (uploadFile != null) {
      request.cacheEntry = uploadFile;
    }
    request.comment = comment;
    // A non-empty comment also turns on gzip.
    if ((comment != null) && (comment.length() > 0)) {
      request.setGzip(true);
    }
    return executeRequest(id, request, true, false);
  }

  /**
   * Like postRequest, but gzip is always on and the cookies vector is attached to the request.
   */
  public final String sendMultipart(String id, String url, String method, Hashtable headers, byte[] body, Vector cookies)
  {
    HttpRequest request = new HttpRequest(51, url, body);
    request.setHeaders(headers);
    request.setMethod(method);
    request.setGzip(true);
    request.cookies = cookies;
    return executeRequest(id, request, true, false);
  }

  /**
   * Overwrites several caller settings. The method is chosen from the body alone, so a caller's
   * "PUT" with an empty body becomes GET. A non-empty body gets a form-urlencoded Content-Type
   * when none or only blank text is set. Async requests get 5 retries and the others get 10.
   * Redirects are followed only when TrafficHelper accepts the host.
   */
  private static void prepareRequest(HttpRequest request) {
    request.setMaxRedirects(51);
    byte[] body = request.getBodyBytes();
    if ((body != null) && (body.length > 0)) {
      request.setMethod("POST");
      String contentType = request.getHeader("Content-Type");
      if ((contentType == null) || (contentType.trim().equals("")))
        request.putHeader("Content-Type", "application/x-www-form-urlencoded");
    }
    else
    {
      request.setMethod("GET");
    }

    request.putHeader("Accept", "application/vnd.wap.xhtml+xml,application/xml,text/vnd.wap.wml,text/html,application/xhtml+xml,image/png;q=0.5,image/jpeg;q=0.5,image/gif;q=0.5,image/*;q=0.6,*/*;q=0.6");

    if (request.isAsync())
      request.setRetryCount(5);
    else {
      request.setRetryCount(10);
    }
    if (TrafficHelper.isValid(UrlUtils.getHost(request.getUrl())))
      request.setFollowRedirects(true);
  }

  // Replaces any stored entry for this id with a fresh one built from the request.
  private Document registerEntry(Document current, String id, HttpRequest request)
  {
    // The old entry is closed first so its resources are released before the id is reused.
    if (current != null)
    {
      this.sessionStore.closeEntry(current, true);
    }
    // Tasks queued under this id would otherwise act on the entry that is about to be replaced.
    this.taskQueue.removeTasksNamed(id);
    if (this.sessionStore.getEntry(id) != null) {
      this.sessionStore.deleteEntry(id);
    }
    Document document = new Document();
    document.id = id;
    document.setUrl(request.getUrl());
    document.setKey(request.getKey());
    this.sessionStore.addEntry(document);
    return document;
  }

  /**
   * Returns null when ConnectionFactory cannot resolve the method (-1). It copies the document id
   * into the content type and the document name into the key, which later code reads back as the
   * request's owner. A missing request id is filled from NamedItem.nextId. loadResources parses
   * that id with Integer.parseInt, so it has to be numeric. The request is then stored as the page
   * for the document id.
   */
  private HttpRequest startRequest(Document document, HttpRequest request)
  {
    if (ConnectionFactory.resolve(request.getMethod()) == -1) {
      return null;
    }
    request.setContentType(document.id);
    request.setKey(document.name);

    if (request.getRedirectUrl() == null) {
      request.setRedirectUrl(NamedItem.nextId());
    }
    this.sessionStore.putPage(document.id, request);
    return request;
  }

  /**
   * Shared send path. The release flag decides whether the finally block closes the entry. It is
   * set on validation failure, on a missing entry, on a failed startRequest and on any exception.
   * On success it returns the document name as a handle.
   */
  protected final String executeRequest(String id, HttpRequest request, boolean register, boolean keepPage)
  {
    boolean release = false;
    Document document = null;
    try {
      document = this.sessionStore.getEntry(id);

      // A missing or empty URL aborts the request. For a non-async request, status 6002 is
      // recorded, an error page (5010) is shown, and a throwaway Document is built if no entry
      // exists.
      if ((request == null) || (request.getUrl() == null) || (request.getUrl().length() <= 0))
      {
        if ((request == null) || (!request.isAsync()))
        {
          request.setStatusCode(6002);
          this.statisticsReporter.addTextItem(6002, request.getContentType(), request.getKey(), null, 5);
          if (document == null) {
            document = new Document();
            document.id = id;
          }
          ResponseHandler.getInstance().showError(document, 5010, request.getUrl());
          release = true;
          return null;
        }
        return null;
      }
      // With register, the entry is rebuilt from the request. Without it, the id must already have
      // an entry, as in fetchDocument and loadResources.
      if (register) {
        Document registered = registerEntry(document, id, request);
        if ((document != null) && (document == registered)) return document.name;
        document = registered;
        registered.background = request.isAsync();
      } else if (document == null) {
        release = true;
        return null;
      }
      // Cleared so the document counts as not ready until the new response arrives.
      document.prepared = false;
      document.keepPage = keepPage;
      if (startRequest(document, request) != null) {
        String rawUrl = request.getUrl();
        // Entity-encoded ampersands are decoded before the protocol is classified, so the queued
        // request carries the decoded URL.
        String url = UrlUtils.replaceAmpEntities(rawUrl, 0);
        request.setUrl(url);
        // Only protocol types 1, 5 and 9 are queued; any other type returns null.
        switch (UrlUtils.getProtocolType(url)) {
        case 1:
        case 5:
        case 9:
          if ((request.getMaxRedirects() == 51) || (request.getMaxRedirects() == 57))
          {
            // Progress is reported only for foreground loads that replace the page: event 710 when
            // getMaxRedirects is 57, otherwise 510.
            if ((!keepPage) && (!request.isAsync())) {
              int eventId = 510;
              if (request.getMaxRedirects() == 57)
                eventId = 710;
              this.statisticsReporter.addListItem(eventId, request.getContentType(), request.getKey(), (Vector)null, 5);
            }
            // Async requests are never cacheable, whatever prepareRequest or the caller chose.
            if (request.getMaxRedirects() == 51) {
              prepareRequest(request);
              boolean cacheable = true;
              if (request.getMaxRedirects() == 57)
                cacheable = false;
              request.setCacheable(cacheable);
              if (request.isAsync()) {
                request.setCacheable(false);
              }
            }
          }
          // The communicator performs the request; this method returns before any response.
          this.requestQueue.fetch(request);
          return document.name;
        default:
          return null;
        }
      }
      release = true;
      return null;
    }
    catch (Exception e)
    {
      release = true;
      return null;
    }
    finally
    {
      // Errors while closing are swallowed so the method's return value stands.
      try
      {
        if ((document != null) && (release))
          this.sessionStore.closeEntry(document, true);
      }
      catch (Exception ignored) {
      }
    }
  }

  /**
   * Serves a page from the index cache, using the key built by HttpCache.makeKey(id, url), instead
   * of the network. If that key is not cached it returns null at once and touches nothing.
   */
  private String loadSubresource(String id, String url, String referer, String unused, byte[] body)
  {
    boolean release = false;
    Document document = null;
    try {
      String cacheKey = HttpCache.makeKey(id, url);
      if (this.wmlCache.cache.containsKey(cacheKey)) {
        HttpRequest request = new HttpRequest(51, url, body);
        request.putHeader("Referer", referer);
        document = this.sessionStore.getEntry(id);

        // The entry is rebuilt only after a cache hit, so a miss leaves the existing page alone.
        Document registered = registerEntry(document, id, request);
        if ((document != null) && (document == registered)) return document.id;
        document = registered;

        CacheEntry cacheEntry = null;
        PushTask cacheRecord = this.wmlCache.cache.get(cacheKey);
        if (cacheRecord != null) {
          CacheEntry source = (CacheEntry)cacheRecord;
          if (this.wmlCache.listener != null) {
            this.wmlCache.listener.put(source.itemId, source);
          }
          // A pending record is shared as is. A finished one is copied field by field, with its
          // buffer duplicated, and the cache's reference to the content is then dropped.
          if (!source.pending) {
            // hand out a copy and drop the content held by the cache
            CacheEntry copy = new CacheEntry();
            copy.itemId = source.itemId;
            copy.url = source.url;
            copy.docType = source.docType;
            copy.charset = source.charset;
            copy.statusCode = source.statusCode;
            copy.content = source.content;

            copy.index = source.index;
            copy.deadline = source.deadline;
            copy.text = source.text;
            copy.elapsed = source.elapsed;
            copy.state = source.state;

            if (source.buffer != null) {
              copy.buffer = source.buffer.copy();
            }
            else {
              copy.buffer = null;
            }
            cacheEntry = copy;
            source.content = null;
          } else {
            cacheEntry = source;
          }
        }
        if (cacheEntry == null) return null;
        // docType 1 is served as WML; every other type is served as HTML.
        if (cacheEntry.docType == 1) {
          request.putHeader("Content-Type", "text/vnd.wap.wml");
        }
        else {
          request.putHeader("Content-Type", "text/html");
        }
        // The response is filled in locally, and localDone and prepared are set because no network
        // fetch follows.
        request.setResponse(cacheEntry.content, false);
        document.charset = cacheEntry.charset;
        document.pageType = cacheEntry.docType;
        document.localDone = true;
        document.prepared = true;
        // Without content an error page is shown. A negative cached status becomes 5011, while a
        // status such as 404 is passed through unchanged.
        if (cacheEntry.content == null) {
          int status;
          if (cacheEntry.statusCode < 0)
            status = 5011;
          else {
            status = cacheEntry.statusCode;
          }
          ResponseHandler.getInstance().showError(document, status, url);
          release = true;
          return null;
        }
        // On success the request goes straight to configHolder for handling rather than to the
        // communicator queue, and the method still returns null.
        if (startRequest(document, request) != null) {
          document.setUrl(request.getUrl());
          document.setKey(request.getKey());
          this.configHolder.handleRequest(request);
          return null;
        }
        release = true;
        return null;
      }
      return null;
    }
    catch (Exception e)
    {
      release = true;
      return null;
    }
    finally
    {
      try
      {
        if ((document != null) && (release))
          this.sessionStore.closeEntry(document, true);
      }
      catch (Exception ignored) {
      }
    }
  }

  /**
   * Builds a document from in-memory markup without touching the network. The request uses a fixed
   * internal URL, is not cacheable and has its response preset to pageMarkup. When home is set, it
   * also injects the rule-based form parameters, the shortcut grid and a stored replacement
   * subtree.
   */
  public final String requestHomepage(String id, String pageMarkup, boolean home)
  {
    Document document = null;
    try {
      HttpRequest request = new HttpRequest(51, "tencent://homepage/", null);
      request.setCacheable(false);
      request.setResponse(pageMarkup, false);
      document = this.sessionStore.getEntry(id);

      Document registered = registerEntry(document, id, request);
      if ((document != null) && (document == registered)) return document.id;
      document = registered;
      // Marked prepared and given the utf-8 charset because the markup is already decoded text.
      document.prepared = true;
      document.charset = "utf-8";
      if (startRequest(document, request) == null) {
        return null;
      }
      if (request.getResponse() == null) {
        return null;
      }
      String response = request.getResponse();
      HtmlTokenizer tokenizer;
      // docType 1 is parsed as WML. Anything else goes to the HTML builder, followed by the CSS
      // and action passes.
      byte docType = MarkupUtils.detectDocType((byte)-1, pageMarkup);
      if (docType == 1) {
        tokenizer = new WmlTagParser(document);
        tokenizer.feed(response);
      } else {
        tokenizer = new HtmlTagBuilder(document);
        tokenizer.feed(response);
        boolean stylesApplied;
        boolean actionApplied;
        // Each pass counts as done when it has nothing to do. bodyLoaded is set only when both
        // passes report success, and each successful pass triggers a relayout.
        if (document.pendingNodes != null) {
          CssParser cssParser = new CssParser(document);
          if (stylesApplied = ResponseHandler.getInstance().bindParser(document.pendingNodes, cssParser))
            NodeWalker.getInstance().layout(document);
        }
        else {
          stylesApplied = true;
        }
        if (document.stylesheet != null) {
          if (actionApplied = ResponseHandler.getInstance().runAction(document, document.stylesheet))
            NodeWalker.getInstance().layout(document);
        }
        else {
          actionApplied = true;
        }
        if (stylesApplied && actionApplied) document.bodyLoaded = true;
      }

      tokenizer.reset();
      if (home) {
        // Rules whose label or value arrays are null or of different lengths are skipped. Each
        // label becomes an input node (type -246) holding a text node (type -464), followed by a
        // separator (type -67). The text node uses the value, or the label when the value is
        // empty. For labels {"a","b"} and values {"","x"} the text nodes read "a" and "x".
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
                // Only the first matching anchor receives the parameters.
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
            short index = rule.index;
            String value = rule.restricted;
            String valueLabelDelimiter = rule.valueLabelDelimiter;
            String labelValueDelimiter = rule.labelValueDelimiter;
            if ((document == null) || (document.anchors == null)) continue;
            for (int m = 0; m < document.anchors.size(); m++) {
              ButtonItem anchor = (ButtonItem)document.anchors.elementAt(m);
              if (anchor.theme.equals(name)) {
                // Attribute 0 is written twice, and the second write leaves the rule index in it.
                TextNode param = new TextNode((short)196, 3);
                param.attributes[0] = GeneralUtils.intToBytes(0);
                param.attributes[1] = GeneralUtils.stringToBytes(valueLabelDelimiter);
                param.chars = (value == null ? null : value.toCharArray());
                param.attributes[2] = GeneralUtils.stringToBytes(labelValueDelimiter);
                param.attributes[0] = GeneralUtils.intToBytes(index);
                anchor.appendChild(param);
                break;
              }
            }
          }
        }
        // Each matching anchor gets eight entries (type 1000, six attributes). The first eight
        // shortcuts fill their own slots only if their index lies in 0..7; any other slot gets
        // blank strings, zero counts and the slot number as its index.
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
        // Markup stored under record 2097153 is parsed as WML and spliced into the page in place
        // of the node that locate() finds. Any failure is swallowed so the homepage still
        // finishes.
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
            // previous is the parent when the target is its first child, otherwise the sibling
            // just before it; null means there is nothing to splice into.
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
              // The parent's firstChild or the preceding sibling's nextSibling is relinked, and
              // the target is then fully detached.
              if (previous == targetParent) {
                targetParent.firstChild = root;
              } else {
                previous.nextSibling = root;
              }
              target.parent = null;
              target.nextSibling = null;
            }
          } catch (Exception e) {
          }
        }
      }

      // Event 100 reports the title, and event 518 the URL once the document counts as finished.
      document.setFinished(true);
      Vector titles = new Vector(2);
      titles.addElement(document.getTitle());
      this.statisticsReporter.addTypedListItem(100, document.id, document.name, titles, 10);
      if (document.isFinished()) {
        Vector urls = new Vector(1);
        urls.addElement(document.url);
        this.statisticsReporter.addListItem(518, document.id, document.name, urls, 5);
      }
      return null;
    }
    catch (Exception e)
    {
      return null;
    }
    finally
    {
      // The entry is closed only when an exception kept the document from finishing.
      try
      {
        if (document != null && !document.isFinished())
          this.sessionStore.closeEntry(document, true);
      }
      catch (Exception ignored) {
      }
    }
  }

  /**
   * Returns false only for a null id or url. With an entry, nothing happens unless url matches the
   * entry's alias or url, ignoring case. On a match, the reporter's queued message for the
   * document name is dropped and the entry is closed. Without an entry, the pair is queued for the
   * worker thread. Both of those branches return true.
   */
  public final boolean saveData(String id, String url) {
    if ((id != null) && (url != null)) {
      boolean saved = false;
      Document document = this.sessionStore.getEntry(id);
      if (document != null) {
        if ((!url.equalsIgnoreCase(document.alias)) && (!url.equalsIgnoreCase(document.url))) {
          return saved;
        }
        String name = document.name;
        if (name != null) {
          this.statisticsReporter.messageQueue.remove(name);
        }
        this.sessionStore.closeEntry(document, true);
      }
      else {
        String[] pending = new String[2];
        pending[0] = id;
        pending[1] = url;
        this.messageQueue.put(pending);
      }
      saved = true;
      return saved;
    }
    return false;
  }

  /**
   * Async, non-cacheable load with a preset request id, which startRequest keeps. The preset
   * content type and key are overwritten there with the document's id and name.
   */
  public final void requestPreview(String id, String url, String referer)
  {
    if (!this.prefetchEnabled) return;
    HttpRequest request = new HttpRequest(51, url, null);
    request.setAsync(true);
    request.setCacheable(false);
    request.putHeader("Referer", referer);
    request.setContentType(id);
    request.setRedirectUrl(NamedItem.nextId());
    request.setKey(NamedItem.nextId());
    executeRequest(id, request, true, false);
  }

  /**
   * Goes straight to the communicator, so no Document entry is created. The settings after
   * prepareRequest must come after it, or prepareRequest would overwrite the method, retry count
   * and redirect limit.
   */
  public final void prefetchPage(String id, String url)
  {
    HttpRequest request = new HttpRequest(55, url, null);
    prepareRequest(request);
    request.setCacheable(false);
    request.putHeader("Referer", url);
    request.setContentType(id);
    request.setMethod("GET");
    request.putHeader("Accept", "application/vnd.wap.xhtml+xml,application/xml,text/vnd.wap.wml,text/html,application/xhtml+xml,image/png;q=0.5,image/jpeg;q=0.5,image/gif;q=0.5,image/*;q=0.6,*/*;q=0.6");
    request.setRetryCount(5);
    request.setRedirectUrl(NamedItem.nextId());
    request.setKey(NamedItem.nextId());
    request.setMaxRedirects(55);
    this.requestQueue.fetch(request);
  }

  /**
   * Removes the id from the session store and the HTTP cache, and passes it to the communicator's
   * filter.
   */
  public final void clearUrl(String id) {
    if (id == null) return;
    if (id.equals(this.currentUrl)) {
      setCurrentUrl(null);
    }
    this.sessionStore.deleteEntry(id);
    this.storageManager.removeKey(id);
    this.requestQueue.setFilterData(id);
  }

  /**
   * Stores the image bytes under key and url; the boolean argument is not read.
   */
  public final void recordUrl(String key, String url, byte[] data, boolean unused)
  {
    this.imageCache.putImage(key, url, data);
  }

  /**
   * Uses register=false, so document.id must already have an entry or executeRequest returns null
   * and closes nothing.
   */
  protected static void fetchDocument(Document document, String url) {
    if ((url != null) && (url.length() > 0))
    {
      if ((url != null) && (url.length() > 0)) {
        HttpRequest request = new HttpRequest(53, url, null);
        request.setRetryCount(10);
        request.setCacheable(false);
        request.putHeader("Accept", "application/vnd.wap.xhtml+xml,application/xml,text/vnd.wap.wml,text/html,application/xhtml+xml,image/png;q=0.5,image/jpeg;q=0.5,image/gif;q=0.5,image/*;q=0.6,*/*;q=0.6");
        instance.executeRequest(document.id, request, false, false);
      }
    }
  }

  /**
   * Sends requests for every element image and tracks completion counts on the document. Items
   * with no label, or with an empty label, count as done at once. Cache hits are assigned
   * directly. Misses are requested one at a time, or in batches of up to eight sources when
   * parallelDownload is set. pageLoaded is set once doneCount reaches the element count, and
   * finished additionally needs headLoaded and bodyLoaded.
   */
  protected final void loadResources(Document document)
  {
    if (document == null) return;

    ItemList2 elements = document.elements;
    if ((elements != null) && (elements.items.size() > 0))
    {
      if (document.background) {
        this.statisticsReporter.addListItem(803, document.id, document.name, (Vector)null, 5);
      }
      int j = elements.items.size();

      // marks elements whose request id was already filled in from an earlier one with the same source
      boolean[] assigned = new boolean[j];

      Vector reported = new Vector();
      HttpRequest request = null;
      int batched = 0;

      // The counters restart on every call, so running it again recounts from zero.
      document.expectedCount = 0;
      document.doneCount = 0;
      document.pendingCount = 0;
      document.doneCount = 0;
      for (int i = 0; i < j; i++) {
        // Stops midway if the document was closed, leaving the counters partly filled.
        if (document.closed) {
          return;
        }
        DisplayItem item = (DisplayItem)elements.getItem(i);
        if ((item == null) || (item.label == null))
        {
          document.doneCount += 1;
          continue;
        }
        String src = item.label.trim();
        if ((src == null) || (src.length() <= 0))
        {
          item.enabled = true;
          document.doneCount += 1;
          if (document.doneCount == document.elements.items.size()) {
            document.pageLoaded = true;
            document.setFinished((document.headLoaded) && (document.bodyLoaded));
          }
          continue;
        }
        if (assigned[i])
        {
          continue;
        }

        boolean cached = false;
        Image image;
        if ((this.imageCache.cache.containsKey(src)) && ((image = this.imageCache.getImage(src)) != null))
        {
          item.icon = image;
          cached = true;
        }

        if (cached) {
          // Unless the page came from the local cache, the image source is recorded under the
          // page's cache key.
          if (!document.localDone) {
            String cacheKey = HttpCache.makeKey(document.id, document.url);
            this.imageCache.cache.put(cacheKey, src);
          }
          document.doneCount += 1;
          // Each source is reported once, with event 105 for background documents and 101
          // otherwise. The report carries the source, the done count and the total.
          if (!reported.contains(src)) {
            int eventId = 101;
            if (document.background) {
              eventId = 105;
            }
            reported.addElement(src);
            Vector progress = new Vector(3);
            progress.addElement(src);
            progress.addElement(String.valueOf(document.doneCount));
            progress.addElement(String.valueOf(j));
            this.statisticsReporter.addTypedListItem(eventId, document.id, document.name, progress, 5);
          }
        }
        else {
          document.expectedCount += 1;
          if (document.parallelDownload) {
            // images are batched, up to eight sources per request
            batched++;
            // The first source opens a batch, and the eighth adds itself, sends the batch and
            // resets the counter. With 10 misses, sources 1 to 8 leave in one request, and sources
            // 9 and 10 leave after the loop.
            if (batched == 1) {
              request = new HttpRequest(52, src, null);
              request.setKey(document.name);
              request.setMethod("GET");
              request.setGzip(true);
              request.putHeader("Referer", document.url);
              request.putHeader("Accept", "application/vnd.wap.xhtml+xml,application/xml,text/vnd.wap.wml,text/html,application/xhtml+xml,image/png;q=0.5,image/jpeg;q=0.5,image/gif;q=0.5,image/*;q=0.6,*/*;q=0.6");
              request.setRetryCount(5);
              request.setCacheable(true);
              request.chunks = new Vector();
              request.chunks.addElement(src);
              request.setRedirectUrl(NamedItem.nextId());
            }
            else if (batched == 8)
            {
              batched = 0;
              request.chunks.addElement(src);
              executeRequest(document.id, request, false, false);
            }
            else {
              request.chunks.addElement(src);
            }
          }
          else {
            request = new HttpRequest(52, src, null);
            request.setKey(document.name);
            request.setMethod("GET");
            // parallelDownload is false on this branch, so gzip is off.
            request.setGzip(document.parallelDownload);
            request.putHeader("Referer", document.url);
            request.putHeader("Accept", "application/vnd.wap.xhtml+xml,application/xml,text/vnd.wap.wml,text/html,application/xhtml+xml,image/png;q=0.5,image/jpeg;q=0.5,image/gif;q=0.5,image/*;q=0.6,*/*;q=0.6");
            request.setRetryCount(5);
            request.setCacheable(false);
            executeRequest(document.id, request, false, false);
          }
          // A batch gets its id when it is created, and a single request gets it inside
          // startRequest. Every later item with the same label takes that id in gap and is
          // skipped, so a repeated source is fetched only once.
          String requestId = request.getRedirectUrl();
          if (requestId != null) {
            int id = Integer.parseInt(requestId);
            item.gap = id;
            for (int m = i; m < j; m++) {
              DisplayItem other = (DisplayItem)elements.getItem(m);
              if ((other == null) || (!item.label.equals(other.label))) continue;
              other.gap = id;
              assigned[m] = true;
            }
          }
        }
      }
      // Sends the last partial batch.
      if ((document.parallelDownload) && (batched > 0)) {
        executeRequest(document.id, request, false, false);
      }
      if (document.doneCount == document.elements.items.size()) {
        document.pageLoaded = true;
        document.setFinished((document.headLoaded) && (document.bodyLoaded));
      }
      return;
    }

    document.pageLoaded = true;
    document.setFinished((document.headLoaded) && (document.bodyLoaded));
  }

  /**
   * A selected task is loaded through the network at once with keepPage set. Otherwise event 1000
   * reports the id, tag, url and referer.
   */
  public final void onCommand(TextItem task) {
    if (task.selected) {
      HttpRequest request = new HttpRequest(51, task.hint, null);
      request.setAsync(false);
      request.putHeader("Referer", task.subtitle);
      executeRequest(task.label, request, true, true);
      return;
    }
    String id = task.label; String tag = task.tag; String url = task.hint; String referer = task.subtitle;

    Vector args = new Vector(2);
    args.addElement(url);
    args.addElement(referer);
    this.statisticsReporter.addTypedListItem(1000, id, tag, args, 5);
  }

  /**
   * Returns the request so the caller can inspect it. If getMaxRedirects reports 57,
   * executeRequest logs event 710 and skips prepareRequest.
   */
  public final HttpRequest submitRequest(String id, String url, String method, Hashtable headers, byte[] body)
  {
    HttpRequest request = new HttpRequest(57, url, body);
    request.setHeaders(headers);
    request.setMethod(method);
    request.setFollowRedirects(true);
    executeRequest(id, request, true, false);
    return request;
  }

  /**
   * All collaborators are assigned before the worker thread starts, because the dispatched methods
   * use them. Listener 1 on the communicator is configHolder, and a task built on the session
   * store is added to the task queue.
   */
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

  /**
   * The loop exits once the current take returns; any messages still pending are discarded.
   */
  public final void stop()
  {
    this.running = false;
    this.messageQueue.clear();
  }

  /**
   * Pushes the document name for this id to both the reporter and the communicator. A missing
   * entry, or a session store not yet set, passes null to both.
   */
  public final void setCurrentUrl(String id) {
    this.currentUrl = id;
    String name = null;
    Document document;
    if ((this.sessionStore != null) && ((document = this.sessionStore.getEntry(id)) != null))
    {
      name = String.valueOf(document.name);
    }
    if (this.statisticsReporter != null) {
      this.statisticsReporter.payload = name;
    }
    if (this.requestQueue != null)
      this.requestQueue.setBaseUrl(name);
  }
}
