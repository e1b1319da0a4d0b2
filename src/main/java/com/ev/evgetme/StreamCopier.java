/*
 * Copies an input stream to an output stream in fixed-size blocks and reports to a SaveForm. While
 * copying it sends a running total that starts at the given offset. At the end it sends one
 * status: 0 when input ends, -1 on an IOException, -2 when cancel stopped it first.
 */
package com.ev.evgetme;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamCopier implements Runnable {

  protected InputStream input;
  protected OutputStream output;
  protected int total;

  protected int bufferSize;
  protected SaveForm listener;
  /**
   * Volatile because cancel is called from the UI thread while run loops on another.
   */
  protected volatile boolean stopRequested = false;

  public StreamCopier(InputStream input, OutputStream output, int bufferSize, int total) {
    this.input = input;
    this.output = output;
    this.total = total;
    this.bufferSize = bufferSize;
  }

  public final void setListener(SaveForm listener) {
    this.listener = listener;
  }

  public final void cancel() {
    this.stopRequested = true;
  }

  public final void run() {
    int count = 0;
    int status = 0;
    int copied = total;
    int statusBytes=0;
    byte buffer[] = new byte[bufferSize];
    try {

      while (count != -1 && !stopRequested) {
        count = input.read(buffer, 0, buffer.length);

        copied += count;

        // A report goes out once at least 512 new bytes have arrived, so once per full 1024-byte
        // block.
        if( copied-statusBytes >= 512 ){

          if (listener != null) {
            listener.onCopyProgress(copied);
          }
          statusBytes = copied;
        }

        if (count > 0) {
          output.write(buffer, 0, count);
          output.flush();
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
      status = -1;
      count = -1;
    }

    if (status == 0 && count != -1 && stopRequested)
      status = -2;

    if (listener != null)
      listener.onCopyProgress(status);
  }


}
