package unnamed;

import java.util.Vector;

public interface ItemVisitor {
  public void handleItem(HttpRequest2 request);

  public void handleItems(int code, HttpRequest2 request, Vector items);

  public void handleValue(int code, HttpRequest2 request, String value);

  public void handleList(HttpRequest2 request, Vector items);
}
