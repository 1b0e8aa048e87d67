/*
 * Runs HTTP fetches on a pool of three worker threads and reports progress and results as numbered
 * messages through a dispatcher. executeRequest opens a connection for a request, either straight
 * to the URL or through gatewayHost with the real host in X-Online-Host, depending on the network
 * mode. It then writes any POST body or file, follows up to five 301/302 redirects, and hands
 * 200/206 responses to handleResponse, which reads the body in 2048-byte chunks and posts code
 * 1000 messages carrying finished requests. Exceptions become codes 6000 to 6007 that may lead to
 * one more attempt flagged gzip and strict. Byte totals and the network mode are static and are
 * written to the record store on each change.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;

/**
 * A single instance is created lazily by getInstance, because the constructor is private.
 */
public final class HttpCommunicator{
	/**
	 * Failure tally per base URL: an IOException in executeRequest adds one for the request's
	 * base, while any response code read, as well as stop, empties the whole table.
	 */
	private static Hashtable requestCounts=new Hashtable(3);
	/**
	 * Set by the first request that gets a response code, which also persists the mode in use;
	 * stop only considers switching network mode while this is still false.
	 */
	private static boolean initialized=false;
    /**
     * Start time of the latest executeRequest, -1 until one runs; stop uses it to measure 90
     * seconds without a request.
     */
    private static long lastRequestTime=-1L;
    public static final Object lock=new Object();
    /**
     * Keeps startAsync from starting a second RetryTask thread until resetRunning clears it.
     */
    private static boolean running=false;
    private String baseUrl=null;
    /**
     * Requests queued by fetch, passing each one's retry count; removeResource removes by key and
     * stop clears it.
     */
    private MessageQueue resourceCache=new MessageQueue();
    private FetchThread[] workers;
    /**
     * Number of workers given thread priority 10; with the value 1, worker 0 gets 10, worker 1
     * gets 5 and worker 2 gets 1.
     */
    private int highPriorityCount=1;
    private final int workerThreadCount;
    /**
     * True from startWorkers until stop; while false, fetch accepts nothing and isCancelled
     * reports every request as cancelled.
     */
    private boolean active=false;
    /**
     * Mode 1 connects directly; any other mode goes through gatewayHost, on port 9201 for mode 3
     * and port 80 otherwise.
     */
    private static int networkMode=1;
    /**
     * Mode read from the record store at construction, where 0 means none is stored.
     */
    private static int initialNetworkMode=0;
    /**
     * Running totals of received and sent bytes, both reloaded in the constructor and persisted
     * after each update.
     */
    private static long totalBytesReceived=0L;
    private static long totalBytesSent=1L;
    private String qua="";
    private String qAuth="";
    private String qGuid="";
    private String userAgent="KQB";
    private boolean isCookieEnable=true;
    private boolean gzipEnabled=true;
    private boolean contentCheckEnabled=true;
    /**
     * Read size used when streaming an upload file.
     */
    private static int fileBufferSize=5120;
    public CookieManager cookieManager=CookieManager.getInstance();
    private CommandDispatcher eventDispatcher=new CommandDispatcher();
    private static HttpCommunicator instance=null;
    /**
     * Incremented on each failed attempt of a verbose request and sent as the Q-REP header of
     * later verbose requests.
     */
    public int reportSequence;
    /**
     * When true, a worker's previous connection is closed just before a new one opens; when false,
     * it is closed at the end of each request and on redirect.
     */
    public static boolean persistentConnections=Settings.getInstance().fullScreen;
    // the CMWAP gateway of network modes 2 and 3; system property gateway.host overrides it
    public static String gatewayHost=System.getProperty("gateway.host")!=null?System.getProperty("gateway.host"):"10.0.0.172";

    // the page the network check asks for; system property probe.url overrides it
    public static String probeUrl=System.getProperty("probe.url")!=null?System.getProperty("probe.url"):"http://wap.portal.example/";
    /**
     * Request filter that can substitute the request to send, inspect the first chunk, and process
     * buffered bodies of gzip-flagged requests.
     */
    private ParserContext requestFilter;
    
    private HttpCommunicator(){
     int x=0;
     workerThreadCount=3;
     // Keeps at least one slot for the lower-priority loop and the last worker; with the value 1
     // this test is false.
     if(this.highPriorityCount>=3)highPriorityCount=0;
     workers=new FetchThread[3];
     while(x<this.highPriorityCount){
      workers[x]=new FetchThread(this);
      workers[x].setPriority(10);
      x++;
     }
     int y=this.highPriorityCount;
     // Fills the slots between the high-priority workers and index 2 with normal priority 5, so
     // the last worker is always priority 1.
     while(y<2){
      workers[y]=new FetchThread(this);
      workers[y].setPriority(5);
      y++;
     }
     workers[2]=new FetchThread(this);
     workers[2].setPriority(1);
     totalBytesReceived=RecordStoreCache2.getDb3().getLong(0x40001);
     totalBytesSent=RecordStoreCache2.getDb3().getLong(0x40002);
     initialNetworkMode=RecordStoreCache2.getDb3().getInt(0x10003);
     // With no stored mode, requests go direct in mode 1, while isModeOff keeps reporting true
     // until setNetworkMode stores a value.
     if(initialNetworkMode==0)networkMode=1;
     else networkMode=initialNetworkMode;
     requestFilter=new ParserContext();
    }
    
