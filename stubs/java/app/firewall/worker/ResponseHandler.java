// Stand-in for the image loader library's content-length error.
package app.firewall.worker;

import java.io.IOException;

public class ResponseHandler extends IOException {
}
