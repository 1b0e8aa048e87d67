/*
 * Parses a server response that can arrive over several calls: a length-prefixed response packet,
 * then a series of length-prefixed content headers, each followed by its data block. feedData is
 * the entry point; it joins leftover bytes with the new chunk and runs a state machine held in the
 * state field, calling parseResponse, parseContentHeader and parseHeaders. The requests that
 * received data are collected in resultBuffer and returned. Fields such as state, pending, limit,
 * consumed, contentRead and the current content headers persist between calls, so chunks of one
 * response must be fed in order to the same instance.
 */
package unnamed;

import java.util.Vector;

public final class ResponseParser {
    /**
     * Decoded response packet and the latest content header of each kind; a header is kept across
     * calls so a data block split between chunks can still be sized.
     */
    JceStruct response,
              httpContent,
              imageContent,
              otherContent;
    /**
     * Set the first time normal content is parsed and then kept, so later normal blocks are
     * appended to this request even when a different task is passed in.
     */
    HttpRequest currentTask;
    byte state = 2; // 2: response header; 3: content header; 4-6: content data
    TypedBuffer resultBuffer = new TypedBuffer();
    /**
     * Unparsed tail of the previous call, saved only when pendingData was true; it is placed
     * before the next chunk's bytes and then cleared.
     */
    byte[] pending;
    /**
     * Byte count of the whole response, the response packet length plus iRspContentLen; the parse
     * loop stops once consumed exceeds it. Push and security parsing set it to the packet length
     * alone.
     */
    int limit;
    /**
     * Two parallel vectors, names at index 0 and values at index 1, which gather Set-Cookie and
     * Set-QCookie lines from every parseHeaders call.
     */
    Vector[] cookies;
    /**
     * Bytes consumed over the whole response; unlike offset it is not reset per call.
     */
    int consumed;
    int offset;
    /**
     * Bytes of the current normal content block delivered so far, which lets one block span
     * several calls.
     */
    int contentRead;