    public static HttpCommunicator getInstance(){
     if(instance==null)instance=new HttpCommunicator();
     return instance;
    }
    
    /**
     * True only when the stored mode is 0, meaning no working mode has been saved yet.
     */
    public static boolean isModeOff(){
     if(0==RecordStoreCache2.getDb3().getInt(0x10003))return true;
     return false;
    }
    
    /**
     * Posts a message whose params are the request and args, in that order; args may be null.
     */
    private void sendEvent(int code,HttpRequest e,Vector args){
     Message2 message;
     message=new Message2();
     message.code=code;
     message.params=new Vector(2);
     message.params.addElement(e);
     message.params.addElement(args);
     this.eventDispatcher.postMessage(message,5);
    }

    // clear=true empties the table, otherwise the counter of the url's base is incremented
    private static void updateRequestCount(String url,boolean clear) {
    	synchronized(requestCounts){
    		if(clear) {
				requestCounts.clear();
				return;
			}
    		// Keyed by the base URL, so different paths on the same base share one counter.
    		String base=UrlUtils.getBaseUrl(url);
	        if(requestCounts.containsKey(base)) {
	    		Integer count=(Integer)requestCounts.get(base);
	    		Integer incremented=new Integer(count.intValue()+1);
	            requestCounts.put(base,incremented);
	        } else {
	    		Integer first=new Integer(1);
	            requestCounts.put(base,first);
	        }
		}
    }
    
    // true when the communicator was stopped or the request was closed
    private boolean isCancelled(HttpRequest e,boolean force){
     // Passing force reports cancellation unconditionally; all callers here pass false.
     if(this.active&& !force&& !e.isClosed())return false;
     else return true;
    }
    
