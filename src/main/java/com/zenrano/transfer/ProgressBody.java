/*
 * Multipart request body that reports how many bytes have been written while it is serialized.
 * writeTo wraps the target stream in CountingOutputStream, so every part the superclass writes
 * passes through it. After each write the listener gets the running total, and on a failed write
 * it gets the error text before the exception propagates.
 */
package com.zenrano.transfer;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProgressBody extends cz.msebera.android.httpclient.entity.mime.MultipartEntity {

    private final ProgressListener listener;

    public ProgressBody(ProgressListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // The wrapper is new for each call, so the count starts from zero every time the entity is
        // written.
        super.writeTo(new CountingOutputStream(out,listener));
    }

    public static interface ProgressListener {

        public void transferred(long num);
        public void onError(String error);
    }

    public static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        /**
         * Running total since this stream was created, never a per-call amount; for example,
         * writes of 4096 and then 1000 bytes report 4096 and then 5096.
         */
        private long bytesWritten;

        public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.bytesWritten = 0;
        }

        /**
         * Overridden so a whole chunk goes to the wrapped stream at once; the listener is called
         * only after the bytes are accepted, with the cumulative count.
         */
        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            try {
                out.write(b, off, len);
                bytesWritten+=len;
                listener.transferred(this.bytesWritten);
            } catch(IOException e){
                // A failed write is reported: the listener gets the error text, the stream is
                // closed, and the error is rethrown so the caller stops.
                try {
                    listener.onError(e.toString());
                    out.flush();
                    out.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                throw e;
            }
        }

        @Override
        public void write(final int b) throws IOException {
            try {
                out.write(b);
                bytesWritten++;
                listener.transferred(this.bytesWritten);
            } catch(IOException e){
                // Same failure path as the chunked write; the count is not advanced when the write
                // throws.
                try {
                    listener.onError(e.toString());
                    out.flush();
                    out.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                throw e;
            }
        }

    }
}
