// Stand-in for the weather service (wttr.in), which can't be reached here. Plain JDK code.
// GET /<city>?format=%C+%t&days=N answers N lines (default 1), one a day, with %C replaced by the
// day's English condition and %t by its temperature, from the table below; an unknown city gets
// 404. Run alone: java stubs/WeatherService.java [port]; the app is pointed at it with
// -Dweather.base.url=http://127.0.0.1:<port>. It reads the request line itself, since the JDK's
// HttpServer refuses the raw "%C+%t" that the app sends.
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WeatherService {
    // city -> {condition, temperature} for today, tomorrow and the day after
    private static final Map<String, String[][]> CITIES = new HashMap<>();
    static {
        CITIES.put("Beijing", new String[][]{{"Sunny", "+3°C"}, {"Partly cloudy", "+1°C"}, {"Light snow", "-2°C"}});
        CITIES.put("上海", new String[][]{{"Light rain", "+9°C"}, {"Overcast", "+8°C"}, {"Clear", "+11°C"}});
    }

    public static ServerSocket start(int port) throws Exception {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    answer(socket);
                } catch (Exception e) {
                    if (!server.isClosed()) e.printStackTrace();
                }
            }
        }, "weather-stand-in");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    private static void answer(Socket socket) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String target = in.readLine().split(" ")[1]; // "GET /Beijing?format=%C+%t HTTP/1.1"
        while (!in.readLine().isEmpty()) {
            // the headers are not needed
        }
        int mark = target.indexOf('?');
        String city = URLDecoder.decode(target.substring(1, mark < 0 ? target.length() : mark), StandardCharsets.UTF_8);
        Map<String, String> query = new HashMap<>();
        for (String pair : mark < 0 ? new String[0] : target.substring(mark + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String[][] days = CITIES.get(city);
        String status = "404 Not Found";
        StringBuilder body = new StringBuilder("Unknown location: " + city + "\n");
        if (days != null) {
            status = "200 OK";
            body.setLength(0);
            // "+" in a query is a space; it is turned back before %t brings its own "+".
            String format = query.getOrDefault("format", "%C+%t").replace('+', ' ');
            int count = Math.min(days.length, Integer.parseInt(query.getOrDefault("days", "1")));
            for (int i = 0; i < count; i++) {
                body.append(format.replace("%C", days[i][0]).replace("%t", days[i][1])).append('\n');
            }
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        ServerSocket server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("weather stand-in on http://127.0.0.1:" + server.getLocalPort());
        Thread.currentThread().join();
    }
}
