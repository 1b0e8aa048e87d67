/*
 * Carries the parts of an HTTP request: a URL, a method that defaults to GET, optional headers and
 * body, a listener and a tag. send passes them all to the shared request loader. The static
 * helpers pick a base URL from a page model or a fixed root, and forward parameters to the
 * loader's page prefetch.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Describes an HTTP request passed to the request loader.
 */
public final
class HttpRequest3
{
  public int kind = 0x33;

  String url;  // -- URL
  String method = "GET";

  Hashtable headers;
  byte[] body;

  public Vector extras;
  
  public UploadFile listener = null; // -- слушатель событий
  public String tag;

  public HttpRequest3(String url) {
    super();
    this.url = url;
  }

  public final void addHeader(String header, String value) {
    if (headers == null) {
      // Created lazily, so headers stays null when none are added; a repeated header name replaces
      // the earlier value.
      headers = new Hashtable(1);
    }

    headers.put(header, value);
  }

  public static String getBaseUrl(PageModel context) {
    final String baseUrl;

    if (context != null && context.homeUrl != null) {
      baseUrl = context.homeUrl;
    } else { // --- если ссылка не определена, берем корневую страницу
      baseUrl = "http://portal.example/";
    }

    return baseUrl;
  }

  public static void setParameter(String key, String value) {
    final RequestLoader rl;
    (rl = RequestLoader.getInstance()).prefetchPage(key, value);
  }

  public static void send(String outputMessage, HttpRequest3 rq, boolean cancel) {
    // A null request is ignored.
    if (rq != null) {
      RequestLoader.getInstance().postRequest(outputMessage, rq.url, 
                                              rq.method, rq.headers, rq.body, 
                                              rq.listener, cancel, rq.tag);
    }
  }
}