    /**
     * Returns null for null or empty input, otherwise the requests that received data, which may
     * be none. switchWapData must hold at least one element to receive cDirectWap. Any exception
     * ends parsing and the requests gathered so far are returned.
     */
    public final Object[] feedData(HttpRequest task, byte[] responseData, int start, int length, boolean pendingData, byte[] switchWapData) {
        if (responseData == null ||
                length <= 0)
            return null;

        byte[] incomingBytes = null;
        
        //Define Parsing Result
        boolean shouldTerminate = false;

        //Reset the resultBuffer
        resultBuffer.clear();

        try {
            //Concatenating Pending Data and ResponseData to One Array
            if (responseData != null &&
                    length > 0) {
                // For example, 3 pending bytes and a 10-byte chunk give a 13-byte array with the
                // old bytes first.
                if (pending != null &&
                        pending.length > 0) {
                    incomingBytes = new byte[pending.length + length];
                    System.arraycopy(pending, 0, incomingBytes, 0, pending.length);
                    System.arraycopy(responseData, start, incomingBytes, pending.length, length);
                    pending = null;
                } else if (start == 0 &&
                        length == responseData.length) {
                    // The caller's array is used directly when the whole of it is the chunk,
                    // avoiding a copy.
                    incomingBytes = responseData;
                } else {
                    incomingBytes = new byte[length];
                    System.arraycopy(responseData, start, incomingBytes, 0, length);
                }
            }

            responseData = incomingBytes;

            //Reset Response Parser
            offset = 0;
            // offset restarts at 0 because leftover bytes have already been moved to the front.
            // The loop runs while not terminated, consumed is at most limit and bytes remain
            // before size.
            int size = responseData.length;

            //Start Parsing for Contents
            do {
                // Push and security requests are each decoded as a single packet and handed on,
                // then the loop exits.
                if ("Push".equals(task.getHeader("BrokerRequestType"))) {
                    //Broker Push
                    JceStruct brokerPushResponse = parsePush(responseData);
                    PushManager.getInstance().onResponse(brokerPushResponse);
                    //End Broker Push
                    break;
                } else if ("Security".equals(task.getHeader("BrokerRequestType"))) {
                    //Additional Security Info
                    JceStruct securityInfo = parseSecurity(responseData);
                    BrowserController.getNavigator().applyCallback(securityInfo, task.getContentType(), task.getOriginalUrl());
                    //End Security Info
                    break;
                }

                //HTTP Response
                if (state == 2) {
                    // parseResponse returns true when the packet is incomplete. The state then
                    // stays 2 and offset stays 0, so the whole buffer can be saved as pending and
                    // retried next call.
                    if (shouldTerminate = parseResponse(task, responseData,
                            switchWapData,
                            task.getContentType(),
                            task.getOriginalUrl())) {
                        break;
                    }
                }

                //Parse Content Header
                if (state == 3) {
                    // Null means the header is incomplete or could not be decoded; offset is still
                    // at its start, so those bytes can become pending.
                    JceStruct contentHeader = parseContentHeader(responseData);
                    if (contentHeader == null) {
                        break;
                    }

                    // Content types 0, 1 and 4 are normal data, 5 is an image, and any other value
                    // is skipped as other content.
                    switch ((Byte) contentHeader.getField("cContentType")) {
                        case 0:
                        case 1:
                        case 4:
                            state = 4; // Normal Content
                            httpContent = contentHeader;
                            contentRead = 0;
                            if (httpContent != null) {
                                parseHeaders((String) httpContent.getField("sHttpHeader"), task);

                                //Take the file URL, else the current URL, as the request URL
                                {
                                    // FileURL takes precedence over CurUrl, and only the FileURL
                                    // case also changes the redirect limit.
                                    String newUrl = task.getHeader("FileURL");
                                    if (newUrl != null &&
                                            newUrl.length() > 0) {
                                        task.setMaxRedirects(54);
                                        task.setOriginalUrl(newUrl);
                                    } else if ((newUrl = task.getHeader("CurUrl")) != null &&
                                            newUrl.length() > 0) {
                                        task.setOriginalUrl(newUrl);
                                    }
                                }
                            }
                            break;
                        case 5:
                            state = 5; // Image Content
                            imageContent = contentHeader;
                            break;
                        default:
                            state = 6; // Other
                            otherContent = contentHeader;
                            break;
                    }
                }

                //Content Parsing
                if (state == 4) {
                    int total = responseData.length;
                    int dataLen = (Integer) httpContent.getField("iContentDataLen");

                    if (currentTask == null) {
                        currentTask = task;
                    }

                    // Example: dataLen 100, contentRead 30, 90 bytes left after offset. 90 + 30
                    // exceeds 100, so length is 70, contentRead reaches 100 and the state returns
                    // to 3. With only 50 bytes left, length is 50 and the block stays open.
                    if (total - offset + contentRead <= dataLen) {
                        length = total - offset;
                    } else {
                        length = dataLen - contentRead;
                    }

                    contentRead += length;
                    boolean more = true;
                    if (contentRead == dataLen) {
                        more = false;
                        state = 3; // Parse next data header
                    }
                    // more tells the request whether further bytes of this block will follow.
                    currentTask.appendData(responseData, offset, length, more);
                    resultBuffer.add(currentTask);

                    offset += length;
                    consumed += length;
                    shouldTerminate = total - offset > 0 ? false : true;
                } else if (state == 5) {
                    int total = responseData.length;
                    int dataLen = (Integer) imageContent.getField("iContentDataLen");
                    // Image blocks are delivered whole: if the block is not complete yet, the loop
                    // stops in state 5 and the kept imageContent header is reused on the next
                    // call.
                    if (total - offset < dataLen) {
                        shouldTerminate = true;
                    } else {
                        shouldTerminate = total - offset > dataLen ? false : true;

                        // Each image block becomes its own request that copies settings from the
                        // originating task and sends the task's original URL as Referer.
                        HttpRequest imageTask = new HttpRequest(52,
                                (String) imageContent.getField("sURL"),
                                null);
                        imageTask.elapsed = dataLen;
                        imageTask.setContentType(task.getContentType());
                        imageTask.setKey(task.getKey());
                        imageTask.setRedirectUrl(task.getRedirectUrl());
                        imageTask.setRetryCount(task.getRetryCount());
                        imageTask.setAsync(false);
                        imageTask.setGzip(true);
                        imageTask.putHeader("Referer", task.getOriginalUrl());
                        imageTask.chunks = task.chunks;

                        parseHeaders((String) imageContent.getField("sHttpHeader"), imageTask);

                        // The short cache value is stored as its decimal string.
                        imageTask.putHeader("wImgCacheFNV", String.valueOf(((Short) imageContent.getField("wImgCacheFNV")).shortValue()));
                        imageTask.appendData(responseData, offset, dataLen, false);

                        resultBuffer.add(imageTask);

                        dataLen = (Integer) imageContent.getField("iContentDataLen");

                        offset += dataLen;
                        consumed += dataLen;

                        state = 3;
                        imageContent = null;
                    }
                } else if (state == 6) {
                    // Other content is skipped: only offset and consumed advance and its bytes
                    // reach no request.
                    int total = responseData.length;
                    int dataLen = (Integer) otherContent.getField("iContentDataLen");
                    if (total - offset < dataLen) {
                        shouldTerminate = true;
                    } else {
                        shouldTerminate = total - offset > dataLen ? false : true;
                        offset += dataLen;
                        consumed += dataLen;
                        state = 3;
                        otherContent = null;
                    }
                }
            } while (
                    !shouldTerminate &&
                            (consumed <= limit) &&
                            (offset < size));

            //Saving Pending Content Data
            if (offset < size && pendingData) {
                // Bytes from offset to the end are kept for the next call; without pendingData
                // they are dropped.
                length = responseData.length - offset;
                pending = new byte[length];
                System.arraycopy(responseData, offset, pending, 0, length);
            }
        } catch (Exception e) {
        }

        return resultBuffer.toArray();
    }

