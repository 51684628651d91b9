// Stand-in for the image loader library's content-length exception.
package app.firewall.worker;

import java.io.IOException;

public class ResponseHandler extends IOException {
    public ResponseHandler(String message) {
        super(message);
    }
}
