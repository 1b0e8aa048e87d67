/*
 * Builds a node tree from tag events: handleTag receives a tag name, its attribute list and
 * closing flags, where bit 1 opens an element and bit 2 closes one. On opening it makes sure a
 * root exists, pops a same-coded element, points current at the stack top and dispatches on
 * TypeNames.codeOf(tagName) to a builder. The builder copies attributes into fields or numbered
 * byte slots, appends the node under current and usually pushes it. Builders also feed the context
 * Document's forms, fields, elements, anchors, pendingNodes, charset, stylesheet and title. On
 * closing, handleTag pops back to the matching element; its work runs under lock.
 */
package unnamed;

import java.util.Vector;

/**
 * Stores tokens as a tree of heterogeneous Node objects.
 */
public final class HtmlTagBuilder extends HtmlTokenizer {

   /**
    * Constructs a new HtmlTagBuilder.
    */
   public HtmlTagBuilder ( final Document context ) { this.context = context; }

   /**
    * Makes a fresh node of type code 474 the document root, pushes it and points current at it;
    * each call replaces the context's root. handleTag calls it when no element has been opened
    * yet, and buildNamedElement calls it, which handleTag only allows while the root is still
    * null.
    */
   private DomNode createAndPushElement ( ) {

      // Across the builders, the second DomNode constructor argument is one more than the highest
      // attributes slot the builder writes, e.g. 2 here for the slots 0 and 1 that
      // buildNamedElement fills.
      final DomNode element = new DomNode ( (short) 474, 2 );

      context.setRoot ( element );
      stack.push ( element );
      // Setting current here gives the very first tag of a document a parent to be appended under,
      // since that tag's builder runs right after this call.
      this.current = ( (DomNode)stack.peek() );

      return element;
   }

   /**
    * Adds the node to the most recently opened form, if any.
    */
   private void appendChild ( final DomNode node ) {

      // Nothing is attached to the tree here: the node only joins the last FormElement in
      // context.forms, and when no form has been seen the call does nothing. This class never
      // removes forms from that list, so after a form's closing tag later controls still join that
      // same form until another one is added.
      if (context.forms.size() > 0) {
         ((FormElement)context.forms.lastElement()).addItem(node);
      }
   }

   /**
    * Generic builder for most codes: it reads the three attribute codes nearly every builder
    * shares (295 becomes a ComputedStyle parsed through KeyValueList with 10000 as the second
    * argument, 385 is trimmed and handed to splitWords, 482 becomes tagName), keeps any other
    * attribute only for the kinds listed in the inner switch, then appends under current and
    * pushes. Other attributes of other kinds are dropped.
    */
   private void buildElement ( final short kind, final AttrList attributes ) {

      final DomNode element = new DomNode();
      element.setTypeCode(kind);

      if (attributes != null) {
         final AttrList list = attributes;
         // count is read once before the loop and the attributes are visited in list order, so
         // when two attributes share a code the later one overwrites what the earlier one set.
         for (int i = 0, c = list.count; i < c; ++i) {

            switch ( TypeNames.codeOf(attributes.getName(i)) ) {
               case 295 : {
                  // A later 295 attribute replaces an earlier style object rather than merging
                  // with it.
                  element.poolEntry
                        = new ComputedStyle(new KeyValueList(attributes.getValue(i)), (short) 10000);
                  break;
               }
               case 385 : {
                  element.splitWords(attributes.getValue(i).trim());
                  break;
               }
               case 482 : {
                  element.tagName = attributes.getValue(i);
                  break;
               }
               default : {
                  // only these element kinds keep their other attributes
                  switch (kind) {
                     case 69:
                     case 187:
                     case 192:
                     case 197:
                     case 202:
                     case 212:
                     case 217:
                     case 326:
                     case 743: {
                        // setField receives the raw name and value, so for these kinds an
                        // unrecognised attribute survives unchanged on the node.
                        element.setField(attributes.getName(i), attributes.getValue(i));
                        break;
                     }
                  }
                  break;
               }
            }
         }
      }
      // The node is pushed so later tags nest inside it until a matching closing tag, or for some
      // codes a same-code opening tag, pops it.
      current.appendChild(element);
      stack.push(element);
   }

   /**
    * Only reached while the document root is still null; creates the root through
    * createAndPushElement, so unlike other builders it does not append to current, and stores
    * attribute codes 422 and 480 as bytes in slots 0 and 1. Every other attribute is ignored.
    */
   private void buildNamedElement ( final AttrList attributes ) {
      final DomNode node = createAndPushElement();
      if (attributes != null) {
         final AttrList list = attributes;
         for (int i = 0, c = list.count; i < c; ++i) {

            switch ( TypeNames.codeOf(attributes.getName(i)) ) {
               case 422 : {
                  // Values are stored as bytes through stringToBytes, the form every numbered slot
                  // in this class uses; text is read back with trimControlChars, as
                  // buildMetaElement and buildStylesheetLink do.
                  node.attributes[0] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;
               }
               case 480 : {
                  node.attributes[1] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;
               }
            }
         }
      }
   }

   /**
    * Builds a code 424 node with codes 335 and 120 in slots 0 and 1, plus the shared style, word
    * and tagName handling; other attributes are dropped.
    */
   private void buildLinkElement ( final AttrList attributes ) {

      final DomNode node = new DomNode ( (short) 424, 2 );

      if (attributes != null) {
         final AttrList list = attributes;
         for (int i = 0, c = list.count; i < c; ++i) {

            switch ( TypeNames.codeOf(attributes.getName(i)) ) {

               case 120 :
                  node.attributes[1] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;

               case 295 :
                  node.poolEntry = new ComputedStyle(new KeyValueList(attributes.getValue(i)), (short) 10000);
                  break;

               case 335 :
                  node.attributes[0] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;

               case 385 :
                  node.splitWords(attributes.getValue(i).trim());
                  break;

               case 482 :
                  node.tagName = attributes.getValue(i);
                  break;
            }
         }
      }
      current.appendChild(node);
      stack.push(node);
   }

   /**
    * Creates a bare node of code 215 without reading attributes; handleTag passes none, so a tag
    * with this code keeps no attributes at all.
    */
   private void buildEmptyElement ( ) {
      final DomNode rawElement = new DomNode();
      rawElement.setTypeCode((short) 215);
      current.appendChild(rawElement);
      stack.push(rawElement);
   }

