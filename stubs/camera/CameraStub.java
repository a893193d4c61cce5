// Stand-in for the Wi-Fi camera, a device that is not rebuilt: a plain HTTP server on the loopback address
// answering the two paths that the updater calls. Alone: java stubs/camera/CameraStub.java PORT
package camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class CameraStub {

    private final HttpServer server;
    public volatile byte[] firmware = new byte[0];
    public volatile String firmwareType;

    public CameraStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/custom/getDeviceInformation.cgi",
                exchange -> reply(exchange, "camera stand-in, last firmware received: " + firmware.length + " bytes"));
        server.createContext("/custom/firmwareUpgrade2.cgi", exchange -> {
            firmwareType = exchange.getRequestHeaders().getFirst("Content-Type");
            firmware = exchange.getRequestBody().readAllBytes();
            reply(exchange, String.valueOf(firmware.length));
        });
        server.start();
    }

    /** "host:port" of this stand-in, for the camera.host property. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("camera stand-in on " + new CameraStub(Integer.parseInt(args[0])).address());
    }
}
