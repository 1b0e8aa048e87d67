/*
 * Turns each received chunk of an HTTP response into page state for the Document it belongs to,
 * through one lazily created shared instance. handleResponse looks up the Document and its pending
 * request in the session store and decides whether the body is a download. Otherwise it decodes
 * the text and routes the chunk by content type and the request's getMaxRedirects value to the WML
 * or HTML tag parser, a byte-chunk store for resources, the CSS parser, or a download notifier.
 * Progress and results go out as coded items through the shared MenuList dispatcher, and released
 * entries are closed in the session store. The parsers and the text decoder are kept between calls
 * and reused, and feeding the markup parsers is serialized on one lock.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResponseHandler {
    /**
     * Ten minutes in milliseconds; each construction and each resetState sets expiryTime to the
     * current time plus this span.
     */
    private static long timeoutMillis = 600000L;
    
    private RecordStoreManager sessionStore;
    private ImageCache fetchQueue;
    private CacheHolder storage;
    private RenderHandler historyStore;
    private ConnectionFactory stats;
    private RequestLoader config;
    private TaskQueue taskQueue;
    private MenuList eventDispatcher;
    /**
     * Guards every feed of wmlBuffer and htmlBuffer, in storeWml, storeHtml and storeBuffer, so
     * two responses never drive one parser at once.
     */
    private final Object lock;
    /**
     * Created on first use and then reused for every document; attachContext rebinds it to the
     * document being parsed.
     */
    private HtmlTagBuilder htmlBuffer;
    private WmlTagParser wmlBuffer;
    /**
     * Shared by storeHtml, storeText and runAction; it is either created for the document or
     * rebound with setContext before each parse, and bindParser can replace it.
     */
    private CssParser contentParser;
    /**
     * Keeps partial multi-byte input between chunks in pendingBytes, so it is cleared on each
     * first chunk and by resetState.
     */
    private TextDecoder charsetDetector;
    /**
     * Absolute time in milliseconds, renewed by resetState and read through getExpiryTime.
     */
    private long expiryTime;
    private static ResponseHandler instance = null;
    
    /**
     * Takes its caches from the HttpCache singleton and its queues and session store from
     * RequestLoader, so both must be ready before the first getInstance call. The null assignments
     * above are overwritten here, and the four parser fields stay null until a response needs
     * them.
     */
    protected ResponseHandler() {
        sessionStore = null;
        fetchQueue = null;
        storage = null;
        historyStore = null;
        stats = null;
        config = null;
        taskQueue = null;
        eventDispatcher = null;
        lock = new Object();
        htmlBuffer = null;
        wmlBuffer = null;
        contentParser = null;
        charsetDetector = null;
        expiryTime = 0L;
        HttpCache storageManager = HttpCache.getInstance();
        fetchQueue = storageManager.getMemoryCache();
        storage = storageManager.getFileCache();
        historyStore = storageManager.getIndexCache();
        stats = ConnectionFactory.getInstance();
        config = RequestLoader.getInstance();
        taskQueue = config.taskQueue;
        eventDispatcher = config.statisticsReporter;
        sessionStore = config.sessionStore;
        expiryTime = GeneralUtils.now() + timeoutMillis;
    }
    
    /**
     * The instance is created on the first call and returned unchanged afterwards.
     */
    protected static ResponseHandler getInstance() {
        if (instance == null)
            instance = new ResponseHandler();
        return instance;
    }
    
    /**
     * Renews the expiry time and drops per-document state from each parser that exists, keeping
     * the parser objects for reuse.
     */
    public final void resetState() {
        expiryTime = GeneralUtils.now() + timeoutMillis;
        if (htmlBuffer != null)
            htmlBuffer.reset();
        if (wmlBuffer != null)
            wmlBuffer.reset();
        if (contentParser != null) {
            contentParser.stylesheet = null;
            contentParser.context = null;
        }
        if (charsetDetector != null)
            charsetDetector.pendingBytes = null;
    }
    
    public final void refreshState() {
        resetState();
    }
    
    /**
     * After the reset the parser objects themselves are dropped, so the next response creates new
     * ones.
     */
    public final void clearAll() {
        resetState();
        htmlBuffer = null;
        wmlBuffer = null;
        contentParser = null;
        charsetDetector = null;
    }
    
    // returns { charset, content type } for the response
    private static String[] parseContentType(Document e, HttpRequest request) {
    	if(e != null && request != null){
	    	String enc = null;
	        String type = request.getHeader("Content-Type");
	        if(e != null) {
	        	// A document whose page type is already known overrides the header: its stored
	        	// charset is used and the type becomes the WML or HTML type, which has no ';' and
	        	// so skips the split below.
	        	if(e.pageType != -1) {
	        		enc = e.charset;
	        		if(e.isWml()){
	        			type = "text/vnd.wap.wml";
	        		} else {
	        			type = "text/html";
	        		}
	        	}
	        }
	        if (type != null && type.length() > 0) {
	        	int idx = type.indexOf(';');
	        	// A ';' at index 0 or no ';' leaves the header value as the type with no charset.
	        	if(idx > 0) {
		            if (enc == null) {
		                String ext = type.substring(idx+1).trim();
		                String lc = ext.toLowerCase();
		                if (lc.indexOf("charset") >= 0) {
		                    // Example: for "text/html; charset=UTF-8", ext is "charset=UTF-8", '='
		                    // sits at 7 and the end at 13, so enc becomes "UTF-8" and type becomes
		                    // "text/html".
		                    int start = ext.indexOf('=');
		                    if (start < 0) {
		                        start = 0;
		                    }
		                    
		                    int end = ext.indexOf(';');
		                    if (end < 0) {
		                        end = ext.length();
		                    }
		                    enc = ext.substring(start+1, end).trim();
		                }
		            }
		            
		            type = type.substring(0, idx);    
	        	}
	        }
	        
	        return new String [] { enc, type };
    	}
    	return null;
    }
    
    /**
     * Called once per received chunk; first and last mark the first and final chunk of one
     * response body. The finally block decides whether the document is released, and it runs on
     * every return below once the document was found.
     */
    public final void handleResponse(HttpRequest request, boolean first, boolean last) {
    	if ( request == null ) return;
    	
    	String sessionId = null;
    	Document e = null;
        boolean prefetched = false;
        boolean release = false;
        boolean cached = false;
        
    	try {
    		// The request's getContentType value is used as the session id of the items posted
    		// below.
    		sessionId = request.getContentType();
	        // Status value 55 bypasses documents: the body goes straight to the memory cache.
	        if(request.getMaxRedirects() == 55) {
	            forwardRequest(request);
	            return;
	        }

	        // With no document for the key, the key is dropped from ConfigHolder; since e stays
	        // null the finally block does nothing.
	        e = sessionStore.findEntryByName(request.getKey());
	        if(e == null) {
	        	ConfigHolder.getInstance().removeEntry(request.getKey());
	        	return;
	        }
	        cached = e.isCachedEntry();
	        HttpRequest pageRequest = null;
	        // The pending request is removed on the final chunk (by isComplete for gzip bodies, by
	        // last otherwise) and only read before that, so later chunks still find it.
	        if (request.isGzip()) {
	            if (request.isComplete()) {
	                pageRequest = sessionStore.removePage(request.getRedirectUrl());
	            } else {
	                pageRequest = sessionStore.getPage(request.getRedirectUrl());
	            }
	        } else if(last) {
				pageRequest = sessionStore.removePage(request.getRedirectUrl());
			}  else {
				pageRequest = sessionStore.getPage(request.getRedirectUrl());
			}
	        
	        // Without a pending request nothing is stored; release stays false, though finally may
	        // still post the finished item.
	        if (pageRequest == null) return;

	        // Adds this chunk's response length to the page's running total.
	        e.pageInfo.kind += request.getResponseLength();
	        // isAcceptable can only refuse a first chunk, so the download branch never runs in the
	        // middle of a body.
	        boolean download = !isAcceptable(request, first);
	        if(download) {
	        	// the entry is released in any case
	        	release = true;
	            if(cached) return;
	            
	            e.setFinished(true);
	            String contentDisposition = request.getHeader("content-disposition");
	            String contentLength = request.getHeader("Content-Length");
	            String referer = request.getHeader("Referer");
	            
	            sendDownloadInfo(e.id, e.name, request.getOriginalUrl(), request.getMethod(), contentDisposition, contentLength, referer, null);
	            // The request is handed back to ConnectionFactory as kind 3 and final with elapsed
	            // set to 1024; notifyDownloadOnly and handleDownloadFinished end downloads the
	            // same way.
	            request.elapsed = 1024L;
	            ConnectionFactory.getInstance().submit((byte)3, request, true);
	            return;
	        }

			// Never null here, since e and request are both non-null.
			String[] contentType = parseContentType(e, request);
	        String charset = contentType[0];
	        String type = contentType[1];
	        
	        if(type != null && type.length() > 0) {
	        	// Only markup and unknown types are decoded; CSS and the status values isCss
	        	// accepts keep their raw bytes. decodeBody may replace the type with the one
	        	// detected from the content.
	        	if(!isCss(type, request.getMaxRedirects())) {
	                type = decodeBody(e, request, charset, type, first);
	                PageInfo pageInfo = e.pageInfo;
	              	if(pageInfo.label != null && pageInfo.source != null && BrowserController.getNavigator().isBookPage(pageInfo.source)){
	              		BrowserController.getNavigator().addHistory(pageInfo.label, pageInfo.source);
	              	}
	                // A final chunk that produced no text shows error page 5012 unless the entry
	                // came from cache, and releases the entry either way.
	                if(e.content == null && last) {
	                    if(!cached) showError(e, 5012, request.getUrl());
	                    release = true;
	                }
	            }
	            // The checks run in this order, so a WML or HTML type wins over status 52, and
	            // text/css or status 53 is only reached when no markup type matched.
	            if(isWml(type, request.getMaxRedirects())) {
	            	storeWml(e, request, first, last);
	            } else if(isHtml(type, request.getMaxRedirects())) {
	            	storeHtml(e, request, first, last);
	            } else if(request.getMaxRedirects() == 52) {
	            	storeChunk(e, request, first, last);
	                // For a complete gzip chunk, a request with no chunk list starts resource
	                // loading; otherwise the document is just marked finished.
	                if(request.isGzip() && request.isComplete()) {
	                    if(null == request.chunks) finishLoad(e);
	                    else if(!e.isFinished()) e.setFinished(true);
	                }
	            } else if(GeneralUtils.equalsIgnoreCaseSafe(type, "text/css") || request.getMaxRedirects() == 53) {
	            	storeText(e, request, first, last);
	            } else if(request.getMaxRedirects() == 57) {
	            	// Download progress returns before the release logic here, leaving release
	            	// false so the entry stays open for more chunks.
	            	notifyDownload(e, request, last);
	            	return;
	            }
	        } else if(cached){
	        	release = true;
	        } else {
	        	release = notifyDownloadOnly(e, request, first, last);
	        }
	        if(e.closed) release = true;
	        if(e.isFinished()){
	            release = true;
	            // Short-circuit order matters: prefetchLinks runs only for open, non-isolated,
	            // non-cached documents, and its result also suppresses the finished item in
	            // finally. When no link was scheduled or opened, item 1005 carries the label and
	            // the URL with its temp parameter.
	            if(!e.closed && !e.isolated && !cached && !(prefetched = prefetchLinks(e))){
	            	Vector info = new Vector(2);
	            	info.addElement(e.pageInfo.label);
	            	info.addElement(GeneralUtils.appendTmpParam(e.url, e.comment));
	            	eventDispatcher.addTypedListItem(1005, sessionId, request.getKey(), info, 5);
	            }
	        }
    	} catch(Exception ex) {
    		// Only for status 51 does a failure release the entry and show error page 5009; other
    		// statuses leave release as it was.
    		if(request != null && request.getMaxRedirects() == 51) {
    			release = true;
                if(!cached) showError(e, 5009, request.getOriginalUrl());
    		}
    	} catch(OutOfMemoryError oom) {
    		// Out of memory only asks for a collection; the finally block still posts and releases
    		// as usual.
    		System.gc();
    	} catch(Throwable ignored) {
    		// any other failure only releases the entry below
    	} finally {
    		try {
    			if(e != null) {
    				// Item 518 with the document URL reports a finished page unless prefetchLinks
    				// already took over.
    				if(e.isFinished() && !prefetched)
		            {
		                Vector titles = new Vector(1);
		                titles.addElement(e.url);
		                eventDispatcher.addListItem(518, e.id, e.name, titles, 5);
		            }
		            if(release)
		            {
		            	// Closed documents are closed with true and cached ones with false; only
		            	// fresh documents get the pending-link follow-up below.
		            	if(e.closed) sessionStore.closeEntry(e, true);
		            	else if(cached) sessionStore.closeEntry(e, false);
		            	else {
				            // The pending link and the document's id, name, URL and flags are read
				            // before closeEntry, so the follow-up uses the values from before
				            // closing; matchedLink is cleared so the link is not picked up again.
				            String pendingUrl = e.matchedLink;
				            String defaultUrl = null;
				            String entrySession = null;
				            String entryPage = null;
				            boolean displayed = e.isFinished();
				            boolean closed = e.closed;
				            boolean isolated = e.isolated;
				            if(pendingUrl != null) {
				            	defaultUrl = e.url;
				            	entrySession = e.id;
				            	entryPage = e.name;
				            	e.matchedLink = null;
				            }
				            sessionStore.closeEntry(e, false);
				            // The follow-up history item and preview request are only sent for a
				            // finished, open, non-isolated document that had a matched link.
				            if(!closed && !isolated && displayed && pendingUrl != null) {
				                addHistoryEntry(sessionId, entryPage, pendingUrl, defaultUrl, 802);
				                config.requestPreview(entrySession, pendingUrl, defaultUrl);
				            }
		            	}
		            }
    			}
    		}catch(Exception ignored) {}
    	}
        
    	try {
            // A 5 ms pause after each chunk gives other threads a turn.
            Thread.sleep(5L);
        } catch(InterruptedException ignored) { }
    }
    
    /**
     * Reports progress in whole kilobytes: with elapsed 5120 and Content-Length 20480 the item
     * holds "5" and "20". A missing or non-numeric length counts as 0.
     */
    private void notifyDownload(Document e, HttpRequest request, boolean complete) {
    	if(e.closed)
            return;
        String lengthHeader = request.getHeader("Content-Length");
        long length = 0L;
        if(lengthHeader != null) {
			try {
				length = Long.parseLong(lengthHeader);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
        }

        Vector progress = new Vector(2);
        progress.addElement(String.valueOf(request.elapsed / 1024L));
        progress.addElement(String.valueOf(length / 1024L));
        eventDispatcher.addListItem(712, e.id, e.name, progress, 5);
        // On the final chunk the document is marked finished and item 713 repeats the same
        // progress figures.
        if(complete)
        {
            e.setFinished(true);
            eventDispatcher.addListItem(713, e.id, e.name, progress, 5);
        }
        // The raw chunk goes out in a FileEntry named by the redirect URL, with complete telling
        // the receiver whether more data follows.
        FileEntry file = new FileEntry();
        file.data = request.getRawBody();
        file.complete = complete;
        file.name = request.getRedirectUrl();
        Vector files = new Vector(3);
        files.addElement(file);
        eventDispatcher.addTypedListItem(104, e.id, e.name, files, 5);
    }

    /**
     * Fills e.content with this chunk's text and returns the content type to route by. A string
     * already on the request is used as is; otherwise the bytes are decoded with the header
     * charset, a charset declared in the body, or UTF-8.
     */
    private String decodeBody(Document e, HttpRequest request, String charset, String type, boolean first) {
    	try {
    		if(charsetDetector == null) charsetDetector = new TextDecoder();
        	else if(first) charsetDetector.pendingBytes = null;
        	// With no type from the headers, a document already marked page type 1 is treated as
        	// WML and everything else as HTML.
        	if(type == null || type.length() == 0) {
	        	type = 
                        e.pageType == 1
                        ? "text/vnd.wap.wml"
                        : "text/html";
	            
	        }
	
	        e.pageInfo.detail = charset;
	        request.getResponseLength();
	        
	        e.comment = request.comment;
	        e.setUrl(request.getUrl());
	        e.setOriginalUrl(request.getOriginalUrl());
			if(request.getResponse() != null) e.content = request.getResponse();
			else {
				TextDecoder decoder = charsetDetector;
				byte[] body = request.getRawBody();
				boolean gzip = request.isGzip();
				decoder.charset = charset;
				String text;
				if(body != null && body.length != 0) {
					if(first) {
						decoder.pendingBytes = null;
						// look for an encoding declared in the first 2 KB
						String declared = null;
						// Only the first chunk is scanned, and only its first 2048 bytes.
						int limit = body.length > 2048 ? 2048 : body.length;
						int encodingAt = 0;
						int valueEnd = 0;
						int valueStart = 0;
						int charsetAt = 0;
						int charsetEnd = 0;
						// Looks for an "encoding" keyword followed by a double-quoted value, or
						// for "charset=" followed by a value up to a quote, and stops as soon as
						// either value is closed. Example: in encoding="gb2312" valueStart lands
						// on the g and valueEnd on the closing quote, giving "gb2312".
						for(int pos = 0; pos < limit; pos++) {
							if(pos + 7 < limit && body[pos] == 'e' && body[pos + 1] == 'n' && body[pos + 2] == 'c'
									&& body[pos + 3] == 'o' && body[pos + 4] == 'd' && body[pos + 5] == 'i'
									&& body[pos + 6] == 'n' && body[pos + 7] == 'g') {
								encodingAt = pos + 7;
								pos += 7;
							}
							if(encodingAt > 0 && valueStart <= 0 && (pos + 1 < limit && (body[pos] == '"' || body[pos + 1] == '\''))) {
								valueStart = pos + 1;
								pos++;
							}
							if(valueStart > 0 && valueEnd <= 0 && (pos + 1 < limit && (body[pos] == '"' || body[pos + 1] == '\''))) {
								valueEnd = pos;
							}
							if(pos + 7 < limit && body[pos] == 'c' && body[pos + 1] == 'h' && body[pos + 2] == 'a'
									&& body[pos + 3] == 'r' && body[pos + 4] == 's' && body[pos + 5] == 'e'
									&& body[pos + 6] == 't' && body[pos + 7] == '=') {
								charsetAt = pos + 8;
								pos += 8;
							}
							if(charsetAt > 0 && charsetEnd <= 0 && (pos + 1 < limit && (body[pos] == '"' || body[pos + 1] == '\''))) {
								charsetEnd = pos;
							}
							if(charsetEnd > 0 || valueEnd > 0) {
								break;
							}
						}
						if(valueStart >= 0 && valueStart < limit && valueEnd > 0 && valueEnd < limit) {
							byte[] value = new byte[valueEnd - valueStart];
							System.arraycopy(body, valueStart, value, 0, value.length);
							declared = new String(value);
						}
						// When both forms are found the charset= value is read last and wins.
						if(charsetAt >= 0 && charsetAt < limit && charsetEnd > 0 && charsetEnd < limit) {
							byte[] value = new byte[charsetEnd - charsetAt];
							System.arraycopy(body, charsetAt, value, 0, value.length);
							declared = new String(value);
						}
						// Only declarations recognised as gb2312 or UTF-8 replace the charset; any
						// other declared value leaves the header charset in place.
						if(declared != null && TextDecoder.isGb2312(declared)) {
							decoder.charset = "gb2312";
						} else if(declared != null && TextDecoder.isUtf8(declared)) {
							decoder.charset = "UTF-8";
						}
					}
					// Gzip bodies and bodies with no known charset are always decoded as UTF-8.
					if(decoder.charset == null || decoder.charset.length() <= 0 || gzip) {
						decoder.charset = "UTF-8";
					}
					if(TextDecoder.isUtf8(decoder.charset)) {
						text = decoder.decodeUtf8(body);
					} else if(TextDecoder.isGb2312(decoder.charset)) {
						text = decoder.decodeGb2312(body);
					} else {
						text = decoder.decodeWith(decoder.charset, body);
					}
					// Only UTF-8 and gb2312 have a second try; for any other charset a failed
					// decode leaves text null.
					if(text == null) {
						// the failed decode kept this body in its pending bytes
						if(TextDecoder.isGb2312(decoder.charset)) {
							text = decoder.decodeUtf8(new byte[0]);
						} else if(TextDecoder.isUtf8(decoder.charset)) {
							text = decoder.decodeGb2312(new byte[0]);
						}
					}
				} else {
					text = "";
				}
		        // The document's charset is updated only when decoding produced text.
		        e.content = text;
		        if(e.content != null) {
		            e.charset = charsetDetector.charset;
		        }
		    }
		} catch (Exception ex) {
		}
        if(e.content == null) return type;
        // The document type is fixed once per body, from the first chunk: the header type gives 1
        // for WML or 3 for HTML, and MarkupUtils.detectDocType may override it from the text.
        // Example: "application/xhtml+xml" with status 51 gives 3, so the returned type is
        // "text/html".
        if(first) {
	        int status = request.getMaxRedirects();
	        byte docType = -1;
	        if(isWml(type, status))
	        	docType = 1;
	        if(isHtml(type, status))
	        	docType = 3;
	        byte detected = MarkupUtils.detectDocType(docType, e.content);
	        if(detected != -1)
	        	docType = detected;
	        if(docType != -1)
	        {
	        	if(docType == 1) type = "text/vnd.wap.wml";
	        	else type = "text/html";
	        	e.pageType = docType;
	        }
        }
        return type;
    }
    
    /**
     * Collects the decoded chunk, feeds it to the WML parser under the lock, and on the final
     * chunk saves history, completes the tree and updates load statistics.
     */
    private void storeWml(Document e, HttpRequest request, boolean first, boolean last) {
        if(e.closed) return;
        
		if(request.isGzip()) e.gzipped = true;
        stats.submit((byte)1, request, last);
        // A first chunk starts a new chunk list, so text from an earlier load of this document is
        // not mixed in.
        if(first) e.chunks.removeAllElements();
        e.chunks.addElement(e.content);
        if(last) saveHistory(e, request);
        synchronized(lock) {
	        if(wmlBuffer == null) wmlBuffer = new WmlTagParser(e);
	        if(first) {
	        	wmlBuffer.attachContext(e);
	        	GeneralUtils.now();
                // The first chunk rebinds the parser to this document and records page type 1.
                setPageType(e, true);
	        }
	        wmlBuffer.feed(e.content);
	        if(last) {
	        	e.bodyLoaded = true;
	        	resetPage(e);
	        	// A document whose markup produced no root gets a placeholder node, so later steps
	        	// always have a tree.
	        	if(e.root == null)
	        		e.setRoot(new DomNode((short)-548, 1));
	        	wmlBuffer.reset();
	        }
        }
        // The document may have been closed while the parser ran, so this is checked again before
        // reporting.
        if(e.closed) return;
        finishPage(e, request, last);
		if(last) {
			// Adds the time since the request was created to the running total, once per completed
			// page.
			stats.totalTime += GeneralUtils.now() - request.getCreatedAt();
			stats.pageCount++;
		}
    }

    /**
     * Same flow as storeWml for HTML, with style handling on the final chunk: embedded style nodes
     * and a linked stylesheet each trigger a relayout when applied.
     */
    private void storeHtml(Document e, HttpRequest request, boolean first, boolean last) {
    	if(e.closed) return;
		if(request.isGzip()) e.gzipped = true;
        stats.submit((byte)2, request, last);
        if(first) e.chunks.removeAllElements();
        e.chunks.addElement(e.content);
        if(last) saveHistory(e, request);
        synchronized(lock) {
        	if(htmlBuffer == null) htmlBuffer = new HtmlTagBuilder(e);
            if(first) {
            	htmlBuffer.attachContext(e);
                GeneralUtils.now();
                setPageType(e, false);
            }
            // The parser's done flag follows whether any chunk of this document arrived gzipped.
            htmlBuffer.done = e.gzipped;
            htmlBuffer.feed(e.content);
        }
        if(last) {
        	boolean stylesApplied;
            // With no pending style nodes the styles count as applied; otherwise they count only
            // if applyEntries found at least one style node.
            if(e.pendingNodes != null) {
                if(contentParser == null) contentParser = new CssParser(e);
                else contentParser.setContext(e);
                stylesApplied = applyEntries(e.pendingNodes);
                if(stylesApplied) {
                    NodeWalker.getInstance().layout(e);
                }
            } else {
            	stylesApplied = true;
            }
            boolean actionApplied;
            // A linked stylesheet counts as applied only when runAction had its text on hand; when
            // it has to be fetched, bodyLoaded stays unset for storeText to set later.
            if(e.stylesheet != null) {
            	actionApplied = runAction(e, e.stylesheet);
                if(actionApplied) NodeWalker.getInstance().layout(e);
            } else {
            	actionApplied = true;
            }
            if(stylesApplied && actionApplied) e.bodyLoaded = true;
            resetPage(e);
            // The placeholder root is only added when the request's elapsed value is 0.
            if(e.root == null && request.elapsed == 0L) {
            	e.setRoot(new DomNode((short)474, 2));
            }
            htmlBuffer.reset();
		}
		if(e.closed) return;
		finishPage(e, request, last);
		if(last) {
		  stats.totalTime += GeneralUtils.now() - request.getCreatedAt();
		  stats.pageCount++;
		}
    }

    /**
     * Stores the body in the memory cache under a key built from the session id and Referer, sets
     * its expiry from the response, and posts item 101 with the original URL and two "1" values.
     */
    private void forwardRequest(HttpRequest request) {
    	String referer = request.getHeader("Referer");
        byte[] body = request.getRawBody();
        String key = HttpCache.makeKey(request.getContentType(), referer);
        ByteBlobRecord record = fetchQueue.putImage(key, request.getUrl(), body);
        record.deadline = HttpCache.computeExpiry(request);
        Vector info = new Vector(3);
        info.addElement(request.getOriginalUrl());
        info.addElement("1");
        info.addElement("1");
        eventDispatcher.addTypedListItem(101, request.getContentType(), request.getKey(), info, 5);
    }

    /**
     * Gathers the byte chunks of one resource under its redirect URL and, on the final chunk,
     * joins them and attaches the result to the matching page element.
     */
    private void storeChunk(Document e, HttpRequest request, boolean first, boolean last) {
        boolean background = e.background;

        stats.submit((byte)3, request, last);
        String chunkKey = String.valueOf(request.getRedirectUrl());
        Vector parts;
        // A first chunk opens a fresh part list; later chunks add to the list stored under the
        // same key.
        if(first) {
        	parts = new Vector();
            e.chunksByKey.put(chunkKey, parts);
        }
        parts = (Vector)e.chunksByKey.get(chunkKey);
        parts.addElement(request.getRawBody());
        if(last) {
        	// Counts this resource as done; when the count reaches expectedCount the whole page is
        	// reported loaded below.
        	e.pendingCount++;

            try {
				boolean stored = false;
           		e.chunksByKey.remove(chunkKey);
                ItemList2 elements = e.elements;
                int count = elements.items.size();
                
                // Once every element has been processed the scan is skipped.
                if(e.processed < count) {
	                for(int index = 0; index < count; index++) {
	            		DisplayItem node = (DisplayItem)elements.getItem(index);
	                	
	            		if(node != null && node.label != null) {
	            			String label = UrlUtils.replaceAmpEntities(node.label, 0);
	            			// Element labels are compared after replacing &amp; entities, so an
	            			// escaped label still matches the request URL.
	            			if(label.equals(request.getUrl())) {
	            				e.processed++;
		            			if(stored) {
		            				// only the first matching node keeps the data
		            				elements.clearItem(null, index);
		            			} else {
			                		stored = true;
			                		byte data[] = concatChunks(parts);
			                		if(data == null) {
			                			node.icon = null;
			                			node.enabled = true;
			                		} else if(data == null) {
			                			node.icon = null;
			                			node.enabled = true;
			                		} else {
										try {
											// Cached payloads are passed through
											// GeneralUtils.unmaskPayload before decoding.
											if(request.cached)
												data = GeneralUtils.unmaskPayload(data);
											// An image that cannot be decoded leaves the element
											// with no icon but enabled, the same as having no
											// data.
											node.icon = Image.createImage(data, 0, data.length);
											// The decoded bytes are also stored in the memory
											// cache under the document key, with expiry taken from
											// the response.
											String imageKey = HttpCache.makeKey(e.id, e.url);
											ByteBlobRecord record = fetchQueue.putImage(imageKey, request.getUrl(), data);
				                			record.deadline = HttpCache.computeExpiry(request);
										} catch (Exception ex) {
											node.icon = null;
			                				node.enabled = true;
										}
			                		}
		            			}
	            			}
		                }
	                }
                }
                
                // Example: with expectedCount 4, the fourth finished resource posts 517, or 519
                // for a background document, with processed and total counts.
                if(e.pendingCount == e.expectedCount) {
                    int code = 517;
                    if(background)
    					code = 519;

                	Vector counts = new Vector(2);
                    counts.addElement(String.valueOf(e.processed));
                    counts.addElement(String.valueOf(count));
                    eventDispatcher.addListItem(code, e.id, e.name, counts, 5);
                    e.pageLoaded = true;
                    e.setFinished(e.headLoaded && e.bodyLoaded);
                }
                // Progress item 101, or 105 for a background document, is only posted when this
                // resource was attached to an element.
                if(stored) {
                	int code = 101;
	                if(background)
	                    code = 105;
	
	                Vector info = new Vector(3);
	                info.addElement(request.getOriginalUrl());
	                info.addElement(String.valueOf(e.processed));
	                info.addElement(String.valueOf(count));
	                eventDispatcher.addTypedListItem(code, e.id, e.name, info, 5);
                }
            	} catch (Exception ex) {
            	} catch (Throwable t) {
            		t.printStackTrace();
            	}
                // The key is removed again after the try block, so the part list is dropped even
                // when the try block ends early.
                e.chunksByKey.remove(chunkKey);
            }
    }

    /**
     * Treats the body as stylesheet text: it parses it into the document, caches the text and
     * relays out the page.
     */
    private void storeText(Document document, HttpRequest request, boolean first, boolean last) {
    	stats.submit((byte)3, request, last);
        // The body counts as loaded even when there are no bytes, so a missing stylesheet does not
        // hold the page back.
        document.bodyLoaded = true;
        document.setFinished(document.pageLoaded && document.headLoaded);
        if(request.getRawBody() == null) {
            return;
        }
        // The bytes are turned into text with the platform default charset.
        String css = new String(request.getRawBody());
        if(contentParser == null) 
        	contentParser = new CssParser(document);
        else 
        	contentParser.setContext(document);
        contentParser.parse(css.toCharArray(), (byte)0);
        String key = HttpCache.makeKey(document.id, document.url);
        String url = request.getUrl();
        TextRecord record = new TextRecord();
        record.url = url;
        record.text = css;
        // With keep false, the first runAction that reads this record clears its text.
        record.keep = false;
        storage.cache.putItem(key, url, record);
        record.deadline = HttpCache.computeExpiry(request);
        NodeWalker.getInstance().layout(document);
        Vector titles = new Vector(2);
        titles.addElement(document.getTitle());
        eventDispatcher.addTypedListItem(100, document.id, document.name, titles, 1);
    }

    /**
     * Handles a non-cached response with no content type. It acts only on the final chunk and
     * returns true when the request was handed off as a download, telling handleResponse to
     * release the entry.
     */
    private boolean notifyDownloadOnly(Document e, HttpRequest request, boolean first, boolean last) {
    	boolean handled = false;
        if(first) {
        	e.chunks.removeAllElements();
        }
        String contentDisposition = request.getHeader("Content-Disposition");
        String contentLength = request.getHeader("Content-Length");

        // Status 52 is stored as a resource chunk and returns false; status 53 does nothing here.
        if(last && request.getMaxRedirects() == 52) {
            storeChunk(e, request, first, last);
        }
		if(last && request.getMaxRedirects() != 52 && request.getMaxRedirects() != 53)
		{
            String url = request.getOriginalUrl();
            // Example: for a URL ending in "/files/app.jar?x=1" the path stops at '?', and the
            // text after the last '.' is "jar", so the file is offered as installable. With no '.'
            // the whole path is used as the extension.
            int end = url.indexOf('?');
            if(end < 0)
                end = url.length();
            
            boolean installable = false;
            if(end > 0) {
                String path = url.substring(0, end);
                String ext = path.substring(path.lastIndexOf('.') + 1, path.length());
                if(GeneralUtils.equalsIgnoreCaseSafe(ext, "jar") || GeneralUtils.equalsIgnoreCaseSafe(ext, "sis") || GeneralUtils.equalsIgnoreCaseSafe(ext, "sisx") || GeneralUtils.equalsIgnoreCaseSafe(ext, "jad"))
                {
                    sendDownloadInfo(e.id, e.name, path, "openDownloadFile", contentDisposition, contentLength, "", null);
                    installable = true;
                }
            }
            if(installable) {
            	handled = true;
            } else {
                // Any other file is offered as a plain download, with empty disposition, length
                // and referer.
                request.setLocation("unknown");
                sendDownloadInfo(e.id, e.name, request.getOriginalUrl(), request.getMethod(), "", "", "", null);
                handled = true;
            }
        }
        if(handled){
        	request.elapsed = 1024L;
        	ConnectionFactory.getInstance().submit((byte)3, request, true);
        }
		return handled;
    }

    /**
     * Maps an incoming code to a dispatcher code by the request's status. Example: 5002 with
     * status 52 becomes 516. Codes not listed pass through unchanged, and listed codes with an
     * unmatched status are dropped.
     */
    public final void sendEvent(int i, HttpRequest request, Vector args) {    	
    	if(request == null) return;
    	// The pending request is only read here, so a later chunk or final event still finds it.
    	final HttpRequest entry = sessionStore.getPage(request.getRedirectUrl());
        if(entry == null) return;
        Document document = sessionStore.findEntryByName(request.getKey());
        if(document == null) return;
        int status = request.getMaxRedirects();
    	switch(i) {
        case 5001:
        	i = 701;
            break;

        case 5002:
        	if(status == 51)
        		i = 512;
        	else if(status == 52)
                i = 516;
            else
                return;
            break;

        case 5003:
        	if(status == 51)
            	i = 514;
            else if(status == 52)
                i = 517;
            else
                return;
            break;

        case 5000:
        	if(status == 51)
        		i = 511;
       		else if(status == 52)
                return;
            else
                return;
            break;
   		}
    	// Closed documents get no event.
    	if(document.closed) return;
        eventDispatcher.addListItem(i, request.getContentType(), request.getKey(), args, 5);
    }

    /**
     * Reports the end of a request that failed or ended without a normal body. The pending request
     * is removed, the outcome is applied per status, and the entry is closed when the page is done
     * or the status is 51.
     */
    public final void sendEventWithText(int i, HttpRequest request, String text) {    	
    	int originalCode = i;
    	if(request == null) return;
    	final HttpRequest removed = sessionStore.removePage(request.getRedirectUrl());
        if(removed == null) return;
        Document document = sessionStore.findEntryByName(request.getKey());
        if(document == null) return;
        // Codes 6000 to 6005, 6007 and -1 are posted as 5001; any other code, 6006 included,
        // resets the connection statistics and is posted unchanged.
        switch(i) {
	        default:
	        	stats.reset();
	    	break;
	        
	        case 6007: 
	        case 6005: 
	        case 6004: 
	        case 6001: 
	        case 6003: 
	        case 6002: 
	        case 6000: 
	        case -1:
	        	i = 5001;
	        break;
    	}
		int status = request.getMaxRedirects();
        switch(status) {
	       case 51: {
	        int code;
	        // The HTTP status from the request is preferred; when it is negative the code passed
	        // in is recorded and shown instead.
	        if(request.getStatusCodeValue() >= 0) 
	        	code = request.getStatusCodeValue();
	        else
	        	code = originalCode;
	        String key = HttpCache.makeKey(document.id, request.getOriginalUrl());
	        // The failure is recorded as a cache entry with its status code before the error page
	        // is shown.
	        CacheEntry cacheEntry = new CacheEntry(document.id, key, document.url, document.pageType, document.charset, null);
	        cacheEntry.statusCode = code;
	        historyStore.dispatch(cacheEntry);
	        showError(document, code, request.getUrl());
	        break;
	       }
	        
	        case 52: {
	        // A failed resource counts toward expectedCount just like a stored one in storeChunk;
	        // its first matching element keeps no icon and stays enabled, and other matches are
	        // cleared.
	        document.pendingCount++;
	        ItemList2 elements = document.elements;
	        int count = elements.items.size();
	        
	        if(document.processed < count) {
	        	boolean found = false;
		    	for(int index = 0; index < count; index++) {
	                DisplayItem node = (DisplayItem)elements.getItem(index);
	                if(node == null || node.label == null)
	                    continue;
	                String label = UrlUtils.replaceAmpEntities(node.label, 0);
	                if(label.equals(request.getUrl())) {
	                	document.processed++;
		            	if(found) {
		            		elements.clearItem(null, index);
		            	} else {
		            		found = true;
		            		node.icon = null;
		            		node.enabled = true;
		            	}
                    }
           		}
		    	if(found) {
		    		Vector info = new Vector(3);
		    		info.addElement(request.getOriginalUrl());
		    		info.addElement(String.valueOf(document.processed));
		    		info.addElement(String.valueOf(count));
		    		eventDispatcher.addTypedListItem(document.background ? 105 : 101, document.id, document.name, info, 5);
		    	}
           	}
        	if(document.pendingCount == document.expectedCount)
            {
            	Vector counts = new Vector(2);
            	counts.addElement(String.valueOf(document.processed));
            	counts.addElement(String.valueOf(count));
            	eventDispatcher.addListItem(517, document.id, document.name, counts, 5);
            	document.pageLoaded = true;
            	document.setFinished(document.headLoaded && document.bodyLoaded);
            }   
        	break;
	        }
	           case 53:
	        	   // A failed stylesheet still marks the body loaded, so the page can finish.
	        	   document.bodyLoaded = true;
	        	   document.setFinished(document.headLoaded && document.pageLoaded);
	        	   break;
	           default :
        		break;
        }
    	eventDispatcher.addTextItem(i, request.getContentType(), request.getKey(), text, 5);
    	if(document.isFinished()) {
    		Vector titles = new Vector(1);
    		titles.addElement(document.url);
    		eventDispatcher.addListItem(518, document.id, document.name, titles, 5);
    	}
    	// Other statuses keep the entry open until the document is finished.
    	if(status != 51 && !document.isFinished())
        	return;
        sessionStore.closeEntry(document, true);
    }

    /**
     * Status values 52 and 53 never count as markup, whatever the type says.
     */
    private static boolean isWml(String type, int status) {
        return GeneralUtils.equalsIgnoreCaseSafe(type, "text/vnd.wap.wml") && status != 52 && status != 53;
    }
    
    /**
     * Status values 52 and 53 always count as CSS, whatever the type says.
     */
    private static boolean isCss(String type, int status) {
        return status == 52 || status == 53 || GeneralUtils.equalsIgnoreCaseSafe(type, "text/css");
    }

    /**
     * Besides the HTML and XHTML types, application/octet-stream and any type containing
     * "xhtml+xml" count as HTML, unless the status is 52 or 53.
     */
    private static boolean isHtml(String type, int status) {
		if(!GeneralUtils.equalsIgnoreCaseSafe(type, "text/html") && 
				!GeneralUtils.equalsIgnoreCaseSafe(type, "application/xhtml+xml") && 
				!GeneralUtils.equalsIgnoreCaseSafe(type, "application/vnd.wap.xhtml+xml") && 
				!GeneralUtils.equalsIgnoreCaseSafe(type, "application/octet-stream") && 
				type.toLowerCase().indexOf("xhtml+xml") == -1)
			return false;
		if(status == 52)
			return false;
		return status != 53;
	}
    
    /**
     * Decides on the first chunk whether the body is shown or handed off as a download; later
     * chunks are always accepted. Status 52, 53 and 57 pass, gzip bodies with status 51 pass,
     * non-gzip status 51 passes only if MarkupUtils.isTextContent accepts the header and bytes,
     * and any other status goes to download.
     */
    private static boolean isAcceptable(HttpRequest request, boolean first) {
    	if(first) {
			if(request.getMaxRedirects() == 52
					|| request.getMaxRedirects() == 53)
				return true;
			if(request.getMaxRedirects() == 51) {
				if(!request.isGzip()) return MarkupUtils.isTextContent(request.getHeader("Content-Type"), request.getRawBody());
			} else
			if(request.getMaxRedirects() != 57)
				return false;
    	}
        return true;
    }

    /**
     * Records the loaded page in the index cache with an expiry from the response; isolated
     * documents are never recorded.
     */
    private void saveHistory(Document e, HttpRequest request) {
    	if(e.isolated) return;
		String referer = null;
		// When the document sends a referer, the cache entry of the referring page is dropped
		// first.
		if(e.sendReferer) {
			referer = request.getHeader("Referer");
			HttpCache.getInstance().remove(e.id, referer);
		}
		String key = HttpCache.makeKey(e.id, request.getOriginalUrl());
		CacheEntry cacheEntry = new CacheEntry(e.id, key, e.url, e.pageType, e.charset, null);
		cacheEntry.deadline = HttpCache.computeExpiry(request);
		historyStore.dispatch(cacheEntry);
    }

    /**
     * Returns null for a null or empty list and the single part itself when there is only one.
     * Example: parts of 3 and 5 bytes give one 8-byte array in list order.
     */
    private static byte[] concatChunks(Vector parts) {
    	if(parts == null || parts.size() == 0) return null;

        byte blob[] = null;
        int count = parts.size();
        if(count == 1) {
            blob = (byte[])parts.elementAt(0);
        } else{
        	int total = 0;
            for(int index = 0; index < count; index++)
                total += ((byte[])parts.elementAt(index)).length;
            blob = new byte[total];
            int offset = 0;
            for(int index = 0; index < count; index++)
            {
                byte part[] = (byte[])parts.elementAt(index);
                System.arraycopy(part, 0, blob, offset, part.length);
                offset += part.length;
            }
        }
        return blob;
    }

    /**
     * Parses the text child of each style node (type 295) into contentParser in mode 1. Returns
     * true if any style node was present, even one with no text, so storeHtml relays out after any
     * style node.
     */
    private boolean applyEntries(Vector nodes) {
    	boolean found = false;
        Enumeration enumeration = nodes.elements();
        while(enumeration.hasMoreElements()) {
            DomNode node = (DomNode)enumeration.nextElement();
            if(node.getTypeCode() == 295) {
                if(node.getChildCount() > 0) {
                    DomNode child = node.firstChild;
                    if(child.getTypeCode() == -464) {
                        TextNode paramNode = (TextNode)child;
                        contentParser.parse(paramNode.chars, (byte)1);
                    }
                }
                found = true;
            }
        }

        return found;
    }

    /**
     * Makes the given parser the shared one before applying the nodes, so later storeText and
     * runAction calls also use it.
     */
    public final boolean bindParser(Vector nodes, CssParser cssParser) {
        contentParser = cssParser;
        return applyEntries(nodes);
    }
    
    /**
     * Applies a linked stylesheet whose key is in attributes[0]. If its text is cached it is
     * parsed now and true is returned; otherwise RequestLoader fetches it and false is returned.
     */
    public final boolean runAction(Document e, DomNode node) {
    	boolean applied = false;
		String key = GeneralUtils.trimControlChars(node.attributes[0]);
		if(key != null) {
			if(storage.cache.containsKey(key)) {
				String css = null;
				TextRecord rec = (TextRecord)storage.cache.get(key);
				if(rec != null) {
					css = rec.text;
					// Records not marked keep give their text up after this one read, so a second
					// call fetches again.
					if(!rec.keep) rec.text = null;
				}
				if(css == null) {
					RequestLoader.fetchDocument(e, key);
				} else {
					// Non-isolated documents also drop the record from the file cache once it is
					// used.
					if(!e.isolated)
						storage.cache.remove(e.url, key);
					if(contentParser == null) 
						contentParser = new CssParser(e);
					else 
						contentParser.setContext(e);
					contentParser.parse(css.toCharArray(), (byte)0);
					applied = true;
				}
			} else {
				RequestLoader.fetchDocument(e, key);
			}
			// Any node with a key is marked in attributes[3], whether it was applied now or
			// fetched.
			node.attributes[3] = GeneralUtils.booleanToBytes(true);
	    }
        return applied;
    }
    
    /**
     * Values 1 and 3 match the page types decodeBody sets.
     */
    private static void setPageType(Document e, boolean isWML){
        if(isWML) e.pageType = (byte)1;
        else e.pageType = (byte)3;
    }

    /**
     * Releases the chunk text and decoded content once a body is parsed and marks the head as
     * loaded, which finishLoad, storeChunk and storeText combine with pageLoaded and bodyLoaded.
     */
    private static void resetPage(Document e) {
    	if(e == null) return;
    	if(e.closed) return;
    	try {
            e.chunks.removeAllElements();
            e.content = null;
            e.headLoaded = true;
            DomNode node = e.root;
            if(node == null) return;
            for(node = node.firstChild; node != null; node = node.nextSibling) {
                if(node.getTypeCode() == -224) {
                    for(DomNode child = node.firstChild; child != null; child = child.nextSibling)
                    {
                        if(child.getTypeCode() != -74)
                            continue;
                        String value = GeneralUtils.trimControlChars(child.attributes[2]);
                        if(value != null)
                            value.equals("");
                    }

                }
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }

    /**
     * Posts item 1004 with the URL, method, a file name from the URL and Content-Disposition, the
     * length, the referer, and a Boolean that is true unless args supplies one as its first
     * element.
     */
    private void sendDownloadInfo(String sessionId, String pageId, String url, String method, String contentDisposition, String contentLength, String referer, Vector args) {
        Vector info = new Vector(2);
        String fileName = GeneralUtils.getFileName(url, contentDisposition);
        
        Boolean flag = new Boolean(true);
        if(args != null) {
        	flag = (Boolean)args.elementAt(0);
        }
        info.addElement(url);
        info.addElement(method);
        info.addElement(fileName);
        info.addElement(contentLength);
        info.addElement(referer);
        info.addElement(flag);
        eventDispatcher.addTypedListItem(1004, sessionId, pageId, info, 5);
    }

    /**
     * Posts history item 802 with the link URL and the page it came from.
     */
    private void addHistoryEntry(String sessionId, String pageId, String url, String referer, int msg) {
    	Vector args = new Vector(2);
        args.addElement(url);
        args.addElement(referer);
        eventDispatcher.addListItem(802, sessionId, pageId, args, 5);
    }
    
    /**
     * Builds and sends the request for a link node: URL from attributes[0], method from
     * attributes[2], and fields expanded from the document's variables, with the document URL as
     * referer.
     */
    private void openLink(Document e, DomNode node) {
        if(node == null) {
            return;
        }
    	String url = GeneralUtils.trimControlChars(node.attributes[0]);
    	if(url != null) {
    		url = url.trim();
    	}
        
		// Whether the document is UTF-8 decides how variables and query values are encoded and how
		// a POST body is turned into bytes.
		boolean utf8 = TextDecoder.isUtf8(e.charset);
		String referer = "http://portal.example/";
		if(e != null && e.url != null){
			referer = e.url;
		}

        if(url == null || url.length() == 0)
        {
            showError(e, 5006, e.url);
            return;
        }
        
        url = MarkupUtils.expandVariables(e.fields, url, utf8);                        
        String query = MarkupUtils.buildQueryString(node, e.fields, utf8);
        // A trailing '&' or "&amp;" left by the query builder is cut off.
        if(query != null && query.length() > 0 && query.charAt(query.length() - 1) == '&') {
            query = query.substring(0, query.length() - 1);
		} else if(query != null && query.length() >= 5
				&& query.substring(query.length() - 5, query.length()).compareTo("&amp;") == 0) {
			query = query.substring(0, query.length() - 5);
        }
        
        String method = GeneralUtils.trimControlChars(node.attributes[2]).toUpperCase();
        HttpRequest link = null;
		if ("POST".equals(method)) {
			if(utf8) {
				link = new HttpRequest(51, url, GeneralUtils.encodeUtf8(query));
			} else {
				link = new HttpRequest(51, url, query.getBytes());
            }
			link.setMethod("POST");
		} else {
			if(query != null && query.length() != 0) {
				String fragment = "";
	            int poundSignpos = url.lastIndexOf('#');
	            int forwardSlashPos = url.lastIndexOf('/');
	            // A fragment after the last '/' is taken off and put back after the query, so the
	            // query lands before the '#'.
	            if(poundSignpos > 0 && poundSignpos > forwardSlashPos) {
	                fragment = url.substring(poundSignpos);
	                url = url.substring(0, poundSignpos);
	            }        
	            if(url.indexOf('?') < 0) {
	                // When the last '/' sits before index 7, as with a scheme followed by a bare
	                // host, a '/' is added before the '?'.
	                if(forwardSlashPos < 7) {
	                    url = url + "/";
	                }
	                url = url + "?" + query;
	            } else {
					if(url.charAt(url.length() - 1) != '&') {
						url = url + "&";
					}
					url = url + query;
	            }
	            url = url + fragment;
	        }
			link = new HttpRequest(51, url, null);
			link.setMethod("GET");
		}
		link.putHeader("Referer", referer);
		config.executeRequest(e.id, link, true, true);
    }
    
    /**
     * Returns the first child of type -235 inside the node when it is a type -39 node, or inside
     * its parent otherwise, and null when there is none.
     */
    private static DomNode findNestedNode(DomNode node) {
    	DomNode container;
        if(node.typeCode == -39){
        	container = node;
        } else {
        	container = node.parent;
        }
        if(container != null) {
            for(DomNode child = container.firstChild; child != null; child = child.nextSibling) {
                if(child.typeCode == -235) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Goes through the document's event nodes once, opening links now or queueing timed tasks. The
     * node list is emptied afterwards, and true means something was scheduled or requested, so
     * handleResponse skips its own completion items.
     */
    private boolean prefetchLinks(Document e) {
        if(e == null) {
            return false;
        }
        Vector tasks = new Vector(1);
        boolean result = false;
        boolean requested = false;

        if(e.eventNodes != null && e.eventNodes.items.size() > 0) {
        	String page = e != null && e.url != null ? e.url : "http://portal.example/";
        	for(int index = 0; index < e.eventNodes.items.size(); index++) {
	            DomNode node = e.eventNodes.getItem(index);
	            switch(node.getTypeCode()) {
	            default:
	            	break;

	            case -527: {
	                String selector = GeneralUtils.trimControlChars(node.attributes[2]);
	                String scheduleValue = GeneralUtils.trimControlChars(node.attributes[0]);
	                String openValue = GeneralUtils.trimControlChars(node.attributes[1]);
	                // When the selector equals the first value, a timed task is queued instead;
	                // when it equals the second value and the node has children, the link opens at
	                // once.
	                if(GeneralUtils.equalsIgnoreCaseSafe(selector.trim(), scheduleValue)) {
		            	int delay;
		                DomNode timer = findNestedNode(node);
		                if(timer != null) {
		                    // The delay is multiplied by 100 for the task: a timer value of 5
		                    // gives 500 and, being under 10, a selected task. A non-numeric value
		                    // throws, and handleResponse's catch takes it.
		                    delay = Integer.parseInt(GeneralUtils.trimControlChars(timer.attributes[0]));
		                } else {
		                	delay = 0;
		                }
		        		DomNode action = node.getChild(0);
			            if(action.getTypeCode() == -497) {
			            	TextItem task = new TextItem(node.hashCode(), (byte)1, delay * 100, 1, RequestLoader.getInstance());
			                task.label = e.id;
			                task.tag = e.name;
			                task.hint = GeneralUtils.trimControlChars(action.attributes[0]);
			                task.subtitle = e.url;
			                if(delay < 10) {
			                    task.selected = true;
			                }
			                tasks.addElement(task);
						}
			            // a scheduled entry is never opened right away
			            continue;
	                }
	                
	                if(GeneralUtils.equalsIgnoreCaseSafe(selector.trim(), openValue) && node.getChildCount() > 0) {
	                    DomNode action = node.getChild(0);
	                    if(action.getTypeCode() == -497) {
	                        openLink(e, action);
	                        requested = true;
	                    }
	                }
	                break;
	            }
                
	            case -39: {
	                // A type -39 node may both queue a task for its attributes[6] target and
	                // request a URL at once.
	                String target = GeneralUtils.trimControlChars(node.attributes[6]);
					if(target != null) {
	            		int delay;
	            		DomNode timer = findNestedNode(node);
	                	if(timer != null) {
	                		delay = Integer.parseInt(GeneralUtils.trimControlChars(timer.attributes[0]));
	                	} else {
	                		delay = 0;
	                	}
	                	TextItem task = new TextItem(node.hashCode(), (byte)1, delay * 100, 1, RequestLoader.getInstance());
	                    task.label = e.id;
	                    task.tag = e.name;
	                    task.hint = target;
	                    task.subtitle = e.url;
	                    if(delay < 10) {
	                    	task.selected = true;
	                    }
	                    tasks.addElement(task);
	                }
	                String url = null;
	                String primary = GeneralUtils.trimControlChars(node.attributes[4]);
	                String secondary = GeneralUtils.trimControlChars(node.attributes[5]);
	                // preferSecondary picks attributes[5] over attributes[4]; when the preferred
	                // one is missing, nothing is requested.
	                if(primary != null && !e.preferSecondary) {
	                    url = primary;
	                } else if(secondary != null && e.preferSecondary){
	                	url = secondary;
	                }
	                
	                if(url != null && url.length() > 0) {
                		HttpRequest request = new HttpRequest(51, url, null);
                		request.putHeader("Referer", page);
                		config.executeRequest(e.id, request, true, true);
                		requested = true;
	                }
	                break; 
	            }
	            }
	        }
            e.eventNodes.items.removeAllElements();
            if(tasks.size() > 0) {
	            result = true;
	            for(int index = 0; index < tasks.size(); index++)
	            {
	            	TextItem task = (TextItem)tasks.elementAt(index);
	            	taskQueue.addTask(task);
	            }
            }
        }
        if(requested) {
        	result = true;
        }
        return result;
    }


    /**
     * Reports the parsed page to the dispatcher. Intermediate chunks with content post a title
     * update; the final chunk posts 514, then an error page, the isolated-page result, or the full
     * result with resource loading.
     */
    private void finishPage(Document e, HttpRequest request, boolean last) {
    	if(e == null || e.closed) return;
        boolean background = e.background;
        if(last) {
        	if(!background) eventDispatcher.addListItem(514, e.id, e.name, (Vector)null, 5);
            if(e.root == null) {
            	// A background document without a tree is dropped quietly; others get error page
            	// 5008.
            	if(background) return;
                showError(e, 5008, e.url);
                return;
            }
            if(e.isolated) {
                e.setFinished(true);
                Vector titles = new Vector(2);
                titles.addElement(e.getTitle());
                eventDispatcher.addTypedListItem(100, e.id, e.name, titles, 5);
                return;
            }
            if(e.closed) return;
            Vector titles = new Vector(2);
            titles.addElement(e.getTitle());
            // The normal result also carries the Document itself after its title.
            titles.addElement(e);
            eventDispatcher.addTypedListItem(100, e.id, e.name, titles, 5);
            // Resource loading starts on the final chunk unless a gzip body is still incomplete.
            if(!request.isGzip() || request.isComplete())
                finishLoad(e);
        } else {
        	if(e.content != null && !e.content.equals("")) {
        		Vector titles = new Vector(2);
	            titles.addElement(e.getTitle());
	            eventDispatcher.addTypedListItem(100, e.id, e.name, titles, 5);
            }
        }
    }

    /**
     * Starts loading page resources when loading is enabled and the page has elements; otherwise
     * the page counts as loaded at once.
     */
    private void finishLoad(Document e) {
    	if(config.enabled && e.elements.items.size() > 0) {
            boolean background = e.background;
            if(!background)
                eventDispatcher.addListItem(515, e.id, e.name, (Vector)null, 5);
            config.loadResources(e);
            if(e.closed) {
                return;
            }
            // When loading finished during loadResources, completion item 517 (519 in the
            // background) is posted with the processed count in both places.
            if(e.pageLoaded) {
                int code = 517;
                if(background)
                    code = 519;
                Vector counts = new Vector(2);
                String processed;
                if(e.processed > 0)
                    processed = String.valueOf(e.processed);
                else
                    processed = "0";
                counts.addElement(processed);
                counts.addElement(processed);
                eventDispatcher.addListItem(code, e.id, e.name, counts, 5);
            }
        } else {
        	e.pageLoaded = true;
            e.setFinished(e.headLoaded && e.bodyLoaded);
        }
    }

    /**
     * Feeds generated markup to the WML parser for type 1 and the HTML parser otherwise, rebinding
     * an existing parser to the document under the lock.
     */
    private void storeBuffer(Document e, String markup, int docType) {
		synchronized (lock) {
			if (1 == docType) {
				if (wmlBuffer == null)
					wmlBuffer = new WmlTagParser(e);
				else
					wmlBuffer.attachContext(e);

				GeneralUtils.now();
				wmlBuffer.feed(markup);
			} else {
				if (htmlBuffer == null)
					htmlBuffer = new HtmlTagBuilder(e);
				else
					htmlBuffer.attachContext(e);

				GeneralUtils.now();
				htmlBuffer.feed(markup);
			}
        }
    }
    
    /**
     * Replaces the document's content with a generated error page and marks it finished. Nothing
     * happens when the document is null or a download screen is the selected tab.
     */
    protected final void showError(Document e, int errorCode, String url) {
    	if(e == null) return;
        if(BrowserController.getNavigator().tabs.getSelectedItem() instanceof DownloadScreen)
            return;
        String content;
        // Code 6007 gets an HTML page with refresh and network test buttons; every other code gets
        // a WML card.
        if(6007 == errorCode) {
            StringBuffer header = new StringBuffer();
            header.append("<html><head>");
            header.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />");
            header.append("<title>Ошибка</title></head><body><div style=\"background:#fff4bd\" >");
            header.append("<img localsrc=\"/error_qq.png\" alt=\"Упс!\" /><br/>");
            header.append("<span style=\"color:#d77014;font-size:lager\" >");
            header.append("Ошибка сети.<br/>");
            header.append("Код ошибки:");
            header.append(errorCode);
            header.append("</span></div><br/><br/>");
            header.append("Ты можешь <br/><button value=\"Обновить\" type=\"button\" mttonclick=\"refresh\"/>");
            header.append(" или <button value=\"Проверить сеть\" type=\"button\" mttonclick=\"networktest\"/>");
            

            header.append("<div><br/><br/></body></html>");
            content = header.toString();
            storeBuffer(e, content, 2);
        }
        else {
        	StringBuffer sb = new StringBuffer();
        	
        	sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.xml\">");
        	sb.append("<wml><card id=\"error\" title=\"Ошибка\">");
            sb.append("<p><table columns=\"2\">");
            sb.append("<tr><td><img localsrc=\"/error_qq.png\" alt=\"Упс!\"/></td>");
            sb.append("<td>Код ошибки: ");
            sb.append(new StringBuffer().append(errorCode).append("</td></tr></table></p>").toString());

            sb.append("<br/>Причины: ");
            sb.append("<br/>*Потеря сети. Повторите позже.");
            sb.append("<br/>*Недопустимый URL");
            sb.append("<br/>*Недопустимый DNS");
            sb.append("<br/>*Страница или файл не найдены");
            sb.append("<br/><anchor>Обновить<refresh/></anchor> или повторите позже<br/>");
                
            sb.append("<br/>Ты можешь: ");
                
            // The failed URL, without its protocol and with attribute characters escaped,
            // pre-fills the card's search field.
            String address = escapeAttribute(GeneralUtils.stripProtocolPrefix(url));
                
            String searchfield = new StringBuffer().append("<br/><input name=\"soso\" size=\"20\" value=\"").append(address).append("\"/>").toString();
                
            sb.append(searchfield);

            String searchUrl = TrafficHelper.getLabel(0);
            sb.append(new StringBuffer().append("<br/><anchor>Поиск<go href=\"").append(searchUrl).append("$(soso)\"/></anchor></card></wml>").toString());
            content = sb.toString();
            storeBuffer(e, content, 1);
        }
        
        // Item 106 tells the dispatcher the error page is ready.
        e.setFinished(true);
        Vector titles = new Vector(2);
        titles.addElement(e.getTitle());
        eventDispatcher.addTypedListItem(106, e.id, e.name, titles, 5);
    }
    
    /**
     * Escapes the four characters that would break a double-quoted attribute. Example: a"b&c
     * becomes a&quot;b&amp;c.
     */
    private static String escapeAttribute(String s) {
        if(s == null) return null;
        StringBuffer out = new StringBuffer(s.length() + 16);
        for(int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch(c) {
            case '&': out.append("&amp;"); break;
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '"': out.append("&quot;"); break;
            default: out.append(c); break;
            }
        }
        return out.toString();
    }

    protected final long getExpiryTime() {
        return expiryTime;
    }

    /**
     * Closes the document as finished and reports the completed download. A Content-Range total
     * replaces Content-Length: "bytes 0-99/1000" gives "1000".
     */
    public final void handleDownloadFinished(HttpRequest request, Vector args) {
    	Document e = sessionStore.findEntryByName(request.getKey());
        e.setFinished(true);
        sessionStore.closeEntry(e, true);
        String contentDisposition = request.getHeader("content-disposition");
        String contentLength = request.getHeader("Content-Length");
        String referer = request.getHeader("Referer");
        String range;
        if((range = request.getHeader("Content-Range")) != null && range != null){
        	int idx = range.indexOf("/");
        	if(idx > 0) contentLength = range.substring(idx+1);
        }
        sendDownloadInfo(e.id, e.name, request.getOriginalUrl(), request.getMethod(), contentDisposition, contentLength, referer, args);
        request.elapsed = 1024L;
        ConnectionFactory.getInstance().submit((byte)3, request, true);
    }
}