   /**
    * Builds a form Control with type code -730 from the attributes, registers it in context.fields
    * and the latest form, and attaches it under current. It is never pushed, which is why
    * handleTag's closing step skips code 730. Attributes are applied in list order, so later
    * duplicates overwrite earlier ones.
    */
   private void buildSubmitInput ( final AttrList attributes ) {

      final Control action = new Control();
      action.setTypeCode((short) -730);

      if (attributes != null) {
         final AttrList list = attributes;
         for (int i = 0, c = list.count; i < c; ++i) {

            switch ( TypeNames.codeOf(attributes.getName(i)) ) {

               case 24 :
                  // Any failure, including a null value or non-numeric text such as abc, falls
                  // back to a size of 10.
                  try {
                     action.size = Long.parseLong(GeneralUtils.trimControlChars(attributes.getValue(i)));
                  } catch (final Exception e) {
                     action.size = 10L;
                  }
                  break;

               case 49 :
                  action.accept = attributes.getValue(i);
                  break;

               // Code 72 sets both checked and defaultChecked, while code 234 below only sets
               // checked; with both present the last one read decides checked, but defaultChecked
               // comes only from code 72.
               case 72 :
                  action.checked = "checked".equalsIgnoreCase(attributes.getValue(i));
                  action.defaultChecked = action.checked;
                  break;

               case 93 :
                  // Backslashes become forward slashes and the rewritten value is stored back into
                  // the caller's list before resolving against lang, e.g. img\a.png becomes
                  // img/a.png.
                  attributes.setValue(i, attributes.getValue(i).replace('\\', '/'));
                  action.label = UrlUtils.resolveUrlDecoded(attributes.getValue(i), lang);
                  break;

               case 166 :
                  action.format = attributes.getValue(i);
                  break;

               case 215 :
                  action.name = attributes.getValue(i);
                  break;

               case 223 :
                  action.altText = attributes.getValue(i);
                  break;

               case 234 :
                  action.checked = "checked".equalsIgnoreCase(attributes.getValue(i));
                  break;

               case 274 :
                  action.typeName = attributes.getValue(i);
                  // The type name is mapped to an inputType number through its code; a code
                  // outside these ten leaves inputType at whatever a new Control starts with,
                  // while typeName still keeps the text.
                  switch ( TypeNames.codeOf(action.typeName) ) {

                     case 71 :
                        action.inputType = 0;
                        break;

                     case 164 :
                        action.inputType = 2;
                        break;

                     case 221 :
                        action.inputType = 3;
                        break;

                     case 321 :
                        action.inputType = 8;
                        break;

                     case 365 :
                        action.inputType = 7;
                        break;

                     case 423 :
                        action.inputType = 1;
                        break;

                     case 464 :
                        action.inputType = 9;
                        break;

                     case 543 :
                        action.inputType = 5;
                        break;

                     case 560 :
                        action.inputType = 4;
                        break;

                     case 580 :
                        action.inputType = 6;
                        break;
                  }
                  break;

               case 295 :
                  action.poolEntry
                        = new ComputedStyle(new KeyValueList(attributes.getValue(i)), (short) 10000);
                  break;

               case 329 :
                  action.styleName = attributes.getValue(i);
                  break;

               case 385 :
                  action.splitWords(attributes.getValue(i).trim());
                  break;

               case 415 :
                  // The value is entity-decoded and mirrored into defaultValue, unlike
                  // buildSelectElement, which stores the raw value only.
                  action.value = MarkupUtils.decodeEntities(attributes.getValue(i));
                  action.defaultValue = action.value;
                  break;

               case 421 :
                  // A non-numeric height is ignored and the previous height kept; unlike size
                  // there is no fallback value. Width below behaves the same way.
                  try {
                     action.height = Integer.parseInt(attributes.getValue(i));
                  } catch (final NumberFormatException ignored) {
                  }
                  break;

               case 469 :
                  action.ref = attributes.getValue(i);
                  break;

               case 482 :
                  action.tagName = attributes.getValue(i);
                  break;

               case 650 :
                  try {
                     action.width = Integer.parseInt(attributes.getValue(i));
                  } catch (final NumberFormatException ignored) {
                  }
                  break;

               case 676 :
                  action.accessKey = attributes.getValue(i);
                  break;

               case 764 :
                  // Parsed like size, with the same fallback of 10 on any failure.
                  try {
                     action.maxLength = Long.parseLong(GeneralUtils.trimControlChars(attributes.getValue(i)));
                  } catch (final Exception e) {
                     action.maxLength = 10L;
                  }
                  break;

               // Every unmatched attribute is kept through setField, unlike buildElement, which
               // keeps them only for some kinds.
               default :
                  action.setField(attributes.getName(i), attributes.getValue(i));
                  break;
            }
         }
      }
      // A control whose type name has code 560 is also listed in context.elements, in addition to
      // the fields registry below.
      if (560 == TypeNames.codeOf(action.typeName)) {
         context.elements.addItem(action);
      }

      // For a type name of code 164 the parsed control is discarded and a new one is built in its
      // place, copying only styleName and value; name, style and other parsed fields are not
      // carried over. Only one of the two controls ever reaches the tree, context.fields and the
      // form.
      if (164 == TypeNames.codeOf(action.typeName)) {

         // replaced by a submit node that carries the input's value
         final Control submit = new Control();
         submit.setTypeCode((short) -730);

         submit.typeName = "filesubmit";
         submit.styleName = action.styleName;
         // inputType 10 lies outside the 0 to 9 assigned by the mapping above, so this control can
         // be told apart from every parsed one.
         submit.inputType = 10;
         submit.value = action.value;
         submit.defaultValue = action.value;

         current.appendChild(submit);
         // The replacement, not the parsed control, is what context.fields and the latest form
         // see.
         context.fields.addItem(submit);
         appendChild(submit);

      } else {

         // Attachment order is tree, fields, then the latest form; the control is not pushed, so
         // following tags stay children of the current element.
         current.appendChild(action);
         context.fields.addItem(action);
         appendChild(action);
      }
   }

   /**
    * Builds a code 74 node holding attribute codes 32 and 705 as bytes in slots 0 and 1, then acts
    * on them: a slot 1 of code 47 records a charset from slot 0, and a slot 1 of code 937
    * schedules a timed load of a link through RequestLoader. Both actions run only when an
    * attribute list was given; the node is always appended and pushed.
    */
   private void buildMetaElement ( final AttrList attributes ) {

      final DomNode node = new DomNode ( (short) 74, 2 );
      if (attributes != null) {
         final AttrList list = attributes;
         for (int i = 0, c = list.count; i < c; ++i) {

            switch ( TypeNames.codeOf(attributes.getName(i)) ) {

               case 32 :
                  // Slot 0 holds the text parsed below and slot 1 the text whose code picks the
                  // action.
                  node.attributes[0] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;

               case 329 :
                  node.styleName = attributes.getValue(i);
                  break;

               case 705 :
                  node.attributes[1] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;
            }
         }

         // Both slots are read back through trimControlChars before the checks, so surrounding
         // control characters do not affect the code lookup or the parsing.
         final String equiv
               = GeneralUtils.trimControlChars(node.attributes[1]);
         final String content = GeneralUtils.trimControlChars(node.attributes[0]);

         if (47 == TypeNames.codeOf(equiv)) {

            // read the charset parameter from the content value
            String pick = null;
            if (content != null) {
               final String key = "charset=";
               // The key is searched in a lower-cased copy, so CHARSET= matches too; the value
               // runs to the next ';' or the end. Example: text/html; charset=UTF-8 gives start 11
               // and from 19, no ';' follows, so pick is UTF-8.
               final int start = content.toLowerCase().indexOf(key);
               if (start > 0) {
                  final int from = start + key.length();
                  int end = content.indexOf(';', from);
                  if (end < 0) {
                     end = content.length();
                  }
                  pick = content.substring(from, end).trim();
                  // A key with nothing after it, as in charset=;, yields an empty pick, which is
                  // treated as no charset.
                  if (pick.length() <= 0) {
                     pick = null;
                  }
               }
            }
            // The first charset found wins; a later tag never overrides a charset already set on
            // the context.
            if (pick != null && this.context.charset == null) {
               this.context.charset = pick.trim();
            }

         } else if (937 == TypeNames.codeOf(equiv) && content != null) {

            // Content is split on ';': the first chunk is a whole number of seconds turned into
            // milliseconds, the second an optional link. Example: 5; url=next.html gives interval
            // 5000 and link next.html.
            final String[] chunks = GeneralUtils.splitBy(content, ";");
            int interval = -1;
            String link = null;

            if (chunks.length > 0) {
               try {
                  // Integer.parseInt does not trim or accept fractions, so a first chunk carrying
                  // spaces or a value like 2.5 throws; the failure is only printed, interval stays
                  // -1 and no task is queued.
                  interval = Integer.parseInt(chunks[0]) * 1000;
               } catch (final NumberFormatException ne) {
                  ne.printStackTrace();
               }
            }

            if (chunks.length >= 2) {
               // The link is the trimmed second chunk with a leading url= in any case removed;
               // text without that prefix is used as it is.
               if (null != chunks[1] && (link = chunks[1].trim()).toLowerCase().startsWith("url=")) {
                  link = link.substring(4);
               }
               // An empty link, or no second chunk at all, falls back to the context's own url.
               if (link == null || link.length() == 0) {
                  link = this.context.url;
               }
            } else {
               link = this.context.url;
            }

            // Zero passes this check, so content 0 still schedules a task with an interval of 0.
            if (interval >= 0) {

               // schedule task
               final TextItem task
                     = new TextItem(node.hashCode(), (byte) 1, interval, 1, RequestLoader.getInstance());

               // The task carries the document name, referer and original url alongside the link;
               // the node's hashCode is passed as the first constructor argument.
               task.label = this.context.name;
               task.hint = this.context.referer;
               task.subtitle = link;
               task.tag = this.context.originalUrl;

               // The link is resolved against the original url held in tag, not against lang as
               // the other builders do, so a relative next.html is taken relative to that original
               // address.
               task.subtitle = UrlUtils.resolveUrlDecoded(task.subtitle, task.tag);

               final RequestLoader loader = RequestLoader.getInstance();
               // The same RequestLoader instance handed to the TextItem receives the task in its
               // taskQueue.
               loader.taskQueue.addTask(task);
            }
         }
      }

      current.appendChild(node);
      stack.push(node);
   }

   /**
    * Builds a code 149 node with slot 3 preset to false and codes 1099, 368 and 274 in slots 0, 1
    * and 2, only the first resolved against lang. When slot 2 reads text/css in any case and slot
    * 0 is set, the node becomes context.stylesheet; each later qualifying node replaces the
    * previous one.
    */
   private void buildStylesheetLink ( final AttrList attributes ) {

      final DomNode node = new DomNode ( (short) 149, 4 );

      node.attributes[3] = GeneralUtils.booleanToBytes(false);

      if (attributes != null) {
         final AttrList list = attributes;
         for (int i = 0, c = list.count; i < c; ++i) {

            switch ( TypeNames.codeOf(attributes.getName(i)) ) {
               case 274 : {
                  node.attributes[2] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;
               }
               case 368 : {
                  node.attributes[1] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;
               }
               case 1099 : {
                  // Only this attribute is resolved against lang; slots 1 and 2 keep the raw text.
                  node.attributes[0]
                        = GeneralUtils.stringToBytes(UrlUtils.resolveUrlDecoded(attributes.getValue(i), lang));
                  break;
               }
            }
         }
      }

      // check stylesheet
      if ("text/css".equalsIgnoreCase(GeneralUtils.trimControlChars(node.attributes[2]))) {
         if (node.attributes[0] != null) {
            context.stylesheet = node;
         }
      }

      current.appendChild(node);
      stack.push(node);
   }

