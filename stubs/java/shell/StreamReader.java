// Stand-in for the shell library's stream gobbler: reads a process stream line by line on its own thread.
package shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class StreamReader extends Thread {
    private final BufferedReader reader;
    private final List<String> out;

    public StreamReader(String tag, InputStream stream, List<String> out) {
        super(tag);
        this.reader = new BufferedReader(new InputStreamReader(stream));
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
    }
}
