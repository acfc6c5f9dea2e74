/*
 * Wraps a string as an HTTP request body, written as bytes in the platform default charset, with
 * no content type and no retry. ReportErrorRequest posts its report through it.
 */
package se.velrivik.forzanews.remote;

import com.google.api.client.http.HttpContent;

import java.io.IOException;
import java.io.OutputStream;

public class TextContent implements HttpContent {
    private String content;

    public TextContent(String content) {
        this.content = content;
    }

    @Override public void writeTo(OutputStream outputStream) throws IOException {
        outputStream.write(content.getBytes());
    }

    @Override public String getType() {
        return null;
    }

    @Override public long getLength() {
        // The encoded bytes that writeTo sends, not the characters.
        return content.getBytes().length;
    }

    @Override public boolean retrySupported() {
        return false;
    }
}