   /**
    * Builds a code 435 node whose style may come from two attributes: code 295 assigns a whole
    * parsed style and code 327 adds a background-color to it. Order matters: a 327 before a 295 is
    * lost, because the 295 assignment replaces the style object, while a 327 after a 295 is merged
    * into it.
    */
   private void buildColorElement ( final AttrList attributes ) {

      final DomNode node = new DomNode();
      node.setTypeCode((short) 435);

      if (attributes != null) {
         final AttrList list = attributes;
         for (int i = 0, c = list.count; i < c; ++i) {

            switch ( TypeNames.codeOf(attributes.getName(i)) ) {

               case 295 :
                  node.poolEntry
                        = new ComputedStyle(new KeyValueList(attributes.getValue(i)), (short) 10000);
                  break;

               case 327 :
                  // The style is created on demand so a lone 327 attribute still has a style
                  // object to be applied to.
                  if (node.poolEntry == null) {
                     node.poolEntry = new ComputedStyle();
                  }
                  node.poolEntry.applyProperty(
                        "background-color", attributes.getValue(i), (short) 10000);
                  break;

               case 385 :
                  node.splitWords(attributes.getValue(i).trim());
                  break;

               case 482 :
                  node.tagName = attributes.getValue(i);
                  break;
            }
         }
      }

      current.appendChild(node);
      stack.push(node);
   }

   /**
    * Builds a code 112 node with sixteen byte slots, but only when current has type code 127;
    * otherwise nothing is created or pushed and the tag's attributes are dropped. Slots 0, 7 and 8
    * stay unset unless codes 475, 581 or 506 supply them.
    */
   private void buildBodyElement ( final AttrList attrs ) {

      if (current.getTypeCode() != 127) {
         /* abort operation */
         return;
      }

      final DomNode node = new DomNode ( (short) 112, 16 );

      node.attributes[1] = GeneralUtils.intToBytes(1);
      node.attributes[2] = GeneralUtils.intToBytes(1);
      node.attributes[3] = GeneralUtils.intToBytes(0);
      node.attributes[4] = GeneralUtils.intToBytes(0);
      node.attributes[5] = GeneralUtils.intToBytes(0);
      node.attributes[6] = GeneralUtils.intToBytes(0);
      // Defaults are written before attributes are read so that codes 327 and 101 can overwrite
      // slots 9 and 10; slots 1 and 2 start at 1 and most of the rest at 0 or false.
      node.attributes[9] = GeneralUtils.stringToBytes("#ffffff");
      node.attributes[10] = GeneralUtils.stringToBytes("#000000");
      node.attributes[11] = GeneralUtils.intToBytes(0);
      node.attributes[12] = GeneralUtils.intToBytes(0);
      node.attributes[13] = GeneralUtils.intToBytes(0);
      node.attributes[14] = GeneralUtils.booleanToBytes(false);
      node.attributes[15] = GeneralUtils.booleanToBytes(false);

      if (attrs != null) {
         final AttrList list = attrs;
         for (int i = 0, c = list.count; i < c; ++i) {

            switch ( TypeNames.codeOf(attrs.getName(i)) ) {

               case 101 :
                  node.attributes[10] = GeneralUtils.stringToBytes(attrs.getValue(i));
                  break;

               case 295 :
                  node.poolEntry = new ComputedStyle(new KeyValueList(attrs.getValue(i)), (short) 10000);
                  break;

               // A non-numeric value keeps the default of 1 set above; the same holds for code 577
               // and slot 2.
               case 302 :
                  try {
                     node.attributes[1] = GeneralUtils.intToBytes(Integer.parseInt(attrs.getValue(i)));
                  } catch (final NumberFormatException ignored) {
                  }
                  break;

               case 327 :
                  node.attributes[9] = GeneralUtils.stringToBytes(attrs.getValue(i));
                  break;

               case 385 :
                  node.splitWords(attrs.getValue(i).trim());
                  break;

               case 475 :
                  node.attributes[0] = GeneralUtils.stringToBytes(attrs.getValue(i));
                  break;

               case 482 :
                  // The id gets a '#' prefix, e.g. main becomes #main; handleTag's identifier
                  // check starts at the second character, so the prefix itself does not get the id
                  // cleared.
                  node.tagName = new StringBuffer().append("#").append(attrs.getValue(i)).toString();
                  break;

               case 506 :
                  node.attributes[8] = GeneralUtils.stringToBytes(attrs.getValue(i));
                  break;

               case 577 :
                  try {
                     node.attributes[2] = GeneralUtils.intToBytes(Integer.parseInt(attrs.getValue(i)));
                  } catch (final NumberFormatException ignored) {
                  }
                  break;

               case 581 :
                  node.attributes[7] = GeneralUtils.stringToBytes(attrs.getValue(i));
                  break;
            }
         }
      }
      current.appendChild(node);
      stack.push(node);
   }

   /**
    * Builds a DisplayItem with code 568 that is appended and listed in context.elements but never
    * pushed, so it holds no children and handleTag's closing step skips code 568. Every unmatched
    * attribute is kept through setField.
    */
   private void buildDivElement ( final AttrList attributes ) {

      final DisplayItem item = new DisplayItem();
      item.setTypeCode((short) 568);

      if (attributes != null) {
         final AttrList list = attributes;
         for (int i = 0, c = list.count; i < c; ++i) {

            switch ( TypeNames.codeOf(attributes.getName(i)) ) {

               case 93 : {
                  // Backslashes become slashes, the value is trimmed and written back to the
                  // caller's list, and a null value is written back as null.
                  String src = attributes.getValue(i);
                  if (src != null) {
                     src = src.replace('\\', '/').trim();
                  }
                  attributes.setValue(i, src);
                  item.label = UrlUtils.resolveUrlDecoded(src, lang);
                  // enabled only ever goes to true here, when resolving gives null or an empty
                  // string; a usable address leaves it as it was.
                  if (!(item.label != null && item.label.length() > 0)) {
                     item.enabled = true;
                  }
                  break;
               }

               case 218 :
                  item.href = attributes.getValue(i);
                  break;

               case 223 :
                  item.altText = attributes.getValue(i);
                  break;

               case 295 :
                  item.poolEntry
                        = new ComputedStyle(new KeyValueList(attributes.getValue(i)), (short) 10000);
                  break;

               case 385 :
                  item.splitWords(attributes.getValue(i).trim());
                  break;

               case 421 : {
                  String h;
                  if ((h = attributes.getValue(i)) != null) {
                     h = h.toLowerCase().trim();
                     // keep the leading digits and dots only
                     final StringBuffer ref = new StringBuffer();
                     for (int j = 0; j < h.length(); ++j) {
                        final char dc = h.charAt(j);
                        if (CharTypes.isDigitChar(dc) || dc == '.') {
                           ref.append(dc);
                        } else {
                           break;
                        }
                     }
                     h = ref.toString();
                  }
                  // With the reduction above, 120px becomes 120 and sets height 120, while 12.5px
                  // becomes 12.5, which parseInt rejects, so the stack trace is printed and height
                  // keeps its earlier value. A value starting with a letter, or a missing one,
                  // fails the same way.
                  try {
                     item.height = Integer.parseInt(h);
                  } catch (final Exception ne) {
                     ne.printStackTrace();
                  }
                  break;
               }

               case 475 :
                  item.align = attributes.getValue(i);
                  break;

               case 482 :
                  item.tagName = attributes.getValue(i);
                  break;

               case 621 :
                  item.tooltip = attributes.getValue(i);
                  break;

               case 650 : {
                  String w;
                  if ((w = attributes.getValue(i)) != null) {
                     // Width is reduced to its leading digits and dots exactly as height is above.
                     w = w.toLowerCase().trim();
                     final StringBuffer ref = new StringBuffer();
                     for (int j = 0; j < w.length(); ++j) {
                        final char dc = w.charAt(j);
                        if (CharTypes.isDigitChar(dc) || dc == '.') {
                           ref.append(dc);
                        } else {
                           break;
                        }
                     }
                     w = ref.toString();
                  }
                  try {
                     item.width = Integer.parseInt(w);
                  } catch (final Exception ne) {
                     ne.printStackTrace();
                  }
                  break;
               }

               default :
                  item.setField(attributes.getName(i), attributes.getValue(i));
                  break;
            }
         }
      }
      current.appendChild(item);
      context.elements.addItem(item);
   }