    /**
     * Copies chosen response headers into the request, stores cookies, then reads the body until
     * end of stream, either appending it to the request or buffering it for the request filter,
     * posting 5002/5003 progress and 1000 result messages. Some content types make it run the
     * request again instead of reading. The finally block closes the streams even when cancelled.
     */
    private void handleResponse(HttpRequest e,FetchThread worker,boolean allowRefetch) throws IOException{
     HttpConnection hc=worker.connection;
     DataInputStream dis=null;
     InputStream is=null;
     String contentType=hc.getType();
     String contentEncoding=hc.getEncoding();
     try{
      byte[] switchWap=null;
      byte[] chunk=null;	//临时缓冲区
      String type="";
      boolean zippedStream=false;
      if(contentType==null){
    	  type="";
      }else{
		  type=contentType.toLowerCase();
      }
      // A multipart/mixed answer to a type-51 request not yet flagged gzip turns the request
      // filter off, drops the queued entry and reruns the request in strict mode.
      if(e.getMaxRedirects()==51 && !e.isGzip() && type.indexOf("multipart/mixed")!=-1){
       this.setRequestFilterEnabled(false);
       this.removeResource(e.getKey());
       e.strict=true;
       this.executeRequest(e,worker,true);
       return;
      }else if(allowRefetch && e.getMaxRedirects()==100 && (type.indexOf("text/vnd.wap.wml")!=-1||type.indexOf("application/vnd.wap.wmlc")!=-1)){
       this.executeRequest(e,worker,false);
       return;
      }
      // Header copying failures are ignored so that reading the body still goes ahead.
      try{
       e.putHeader("Content-Type",type);
       String cacheControl=hc.getHeaderField("cache-control");
       if(cacheControl!=null)e.putHeader("cache-control",cacheControl);
       // getLastModified gives 0 when the server sent no date, stored here as the string "0".
       e.putHeader("last-modified",Long.toString(hc.getLastModified()));
       e.putHeader("Expires",hc.getHeaderField("Expires"));
       e.putHeader("Content-Length",hc.getHeaderField("Content-Length"));
       e.putHeader("content-disposition",hc.getHeaderField("content-disposition"));
       e.putHeader("Content-Range",hc.getHeaderField("Content-Range"));
      }catch(Exception ignored){}
      // Cookies are stored when enabled or when the URL is a service domain, and never for
      // gzip-flagged or type-100 requests.
      if((this.isCookieEnable||e.trusted)&& !e.isGzip() && e.getMaxRedirects()!=100)this.cookieManager.storeFromResponse(e.getOriginalUrl(),hc);
      // Estimated header bytes, later added to totalBytesReceived.
      e.weight=computeHeaderSize(hc);
      dis=hc.openDataInputStream();
      chunk=new byte[2048];
      int len=0;
      boolean isFirst=true;
      // A qzip encoding marks the request cached; gzip or deflate wraps the stream in an inflater.
      // Otherwise the raw stream is used, and dis is nulled so the finally block closes it only
      // once.
      if(contentEncoding!=null){
       if(contentEncoding.indexOf("qzip")>=0)e.cached=true;
       if(contentEncoding.indexOf("gzip")>=0||contentEncoding.indexOf("deflate")>=0){
        zippedStream=true;
        is=new InflaterStream(dis,1024,1,true);
       }else{
        is=dis;
        dis=null;
       }
      }else{
       is=dis;
       dis=null;
      }
      // One-element flag that the filter's process call sets to 1 to end reading early.
      switchWap=new byte[1];
      switchWap[0]=(byte)0;
      TypedBuffer buffer=null;
      for(;;){
    	  // Cancellation is checked both before and after each read, so a stop or close during a
    	  // blocking read ends with an IOException.
    	  if(this.isCancelled(e,false)){
    		  throw new IOException("HttpCommunicator closed or msg caceled! url="+e.getUrl());
    	  }

    	  try{
    		  len=is.read(chunk);
    	  }catch(Exception ex){
    		  // A read error on the first chunk fails the request; a later one is treated as end
    		  // of stream, so data already read is still delivered.
    		  if(isFirst)throw new IOException("IO Exception...");
    		  len=-1;
    	  }

    	  //流结束标志
    	  boolean isEOF=len<0;
    	  if(this.isCancelled(e,false)){
    		  throw new IOException("HttpCommunicator closed or msg caceled! url="+e.getUrl());
    	  }else if(len==0){
    		  try{
    			  Thread.sleep(200L);
    		  }catch(InterruptedException ex){}
    	  }else{
    		  if(len>0){
    			  // Compressed streams take elapsed from the inflater's running total, while plain
    			  // chunks add up; plain reads of 2048, 2048 and 900 bytes give elapsed 4996.
    			  if(zippedStream){
    				  InflaterStream inflater=(InflaterStream)is;
    				  e.elapsed=inflater.totalBytes;
    			  }else e.elapsed+=(long)len;
    		  }
    		  // Only the first chunk of a type-51 request that is not gzip-flagged and not
    		  // dttp-prefixed is shown to the filter; if the filter claims it, the request is
    		  // flagged gzip and rerun.
    		  if(this.contentCheckEnabled&& !e.getOriginalUrl().startsWith("dttp://")&&isFirst&&e.getMaxRedirects()==51&& !e.isGzip()){
    			  String head=null;
    			  if(len>0)head=new String(chunk,0,len);
    			  String contentLength=hc.getHeaderField("Content-Length");
    			  if(this.requestFilter.checkContent(e.getUrl(),type,contentLength,head)){
    				  e.setGzip(true);
    				  this.executeRequest(e,worker,false);
    				  return;
    			  }
    		  }

    		  isFirst=false;
    		  Object[] results=null;
    		  boolean hasMore=!isEOF;
    		  // Gzip-flagged bodies collect in a buffer. Cacheable requests are processed each
    		  // time the buffer reaches bufferLimit, and the rest only once at end of stream.
    		  if(e.isGzip()){
    			  if(buffer==null){
    				  buffer=new TypedBuffer((byte)1,HttpRequest.bufferLimit);
    				  buffer.setIncrement(512);
    			  }

    			  if(len>0)buffer.addBytes(chunk,0,len);
    			  if(!isEOF&&buffer.size()<HttpRequest.bufferLimit)continue;
    			  if(e.isCacheable()||isEOF){
    				  byte[] bufferBytes=buffer.toByteArray();
    				  if(isEOF){
    					  // At end of stream the buffer is wiped and dropped; otherwise it is
    					  // cleared for the next batch.
    					  buffer.wipe();
    					  buffer=null;
    				  }else buffer.clear();
    				  results=this.requestFilter.process(e,bufferBytes,0,bufferBytes.length,hasMore,switchWap);
    				  // Reading stops once the filter sets the flag or returns no results.
    				  if(switchWap[0]==(byte)1||results==null)return;
    			  }
    		  }else{
    			  e.appendData(chunk,0,len,hasMore);
    			  // Non-cacheable requests wait for end of stream; cacheable ones are posted once
    			  // they hold at least bufferLimit bytes.
    			  if(!isEOF&&(e.isCacheable()&&e.getDataSize()<HttpRequest.bufferLimit||! e.isCacheable()))continue;
    			  results=new Object[1];
    			  results[0]=e;
    		  }

    		  if(e.isCacheable()||isEOF){
    			  Vector progress=new Vector(1);
    			  // Progress is sent in whole KB, so an elapsed of 4996 is sent as "4".
    			  progress.addElement(String.valueOf(e.elapsed/1024L));
    			  // 5002 is sent only when this round read bytes, and 5003 only at end of stream.
    			  if(len>0)this.sendEvent(5002,e,progress);
    			  if(isEOF)this.sendEvent(5003,e,progress);
    			  if(results!=null){
    				  int size=results.length;
    				  int i=0;
    				  while(i<size){
    					  HttpRequest item=(HttpRequest)results[i];
    					  Message2 msg=new Message2();
    					  msg.code=1000;
    					  msg.params=new Vector(1);
    					  msg.params.addElement(item);
    					  this.eventDispatcher.postMessage(msg,5);
    					  i++;
    				  }

    				  try{
    					  Thread.sleep(5L);
    				  }catch(InterruptedException ie){}
    			  }
    		  }

    		  if(isEOF){
    			  // The body bytes plus the header estimate are added to the persisted received
    			  // total.
    			  totalBytesReceived+=e.elapsed+e.weight;
    			  RecordStoreCache2.getDb3().putLong(0x40001,totalBytesReceived);
    			  if(e.isGzip()){
    				  try{
    					  if(this.requestFilter!=null)this.requestFilter.onRedirect(e.getRedirectUrl());
    				  }catch(Exception ex){}
    			  }
    			  break;
    		  }
    	  }
      }
     }finally{
    	 try{
    		 if(is!=null)is.close();
    		 if(dis!=null)dis.close();
    	 }catch(Exception ex){}
     }
    }
    
