/*
 * Tests for Main, which rewrites a JSON config file in place. Each test writes a config into a
 * temporary folder, runs Main.main on it with certificate and key paths, then compares the
 * rewritten file with the expected JSON. The checks are the log level change, the transformation
 * of an inbound on port 4444, the case with no log object, and a missing file.
 */
package org.example;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

public class MainTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * TemporaryFolder.newFile fails if the file already exists, so each test may create this fixed
     * name only once.
     */
    private File config(String json) throws Exception {
        File file = folder.newFile("config.json");
        Files.writeString(file.toPath(), json);
        return file;
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static JsonObject read(File file) throws Exception {
        return json(Files.readString(file.toPath()));
    }

    /**
     * Arguments are positional: config path, then certificate path, then key path. The last two
     * must match certificateFile and keyFile in the expected output.
     */
    private static void run(File file) throws Exception {
        Main.main(new String[]{file.getPath(), "/etc/ssl/cert.pem", "/etc/ssl/key.pem"});
    }

    @Test
    public void preparesInboundOn4444ForTls() throws Exception {
        File file = config("{\"log\":{\"loglevel\":\"debug\"},\"inbounds\":["
                + "{\"port\":4444,\"listen\":\"127.0.0.1\",\"settings\":{\"clients\":[],\"fallbacks\":[{\"dest\":8080}]}},"
                + "{\"port\":3333,\"listen\":\"127.0.0.1\"}]}");
        run(file);
        JsonObject result = read(file);
        assertEquals("warning", result.getAsJsonObject("log").get("loglevel").getAsString());
        // Gson compares JsonObjects structurally. The original fallback to 8080 must be replaced
        // by the three listed fallbacks, not added to them.
        assertEquals(json("{\"port\":443,\"listen\":\"0.0.0.0\",\"settings\":{\"clients\":[],\"fallbacks\":["
                        + "{\"dest\":80},{\"dest\":3333,\"path\":\"/ws\"},{\"dest\":4445,\"path\":\"/wsless\"}]},"
                        + "\"streamSettings\":{\"network\":\"tcp\",\"security\":\"tls\",\"tlsSettings\":{\"alpn\":[\"http/1.1\"],"
                        + "\"certificates\":[{\"certificateFile\":\"/etc/ssl/cert.pem\",\"keyFile\":\"/etc/ssl/key.pem\"}]}}}"),
                result.getAsJsonArray("inbounds").get(0));
        // Inbounds on other ports must come through unchanged and keep their position.
        assertEquals(json("{\"port\":3333,\"listen\":\"127.0.0.1\"}"), result.getAsJsonArray("inbounds").get(1));
    }

    @Test
    public void changesOnlyTheLogLevelWithoutInboundOn4444() throws Exception {
        File file = config("{\"log\":{\"loglevel\":\"debug\"},\"inbounds\":[{\"port\":3333}]}");
        run(file);
        assertEquals(json("{\"log\":{\"loglevel\":\"warning\"},\"inbounds\":[{\"port\":3333}]}"), read(file));
    }

    @Test
    public void leavesConfigWithoutLogObjectAsItWas() throws Exception {
        String original = "{\"inbounds\":[{\"port\":4444,\"settings\":{}}]}";
        File file = config(original);
        run(file);
        // Raw text is compared, so even the formatting must survive. The 4444 inbound is left
        // alone when there is no log object.
        assertEquals(original, Files.readString(file.toPath()));
    }

    @Test(expected = FileNotFoundException.class)
    public void missingConfigThrows() throws Exception {
        // This file is never created.
        run(new File(folder.getRoot(), "missing.json"));
    }
}