   /**
    * Builds a code 636 node whose ten slots each hold the raw text of one attribute code, from 469
    * in slot 0 to 650 in slot 9; nothing is parsed or resolved here, and unlisted attributes are
    * dropped.
    */
   private void buildTableElement ( final AttrList attrs ) {

      final DomNode node = new DomNode ( (short) 636, 10 );

      if (attrs != null) {
         final AttrList list = attrs;
         for (int i = 0, c = list.count; i < c; ++i) {

            switch ( TypeNames.codeOf(attrs.getName(i)) ) {

               case 64 :
                  node.attributes[3] = GeneralUtils.stringToBytes(attrs.getValue(i));
                  break;

               case 96 :
                  node.attributes[2] = GeneralUtils.stringToBytes(attrs.getValue(i));
                  break;

               case 237 :
                  node.attributes[6] = GeneralUtils.stringToBytes(attrs.getValue(i));
                  break;

               case 274 :
                  node.attributes[7] = GeneralUtils.stringToBytes(attrs.getValue(i));
                  break;

               case 295 :
                  node.poolEntry = new ComputedStyle(new KeyValueList(attrs.getValue(i)), (short) 10000);
                  break;

               case 329 :
                  node.styleName = attrs.getValue(i);
                  break;

               case 371 :
                  node.attributes[5] = GeneralUtils.stringToBytes(attrs.getValue(i));
                  break;

               case 385 :
                  node.splitWords(attrs.getValue(i).trim());
                  break;

               case 386 :
                  node.attributes[8] = GeneralUtils.stringToBytes(attrs.getValue(i));
                  break;

               case 421 :
                  node.attributes[4] = GeneralUtils.stringToBytes(attrs.getValue(i));
                  break;

               case 469 :
                  node.attributes[0] = GeneralUtils.stringToBytes(attrs.getValue(i));
                  break;

               case 475 :
                  node.attributes[1] = GeneralUtils.stringToBytes(attrs.getValue(i));
                  break;

               case 482 :
                  node.tagName = attrs.getValue(i);
                  break;

               case 650 :
                  node.attributes[9] = GeneralUtils.stringToBytes(attrs.getValue(i));
                  break;
            }
         }
      }
      current.appendChild(node);
      stack.push(node);
   }

   /**
    * Like buildTableElement but with nine slots, and code 93 is resolved against lang before being
    * stored in slot 2; the other slot values are kept as raw text.
    */
   private void buildTableCellElement ( final AttrList attributes ) {

      final DomNode node = new DomNode ( (short) 690, 9 );

      if (attributes != null) {
         final AttrList list = attributes;
         for (int i = 0, c = list.count; i < c; ++i) {

            switch ( TypeNames.codeOf(attributes.getName(i)) ) {

               case 93 :
                  node.attributes[2]
                        = GeneralUtils.stringToBytes(UrlUtils.resolveUrlDecoded(attributes.getValue(i), lang));
                  break;

               case 96 :
                  node.attributes[1] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;

               case 274 :
                  node.attributes[3] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;

               case 295 :
                  node.poolEntry
                        = new ComputedStyle(new KeyValueList(attributes.getValue(i)), (short) 10000);
                  break;

               case 329 :
                  node.styleName = attributes.getValue(i);
                  break;

               case 371 :
                  node.attributes[7] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;

               case 385 :
                  node.splitWords(attributes.getValue(i).trim());
                  break;

               case 386 :
                  node.attributes[5] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;

               case 421 :
                  node.attributes[4] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;

               case 469 :
                  node.attributes[8] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;

               case 475 :
                  node.attributes[0] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;

               case 482 :
                  node.tagName = attributes.getValue(i);
                  break;

               case 650 :
                  node.attributes[6] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;
            }
         }
      }
      current.appendChild(node);
      stack.push(node);
   }

   /**
    * Builds a Control with code -730 much like buildSubmitInput, except that code 93 is resolved
    * without backslash rewriting, code 415 is stored raw with no defaultValue, and only three
    * type-name codes set inputType. It is registered in the tree, context.fields and the latest
    * form, and pushed unless closing has the value 3, so a tag that opens and closes at once
    * leaves no open element behind.
    */
   private void buildSelectElement ( final AttrList attributes, final short closing ) {

      final Control action = new Control();
      action.setTypeCode((short) -730);

      if (attributes != null) {
         final AttrList list = attributes;
         for (int i = 0, c = list.count; i < c; ++i) {

            switch ( TypeNames.codeOf(attributes.getName(i)) ) {

               case 24 :
                  try {
                     action.size = Long.parseLong(GeneralUtils.trimControlChars(attributes.getValue(i)));
                  } catch (final Exception e) {
                     // Same fallback of 10 as in buildSubmitInput.
                     action.size = 10L;
                  }
                  break;

               case 49 :
                  action.accept = attributes.getValue(i);
                  break;

               case 72 :
                  action.checked = "checked".equalsIgnoreCase(attributes.getValue(i));
                  break;

               case 93 :
                  action.label = UrlUtils.resolveUrlDecoded(attributes.getValue(i), lang);
                  break;

               case 215 :
                  action.name = attributes.getValue(i);
                  break;

               case 223 :
                  action.altText = attributes.getValue(i);
                  break;

               case 234 :
                  action.checked = "checked".equalsIgnoreCase(attributes.getValue(i));
                  break;

               case 274 :
                  action.typeName = attributes.getValue(i);
                  // Only codes 71, 321 and 365 set inputType here; other type names keep the
                  // typeName text but leave inputType unchanged, and a missing type is handled
                  // after the loop.
                  switch ( TypeNames.codeOf(attributes.getValue(i)) ) {

                     case 71 :
                        action.inputType = 0;
                        break;

                     case 321 :
                        action.inputType = 8;
                        break;

                     case 365 :
                        action.inputType = 7;
                        break;
                  }
                  break;

               case 295 :
                  action.poolEntry
                        = new ComputedStyle(new KeyValueList(attributes.getValue(i)), (short) 10000);
                  break;

               case 329 :
                  action.styleName = attributes.getValue(i);
                  break;

               case 385 :
                  action.splitWords(attributes.getValue(i).trim());
                  break;

               case 415 :
                  action.value = attributes.getValue(i);
                  break;

               case 421 :
                  try {
                     action.height = Integer.parseInt(attributes.getValue(i));
                  } catch (final NumberFormatException ne) {
                     ne.printStackTrace();
                  }
                  break;

               case 469 :
                  action.ref = attributes.getValue(i);
                  break;

               case 482 :
                  action.tagName = attributes.getValue(i);
                  break;

               case 650 :
                  try {
                     action.width = Integer.parseInt(attributes.getValue(i));
                  } catch (final NumberFormatException ne) {
                     ne.printStackTrace();
                  }
                  break;

               case 676 :
                  action.accessKey = attributes.getValue(i);
                  break;

               case 764 :
                  try {
                     action.maxLength = Long.parseLong(GeneralUtils.trimControlChars(attributes.getValue(i)));
                  } catch (final Exception e) {
                     action.maxLength = 10L;
                  }
                  break;

               default :
                  // The name comparison is exact, so mttOnClick in mixed case falls through to
                  // setField instead.
                  if ("mttonclick".equals(attributes.getName(i))) {
                     action.mttOnClick = attributes.getValue(i);
                  } else {
                     action.setField(attributes.getName(i), attributes.getValue(i));
                  }
                  break;
            }
         }
      }

      // Without a type attribute the control defaults to the name submit with inputType 8, the
      // same number the mapping above gives code 321.
      if (action.typeName == null) {
         action.typeName = "submit";
         action.inputType = 8;
      }

      current.appendChild(action);
      // Registered in the same order as in buildSubmitInput: tree, fields, then the latest form.
      context.fields.addItem(action);
      appendChild(action);

      // keep open unless the tag closes itself
      if (closing != 3) {
         stack.push(action);
      }
   }

   /**
    * Builds a GroupElement with code 111 that is registered like a control in the tree,
    * context.fields and the latest form, and pushed so that entries built by buildTextareaElement
    * become its children and can set its selectedIndex.
    */
   private void buildSpacerElement ( final AttrList attributes ) {

      final GroupElement joint = new GroupElement();
      joint.setTypeCode((short) 111);

      if (attributes != null) {
         final AttrList list = attributes;
         for (int i = 0, c = list.count; i < c; ++i) {

            switch ( TypeNames.codeOf(attributes.getName(i)) ) {
               case 133 :
                  // Only the exact word multiple, in any case, turns it on; any other value,
                  // including an empty one, leaves multiple false.
                  joint.multiple = "multiple".equalsIgnoreCase(attributes.getValue(i));
                  break;
               case 215 :
                  joint.name = attributes.getValue(i);
                  break;
               case 295 :
                  joint.poolEntry
                        = new ComputedStyle(new KeyValueList(attributes.getValue(i)), (short) 10000);
                  break;
               case 329 :
                  joint.styleName = attributes.getValue(i);
                  break;
               case 385 :
                  joint.splitWords(attributes.getValue(i).trim());
                  break;
               case 415 :
                  joint.value = attributes.getValue(i);
                  break;
               case 482 :
                  joint.tagName = attributes.getValue(i);
                  break;
               default :
                  joint.setField(attributes.getName(i), attributes.getValue(i));
                  break;
            }
         }
      }
      current.appendChild(joint);
      // Registered in context.fields before any of its entries, which are built by later tags.
      context.fields.addItem(joint);
      appendChild(joint);
      stack.push(joint);
   }

