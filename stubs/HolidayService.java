// Stand-in for the holiday service (timor.tech), which can't be reached here. Plain JDK code.
// GET /api/holiday/year/<year> answers {"holiday":{"MM-dd":"name,days",...},"workday":["MM-dd",...]}
// built from the table below, each holiday range expanded to one entry a day; a year the table
// lacks gets 404. Run alone: java stubs/HolidayService.java [port]; the app is pointed at it with
// -Dholiday.base.url=http://127.0.0.1:<port>.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

public class HolidayService {
    // year -> {name, first day "MM-dd", length in days}; a name of "" lists make-up workdays
    private static final Map<Integer, String[][]> YEARS = new HashMap<>();
    static {
        YEARS.put(2026, new String[][]{{"元旦", "01-01", "3"}, {"春节", "02-15", "9"}, {"清明节", "04-04", "3"},
                {"劳动节", "05-01", "5"}, {"端午节", "06-19", "3"}, {"中秋节", "09-25", "3"}, {"国庆节", "10-01", "7"},
                {"", "01-04", "02-14", "02-28", "05-09", "09-20", "10-10"}});
        YEARS.put(2027, new String[][]{{"元旦", "01-01", "3"}, {"春节", "02-06", "9"}, {"清明节", "04-03", "3"},
                {"劳动节", "05-01", "5"}, {"端午节", "06-09", "3"}, {"中秋节", "09-15", "3"}, {"国庆节", "10-01", "7"},
                {"", "02-20", "05-08", "09-26", "10-09"}});
    }

    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/holiday/year/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String[][] table = null;
            int year = 0;
            try {
                year = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
                table = YEARS.get(year);
            } catch (NumberFormatException ignored) {
            }
            String body = "{\"code\":-1,\"msg\":\"no data\"}";
            if (table != null) {
                StringBuilder holidays = new StringBuilder(), workdays = new StringBuilder();
                for (String[] row : table) {
                    if (row[0].isEmpty()) {
                        for (int i = 1; i < row.length; i++) {
                            workdays.append(workdays.length() > 0 ? "," : "").append('"').append(row[i]).append('"');
                        }
                        continue;
                    }
                    LocalDate first = LocalDate.parse(year + "-" + row[1]);
                    int length = Integer.parseInt(row[2]);
                    for (int i = 0; i < length; i++) {
                        LocalDate day = first.plusDays(i);
                        holidays.append(holidays.length() > 0 ? "," : "")
                                .append(String.format("\"%02d-%02d\":\"%s,%d\"", day.getMonthValue(), day.getDayOfMonth(), row[0], length));
                    }
                }
                // The body has no code field, gives each day as a "name,days" string and puts
                // make-up workdays in a separate list, unlike the public timor.tech service, which
                // answers with code 0 and a holiday map holding an object per date, with make-up
                // workdays inside that map marked holiday false.
                body = "{\"holiday\":{" + holidays + "},\"workday\":[" + workdays + "]}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(table != null ? 200 : 404, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8082);
        System.out.println("holiday stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
