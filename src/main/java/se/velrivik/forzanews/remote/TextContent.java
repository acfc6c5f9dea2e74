package se.velrivik.forzanews.remote;

import com.google.api.client.http.e;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Fixed string request body. getBytes() encodes it with the platform default charset.
 */
public class TextContent implements e {
    private String content;

    public TextContent(String content) {
        this.content = content;
    }

    @Override public void a(OutputStream outputStream) throws IOException {
        outputStream.write(content.getBytes());
    }

    @Override public String b() {
        return null;
    }

    @Override public long c() {
        return content.length();
    }

    @Override public boolean d() {
        return false;
    }
}