    /**
     * Stores cookies from the 301/302 response, then points the request at the resolved Location
     * as a GET with Referer set to the old URL; the caller loops to send it. Without a Location it
     * throws, and executeRequest reports that as 6007.
     */
    private boolean handleRedirect(HttpRequest e,FetchThread worker) throws IOException{
     HttpConnection hc=worker.connection;
     String location=hc.getHeaderField("Location");
     if((this.isCookieEnable||e.trusted)&& !e.isGzip()&& e.getMaxRedirects()!=100)this.cookieManager.storeFromResponse(e.getOriginalUrl(),hc);
     if(location!=null){
      if(!persistentConnections)worker.close2();
      short protocolType=UrlUtils.getProtocolType(location);
      // Protocol type 5 flags the request gzip before the relative location is resolved.
      if(protocolType==5)e.setGzip(true);
      String target=UrlUtils.resolveRelative(location,protocolType,e.getOriginalUrl());
      e.putHeader("Referer",e.getOriginalUrl());
      e.setOriginalUrl(target);
      e.setMethod("GET");
      return true;
     }
     throw new IOException("Redirect failed!");
    }
    
    /**
     * Runs one request to completion on the calling worker. It resolves the request through the
     * filter, opens the connection, writes POST data, and reads the status with retries and up to
     * five redirects. It then either reads the body or posts a failure message coded with the HTTP
     * status or a 6000-range code. request.priority serves as a running estimate of the request's
     * header bytes and is added to totalBytesSent.
     */
    protected final void executeRequest(HttpRequest e,FetchThread worker,boolean allowRefetch){
     boolean shouldRetry=false;
     String location="";
     boolean abort=false;
     boolean wasProxied=false;
     int effectiveMode=networkMode;
     int tries=0;
     int redirects=0;
     int statusCode=-1;
     long now=GeneralUtils.now();
     lastRequestTime=now;
     e.setCreatedAt(now);
     // Reset at the start of every run, reruns included.
     e.reset();
     e.trusted=UrlUtils.isServiceDomain(e.getOriginalUrl());
     try{
      for(;;){
       try{
        HttpRequest sendTarget=e;
        boolean clientHeaders=true;
        // Uploads and types 53, 56, 57 and 100 skip the filter; otherwise the filter may replace
        // the request, its gzip flag is copied, and a gzip target is sent without client headers.
        if(this.contentCheckEnabled){
         if(e.cacheEntry==null){
          int type=e.getMaxRedirects();
          switch(type){
           case 53:
           case 56:
           case 57:
           case 100:
           break;
           default:
           sendTarget=this.requestFilter.resolve(e,type);
           if(sendTarget!=null){
        	e.setGzip(sendTarget.isGzip());
        	if(sendTarget.isGzip())clientHeaders=false;
           }
          }
         }
         // A null target leaves the loop with statusCode -1, which is then reported through the
         // non-200 branch.
         if(sendTarget==null)break;
        }
        if(persistentConnections)worker.close2();
        worker.connection=openConnection(sendTarget,effectiveMode,true,clientHeaders);
        if(worker.connection==null)throw new IOException("get http connection fail.");
        // Content-Length is taken from the request before the output stream opens; an upload file
        // is written first, then the body bytes.
        if(sendTarget.getMethod().equals("POST")){
         worker.connection.setRequestProperty("Content-Length",String.valueOf(sendTarget.getDataLength()));
         worker.outputStream=((OutputConnection)worker.connection).openOutputStream();
         if(e.cacheEntry!=null){
          int sentBytes=this.uploadFile(e,worker);
          // A non-positive upload count throws a plain Exception, which the Throwable handler
          // reports as 6000.
          if(sentBytes<=0)throw new Exception("http send file fail.");
          else setTotalBytesSent(totalBytesSent+sentBytes);
         }
         byte[] body=sendTarget.getBodyBytes();
         if(body!=null){
          worker.outputStream.write(body);
          setTotalBytesSent(totalBytesSent+body.length+sendTarget.priority);
         }else{
          worker.connection.setRequestProperty("Content-Length","0");
          setTotalBytesSent(totalBytesSent+sendTarget.priority);
         }
         if(worker.outputStream!=null){
          worker.outputStream.close();
          worker.outputStream=null;
         }
        }else setTotalBytesSent(totalBytesSent+sendTarget.priority);
        try{
         // When reading the status fails, type 56 rethrows; other non-gzip types apart from 100
         // send a HEAD probe and post 6008 if the resource is large or an attachment.
         statusCode=worker.connection.getResponseCode();
        }catch(Exception er){
         if(e.getMaxRedirects()==56)throw er;
         if(e.getMaxRedirects()!=100&& !e.isGzip()){
          boolean[] probe=probeContentSize(e,true,clientHeaders);
          if(probe[0]){
           Vector args=new Vector();
           args.addElement(new Boolean(probe[1]));
           this.sendEvent(6008,e,args);
           return;
          }else throw er;
         }else throw er;
        }
        if(this.isCancelled(e,false))throw new IOException("HttpCommunicator closed or msg caceled! url="+e.getUrl());
        // 5000 is posted once per call, on the first response before any redirect.
        if(redirects==0)this.sendEvent(5000,e,null);
        if(!initialized){
         initialized=true;
         this.setNetworkMode(effectiveMode);
        }
        // A response code clears the try count and the whole failure tally.
        tries=0;
        updateRequestCount(e.getOriginalUrl(),true);
       }catch(IOException ex){
        e.priority=0;
        int retryLimit=1;
        // Most types rethrow on the first IOException; type 56 gets three attempts, throwing on
        // the third failure when tries reaches 3.
        if(e.getMaxRedirects()==56)retryLimit=3;
        if(++tries>=retryLimit)throw ex;
        if(!persistentConnections)worker.close2();
        if(e.verbose)reportSequence++;
        worker.close2();
        continue;
       }
       // A sixth 301/302 leaves the loop with that code and is reported as "Response code: 302".
       if((statusCode==302||statusCode==301)&& redirects<5){
        this.handleRedirect(e,worker);
        redirects++;
        worker.close2();
        continue;
       }
       break;
      }
      // A type-56 request that sent a range header and got 200 or 416 posts 6009 with false and
      // reads nothing.
      if((statusCode==200||statusCode==416)&&e.getMaxRedirects()==56){
       String rangeHeader=e.getHeader("range");
       if(rangeHeader!=null && rangeHeader.length()>0){
        Vector args=new Vector();
        args.addElement(new Boolean(false));
        this.sendEvent(6009,e,args);
        return;
       }
      }
      if(statusCode!=200&& statusCode!=206){
       abort=true;
       location="Response code: "+statusCode+" "+(worker.connection==null?"":worker.connection.getResponseMessage());
      }else this.handleResponse(e,worker,allowRefetch);
     }catch(IllegalArgumentException ex){
      // Connection-level exceptions mark wasProxied; IllegalArgumentException maps to 6002,
      // ConnectionNotFoundException to 6001 and IOException to 6007, which is also tallied per
      // base URL.
      wasProxied=true;
      abort=true;
      statusCode=6002;
      location="IllegalArgumentException: "+ex.getMessage();
     }catch(ConnectionNotFoundException ce){
      wasProxied=true;
      abort=true;
      statusCode=6001;
      location="ConnectionNotFoundException: "+ce.getMessage();
     }catch(IOException ie){
      wasProxied=true;
      abort=true;
      statusCode=6007;
      location="IOException: "+ie.getMessage();
      updateRequestCount(e.getOriginalUrl(),false);
     }catch(SecurityException se){
      // SecurityException maps to 6003 and anything else to 6000, neither marking wasProxied.
      abort=true;
      statusCode=6003;
      location="SecurityException: "+se.getMessage();
     }catch(Throwable thr){
      abort=true;
      statusCode=6000;
      location="Throwable("+thr.getClass().getName()+"): "+thr.getMessage();
     }finally{
      if(! persistentConnections)worker.close2();
     }
     try{
      if(!abort)return;
      if(this.isCancelled(e,false))return;
      // A connection-level failure of a gzip-flagged request enables TrafficHelper for 5 and
      // reruns; because the test requires it disabled, this happens once while it stays enabled.
      if(wasProxied&&e.isGzip()&& ! TrafficHelper.isEnabledFor(5)){
       TrafficHelper.setEnabledFor(5);
       this.executeRequest(e,worker,allowRefetch);
       return;
      }
      // No retry for gzip, streaming or 404 failures, nor for types 56, 57 and 100.
      if(e.isGzip()||e.streaming||statusCode==404){
    	  shouldRetry=false;
      }else{
    	  int type=e.getMaxRedirects();
    	  switch(type){
    		  case 56:
    		  case 57:
    		  case 100:
    		  shouldRetry=false;
    		  break;
    		  default:
    		  shouldRetry=true;
    	  }
      }
      if(! shouldRetry){
       // Final failure: 5003, then a message coded with statusCode whose params are the request
       // and the description.
       this.sendEvent(5003,e,null);
       e.setLocation(location);
       e.setStatusCode(statusCode);
       Message2 message=new Message2();
       message.code=statusCode;
       message.params=new Vector(2);
       message.params.addElement(e);
       message.params.addElement(location);
       this.eventDispatcher.postMessage(message,5);
       return;
      }
      // Any other failure reruns the request flagged gzip and strict.
      e.setGzip(true);
      e.strict=true;
      this.executeRequest(e,worker,allowRefetch);
     }catch(Throwable ex){}
    }
    
