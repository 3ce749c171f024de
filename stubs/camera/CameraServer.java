/*
 * Stand-in for the Wi-Fi camera (a device, not rebuilt here): a small HTTP server that plays the
 * given JPEG files as an MJPEG stream and keeps the ten image controls that the app reads and sets.
 * Run: java stubs/camera/CameraServer.java PORT FILE.jpg...
 */
package camera;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CameraServer implements Runnable {
    private final ServerSocket server;
    private final byte[][] frames;
    /** V4L2 id to {min, max, step, default, value}, with a webcam's usual ranges. */
    private final Map<Integer, int[]> controls = new LinkedHashMap<>();
    private final Map<Integer, String> names = new LinkedHashMap<>();
    private final Thread acceptor = new Thread(this);

    public CameraServer(int port, String... files) throws IOException {
        // This listens only on the loopback address, so unlike the Wi-Fi camera it is reachable
        // only from the same machine. Port 0 takes any free port, which getPort reports.
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        frames = new byte[files.length][];
        for (int i = 0; i < files.length; i++)
            frames[i] = Files.readAllBytes(Paths.get(files[i]));
        control(9963776, "Brightness", -64, 64, 0);
        control(9963777, "Contrast", 0, 64, 32);
        control(9963778, "Saturation", 0, 128, 64);
        control(9963788, "White Balance Temperature, Auto", 0, 1, 1);
        control(9963792, "Gamma", 72, 500, 100);
        control(9963795, "Gain", 0, 100, 0);
        control(9963802, "White Balance Temperature", 2800, 6500, 4600);
        control(9963803, "Sharpness", 0, 6, 3);
        control(10094849, "Exposure, Auto", 0, 3, 3);
        control(10094850, "Exposure (Absolute)", 1, 5000, 157);
        acceptor.start();
    }

    private void control(int id, String name, int min, int max, int ndefault) {
        controls.put(id, new int[] {min, max, 1, ndefault, ndefault});
        names.put(id, name);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public synchronized int value(int id) {
        return controls.get(id)[4];
    }

    /** Returns once the port is closed: the accepting thread holds it open until it leaves accept. */
    public void close() throws IOException {
        server.close();
        try {
            acceptor.join();
        } catch (InterruptedException e) {
        }
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket; OutputStream out = s.getOutputStream()) {
            String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
            String path = line == null ? "" : line.split(" ")[1];
            Matcher command = Pattern.compile("action=command.*[?&]id=(\\d+).*&value=(-?\\d+)").matcher(path);
            if (path.contains("action=stream"))
                stream(out);
            else if (path.endsWith("/input_0.json"))
                reply(out, "200 OK", "application/json", json());
            else if (command.find() && set(Integer.parseInt(command.group(1)), Integer.parseInt(command.group(2))))
                reply(out, "200 OK", "text/plain", "ok");
            else
                reply(out, "404 Not Found", "text/plain", "not found");
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private synchronized boolean set(int id, int value) {
        int[] c = controls.get(id);
        if (c == null)
            return false;
        c[4] = value;
        return true;
    }

    private synchronized String json() {
        StringBuilder b = new StringBuilder("{\"controls\":[");
        for (Map.Entry<Integer, int[]> e : controls.entrySet()) {
            int[] c = e.getValue();
            b.append(b.charAt(b.length() - 1) == '[' ? "" : ",")
                    .append(String.format("{\"name\":\"%s\",\"id\":\"%d\",\"min\":\"%d\",\"max\":\"%d\","
                            + "\"step\":\"%d\",\"default\":\"%d\",\"value\":\"%d\"}",
                            names.get(e.getKey()), e.getKey(), c[0], c[1], c[2], c[3], c[4]));
        }
        return b.append("]}").toString();
    }

    private static void reply(OutputStream out, String status, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + data.length
                + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(data);
    }

    /** The frames in turn, about ten a second, each after the 62-byte block that starts 00 01 00 01. */
    private void stream(OutputStream out) throws IOException, InterruptedException {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=boundary\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        byte[] mark = new byte[62];
        mark[1] = 1;
        mark[3] = 1;
        for (int i = 0; !server.isClosed(); i = (i + 1) % frames.length) {
            out.write(("--boundary\r\nContent-Type: image/jpeg\r\nContent-Length: " + frames[i].length
                    + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(mark);
            out.write(frames[i]);
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Thread.sleep(100);
        }
    }

    public static void main(String[] args) throws IOException {
        String[] files = java.util.Arrays.copyOfRange(args, 1, args.length);
        CameraServer camera = new CameraServer(Integer.parseInt(args[0]), files);
        System.out.println("camera stand-in on http://127.0.0.1:" + camera.getPort() + "/?action=stream");
    }
}
