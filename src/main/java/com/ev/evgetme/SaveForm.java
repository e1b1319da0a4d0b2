/*
 * Lets the user pick a folder and file name for the resource that getMidlet.openUrl probed with a
 * HEAD request, then downloads it there. loadDownloadInfo fills the form from midlet.connection,
 * and OK starts run on a new thread. run opens the HTTP and file streams and hands them to a
 * StreamCopier running on a thread of its own. The copier reports through onCopyProgress: positive
 * byte counts while copying, then 0 on completion, -1 on an IOException, or -2 after a cancel.
 * Data goes to a ".part" file, which is renamed to the chosen name only in the completion case.
 */
package com.ev.evgetme;

import com.ev.evgetme.chooser.FolderChooser;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class SaveForm extends Form implements CommandListener, Runnable {

  protected getMidlet midlet;
  protected Command backCommand, okCommand, browseCommand, cancelCommand;
  protected TextField locationField, fileNameField;
  protected String partFileName;
  protected Thread downloadThread=null;
  protected StreamCopier copier;
  protected StringItem contentTypeItem, lengthItem, urlItem;
  protected HttpConnection httpConnection;
  protected StreamConnection streamConnection=null;
  protected OutputStream outputStream;
  protected InputStream inputStream;
  protected FileSystemAccess fileSystem = null;
  protected FolderChooser chooser;
  /**
   * The constructor checks these in order, and the first one the file system reports as a
   * directory becomes the initial location.
   */
  public static final String DEFAULT_DIRECTORIES[] = new String[] {
    "a:\\Data inbox\\",
    "0:/Misc/Data inbox"
  };

  public SaveForm(getMidlet midlet) {
    super("Save as..");

    this.midlet = midlet;

    locationField = new TextField("Location", "", 128, TextField.URL);
    fileNameField = new TextField("Filename", "", 128, TextField.ANY);

    append(locationField);
    append(fileNameField);

    contentTypeItem = new StringItem("Content-type:", "");
    lengthItem = new StringItem("Length:         ", "");
    urlItem = new StringItem("Url:               ", "");

    append(contentTypeItem);
    append(lengthItem);
    append(urlItem);

    backCommand = new Command("Back", Command.BACK, 20);
    okCommand = new Command("Ok", Command.OK, 10);
    cancelCommand = new Command("Cancel", Command.CANCEL, 10);

    // savingForm must already exist here, which is why startApp builds it before SaveForm; Cancel
    // goes on it so a running copy can be stopped.
    midlet.savingForm.addCommand(cancelCommand);

    // Each file system class is loaded by name, so a device lacking that API only makes this
    // lookup fail; the JSR 75 one is tried first.
    try {
      fileSystem = (FileSystemAccess)Class.forName("com.ev.evgetme.fs.JSR75FileSys").newInstance();
    } catch (Throwable ignored) {}

    if (fileSystem==null) {
      // Fall back to the Siemens file system implementation
      try {
        fileSystem = (FileSystemAccess)Class.forName("com.ev.evgetme.fs.SiemensFileSys").newInstance();
      } catch (Throwable ignored) {}
    }

    // Any exception from the directory check, including when neither file system loaded, is
    // swallowed and leaves the location at "/".
    locationField.setString("/");
    for (int i=0; i < DEFAULT_DIRECTORIES.length; i++) {
      try {
        if (fileSystem.isDirectory(DEFAULT_DIRECTORIES[i])) {
          locationField.setString(DEFAULT_DIRECTORIES[i]);
          break;
        }
      } catch (Exception e) {
        // ignore
      }
    }

    addCommand(backCommand);
    addCommand(okCommand);

    // Browse is offered only when a file system loaded and the chooser could be built.
    if (fileSystem!=null) {
      try {
        chooser = new FolderChooser(fileSystem, locationField.getString());
        chooser.setListener(this);
        browseCommand = new Command("Browse..", Command.ITEM, 15);
        addCommand(browseCommand);
      } catch (Throwable e) {
        chooser=null;
      }
    }

    setCommandListener(this);

  }

  /**
   * Each close has its own try, so a null, unopened or already closed stream does not stop the
   * rest, and the method can run several times per download.
   */
  private final void closeConnections() {
    System.out.println("Closing connections");
    try { inputStream.close(); } catch (Exception ignored) { }
    try { outputStream.close(); } catch (Exception ignored) { }
    try { httpConnection.close(); } catch (Exception ignored) { }
    try { streamConnection.close(); } catch (Exception ignored) { }
  }

  /**
   * Called by openUrl while its HEAD connection is still open. The file name is the last path
   * segment, e.g. "/dl/a.zip" gives "a.zip". run later reads the URL back from urlItem.
   */
  public final void loadDownloadInfo() {

    int p;
    midlet.bytesSavedItem.setText("0");

    String fileName = midlet.connection.getFile();
    if (fileName != null && (p = fileName.lastIndexOf('/')) != -1) {
      fileName = fileName.substring(p + 1);
    }
    fileNameField.setString(fileName);

    contentTypeItem.setText(midlet.connection.getType());
    lengthItem.setText(new Long(midlet.connection.getLength()).toString());
    urlItem.setText(midlet.connection.getURL());
  }

  public final void commandAction(Command c, Displayable d) {
    // This branch is reached only after run makes this the savingForm listener; Cancel flags the
    // copier and closes the streams it uses.
    if (d == midlet.savingForm) {
      if (c == cancelCommand) {
        copier.cancel();
        closeConnections();
      }
    } else if (c == backCommand) {
      midlet.display.setCurrent(midlet.urlForm);
    } else if (c == okCommand) {

      // A second OK while a download thread is still setting up is ignored.
      if (downloadThread != null && downloadThread.isAlive()) {
        return;
      }
      midlet.display.setCurrent(midlet.connectingForm);
      downloadThread = new Thread(this);
      downloadThread.setPriority(Thread.MAX_PRIORITY);
      // Starts once the wait screen is shown, so that its alerts are not hidden behind it.
      midlet.display.callSerially(new Runnable() {
        public final void run() {
          downloadThread.start();
        }
      });

    } else if (c == browseCommand && chooser != null) {

      chooser.setPath(locationField.getString());
      midlet.display.setCurrent(chooser);

    }

  }

  public final void onCopyProgress(int bytes) {
    if (bytes > 0) {
      midlet.bytesSavedItem.setText(new Integer(bytes).toString());
      midlet.savingForm.setTitle(midlet.savingForm.getTitle());
    }
    else if (bytes == 0) {
      // Completion: the streams are closed so the ".part" file is no longer open for writing, then
      // it is renamed to location plus file name. With no file system no rename happens.
      String fullName = partFileName;

      try {
        if (fileSystem!=null) try {

          fullName = locationField.getString() + fileNameField.getString();
          closeConnections();
          fileSystem.rename(partFileName, fullName);

        } catch (Throwable e) {
          // A failed rename is reported and the method returns, with the finally block still
          // closing streams. The alert leads to the link list if any page's links were collected,
          // otherwise to the URL form.
          midlet.display.setCurrent(
            new Alert("Error", "Couldn't completely save the file", null, AlertType.ERROR),
            midlet.linkTexts.size() > 0 ? (Displayable)midlet.linkListForm : (Displayable)midlet.urlForm);
          e.printStackTrace();
          return;
        }
      } finally {
        closeConnections();
      }

      // fullName stays the ".part" name if the path was never built.
      midlet.display.setCurrent(
        new Alert("Done", "File downloaded to " + fullName, null, AlertType.INFO),
        midlet.linkTexts.size() > 0 ? (Displayable)midlet.linkListForm : (Displayable)midlet.urlForm);
    } else if (bytes==-1) {
      // -1 comes from an IOException in the copier; the ".part" file is not deleted, so a later OK
      // resumes it.
      try {
        midlet.display.setCurrent(new Alert(
          "Error", "Couldn't save file: [partFile=" + partFileName +"] ",
        null, AlertType.ERROR), midlet.linkTexts.size() > 0 ? (Displayable)midlet.linkListForm : (Displayable)midlet.urlForm);
      } finally {
        closeConnections();
      }
    } else if (bytes == -2 ){ 
      // -2 means the copy was cancelled, and this form is shown again.
      closeConnections();
      midlet.display.setCurrent(this);
    }
    
  }

  public final void run() {

    // Downloads go to name + ".part" so an unfinished file can be resumed and is not mistaken for
    // a complete one. The location gets its separator here, and the final path reuses it.
    if (!(locationField.getString().endsWith("/") || locationField.getString().endsWith("\\")))
      locationField.setString(locationField.getString()+'/');
    partFileName = locationField.getString() + fileNameField.getString() + ".part";
    // Stays null unless the resume step leaves a ranged connection open; the second block opens a
    // plain one only when it is still null.
    httpConnection = null;
    int offset = 0;
    String url = urlItem.getText();
    // The HEAD connection from openUrl is no longer needed once loadDownloadInfo has copied its
    // details.
    try { midlet.connection.close(); } catch (Exception ignored) { }
    midlet.connection = null;

    // This block resumes interrupted downloads that have not been downloaded to completion

    if (fileSystem!=null) try {

      // An existing final file stops the download before any connection is made.
      if (fileSystem.exists(locationField.getString()+fileNameField.getString())) {
        midlet.display.setCurrent(new Alert("Warning", "File already exists", null, AlertType.WARNING), this);
        return;
      }

      if (fileSystem.exists(partFileName)) {
        // E.g. a 5000-byte part file gives (4999/1024)*1024 = 4096, and a 1024-byte one gives 0,
        // so the last, possibly short, block is fetched again.
        offset = ((fileSystem.getFileSize(partFileName)-1) / 1024) * 1024; // truncate to previous block
        fileSystem.truncate(partFileName, offset);
        httpConnection = (HttpConnection)Connector.open(url, Connector.READ, true);
        httpConnection.setRequestProperty("Connection", "close");
        httpConnection.setRequestProperty("Range", "bytes="+(new Integer(offset)).toString()+"-");
        int code = httpConnection.getResponseCode();
        // A server that ignores Range answers 200 with the whole body, so the partial file is
        // discarded, made anew, and the download starts from zero.
        if (code != HttpConnection.HTTP_PARTIAL) {
          fileSystem.delete(partFileName);
          fileSystem.create(partFileName);
          offset=0;
          httpConnection.close();
          httpConnection = null;
        }
      } else {
        fileSystem.create(partFileName);
      }

    } catch (Throwable e) {
      // If any file system step fails, the download restarts from zero into the bare file name,
      // without location or ".part".
      partFileName = fileNameField.getString();
      offset=0;
      try { httpConnection.close(); } catch (Exception ignored) { }
      httpConnection = null;
      e.printStackTrace();
    }

    try {

      if (httpConnection==null) {
        httpConnection = (HttpConnection)Connector.open(url, Connector.READ, true);
        httpConnection.setRequestProperty("Connection", "close");
      }
      try {
        streamConnection = (StreamConnection) Connector.open("file://" + partFileName.replace('\\','/'), Connector.WRITE);
      } catch(Exception e) {
        streamConnection = (StreamConnection) Connector.open("file:///" + partFileName.replace('\\','/'), Connector.WRITE);
      }

      inputStream = httpConnection.openInputStream();
      // A resumed ".part" was cut to offset, and the server sends the rest from there.
      outputStream = offset > 0 ? ((FileConnection)streamConnection).openOutputStream(offset) : streamConnection.openOutputStream();

      // The count starts at offset so progress shows the size of the whole file.
      copier = new StreamCopier(inputStream, outputStream, 1024, offset);
      copier.setListener(this);

      midlet.savingForm.setCommandListener(this);

      // The screen switch is queued on the event thread; the copy runs on its own thread, and this
      // one ends.
      midlet.display.callSerially(new Runnable() {
        public final void run() {
          midlet.display.setCurrent(midlet.savingForm);
        }
      });

      new Thread(copier).start();
    } catch (Exception e) {
      midlet.display.setCurrent(new Alert(
        "Error", "Couldn't save:" + e.toString(), null, AlertType.ERROR), midlet.urlForm);
      closeConnections();
      e.printStackTrace();
    }
  }

  /**
   * Shared by both chooser callbacks to return to this form from the event thread.
   */
  private Runnable returnToForm = new Runnable() {
    public final void run() {
      midlet.display.setCurrent(SaveForm.this);
    }
  };

  public final void onPathChosen(FolderChooser explorer) {
    locationField.setString(explorer.getPath());
      midlet.display.callSerially(returnToForm);
  }

  public final void onChooserClosed() {
      midlet.display.callSerially(returnToForm);
  }

}
