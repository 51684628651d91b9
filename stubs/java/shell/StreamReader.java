// Stand-in for the root-shell library's stream gobbler: a thread that reads a stream's lines into a list.
package shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class StreamReader extends Thread {
    private final BufferedReader reader;
    private final List<String> out;

    public StreamReader(String tag, InputStream in, List<String> out) {
        super(tag);
        this.reader = new BufferedReader(new InputStreamReader(in));
        this.out = out;
    }

    @Override
    public void run() {
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (out != null) {
                    out.add(line);
                }
            }
        } catch (IOException ignored) {
        }
        try {
            reader.close();
        } catch (IOException ignored) {
        }
    }
}