    /**
     * Sends a HEAD copy of the request asking for bytes 0 to 307200. result[0] is true when the
     * total length exceeds 307200 or a content-disposition is present; result[1] is false only on
     * status 200. For Content-Range "bytes 0-307200/900000" the length becomes 900000, so
     * result[0] is true. Any exception leaves result[0] false.
     */
    private boolean[] probeContentSize(HttpRequest e,boolean unused,boolean clientHeaders){
     HttpConnection hc=null;
     HttpRequest req=new HttpRequest(e.getMaxRedirects(),e.getUrl(),e.getBodyBytes());
     req.setMethod("HEAD");
     req.setHeaders(e.getHeaders());
     boolean[] result=new boolean[2];
     result[1]=true;
     try{
      req.putHeader("range","bytes=0-307200");
      hc=openConnection(req,networkMode,true,clientHeaders);
      int statusCode=hc.getResponseCode();
      if(statusCode==200)result[1]=false;
      String contentRange=hc.getHeaderField("Content-Range");
      String contentLength=hc.getHeaderField("Content-Length");
      String contentDisposition=hc.getHeaderField("content-disposition");
      e.putHeader("Content-Range",contentRange);
      e.putHeader("Content-Length",contentLength);
      int slashAt=0;
      if(contentRange!=null && (slashAt=contentRange.indexOf("/"))>0){
       contentLength=contentRange.substring(slashAt+1);
       e.putHeader("Content-Length",contentLength);
      }
      if(contentLength!=null){
       long len=Long.parseLong(contentLength);
       if(len>307200L)result[0]=true;
      }
      if(contentDisposition!=null)result[0]=true;
     }catch(Exception er){
      er.printStackTrace();
     }finally{
      try{
       if(hc!=null)hc.close();
      }catch(Exception ex){}
     }
     return result;
    }
    
