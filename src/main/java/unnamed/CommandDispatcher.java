/*
 * Routes a Message2 to an ItemVisitor. The filter argument is compared with the value
 * getMaxRedirects returns on the message's first parameter, and that decides whether this
 * dispatcher acts at all. message.code then chooses which visitor method receives the parameters
 * and how the second parameter is cast.
 */
package unnamed;

import java.util.Vector;

public final class CommandDispatcher extends MessageDispatcher {
	public final void onMessage(int filter, Object target, Object payload) {
		// A null target or payload is silently ignored.
		if(target != null && payload != null) {
			ItemVisitor visitor = (ItemVisitor)target;
			Message2 message = (Message2)payload;
			boolean matches = false;
			int requestKind = ((HttpRequest)message.params.elementAt(0)).getMaxRedirects();
			// Filter 1 accepts every value except 100 and 56, filter 2 only 100, and filter 3 only
			// 56. Any other filter leaves matches false, so nothing is dispatched.
			switch(filter) {
			case 1:
				matches = requestKind != 100 && requestKind != 56;
				break;
			case 2:
				matches = requestKind == 100;
				break;
			case 3:
				matches = requestKind == 56;
			}

			if(matches) {
				Vector list;
				switch(message.code) {
				case 1000:
					visitor.handleItem((HttpRequest)message.params.elementAt(0));
					return;
				case 5000:
				case 5001:
				case 5002:
				case 5003:
					HttpRequest request = (HttpRequest)message.params.elementAt(0);
					list = (Vector)message.params.elementAt(1);
					visitor.handleItems(message.code, request, list);
					return;
				case 6008:
					visitor.handleList((HttpRequest)message.params.elementAt(0), (Vector)message.params.elementAt(1));
					return;
				case 6009:
					HttpRequest listRequest = (HttpRequest)message.params.elementAt(0);
					list = (Vector)message.params.elementAt(1);
					visitor.handleItems(message.code, listRequest, list);
					return;
				// Every code not listed above expects a String as the second parameter, or the
				// cast throws.
				default:
					HttpRequest valueRequest = (HttpRequest)message.params.elementAt(0);
					String value = (String)message.params.elementAt(1);
					visitor.handleValue(message.code, valueRequest, value);
				}
			}

		}
	}
}