   /**
    * Builds a code 242 node with slot 0 preset to false and slot 1 to 1; code 50 replaces slot 1
    * with a non-negative whole number.
    */
   private void buildSizedElement ( final AttrList attributes ) {

      final DomNode rawElement = new DomNode ( (short) 242, 2 );

      rawElement.attributes[0] = GeneralUtils.booleanToBytes(false);
      rawElement.attributes[1] = GeneralUtils.intToBytes(1);
      if (attributes != null) {
         final AttrList list = attributes;
         for (int i = 0, c = list.count; i < c; ++i) {

            switch ( TypeNames.codeOf(attributes.getName(i)) ) {
               case 50 : {
                  final String value = attributes.getValue(i);
                  int margin;
                  // A value that fails to parse or is negative falls back to 1: 0 is kept as 0,
                  // while -3 and wide both give 1.
                  try {
                     margin = Integer.parseInt(value);
                  } catch (final Exception ne) {
                     margin = 1;
                  }
                  if (margin < 0) {
                     margin = 1;
                  }
                  rawElement.attributes[1] = GeneralUtils.intToBytes(margin);
                  break;
               }
               case 295 :
                  rawElement.poolEntry
                        = new ComputedStyle(new KeyValueList(attributes.getValue(i)), (short) 10000);
                  break;
               case 385 :
                  rawElement.splitWords(attributes.getValue(i).trim());
                  break;
               case 482 :
                  rawElement.tagName = attributes.getValue(i);
                  break;
            }
         }
      }
      current.appendChild(rawElement);
      stack.push(rawElement);
   }

   /**
    * Builds a code 282 node with slot 1 preset to -1 and slot 0 never written; code 415 stores its
    * parsed number in slot 1, any failure giving -1 again. handleTag pops an open 282 before a new
    * one opens, so consecutive ones become siblings.
    */
   private void buildFormRowElement ( final AttrList attributes ) {

      final DomNode rawElement = new DomNode ( (short) 282, 2 );
      rawElement.attributes[1] = GeneralUtils.intToBytes(-1);
      if (attributes != null) {
         final AttrList list = attributes;
         for (int i = 0, c = list.count; i < c; ++i) {

            switch ( TypeNames.codeOf(attributes.getName(i)) ) {

               case 295 :
                  rawElement.poolEntry
                        = new ComputedStyle(new KeyValueList(attributes.getValue(i)), (short) 10000);
                  break;
               case 385 :
                  rawElement.splitWords(attributes.getValue(i).trim());
                  break;
               case 415 : {
                  int margin;
                  try {
                     margin = Integer.parseInt(attributes.getValue(i));
                  } catch (final Exception ne) {
                     margin = -1;
                  }
                  rawElement.attributes[1] = GeneralUtils.intToBytes(margin);
                  break;
               }
               case 482 :
                  rawElement.tagName = attributes.getValue(i);
                  break;
               default :
                  rawElement.setField(attributes.getName(i), attributes.getValue(i));
                  break;
            }
         }
      }
      current.appendChild(rawElement);
      stack.push(rawElement);
   }

   /**
    * Builds a FormElement with code 259, attaches it, appends it to context.forms and pushes it;
    * being last in context.forms makes it the target of the appendChild helper for every control
    * built afterwards.
    */
   private void buildFieldElement ( final AttrList attributes ) {

      final FormElement form = new FormElement();
      form.setTypeCode((short) 259);

      if (attributes != null) {
         final AttrList list = attributes;
         for (int i = 0, c = list.count; i < c; ++i) {

            switch ( TypeNames.codeOf(attributes.getName(i)) ) {
               case 295 :
                  form.poolEntry
                        = new ComputedStyle(new KeyValueList(attributes.getValue(i)), (short) 10000);
                  break;
               case 316 :
                  form.method = attributes.getValue(i);
                  break;
               case 385 :
                  form.splitWords(attributes.getValue(i).trim());
                  break;
               case 431 :
                  // The address passes through stripXhtmlPrefix and is then resolved against lang,
                  // each step overwriting form.url in turn.
                  form.url = attributes.getValue(i);
                  form.url = GeneralUtils.stripXhtmlPrefix(form.url);
                  form.url = UrlUtils.resolveUrlDecoded(form.url, lang);
                  break;
               case 482 :
                  form.tagName = attributes.getValue(i);
                  break;
               case 512 :
                  form.contentType = attributes.getValue(i);
                  break;
               default :
                  form.setField(attributes.getName(i), attributes.getValue(i));
                  break;
            }
         }
      }
      current.appendChild(form);
      // Since this class never removes forms, appendChild keeps sending controls here after this
      // form's closing tag until another form is added.
      context.forms.addElement(form);
      stack.push(form);
   }

   /**
    * Builds a code 425 node with code 88 in its only slot plus the shared style, word and tagName
    * handling.
    */
   private void buildDivElementSimple ( final AttrList attributes ) {

      final DomNode rawElement = new DomNode ( (short) 425, 1 );
      if (attributes != null) {
         final AttrList list = attributes;
         for (int i = 0, c = list.count; i < c; ++i) {

            switch ( TypeNames.codeOf(attributes.getName(i)) ) {
               case 88 :
                  rawElement.attributes[0] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;
               case 295 :
                  rawElement.poolEntry
                        = new ComputedStyle(new KeyValueList(attributes.getValue(i)), (short) 10000);
                  break;
               case 385 :
                  rawElement.splitWords(attributes.getValue(i).trim());
                  break;
               case 482 :
                  rawElement.tagName = attributes.getValue(i);
                  break;
            }
         }
      }
      current.appendChild(rawElement);
      stack.push(rawElement);
   }

   /**
    * Builds an OptionElement with the negative code -356, attaches and pushes it, and when it is
    * selected and its parent has code 111, records its position in that GroupElement. handleTag
    * pops an open -356 node when another code 356 tag opens, so consecutive entries stay siblings
    * and the child count matches their position.
    */
   private void buildTextareaElement ( final AttrList attributes ) {

      final OptionElement rawElement = new OptionElement();
      rawElement.setTypeCode((short) -356);
      if (attributes != null) {
         final AttrList list = attributes;
         for (int i = 0, c = list.count; i < c; ++i) {

            switch ( TypeNames.codeOf(attributes.getName(i)) ) {

               case 118 :
                  // Any value other than false, in any case, selects, so selected, an empty string
                  // and even no all give true.
                  rawElement.selected = !"false".equalsIgnoreCase(attributes.getValue(i));
                  break;

               case 215 :
                  rawElement.name = attributes.getValue(i);
                  break;

               case 295 :
                  rawElement.poolEntry
                        = new ComputedStyle(new KeyValueList(attributes.getValue(i)), (short) 10000);
                  break;

               case 385 :
                  rawElement.splitWords(attributes.getValue(i).trim());
                  break;

               case 415 :
                  rawElement.value = attributes.getValue(i);
                  break;

               case 482 :
                  rawElement.tagName = attributes.getValue(i);
                  break;

               case 496 :
                  rawElement.label = attributes.getValue(i);
                  break;

               default :
                  rawElement.setField(attributes.getName(i), attributes.getValue(i));
                  break;
            }
         }
      }
      current.appendChild(rawElement);
      // The entry is appended before the selection check so that the parent's child count already
      // includes it.
      stack.push(rawElement);

      // a selected entry becomes the selected index of its group
      final DomNode parent;
      // The entry is the last child, so getChildCount() - 1 is its index, e.g. 2 for the third
      // entry. Each later selected entry overwrites both fields, so the last one wins; getParent
      // is only called for selected entries.
      if (rawElement.selected && (parent = rawElement.getParent()).getTypeCode() == 111) {
         final GroupElement group = (GroupElement)parent;
         group.selectedIndex = group.startOffset = group.getChildCount() - 1;
      }
   }