    /**
     * 读取一个数据包的长度
     * @param data 响应数据
     * @param off 偏移
     * @return 数据包的长度, 数据不完整时返回 -1
     */
    private static int readPacketLength(byte[] data, int off) {
        try {
            int len = data.length;
            if (len - off < 4)
                return -1;

            // The 4-byte prefix is the length of the whole packet including itself: a prefix of 20
            // at off 0 needs at least 20 bytes in data.
            int plen = GeneralUtils.readInt(data, off);
            if (len - off < plen)
                return -1;

            return plen;
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Returns true when the packet is not complete or decoding fails, false once it is decoded.
     * sessionId and url are only passed on to the navigator callback. On success it sets limit,
     * moves offset and consumed past the packet and switches state to 3.
     */
    private boolean parseResponse(HttpRequest task, byte[] responseData, 
    		byte[] switchWapData, String sessionId, String url) {
        boolean incomplete = true;
        try {
            int plen = readPacketLength(responseData, 0);
            if (plen >= 0) {

                UniPacket unipacket = new UniPacket();
                unipacket.setEncoding("utf-8");
                unipacket.decode(responseData);

                this.response = JceStruct.create((short) 33);
                this.response = (JceStruct) unipacket.getStruct(this.response, "Rsp");

                this.limit = plen + (Integer) response.getField("iRspContentLen");

                // A null or empty switchWapData throws here, which is caught and reported as
                // incomplete.
                switchWapData[0] = (Byte) response.getField("cDirectWap");

                // An embedded push response is forwarded at once, before any content is parsed.
                if (null != this.response.getField("stPushResp")) {
                    JceStruct pushResponse = JceStruct.create((short) 47);
                    pushResponse = (JceStruct) this.response.getField("stPushResp");
                    PushManager.getInstance().onResponse(pushResponse);
                }

                // The embedded security response is forwarded only while the hapticOn setting is
                // on.
                if (Settings.getInstance().hapticOn &&
                        null != this.response.getField("stSecurityResp")) {
                    JceStruct securityResponse = JceStruct.create((short) 50);
                    securityResponse = (JceStruct) this.response.getField("stSecurityResp");
                    BrowserController.getNavigator().applyCallback(securityResponse, sessionId, url);
                }

                // The page encoding name is stored in the task's comment field.
                task.comment = (String) this.response.getField("sPageEncodeName");

                offset = consumed = plen;
                state = 3;

                incomplete = false;
            }
        } catch (Exception e) {
        }
        return incomplete;
    }

    /**
     * Returns null when the packet is incomplete; if decoding throws, the struct created before
     * decoding is returned. feedData passes either result to PushManager.
     */
    private JceStruct parsePush(byte[] responseData) {
        JceStruct response = JceStruct.create((short) 47);
        try {
            // Parse BrokerPushResponse
            int plen = readPacketLength(responseData, 0);
            if (plen < 0)
                return null;

            UniPacket unipacket = new UniPacket();
            unipacket.setEncoding("utf-8");
            unipacket.decode(responseData);
            response = (JceStruct) unipacket.getStruct(response, "BrokerPushResponse");

            limit = plen;
        } catch (Exception e) {
        }
        return response;
    }

    //Additional Security Info [begin]
    private JceStruct parseSecurity(byte[] responseData) {
        JceStruct response = JceStruct.create((short) 50);
        try {
            //Parsing BrokerSecurityResponse
            int plen = readPacketLength(responseData, 0);
            if (plen < 0)
                return null;

            UniPacket unipacket = new UniPacket();
            unipacket.setEncoding("utf-8");
            unipacket.decode(responseData);
            response = (JceStruct) unipacket.getStruct(response, "BrokerSecurityResponse");

            limit = plen;
        } catch (Exception e) {
        }
        return response;
    }
    //Additional Security Info [end]

    private JceStruct parseContentHeader(byte[] responseData) {
        try {
            int plen = readPacketLength(responseData, offset);
            if (plen < 0)
                return null;

            byte[] packet = new byte[plen];
            System.arraycopy(responseData, offset, packet, 0, plen);

            UniPacket unipacket = new UniPacket();
            unipacket.setEncoding("UTF-8");
            unipacket.decode(packet);

            JceStruct ctn = JceStruct.create((short) 34);
            ctn = (JceStruct) unipacket.getStruct(ctn, "Ctn");

            offset += plen;
            consumed += plen;
            return ctn;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Takes the first line as the status line and parses its second token as the code. Returns 200
     * for a null or blank header, -2 for a short status line or an error, and -1 when the code is
     * not numeric. Example: "HTTP/1.1 302 Found\r\nSet-Cookie: a=1\r\nLocation: /x" returns 302,
     * stores the cookie and puts Location on the task. feedData ignores the returned code.
     */
    private int parseHeaders(String header, HttpRequest task) {
        if (header == null) {
            return 200;
        }

        try {
            if ((header = header.trim()).length() == 0) {
                return 200;
            }

            int respCode = -1;
            Vector keys,
                    values;

            // Vectors created on the first call are stored into cookies only after all lines are
            // processed.
            if (this.cookies == null) {
                this.cookies = new Vector[2];
                keys = new Vector();
                values = new Vector();
            } else {
                keys = this.cookies[0];
                values = this.cookies[1];
            }

            String[] lines = GeneralUtils.splitBy(header, "\r\n");
            for (int i = 0; i < lines.length; i++) {
                if (i == 0) {
                    String[] statusParts = GeneralUtils.splitBy(lines[i].toString(), " ");
                    if (statusParts.length < 2) {
                        return -2;
                    }
                    try {
                        respCode = Integer.parseInt(statusParts[1].trim());
                    } catch (Exception e) {}
                } else {
                    String line = lines[i].trim();
                    int pos = line.indexOf(':');
                    // pos > 0 skips lines with no colon and lines that start with one.
                    if (pos > 0) {
                        String key = line.substring(0, pos).trim();
                        String value = line.substring(pos + 1, line.length()).trim();
                        if ("Set-Cookie".equals(key) ||
                                "Set-QCookie".equals(key)) {
                            keys.addElement(key);
                            values.addElement(value);
                        } else {
                            task.putHeader(key, value);
                        }
                    }
                }
            }
            this.cookies[0] = keys;
            this.cookies[1] = values;

            return respCode;
        } catch (Exception e) {
        }
        return -2;
    }
}
