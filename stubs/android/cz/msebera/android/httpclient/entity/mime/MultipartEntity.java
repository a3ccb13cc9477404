// Stand-in for httpmime's MultipartEntity under the package of cz.msebera.android:httpclient, which
// ships MultipartEntityBuilder but not this older class. Only the members the app uses: parts are
// added by name and the whole form is written through the entity built from them.
package cz.msebera.android.httpclient.entity.mime;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.mime.content.ContentBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MultipartEntity implements HttpEntity {

    private final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
    private HttpEntity entity;

    public MultipartEntity() {
    }

    public void addPart(String name, ContentBody contentBody) {
        builder.addPart(name, contentBody);
        entity = null;
    }

    private HttpEntity getEntity() {
        if (entity == null) {
            entity = builder.build();
        }
        return entity;
    }

    @Override
    public boolean isRepeatable() {
        return getEntity().isRepeatable();
    }

    @Override
    public boolean isChunked() {
        return getEntity().isChunked();
    }

    @Override
    public boolean isStreaming() {
        return getEntity().isStreaming();
    }

    @Override
    public long getContentLength() {
        return getEntity().getContentLength();
    }

    @Override
    public Header getContentType() {
        return getEntity().getContentType();
    }

    @Override
    public Header getContentEncoding() {
        return getEntity().getContentEncoding();
    }

    @Override
    public void consumeContent() throws IOException {
    }

    @Override
    public InputStream getContent() throws IOException {
        throw new UnsupportedOperationException("Multipart form entity does not implement #getContent()");
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        getEntity().writeTo(outstream);
    }
}