   /**
    * Builds a StoredItem with code 493, attaches and pushes it, and also adds it to the latest
    * form through the appendChild helper; unmatched attributes are kept through setField.
    */
   private void buildStyleElement ( final AttrList attributes ) {

      final StoredItem rawElement = new StoredItem();
      rawElement.setTypeCode((short) 493);
      if (attributes != null) {
         final AttrList list = attributes;
         for (int i = 0, c = list.count; i < c; ++i) {

            switch ( TypeNames.codeOf(attributes.getName(i)) ) {

               case 49 :
                  rawElement.iconPath = attributes.getValue(i);
                  break;

               case 295 :
                  rawElement.poolEntry
                        = new ComputedStyle(new KeyValueList(attributes.getValue(i)), (short) 10000);
                  break;

               case 329 :
                  rawElement.extra = attributes.getValue(i);
                  break;

               case 385 :
                  rawElement.splitWords(attributes.getValue(i).trim());
                  break;

               case 454 :
                  rawElement.url = attributes.getValue(i);
                  break;

               case 469 :
                  rawElement.name = attributes.getValue(i);
                  break;

               case 482 :
                  rawElement.tagName = attributes.getValue(i);
                  break;

               case 676 :
                  rawElement.parentId = attributes.getValue(i);
                  break;

               case 729 :
                  rawElement.value = attributes.getValue(i);
                  break;

               case 764 :
                  // A non-numeric value sets kind to 4000 rather than leaving it unchanged.
                  try {
                     rawElement.kind = Integer.parseInt(attributes.getValue(i));
                  } catch (final NumberFormatException e) {
                     rawElement.kind = 4000;
                  }
                  break;

               default :
                  rawElement.setField(attributes.getName(i), attributes.getValue(i));
                  break;
            }
         }
      }
      current.appendChild(rawElement);
      stack.push(rawElement);

      // add to current form (if any)
      appendChild(rawElement);
   }

   /**
    * Builds a TextElement with code 246; code 1099 becomes its text as a resolved address in a
    * char array, or null when resolving yields null. Unmatched attributes are kept through
    * setField.
    */
   private void buildImageElement ( final AttrList attributes ) {

      final TextElement rawElement = new TextElement();
      rawElement.setTypeCode((short) 246);
      if (attributes != null) {
         final AttrList list = attributes;
         for (int i = 0, c = list.count; i < c; ++i) {

            switch ( TypeNames.codeOf(attributes.getName(i)) ) {

               case 234 :
                  rawElement.caption = attributes.getValue(i);
                  break;

               case 255 :
                  rawElement.value = attributes.getValue(i);
                  break;

               case 295 :
                  rawElement.poolEntry
                        = new ComputedStyle(new KeyValueList(attributes.getValue(i)), (short) 10000);
                  break;

               case 329 :
                  rawElement.styleName = attributes.getValue(i);
                  break;

               case 345 :
                  rawElement.extra = attributes.getValue(i);
                  break;

               case 385 :
                  rawElement.splitWords(attributes.getValue(i).trim());
                  break;

               case 469 :
                  rawElement.name = attributes.getValue(i);
                  break;

               case 482 :
                  rawElement.tagName = attributes.getValue(i);
                  break;

               case 1099 : {
                  String text = attributes.getValue(i);
                  // Percent escapes are decoded first only when the done flag is set; otherwise
                  // the raw value goes straight to resolveUrlDecoded.
                  if (done) {
                     text = GeneralUtils.decodePercentEscapes(text);
                  }
                  final String resolved = UrlUtils.resolveUrlDecoded(text, lang);
                  rawElement.text = (resolved == null) ? null : resolved.toCharArray();
                  break;
               }

               default :
                  rawElement.setField(attributes.getName(i), attributes.getValue(i));
                  break;
            }
         }
      }
      current.appendChild(rawElement);
      stack.push(rawElement);
   }

   /**
    * Builds a code 177 node with slot 1 preset to the int 0 and code 475 in slot 0.
    */
   private void buildSpanElement ( final AttrList attributes ) {

      final DomNode rawElement = new DomNode ( (short) 177, 2 );

      rawElement.attributes[1] = GeneralUtils.intToBytes(0);
      if (attributes != null) {
         final AttrList list = attributes;
         for (int i = 0, c = list.count; i < c; ++i) {

            switch ( TypeNames.codeOf(attributes.getName(i)) ) {

               case 295 :
                  rawElement.poolEntry
                        = new ComputedStyle(new KeyValueList(attributes.getValue(i)), (short) 10000);
                  break;

               case 385 :
                  rawElement.splitWords(attributes.getValue(i).trim());
                  break;

               case 475 :
                  rawElement.attributes[0] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;

               case 482 :
                  rawElement.tagName = attributes.getValue(i);
                  break;
            }
         }
      }
      current.appendChild(rawElement);
      stack.push(rawElement);
   }

   /**
    * Builds a code 313 node carrying only the shared style, styleName, word and tagName
    * attributes; anything else is dropped.
    */
   private void buildParagraphElement ( final AttrList attributes ) {

      DomNode rawElement;
      rawElement = new DomNode();
      rawElement.setTypeCode((short) 313);
      if (attributes != null) {
         final AttrList list = attributes;
         for (int i = 0, c = list.count; i < c; ++i) {
            switch ( TypeNames.codeOf(attributes.getName(i)) ) {
               case 295 :
                  rawElement.poolEntry
                        = new ComputedStyle(new KeyValueList(attributes.getValue(i)), (short) 10000);
                  break;
               case 329 :
                  rawElement.styleName = attributes.getValue(i);
                  break;
               case 385 :
                  rawElement.splitWords(attributes.getValue(i).trim());
                  break;
               case 482 :
                  rawElement.tagName = attributes.getValue(i);
                  break;
            }
         }
      }
      current.appendChild(rawElement);
      stack.push(rawElement);
   }

   /**
    * Builds a code 284 node with five raw text slots; only code 1099, in slot 4, is resolved
    * against lang first.
    */
   private void buildTableRowElement ( final AttrList attributes ) {

      final DomNode rawElement = new DomNode ( (short) 284, 5 );
      if (attributes != null) {
         final AttrList list = attributes;
         for (int i = 0, c = list.count; i < c; ++i) {
            switch ( TypeNames.codeOf(attributes.getName(i)) ) {
               case 185 :
                  rawElement.attributes[3] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;
               case 223 :
                  rawElement.attributes[1] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;
               case 295 :
                  rawElement.poolEntry
                        = new ComputedStyle(new KeyValueList(attributes.getValue(i)), (short) 10000);
                  break;
               case 385 :
                  rawElement.splitWords(attributes.getValue(i).trim());
                  break;
               case 416 :
                  rawElement.attributes[2] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;
               case 469 :
                  rawElement.attributes[0] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;
               case 482 :
                  rawElement.tagName = attributes.getValue(i);
                  break;
               case 1099 :
                  rawElement.attributes[4] = GeneralUtils.stringToBytes(UrlUtils.resolveUrlDecoded(
                        attributes.getValue(i), lang));
                  break;
            }
         }
      }
      current.appendChild(rawElement);
      stack.push(rawElement);
   }

   /**
    * Builds a code 325 node with codes 274, 415 and 419 in slots 0 to 2; unlike most builders it
    * ignores codes 295 and 385.
    */
   private void buildCaptionElement ( final AttrList attributes ) {

      final DomNode rawElement = new DomNode ( (short) 325, 3 );
      if (attributes != null) {
         final AttrList list = attributes;
         for (int i = 0, c = list.count; i < c; ++i) {
            switch ( TypeNames.codeOf(attributes.getName(i)) ) {
               case 274 :
                  rawElement.attributes[0] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;
               case 329 :
                  rawElement.styleName = attributes.getValue(i);
                  break;
               case 415 :
                  rawElement.attributes[1] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;
               case 419 :
                  rawElement.attributes[2] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;
               case 482 :
                  rawElement.tagName = attributes.getValue(i);
                  break;
            }
         }
      }
      // push node
      current.appendChild(rawElement);
      stack.push(rawElement);
   }

   /**
    * Builds a code 244 node whose single slot holds the code 1099 attribute resolved against lang;
    * every other attribute is ignored, and with several 1099 attributes the last one is kept.
    */
   private void buildScriptElement ( final AttrList attributes ) {

      final DomNode rawElement = new DomNode ( (short) 244, 1 );
      if (attributes != null) {
         final AttrList list = attributes;
         for (int i = 0, c = list.count; i < c; ++i) {

            if (TypeNames.codeOf(attributes.getName(i)) == 1099) {
               rawElement.attributes[0] = GeneralUtils.stringToBytes(UrlUtils.resolveUrlDecoded(
                     attributes.getValue(i), lang));
            }
         }
      }
      current.appendChild(rawElement);
      stack.push(rawElement);
   }