    /**
     * Builds the final URL, opens it directly or through the gateway, and sets headers, adding an
     * estimate of their byte size to request.priority. Returns null when the Connector gives no
     * connection.
     */
    private HttpConnection openConnection(HttpRequest request,int mode,boolean headers,boolean clientHeaders) throws IOException{
     HttpConnection hc=null;
     String baseUrl=request.getOriginalUrl();
     if(baseUrl.startsWith("dttp://"))baseUrl=baseUrl.substring(7);
     String effectiveUrl=UrlUtils.encodeQueryString(baseUrl,true);
     if(effectiveUrl.indexOf(":",7)>0){
      int slashPos=effectiveUrl.indexOf('/',8);
      if(slashPos<=0){
       if(UrlUtils.getBaseUrl(effectiveUrl).indexOf(":",7)<0)effectiveUrl=new StringBuffer().append(effectiveUrl).append(":80").toString();
      }else if(UrlUtils.getBaseUrl(effectiveUrl).indexOf(":",7)<0)effectiveUrl=new StringBuffer().append(effectiveUrl.substring(0,slashPos)).append(":80").append(effectiveUrl.substring(slashPos)).toString();
     }
     // Mode 3 passed to Connector.open is READ_WRITE, with timeout exceptions requested.
     if(mode==1)hc=(HttpConnection)Connector.open(effectiveUrl,3,true);
     else
     {
      int x="http://".length();
      int slashAt=effectiveUrl.indexOf('/',x);
      String host;
      String path;
      if(slashAt<0){
       host=effectiveUrl.substring(x);
       path="";
      }else{
       host=effectiveUrl.substring(x,slashAt);
       path=effectiveUrl.substring(slashAt);
      }
      String port;
      if(mode==3)port="9201";
      else port="80";
      effectiveUrl=new StringBuffer().append("http://").append(gatewayHost).append(":").append(port).append(path).toString();
      hc=(HttpConnection)Connector.open(effectiveUrl,3,true);
      if(hc!=null)hc.setRequestProperty("X-Online-Host",host);
     }
     // Each part adds its length: the URL, 28 for Accept-Encoding, and key plus value plus 4 per
     // header, counting 4 for a null key or value.
     request.priority+=effectiveUrl.length();
     if(hc==null)return null;
     // gzip and qzip are accepted for every type except 56.
     if(gzipEnabled&& request.getMaxRedirects()!=56){
      hc.setRequestProperty("Accept-Encoding","gzip, qzip");
      request.priority+=28;
     }
     // Without headers the method is never set, leaving the connection default; testConnection
     // relies on this.
     if(!headers)return hc;
     for(Enumeration headerEnum=request.getHeaderNames();headerEnum.hasMoreElements();){
      String key=(String)headerEnum.nextElement();
      String val=request.getHeader(key);
      hc.setRequestProperty(key,val);
      request.priority+=key==null?4:key.length();
      request.priority+=val==null?4:val.length();
      request.priority+=4;
     }
     hc.setRequestMethod(request.getMethod());
     if(clientHeaders){
      hc.setRequestProperty("User-Agent",this.userAgent);
      request.priority+=this.userAgent.length()+14;
      // Q-AUTH and Q-GUID go only to requests that follow redirects, and Q-REP only to verbose
      // ones among those.
      if(request.isFollowRedirects()){
       hc.setRequestProperty("Q-AUTH",this.qAuth);
       hc.setRequestProperty("Q-GUID",this.qGuid);
       request.priority+=100;
       if(request.verbose){
        hc.setRequestProperty("Q-REP",String.valueOf(this.reportSequence));
        request.priority+=10;
       }
      }
      hc.setRequestProperty("Q-UA",this.qua);
      request.priority+=this.qua.length()+8;
      // The lookup runs when cookies are enabled or the URL is a service domain; Cookie is sent
      // only when enabled, while QCookie is sent whenever found.
      if(this.isCookieEnable||request.trusted){
       Hashtable cookies=this.cookieManager.getCookieHeaders(request.getOriginalUrl(),request.secure);
       Object cookie=cookies.get("Cookie");
       if(cookie!=null&& this.isCookieEnable){
        hc.setRequestProperty("Cookie",cookie.toString());
        request.priority+=cookie.toString().length();
        request.priority+=10;
       }
       cookie=cookies.get("QCookie");
       if(cookie!=null){
        hc.setRequestProperty("QCookie",cookie.toString());
        request.priority+=cookie.toString().length();
        request.priority+=11;
       }
      }
     }
     return hc;
    }

