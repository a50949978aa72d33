package com.bradato.zoo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Sends one of ZooKeeper's four letter word commands to a server and reads the answer.
 */
public final class FourLetterWord {

    /** The commands; the server must allow them (<code>4lw.commands.whitelist</code>). */
    public enum Word {
        /**
         * Each command is its lower-case name, e.g. MNTR sends "mntr".
         */
        SRVR, STAT, MNTR, CONF, ENVI, RUOK;

        public String command() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private static final int DEFAULT_PORT = 2181;
    private static final int TIMEOUT_MS = 5000;

    private FourLetterWord() {
    }

    /**
     * Asks the servers of a connection string, in order, until one answers.
     *
     * @param connectionInfo host:port[,host:port...][/chroot]
     * @return the answer as a map of lower case keys ("received", "latency min/avg/max", ...) to
     *         values; a line without a key is kept under its own text with an empty value. Null
     *         if no server answers.
     */
    public static Map<String, String> execute(String connectionInfo, Word word) {
        if (connectionInfo == null) {
            return null;
        }
        String servers = connectionInfo;
        // Everything from the first '/' is cut, e.g. "a:2181,b:2182/app" leaves "a:2181,b:2182".
        int chroot = servers.indexOf('/');
        if (chroot >= 0) {
            servers = servers.substring(0, chroot);
        }
        for (String server : servers.split(",")) {
            server = server.trim();
            if (server.isEmpty()) {
                continue;
            }
            // e.g. "zk1:2182" gives host zk1 and port 2182, and "zk1" gives port 2181. A leading
            // ':' stays part of the host.
            int colon = server.lastIndexOf(':');
            String host = colon > 0 ? server.substring(0, colon) : server;
            // A non-numeric port throws NumberFormatException out of execute. Only an IOException
            // moves on to the next server.
            int port = colon > 0 ? Integer.parseInt(server.substring(colon + 1)) : DEFAULT_PORT;
            try {
                return parse(send(host, port, word));
            } catch (IOException e) {
                // try the next server
            }
        }
        return null;
    }

    /** @return the raw answer of one server */
    public static String send(String host, int port, Word word) throws IOException {
        try (Socket socket = new Socket()) {
            // The same 5000 ms limit bounds connecting and each blocking read, so a silent server
            // cannot hang the caller.
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            OutputStream out = socket.getOutputStream();
            out.write(word.command().getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // Half-closing ends the command. The loop below reads until the server closes the
            // connection.
            socket.shutdownOutput();
            StringBuilder sb = new StringBuilder();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                // Lines are rejoined with '\n', the separator parse splits on.
                sb.append(line).append('\n');
            }
            return sb.toString();
        }
    }

    /** Splits "Key: value" lines (or mntr's "key&lt;tab&gt;value", conf's and envi's "key=value" lines) into a map. */
    static Map<String, String> parse(String answer) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String line : answer.split("\n")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            // The earliest of ':', tab and '=' splits key from value, e.g. "zk_version\t3.8" at
            // the tab, "Latency min/avg/max: 0/0/0" at the colon.
            int sep = line.indexOf(':');
            int tab = line.indexOf('\t');
            if (tab >= 0 && (sep < 0 || tab < sep)) {
                sep = tab;
            }
            int eq = line.indexOf('=');
            if (eq >= 0 && (sep < 0 || eq < sep)) {
                sep = eq;
            }
            if (sep < 0) {
                map.put(line.toLowerCase(Locale.ROOT), "");
            } else {
                // Keys are lower-cased. A repeated key keeps its first position and its last
                // value.
                map.put(line.substring(0, sep).trim().toLowerCase(Locale.ROOT), line.substring(sep + 1).trim());
            }
        }
        return map;
    }
}
