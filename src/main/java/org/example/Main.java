/*
 * Rewrites an Xray JSON config file in place. It reads the file from the first argument or a
 * default path and sets the log level to warning. It then takes the first inbound on port 4444,
 * moves it to port 443 on all interfaces, and gives it three fallbacks and TLS stream settings
 * built from the certificate and key arguments. The whole object is pretty-printed back over the
 * same file. A missing file raises FileNotFoundException, while errors inside the try block are
 * only printed.
 */
package org.example;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;

public class Main {
    public static void main(String[] args) throws FileNotFoundException {
        String xrayConfigPath = "/usr/local/etc/xray/config.json";
        String certFile = "";
        String keyFile = "";
        // When any argument is given, all three are read in order as config path, certificate file
        // and key file. With no arguments, the default path is used and both TLS paths stay empty.
        if (args != null && args.length != 0) {
            xrayConfigPath = args[0];
            certFile = args[1];
            keyFile = args[2];
        }
        File xrayConfig = new File(xrayConfigPath);


        if (xrayConfig.exists()) {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            try {
                JsonObject xrayJson;
                try (FileReader xReader = new FileReader(xrayConfig)) {
                    xrayJson = gson.fromJson(xReader, JsonObject.class);
                }

                // A config without a "log" object fails here, and the exception is caught before
                // the writer opens, so the file is left unchanged.
                xrayJson.get("log").getAsJsonObject().addProperty("loglevel", "warning");
                JsonArray xInbounds = xrayJson.getAsJsonArray("inbounds");
                JsonObject mainInbound = null;

                // Only the first match is used, and every inbound checked before it must have a
                // numeric "port".
                for (int i = 0; i < xInbounds.size(); i++) {
                    if (xInbounds.get(i).getAsJsonObject().get("port").getAsInt() == 4444) {
                        mainInbound = xInbounds.get(i).getAsJsonObject();
                        break;
                    }
                }

                // Move the inbound found on port 4444 to 443 with TLS and fallbacks
                if (mainInbound != null) {
                    mainInbound.addProperty("port", 443);
                    mainInbound.addProperty("listen", "0.0.0.0");
                    JsonObject settings = mainInbound.getAsJsonObject("settings");
                    // One fallback object is mutated and deep-copied after each step, which yields
                    // {dest:80}, {dest:3333,path:/ws} and {dest:4445,path:/wsless}; without the
                    // copies, all three entries would share the last values.
                    JsonArray fallbacks = new JsonArray();
                    JsonObject fallback = new JsonObject();
                    fallback.addProperty("dest", 80);
                    fallbacks.add(fallback.deepCopy());
                    fallback.addProperty("dest", 3333);
                    fallback.addProperty("path", "/ws");
                    fallbacks.add(fallback.deepCopy());
                    fallback.addProperty("dest", 4445);
                    fallback.addProperty("path", "/wsless");
                    fallbacks.add(fallback.deepCopy());
                    // The inbound must already have a "settings" object, and any existing
                    // fallbacks there are replaced.
                    settings.add("fallbacks", fallbacks);

                    JsonObject streamSettings = new JsonObject();
                    streamSettings.addProperty("network", "tcp");
                    streamSettings.addProperty("security", "tls");

                    JsonObject tlsSettings = new JsonObject();
                    JsonArray alpn = new JsonArray();
                    alpn.add("http/1.1");
                    JsonArray certificates = new JsonArray();
                    JsonObject certificate = new JsonObject();
                    certificate.addProperty("certificateFile", certFile);
                    certificate.addProperty("keyFile", keyFile);
                    certificates.add(certificate);
                    tlsSettings.add("alpn", alpn);
                    tlsSettings.add("certificates", certificates);

                    streamSettings.add("tlsSettings", tlsSettings);

                    // Any existing streamSettings on this inbound are replaced entirely.
                    mainInbound.add("streamSettings", streamSettings);
                }

                // The file is rewritten even when no 4444 inbound was found; in that case only the
                // log level differs.
                FileWriter xWriter = new FileWriter(xrayConfig);
                gson.toJson(xrayJson, xWriter);
                xWriter.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else throw new FileNotFoundException(xrayConfig.getPath() + " Does not exists");
    }
}