	public static boolean isRunning() {
		return running;
	}

	public static boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Clears the flag and always returns false.
	 */
	public static boolean resetInitialized(boolean unused){
	 initialized=false;
     return false;
	}

	/**
	 * Requests probeUrl without request headers; any status read counts as success, whatever its
	 * value.
	 */
	private boolean testConnection(int effectiveMode) {
		Connection connection = null;
		boolean ok = false;
		try {
			connection = openConnection(new HttpRequest(51, probeUrl,null), effectiveMode, false, true);
			((HttpConnection) connection).getResponseCode();
			ok = true;
		} catch (IOException e) {
			ok = false;
		} catch (Exception e) {
			ok = false;
		} finally {
			try {
				if (connection != null)
					((HttpConnection) connection).close();
			} catch (IOException e) {
			}
		}
		return ok;
	}

    /**
     * Starts one RetryTask thread; later calls return until resetRunning clears the flag.
     */
    public final void startAsync(boolean unused){
     if(running)return;
     running=true;
     Boolean retry=new Boolean(true);
     Thread t=new Thread(new RetryTask(this,retry));
     t.start();
    }
    
    /**
     * Queues the request and returns its redirect URL; returns null when the request is null, the
     * communicator is inactive, or queuing throws.
     */
    public final String fetch(HttpRequest e){
    try{
     if(e==null)return null;
     if(!this.active)return null;
     this.resourceCache.put(e,e.getRetryCount());
     return e.getRedirectUrl();
    }catch(Exception ex){
    	ex.printStackTrace();
     return null;
    }
    }
    
    /**
     * Starts the three workers and the dispatcher thread named "Communicator"; throws if already
     * active.
     */
    public final void startWorkers(){
     if(this.active)throw new IllegalStateException("HttpCommunicator already in using or disposed!");
     this.active=true;
     for(int i=0;i<this.workerThreadCount;i++)this.workers[i].start();
     this.eventDispatcher.start("Communicator");
    }
    
    /**
     * Deactivates the communicator, clears the queue and tally, and shuts down cookies and the
     * dispatcher. If no response was ever read and at least 90 seconds have passed since the last
     * request, it switches mode 1 to 2 and modes 2 or 3 to 1, persisting the result; a stop 95000
     * ms after a mode-1 request saves mode 2.
     */
    public final void stop(){
     this.active=false;
     this.resourceCache.clear();
     if(requestCounts!=null)requestCounts.clear();
     if(this.cookieManager!=null)this.cookieManager.shutdown();
     if(this.eventDispatcher!=null)this.eventDispatcher.stop();
     long idle=-1L;
     if(!HttpCommunicator.initialized&&lastRequestTime>0L&&(idle=GeneralUtils.now()-lastRequestTime)>=90000L){
    	 int useMode;
      useMode=networkMode;
      if(useMode==1)useMode=2;
      else if(useMode==2)useMode=1;
      else if(useMode==3)useMode=1;
      networkMode=useMode;
      this.setNetworkMode(networkMode);
     }
    }
    
    public static int getNetworkMode(){
     return networkMode;
    }
    
    /**
     * Synchronized on the instance; persists the mode each time.
     */
    private synchronized void setNetworkMode(int mode){
     networkMode=mode;
     RecordStoreCache2.getDb3().putInt(0x10003,networkMode);
    }

	public final void removeResource(String url) {
		if (url == null) return;
		this.resourceCache.remove(url);
	}

	/**
	 * Null ids are ignored.
	 */
	public final void setFilterData(String id){
		if (id == null) return;
		if (this.requestFilter != null) this.requestFilter.setFilterData(id);
	}

