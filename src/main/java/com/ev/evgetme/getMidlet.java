/*
 * Drives the application. startApp builds the shared forms and loads the URL history. openUrl
 * records a URL in that history, probes it with a HEAD request and follows redirects. It leaves
 * the connection open and shows either the save form or, for markup types, pageForm.
 * startLinkExtraction sets mode and starts run on a new thread, which reopens that URL and adds
 * one vector of texts and one of URLs to linkTexts and linkUrls. The other forms read and write
 * the public fields directly.
 */
package com.ev.evgetme;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class getMidlet extends MIDlet implements Runnable {
 
  public Display display = Display.getDisplay(this);
  public UrlEntryForm urlForm;
  public LinkListForm linkListForm;
  public SaveForm saveForm;
  public PageOptionsForm pageForm;
  public HttpConnection connection;
  public Form savingForm;
  public Form extractingForm;
  public Form connectingForm;
  /**
   * Each element is a Vector for one scanned page; texts and URLs at the same index in both belong
   * together.
   */
  public Vector linkTexts, linkUrls;
  public Form pleaseWaitForm;
  protected int mode;              // 1 extracts image sources, 0 extracts anchor links
  protected int redirects;         // redirects followed so far by openUrl
  
  public StringItem bytesSavedItem;  
  public StringItem bytesAnalyzedItem;
  
  public void startApp() {

    linkTexts = new Vector();
    linkUrls = new Vector();
    
    savingForm = new Form("Saving...");
    bytesSavedItem = new StringItem("Bytes saved:", "0");
    savingForm.append(bytesSavedItem);

    extractingForm = new Form("Extracting links...");
    bytesAnalyzedItem = new StringItem("Bytes analyzed:", "0");
    extractingForm.append(bytesAnalyzedItem);
    
    connectingForm = new Form("Connecting...");
    connectingForm.append("Please wait");

    pleaseWaitForm = new Form("Please wait..");

    // SaveForm's constructor adds Cancel to savingForm, so the status forms must be built first.
    saveForm = new SaveForm(this);
    pageForm = new PageOptionsForm(this);
    urlForm = new UrlEntryForm(this);
    urlForm.setUrl("http://");
    linkListForm = new LinkListForm(this);
    

    try {
      // Each history record is one index byte followed by the URL's bytes. Since the size is
      // checked before each add, at most 11 entries are loaded.
      RecordStore historyStore = RecordStore.openRecordStore("history", true);
      RecordEnumeration ren = historyStore.enumerateRecords(null, new HistoryComparator(), false);
      Vector history = new Vector();
      while (ren.hasNextElement() && history.size() <= 10) {

        byte b[] = ren.nextRecord();
        history.addElement(new String(b, 1, b.length-1));
      }
      ren.destroy();
      historyStore.closeRecordStore();
      urlForm.setChoices(history);
    } catch (Exception e) {
    }
    display.setCurrent(urlForm);
  }
  
  public final void openUrl(String url) {
    
    try {
      
      RecordStore historyStore;
      // The history is read as at startup, noting whether url is already in it; the store is
      // rewritten only for a new URL.
      RecordEnumeration ren = (historyStore = RecordStore.openRecordStore("history", true)).enumerateRecords(null, new HistoryComparator(), false);
      Vector history = new Vector();
      boolean newUrl = true;
      while (ren.hasNextElement() && history.size() <= 10) {

        byte b[] = ren.nextRecord();
        String histEntry = new String(b, 1, b.length-1);
        history.addElement(histEntry);
        if (histEntry.equals(url))
          newUrl = false;
      }
      ren.destroy();
      
      historyStore.closeRecordStore();

      if (newUrl)
      {
        
        // The new URL goes first. The store is then deleted and rebuilt so each record's first
        // byte holds its position, 0 for the newest.
        history.insertElementAt(url, 0);
        
        RecordStore.deleteRecordStore("history");
        historyStore = RecordStore.openRecordStore("history", true);
        byte i = 0;
        while (i < history.size())
        {
          byte[] histEntry = ((String)history.elementAt(i)).getBytes();
          byte[] entry = new byte[histEntry.length + 1];
          entry[0] = i++;
          System.arraycopy(histEntry, 0, entry, 1, histEntry.length);
          historyStore.addRecord(entry, 0, entry.length);
          
        }
        historyStore.closeRecordStore();
        urlForm.setChoices(history);
        
      }
      
    } catch (Exception e) {
    }
    
    // The connection is attempted even if the history update threw, since that exception is
    // swallowed.
    try {
      
      urlForm.setUrl(url)    ;
      
      System.out.println("Connecting...");
      connection = (HttpConnection)Connector.open(url, Connector.READ, true);  
      connection.setRequestMethod(HttpConnection.HEAD);
      
      connection.setRequestProperty("Connection", "close");
      
      if (connection.getResponseCode() == HttpConnection.HTTP_TEMP_REDIRECT || 
        connection.getResponseCode() == HttpConnection.HTTP_MOVED_TEMP ||
        connection.getResponseCode() == HttpConnection.HTTP_MOVED_PERM) {
          
          System.out.println("Redirection...");
          
          String newLocation = connection.getHeaderField("Location");
          
          if (!(newLocation.toUpperCase().startsWith("HTTP:") || newLocation.toUpperCase().startsWith("HTTPS:"))) {
            
            if (newLocation.startsWith("/")) {
              
              int i;
              if ((i = url.indexOf('/', url.indexOf("//") + 2)) > 0) 
                newLocation = url.substring(0, i)+newLocation;
              
            } else {
              // A relative location replaces the last path segment, as in a link.
              int i = url.lastIndexOf('/');
              newLocation = (i > url.indexOf("//") + 1 ? url.substring(0, i + 1) : url + "/") + newLocation;
              
            }
          }
          
          url = newLocation;
          
          connection.close();
          // Follows redirects recursively, at most 20 deep, and each hop is also added to history.
          if (redirects >= 20)
            throw new IOException("Too many redirects");
          // The counter is raised around the recursive call and lowered after it, so it counts
          // nested hops only.
          redirects++;
          openUrl(url);
          redirects--;
          return;
          
        }
      
      
      System.out.println("Content-type: " + connection.getType());
      
      
      // Markup types show the page options screen with the connection still open. Any other type,
      // or a null type, goes to the save form.
      if (connection.getType() != null && (connection.getType().indexOf("text/html")!=-1 ||
        connection.getType().indexOf("text/xhtml")!=-1 ||
        connection.getType().indexOf("application/xhtml")!=-1 ||
        connection.getType().indexOf("application/vnd.wap.xhtml")!=-1 ||
        connection.getType().indexOf("text/vnd.wap.wml")!=-1)) 
      {
        
        display.callSerially(new Runnable() {
          public final void run() {
            
            display.setCurrent(pageForm);
          }
        });
        return;
      }
      
      saveForm.loadDownloadInfo();
      
      display.callSerially(new Runnable() {
        public final void run() {
          
          display.setCurrent(saveForm);
        } });
      return;
      
      
    } catch (Exception e) {
      
      // On any failure the connection is closed and the user goes back to the URL form.
      try { connection.close(); } catch (Exception ignored) { }
      display.setCurrent(new Alert(
        "Error", "Couldn't connect: "+e.toString()+","+e.getMessage(), null, AlertType.ERROR),
        this.urlForm);
      
      e.printStackTrace();
    }
    
  }
  public void pauseApp() {
    
    
  }

  public void destroyApp(boolean unconditional) {
    
    
  }

  /**
   * Rebuilds one character from the values of a two- or three-byte UTF-8 sequence, one value per
   * r.read(). E.g. 0xC3 then 0xA9 gives (0x03 << 6) | 0x29 = 0xE9. Any other first value,
   * including -1 at end of input, is returned as it is.
   */
  protected final static int readUtf8Char(InputStreamReader r) throws IOException {
    
    int c, b;
    
    if ( ((c = r.read()) >> 5) == 0x6) {
      
      b = ((c & 0x1F) << 6);
      c = r.read();
      
    } else if (c >> 4 == 0xE) {
      
      
      b = ((c & 0xF) << 12);
      c = r.read();
      b |= ((c&0x3F) << 6);
      c = r.read();
      
    } else {
      return c;
    }
    
    c = (char)(b | (c&0x3F));
    
    return c;
  }
  
  protected final int readToken(StringBuffer token, InputStreamReader r) throws IOException {
    return readDelimitedToken(token, r, false);
  }
  
  /**
   * Skips leading spaces. A value that opens with a quote ends at the same quote, otherwise at a
   * space, and either way at '>' or end of input. The stopping character is returned so the caller
   * can see a closing '>'.
   */
  protected final int readDelimitedToken(StringBuffer token, InputStreamReader r, boolean utf8) throws IOException {
    
    int c = utf8 ? readUtf8Char(r) : r.read();
    while ((c != -1) && (c == ' '))
      c = utf8 ? readUtf8Char(r) : r.read();
    char lastChar = ' ';
    if ((char)c == '"' || (char)c == '\'') {
      lastChar = (char)c;
      c = utf8 ? readUtf8Char(r) : r.read();
    }
    
    
    token.setLength(0);
    while ((c != -1) && (c != lastChar) && (c != '>')) {
      token.append((char)c);
      c = utf8 ? readUtf8Char(r) : r.read();
    }
    
    
    return c;
  }
  
  static String getFileName(String url)
  {
    int start = url.lastIndexOf('/');
    if (start < 0) start = 0;
    
    int end = url.indexOf('?', start);
    
    if (end < 0)
      end = url.length();
    
    return url.substring(start, end);
  }
  
  static String resolveUrl(String url, String defaultBase, String defaultHost) {
    
    int i;
    if (!(url.toUpperCase().startsWith("HTTP:/") || url.toUpperCase().startsWith("HTTPS:/")) ) {
      if (url.length() > 0 && url.charAt(0) == '/') {
        url = defaultBase.substring(0, defaultBase.indexOf("//") + 2) + defaultHost + url;
      } else {
        String base = defaultBase;
        if ( (i = defaultBase.lastIndexOf('/')) > 0 )
          base = base.substring(0, i+1);
        if (base.endsWith("//")) {
          base = base + defaultHost + "/";
        }
        url = base + url;
        
      }
    }
    
    return url;
    
  }
  
  /**
   * Scans the page one character at a time. pos counts how much of token matches the upper-cased
   * input, and a mismatch resets pos but not token. Mode 0 steps from "<A " to "HREF" to "=", mode
   * 1 from "<IMG " to "SRC" to "=". A '>' restarts at the first token, so the attribute must be in
   * the same tag.
   */
  public void run() {
    
    InputStreamReader r = null;
    try {
      
      String anchorToken = "<A ";
      String hrefToken = "HREF";
      String imgToken = "<IMG ";
      String srcToken = "SRC";
      String equalsToken = "=";

      String pageUrl = connection.getURL();
      
      try {
        connection.close();
      } catch(Exception e)
      {
      }
      // The HEAD connection left by openUrl is closed and the same URL opened again to read its
      // body.
      connection = (HttpConnection)Connector.open(pageUrl, Connector.READ, true);
      connection.setRequestProperty("Connection", "close");
      
      DataInputStream in = connection.openDataInputStream();
      r = new InputStreamReader(in);
      
      Vector texts = new Vector();
      Vector urls = new Vector();
      
      int c = r.read();
      int i = 0;
      int pos = 0;
      
      String token = (mode==1) ? imgToken : anchorToken;
      
      String link=null, linkText=null;
      
      while (c != -1) {
        
        i++;
        
        if (i%256 == 0) {
          bytesAnalyzedItem.setText(new Integer(i).toString());
          extractingForm.setTitle(extractingForm.getTitle());
        }
        
        if (pos < token.length() && Character.toUpperCase((char)c)==token.charAt(pos)) {
          pos++;
          
          if (pos >= token.length())
          {
            if (token == anchorToken) {
              token = hrefToken;
              pos = 0;
            } else if (token == imgToken) {
              token = srcToken;
              pos = 0;
            } else if (token == hrefToken || token == srcToken) {
              token = equalsToken;
              pos = 0;
            } else if (token == equalsToken && mode == 1) {
              
              StringBuffer buf = new StringBuffer();
              // The value ends at the returned character, which is checked for '>' below. An empty
              // value leaves the matcher on the "=" token.
              c = readToken(buf, r);
              String value = buf.toString().trim();
              
              if (value.length() > 0) {
                
                int p;
                if ((p = value.indexOf('?')) > 0) {
                  // Replaces "&amp;" with "&" only after a '?', keeping the '&' and dropping
                  // "amp;".
                  while ((p = value.indexOf("&amp;", p)) > 0)
                    value = value.substring(0, p+1)+value.substring(p+5);
                }
                
                // The file name, slash included, becomes the display text; "[image]" is used only
                // if it is empty.
                linkText = getFileName(value);
                if (linkText==null) linkText="";
                
                if (linkText.length() == 0)
                  linkText = "[image]";
                
                texts.addElement(linkText);
                
                // Relative sources are resolved against the page URL, with host and port as the
                // default host.
                link = resolveUrl(value, connection.getURL(), connection.getHost() + ":" + connection.getPort());
                
                urls.addElement(link);
                link=linkText=null;
                token = imgToken;
                pos = 0;
                
                
              }
              
            } else if (token == equalsToken && mode == 0) {
              
              StringBuffer buf = new StringBuffer();
              c = readToken(buf, r);
              
              String value = buf.toString().trim();
              
              if (value.length() > 0) {
                
                int p;
                if ((p = value.indexOf('?')) > 0) {
                  while ((p = value.indexOf("&amp;", p)) > 0)
                    
                    value = value.substring(0, p+1)+value.substring(p+5);
                }
                
                link = resolveUrl(value, connection.getURL(), connection.getHost() + ":" + connection.getPort());
                
                
                // For anchors, the rest of the tag is skipped, and the text up to the next '<'
                // becomes the label. That text is read as UTF-8, and leading spaces are dropped.
                while ((c != -1) && (c != '>')) {
                  c = r.read();
                }
                
                c = readUtf8Char(r);
                while ((c != -1) && (c == ' '))
                  c = readUtf8Char(r);
                
                buf = new StringBuffer();
                while ((c != -1) && (c != '<') ) {
                  buf.append((char)c);
                  c = readUtf8Char(r);
                }
                
                linkText = buf.toString().trim();
                
                if (linkText.length() == 0)
                  linkText = "[link]";
                
                texts.addElement(linkText);
                urls.addElement(link);
                link=linkText=null;
                
                token = anchorToken;
                pos = 0;
                
              }
              
            }
          }
        } else pos = 0;
        
        if (c == '>')
        {
          token = (mode == 1) ? imgToken : anchorToken;
        }
        
        c = r.read();
      }
      
      
      r.close();
      in.close();
      connection.close();
      
      // Each scan adds one more element, so results of earlier pages stay in both vectors.
      linkTexts.addElement(texts);
      linkUrls.addElement(urls);
      
      linkListForm.refreshList();

      display.callSerially(new Runnable() {
        public final void run() {
          display.setCurrent(linkListForm);
        }
      });
      
    } catch (Exception e) {
      e.printStackTrace();
      try { r.close(); } catch (Exception ignored) { }
      try { connection.close(); } catch (Exception ignored) { }
      display.setCurrent(new Alert(
        "Error", "Error occured while extracting links ("+e.toString()+")", null, AlertType.ERROR),
        urlForm);
      
    }
    
  }
  
  /**
   * Needs the markup connection that openUrl left in connection, since run reads its URL. mode 1
   * collects image sources, and mode 0 collects anchor links.
   */
  public final void startLinkExtraction(int mode)
  {
    this.mode = mode;
    
    bytesAnalyzedItem.setText("0");
    
    display.callSerially(new Runnable() {
      
      public final void run() {
        display.setCurrent(extractingForm);
      }
    });
    
    new Thread(this).start();
    
  }
  
}