   /**
    * Builds a code 158 node with code 215 in its one slot plus the shared style, word and tagName
    * handling.
    */
   private void buildStyleElementSimple ( final AttrList attributes ) {

      final DomNode rawElement = new DomNode ( (short) 158, 1 );
      if (attributes != null) {
         final AttrList list = attributes;
         for (int i = 0, c = list.count; i < c; ++i) {

            switch ( TypeNames.codeOf(attributes.getName(i)) ) {

               case 215 :
                  rawElement.attributes[0] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;

               case 295 :
                  rawElement.poolEntry
                        = new ComputedStyle(new KeyValueList(attributes.getValue(i)), (short) 10000);
                  break;

               case 385 :
                  rawElement.splitWords(attributes.getValue(i).trim());
                  break;

               case 482 :
                  rawElement.tagName = attributes.getValue(i);
                  break;
            }
         }
      }
      current.appendChild(rawElement);
      stack.push(rawElement);
   }

   /**
    * Builds a code 343 node with codes 425 and 215 in slots 0 and 1.
    */
   private void buildPreElement ( final AttrList attributes ) {

      final DomNode rawElement = new DomNode ( (short) 343, 2 );
      if (attributes != null) {
         final AttrList list = attributes;
         for (int i = 0, c = list.count; i < c; ++i) {

            switch ( TypeNames.codeOf(attributes.getName(i)) ) {

               case 215 :
                  rawElement.attributes[1] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;

               case 295 :
                  rawElement.poolEntry
                        = new ComputedStyle(new KeyValueList(attributes.getValue(i)), (short) 10000);
                  break;

               case 385 :
                  rawElement.splitWords(attributes.getValue(i).trim());
                  break;

               case 425 :
                  rawElement.attributes[0] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;

               case 482 :
                  rawElement.tagName = attributes.getValue(i);
                  break;
            }
         }
      }
      current.appendChild(rawElement);
      stack.push(rawElement);
   }

   /**
    * Builds a code 207 node with code 335 in its only slot.
    */
   private void buildAreaElement ( final AttrList attributes ) {
      final DomNode rawElement = new DomNode ( (short) 207, 1 );
      if (attributes != null) {
         final AttrList list = attributes;
         for (int i = 0, c = list.count; i < c; ++i) {
            switch ( TypeNames.codeOf(attributes.getName(i)) ) {
               case 295 :
                  rawElement.poolEntry
                        = new ComputedStyle(new KeyValueList(attributes.getValue(i)), (short) 10000);
                  break;
               case 335 :
                  rawElement.attributes[0] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;
               case 385 :
                  rawElement.splitWords(attributes.getValue(i).trim());
                  break;
               case 482 :
                  rawElement.tagName = attributes.getValue(i);
                  break;
            }
         }
      }
      current.appendChild(rawElement);
      stack.push(rawElement);
   }

   /**
    * Builds a code 295 node with codes 274 and 240 in slots 0 and 1, ignoring the shared style
    * attributes; every such node is also recorded in context.pendingNodes.
    */
   private void buildFontElement ( final AttrList attributes ) {

      final DomNode rawElement = new DomNode ( (short) 295, 2 );
      if (attributes != null) {
         final AttrList list = attributes;
         for (int i = 0, c = list.count; i < c; ++i) {

            switch ( TypeNames.codeOf(attributes.getName(i)) ) {

               case 240 :
                  rawElement.attributes[1] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;

               case 274 :
                  rawElement.attributes[0] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;
            }
         }
      }
      current.appendChild(rawElement);
      stack.push(rawElement);

      // keep track of these elements
      if (context.pendingNodes == null) {
         // The list is created lazily with room for one entry and grows as more nodes arrive; this
         // class never resets it, so it collects these nodes for the whole document.
         context.pendingNodes = new Vector(1);
      }
      context.pendingNodes.addElement(rawElement);
   }

   /**
    * Builds a ButtonItem with code 132, then attaches it, lists it in context.anchors and pushes
    * it.
    */
   private void buildRuleElement ( final AttrList attributes ) {
      final ButtonItem link = new ButtonItem();
      link.setTypeCode((short) 132);
      // The lock is decided once, at build time, from whichever tab the navigator has selected
      // then.
      if (BrowserController.getNavigator().tabs.getSelectedItem() instanceof DownloadScreen) {
         link.locked = true;
      }
      if (attributes != null) {
         final AttrList list = attributes;
         for (int i = 0, c = list.count; i < c; ++i) {
            switch ( TypeNames.codeOf(attributes.getName(i)) ) {
               case 239 :
                  link.action = attributes.getValue(i);
                  break;
               case 274 :
                  link.theme = attributes.getValue(i);
                  break;
               case 429 :
                  link.caption = attributes.getValue(i);
                  break;
               case 516 :
                  // Only the exact lower-case text true sets focused; TRUE or yes leave it false.
                  link.focused = attributes.getValue(i).equals("true");
                  break;
            }
         }
      }
      current.appendChild(link);
      // Listed in context.anchors in the order the tags arrive.
      context.anchors.addElement(link);
      stack.push(link);
   }

   /**
    * Builds a code 180 node; unlike the other builders it stores code 482 as bytes in slot 1
    * instead of tagName, so handleTag's identifier check never sees it. Code 93 is resolved
    * against lang into slot 2.
    */
   private void buildHeadingElement ( final AttrList attributes ) {
      final DomNode rawElement = new DomNode ( (short) 180, 3 );
      if (null != attributes) {
         final AttrList list = attributes;
         for (int i = 0, c = list.count; i < c; ++i) {
            switch ( TypeNames.codeOf(attributes.getName(i)) ) {
               case 93 :
                  rawElement.attributes[2] = GeneralUtils.stringToBytes(UrlUtils.resolveUrlDecoded(
                        attributes.getValue(i), lang));
                  break;
               case 329 :
                  rawElement.attributes[0] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;
               case 482 :
                  rawElement.attributes[1] = GeneralUtils.stringToBytes(attributes.getValue(i));
                  break;
            }
         }
      }
      current.appendChild(rawElement);
      stack.push(rawElement);
   }