	public static long getTotalBytesReceived() {
		return totalBytesReceived;
	}

	public static long getTotalBytesSent() {
		return totalBytesSent;
	}
	
	private static void setTotalBytesSent(long sent){
	 totalBytesSent=sent;
	 RecordStoreCache2.getDb3().putLong(0x40002,totalBytesSent);
	}

	public final void setQua(String qua) {
		this.qua = qua;
	}

	public final void setQAuth(String auth) {
		this.qAuth =auth;
	}
	
	public final String getQAuth(){
		return this.qAuth;
	}

	public final void setQGuid(String guid) {
		this.qGuid = guid;
	}

	/**
	 * Null or empty agents are ignored, keeping "KQB" or the last value.
	 */
	public final void setUserAgent(String agent) {
		if (agent != null && agent.length() > 0) this.userAgent = agent;
	}

	public final String getUserAgent() {
		return this.userAgent;
	}

	public final void addListener(int filter, ItemVisitor listener) {
		if (eventDispatcher != null) this.eventDispatcher.addEntry(filter, listener);
	}

	public final void removeListener(ItemVisitor listener) {
		if (eventDispatcher != null) this.eventDispatcher.removeEntry(listener);
	}

	/**
	 * The dispatcher's payload is updated along with the field.
	 */
	public final void setBaseUrl(String url) {
		if (this.eventDispatcher != null) this.eventDispatcher.payload = url;
		this.baseUrl = url;
	}

	public final void setCookiesEnabled(boolean enabled) {
		this.isCookieEnable = enabled;
	}
	
	public final boolean isCookiesEnabled(){
		return this.isCookieEnable;
	}
	
	public final void setRequestFilterEnabled(boolean enabled) {
		this.requestFilter.enabled = enabled;
	}
	
	/**
	 * Estimates response header bytes as 15 plus key length + 2 and value length + 2 per header,
	 * stopping at the first null key; "Content-Type: text/html" alone gives 15 + 14 + 11 = 40.
	 */
	private static int computeHeaderSize(HttpConnection connection){
	 int i=0;
	 int size=15;
	 String key;
	 try{
	  while((key=connection.getHeaderFieldKey(i))!=null){
       String value=connection.getHeaderField(i);
       size+=key.length()+2;
       i++;
       if(value!=null)size+=value.length()+2;
     }
	 }catch(IOException e){}
	 return size;
	}
	
	/**
	 * Writes the upload's data prefix, streams the file in fileBufferSize chunks posting 5001 with
	 * sent and total KB, then writes CRLF. Returns the file bytes written, excluding the prefix
	 * and CRLF, -1 on IOException, and 0 when no stream or output is available. Cancellation stops
	 * copying but CRLF is still written. With full 5120-byte reads, a 12000-byte file reports 5,
	 * 10 and 11 KB.
	 */
	private int uploadFile(HttpRequest e,FetchThread worker){
	 int sent=0;
	 try{
      UploadFile upload=e.cacheEntry;
      InputStream is=FileUtil.openInputStream(upload.handle);
      if(is!=null&&worker.outputStream!=null){
       worker.outputStream.write(upload.data,0,upload.data.length);
       byte[] buffer=new byte[fileBufferSize];
       int len=0;
       while((len=is.read(buffer))>0){
        if(this.isCancelled(e,false))break;
        worker.outputStream.write(buffer,0,len);
        sent+=len;
        Vector progress=new Vector(1);
        progress.addElement(String.valueOf(sent/1024));
        progress.addElement(String.valueOf(upload.size/1024));
        this.sendEvent(5001,e,progress);
       }
       byte[] endOfFile=GeneralUtils.encodeUtf8("\r\n");
       worker.outputStream.write(endOfFile,0,endOfFile.length);
      }
	 }catch(IOException ioe){
      sent=-1;
	 }catch(Throwable t){
	 }finally{
      // Called on every path, including failures.
      e.releaseConnection();
	 }
	 return sent;
	}

	
	static boolean isConnectionOk(HttpCommunicator communicator,int mode){
	 return communicator.testConnection(mode);
	}
	
	static boolean setInitialized(boolean value){
	 initialized=value;
	 return initialized;
	}

	static void applyNetworkMode(HttpCommunicator communicator,int mode){
	 communicator.setNetworkMode(mode);
	}
	
	/**
	 * Sets the mode to 2 in memory only; the argument is not read and the record store is not
	 * written.
	 */
	static int fallbackNetworkMode(int mode){
     networkMode=2;
     return networkMode;
	}
	
	static boolean resetRunning(boolean unused){
	 running=false;
	 return running;
	}
	
	static boolean isActive(HttpCommunicator communicator){
	 return communicator.active;
	}
	
	static boolean isWorkerRunning(){
	 return running;
	}
	
	static String getBaseUrlOf(HttpCommunicator communicator){
	 return communicator.baseUrl;
	}
	
	static MessageQueue getResourceCacheOf(HttpCommunicator communicator){
	 return communicator.resourceCache;
	}
}
