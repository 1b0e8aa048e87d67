/*
 * Callbacks that receive a finished request, alone or with a vector of items, a coded vector, or a
 * coded string.
 */
package unnamed;

import java.util.Vector;

public interface ItemVisitor {
  public void handleItem(HttpRequest request);

  public void handleItems(int code, HttpRequest request, Vector items);

  public void handleValue(int code, HttpRequest request, String value);

  public void handleList(HttpRequest request, Vector items);
}