   /**
    * Runs the opening step when bit 1 of closing is set and the closing step when bit 2 is set,
    * both for a value of 3. All tree and stack changes happen inside the synchronized block, so
    * calls holding the same lock are serialised.
    */
   public final void handleTag ( final String tagName, final AttrList tagAttributes, final short closing ) {

      // A null or closed context makes every call a no-op, closing tags included, so nothing is
      // built after the document is closed.
      if (context == null || context.closed) {
         return;
      }
      synchronized (lock) {

         // determine element code
         final int tagCode = TypeNames.codeOf(tagName);

         // Opening step: ensure a root, pre-pop a same-coded element, refresh current from the
         // stack top, then build.
         if ((closing & 1) > 0) {

            // handle first unclosed elements
            if (current == null && !GeneralUtils.equalsIgnoreCaseSafe(tagName, "html")) {
               // When the first tag of a document is not named html, an implicit code 474 root is
               // created so the builder below has a current to append to; a tag named html is left
               // to the dispatch below.
               createAndPushElement();
            }
            // close current if new tag forces it
            if (!stack.empty()) {

               // For the codes below, an element still on top is closed implicitly: opening a
               // second code 12 tag while the first is on top pops the first, so the new one
               // becomes its sibling instead of its child. Code 356 looks for -356 because
               // buildTextareaElement stores that negative code.
               final DomNode node = (DomNode)stack.peek();
               switch (tagCode) {
                  case 12 : {
                     if (node.getTypeCode() == 12) {
                        stack.pop();
                     }
                     break;
                  }
                  case 17 : {
                     if (node.getTypeCode() == 17) {
                        stack.pop();
                     }
                     break;
                  }
                  case 282 : {
                     if (node.getTypeCode() == 282) {
                        stack.pop();
                     }
                     break;
                  }
                  case 326 : {
                     if (node.getTypeCode() == 326) {
                        stack.pop();
                     }
                     break;
                  }
                  case 356 : {
                     if (node.getTypeCode() == -356) {
                        stack.pop();
                     }
                     break;
                  }
                  case 424 : {
                     if (node.getTypeCode() == 224) {
                        stack.pop();
                     }
                     break;
                  }
               }
            }
            // Builders append to current and push but, apart from createAndPushElement, do not
            // move current, so it is refreshed here to name the stack top before each builder
            // runs.
            if (!stack.empty()) {
               current = (DomNode)stack.peek();
            }
            // construct node
            switch (tagCode) {
               case 12 :
                  // Most codes go to buildElement with the same number as the element's type code.
                  buildElement((short) 12, tagAttributes);
                  break;
               case 17 :
                  buildElement((short) 17, tagAttributes);
                  break;
               case 29 :
                  buildElement((short) 29, tagAttributes);
                  break;
               case 34 :
                  buildElement((short) 34, tagAttributes);
                  break;
               case 53 :
                  buildElement((short) 53, tagAttributes);
                  break;
               // This element is built and immediately popped, so it never holds children; the
               // closing step skips code 67 so no other element is popped in its place.
               case 67 : {
                  buildElement((short) 67, tagAttributes);
                  stack.pop();
                  break;
               }
               case 69 :
                  buildElement((short) 69, tagAttributes);
                  break;
               case 71 :
                  // closing is passed on so buildSelectElement can skip the push for a tag that
                  // opens and closes at once.
                  buildSelectElement(tagAttributes, closing);
                  break;
               case 74 :
                  buildMetaElement(tagAttributes);
                  break;
               case 107 :
                  buildElement((short) 107, tagAttributes);
                  break;
               case 108 :
                  buildElement((short) 108, tagAttributes);
                  break;
               case 111 :
                  buildSpacerElement(tagAttributes);
                  break;
               case 112 :
                  buildBodyElement(tagAttributes);
                  break;
               case 127 :
                  buildElement((short) 127, tagAttributes);
                  break;
               case 132 :
                  buildRuleElement(tagAttributes);
                  break;
               case 138 :
                  buildElement((short) 138, tagAttributes);
                  break;
               case 149 :
                  buildStylesheetLink(tagAttributes);
                  break;
               case 158 :
                  buildStyleElementSimple(tagAttributes);
                  break;
               case 177 :
                  buildSpanElement(tagAttributes);
                  break;
               case 180 :
                  buildHeadingElement(tagAttributes);
                  break;
               case 187 :
                  buildElement((short) 187, tagAttributes);
                  break;
               case 192 :
                  buildElement((short) 192, tagAttributes);
                  break;
               case 197 :
                  buildElement((short) 197, tagAttributes);
                  break;
               case 201 :
                  buildElement((short) 201, tagAttributes);
                  break;
               case 202 :
                  buildElement((short) 202, tagAttributes);
                  break;
               case 203 :
                  buildElement((short) 203, tagAttributes);
                  break;
               case 207 :
                  buildAreaElement(tagAttributes);
                  break;
               case 212 :
                  buildElement((short) 212, tagAttributes);
                  break;
               case 215 :
                  buildEmptyElement();
                  break;
               case 217 :
                  buildElement((short) 217, tagAttributes);
                  break;
               case 220 :
                  buildElement((short) 220, tagAttributes);
                  break;
               // Built inline, like buildEmptyElement, without reading attributes.
               case 224 : {
                  // element without attributes
                  final DomNode element = new DomNode();
                  element.setTypeCode((short) 224);
                  current.appendChild(element);
                  stack.push(element);
                  break;
               }
               case 242 :
                  buildSizedElement(tagAttributes);
                  break;
               case 243 :
                  buildElement((short) 243, tagAttributes);
                  break;
               case 244 :
                  buildScriptElement(tagAttributes);
                  break;
               case 246 :
                  buildImageElement(tagAttributes);
                  break;
               case 259 :
                  buildFieldElement(tagAttributes);
                  break;
               case 266 :
                  buildElement((short) 266, tagAttributes);
                  break;
               case 281 :
                  buildElement((short) 281, tagAttributes);
                  break;
               case 282 :
                  buildFormRowElement(tagAttributes);
                  break;
               case 284 :
                  buildTableRowElement(tagAttributes);
                  break;
               case 295 :
                  buildFontElement(tagAttributes);
                  break;
               case 313 :
                  buildParagraphElement(tagAttributes);
                  break;
               case 320 :
                  buildElement((short) 320, tagAttributes);
                  break;
               case 325 :
                  buildCaptionElement(tagAttributes);
                  break;
               case 326 :
                  buildElement((short) 326, tagAttributes);
                  break;
               case 343 :
                  buildPreElement(tagAttributes);
                  break;
               case 356 :
                  buildTextareaElement(tagAttributes);
                  break;
               case 389 :
                  buildElement((short) 389, tagAttributes);
                  break;
               case 424 :
                  buildLinkElement(tagAttributes);
                  break;
               case 425 :
                  buildDivElementSimple(tagAttributes);
                  break;
               case 427 :
                  buildElement((short) 427, tagAttributes);
                  break;
               case 435 :
                  buildColorElement(tagAttributes);
                  break;
               case 462 :
                  buildElement((short) 462, tagAttributes);
                  break;
               // Code 474 only builds while no root exists; later tags with this code add nothing,
               // so the root stays the one already created.
               case 474 : {
                  if (this.context.root == null) {
                     buildNamedElement(tagAttributes);
                  }
                  break;
               }
               case 484 :
                  buildElement((short) 484, tagAttributes);
                  break;
               case 493 :
                  buildStyleElement(tagAttributes);
                  break;
               case 547 :
                  buildElement((short) 547, tagAttributes);
                  break;
               case 552 :
                  buildElement((short) 552, tagAttributes);
                  break;
               case 568 :
                  buildDivElement(tagAttributes);
                  break;
               case 636 :
                  buildTableElement(tagAttributes);
                  break;
               case 661 :
                  buildElement((short) 661, tagAttributes);
                  break;
               case 690 :
                  buildTableCellElement(tagAttributes);
                  break;
               case 730 :
                  buildSubmitInput(tagAttributes);
                  break;
               case 743 :
                  buildElement((short) 743, tagAttributes);
                  break;
               // Tags without a builder: three names produce content through inherited helpers,
               // namely the bookmark count from BookmarkScreen as text, the history and the push
               // action, while any other name only refreshes current and adds no node.
               default : {
                  if (tagName.equalsIgnoreCase("mttbmnum")) {
                     appendText(String.valueOf(BookmarkScreen.bookmarkCount()));
                  } else if (tagName.equalsIgnoreCase("mttreadhist")) {
                     showHistory(tagAttributes);
                  } else if (tagName.equalsIgnoreCase("mttpush")) {
                     sendAction(tagAttributes);
                  } else if (!stack.empty()) {
                     current = (DomNode)stack.peek();
                  }
                  break;
               }
            }
         }

         // drop ids holding characters other than identifier ones
         if (current != null && current.tagName != null) {
            // The first character is skipped, which lets the '#' prefix from buildBodyElement
            // pass; a b fails at index 1 while x.y:z passes. The check runs on every call, pure
            // closing ones included, and looks at current, the node from the latest refresh, not
            // the node just built.
            for (int i = 1; i < current.tagName.length(); i++) {
               final char ide = current.tagName.charAt(i);
               if (!CharTypes.isAlphanumeric(ide) && ide != '_' && ide != '-' && ide != ':' && ide != '.') {
                  // The whole id is dropped rather than the bad characters stripped.
                  current.tagName = null;
                  break;
               }
            }
         }

         // Closing step: pop back to the element named by tagName, then handle title and html.
         if ((closing & 2) > 0) {

            // stack.size() > 1 keeps the bottom entry, the root, from ever being popped. Codes
            // 568, 67 and 730 are skipped because their builders leave nothing of their own on the
            // stack, so a pop would close some other element.
            closeElements:
            if (stack.size() > 1 && tagCode != 568 && tagCode != 67 && tagCode != 730) {

               final DomNode top = (DomNode)stack.peek();

               // When the top's type name already equals tagName one pop is enough; otherwise the
               // stack is searched downward for a match.
               if (top == null
                     || tagName == null
                     || tagName != top.getTypeName() && !tagName.equals(top.getTypeName())) {

                  // search the stack for the matching open element
                  int index = stack.size();
                  DomNode candidate;
                  do {
                     // Walks from the top down; running past index 0 means no open element has
                     // that type name, and the labelled break leaves the stack untouched.
                     if (--index < 0) {
                        break closeElements;
                     }
                     candidate = (DomNode)stack.elementAt(index);
                  } while (top == null
                        || tagName == null
                        || top.getTypeName() != tagName && !tagName.equals(candidate.getTypeName()));

                  // Pops the match and everything above it: with five entries and the match at
                  // index 2, count is 3.
                  int count = stack.size() - index;
                  while (--count >= 0) {
                     stack.pop();
                  }
               } else {
                  // The top matches exactly, so a single pop closes it.
                  stack.pop();
               }
            }

            // After a closing title, each direct text child of current with code -464 is trimmed
            // and offered as the document title. current has not been moved by the pops above, so
            // it is still the node from the latest opening refresh.
            if (GeneralUtils.equalsIgnoreCaseSafe(tagName, "title")) {

               for (DomNode child = current.firstChild; child != null; child = child.nextSibling) {

                  // find text node
                  if (child.getTypeCode() == -464) {

                     final TextNode textNode = ((TextNode)child);
                     final char[] chars = textNode.chars;

                     // A text node with null chars offers a null title.
                     final String title = (chars == null) ? null : new String(chars).trim();

                     if (this.context.getTitle() == null) {
                        this.context.setTitle(title);
                     }
                     // Each such text child is emptied, even when an earlier one already set the
                     // title, leaving the node in place with no characters.
                     textNode.chars = new char[0];
                  }
               }
            }

            // A closing html tag hands over to the inherited closeCurrent.
            if (GeneralUtils.equalsIgnoreCaseSafe(tagName, "html")) {
               closeCurrent();
            }
         }
      }

   }
}
