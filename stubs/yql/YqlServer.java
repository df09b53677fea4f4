/*
 * Stand-in for Yahoo's YQL public service (https://query.yahooapis.com/v1/public/yql), which no
 * longer answers. Serves, on any path, the two queries the app sends, answered from places.json:
 *   select * from weather.forecast where woeid in ("<woeid>")  and u="c"
 *   select woeid from geo.places(1) where text="(<latitude>,<longitude>)"   (nearest place)
 * Start: java -cp <classes>:<jar with org.json> yql.YqlServer [port [data-file]]
 * (defaults 8080 and stubs/yql/places.json), or YqlServer.start(port, file) from code.
 */
package yql;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the data file once into a JSONObject that every request shares. For each request on any
 * path, it takes the q parameter, matches it to the weather pattern or the nearest-place pattern,
 * and wraps the result in a query object with count and results. Unsupported queries get status
 * 400, and missing or mistyped data fields get 500. Dates in a weather answer come from the clock
 * in the place's time zone at request time, and the forecast counts up one day per entry from
 * today.
 */
public class YqlServer {

    private static final Pattern WEATHER = Pattern.compile(
            "select \\* from weather\\.forecast where woeid in \\(\"([^\"]*)\"\\)\\s+and u=\"c\"",
            Pattern.CASE_INSENSITIVE);
    private static final String NUMBER = "\\s*(-?\\d+(?:\\.\\d*)?(?:E-?\\d+)?)\\s*";
    private static final Pattern PLACE = Pattern.compile(
            "select woeid from geo\\.places\\(1\\) where text=\"\\(" + NUMBER + "," + NUMBER + "\\)\"",
            Pattern.CASE_INSENSITIVE);

    public static HttpServer start(int port, File data) throws IOException {
        final JSONObject db;
        try {
            db = new JSONObject(new String(Files.readAllBytes(data.toPath()), "UTF-8"));
        } catch (JSONException e) {
            throw new IOException("Bad data file " + data, e);
        }
        // Binds to the loopback address only, unlike the public service, so other machines cannot
        // reach it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status = 200;
                String body;
                try {
                    JSONObject answer = answer(db, param(exchange.getRequestURI().getRawQuery(), "q"));
                    if (answer == null) {
                        status = 400;
                        body = "{\"error\":{\"description\":\"Query not supported\"}}";
                    } else {
                        body = answer.toString();
                    }
                } catch (JSONException e) {
                    status = 500;
                    body = "{\"error\":{\"description\":" + JSONObject.quote(e.getMessage()) + "}}";
                }
                byte[] bytes = body.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/yql/places.json");
        try {
            HttpServer server = start(port, data);
            System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/v1/public/yql");
        } catch (IOException e) {
            System.err.println("Cannot start: " + e);
            System.exit(1);
        }
    }

    /** Decoded value of a query-string parameter ('+' or %20 for spaces), or null. */
    static String param(String rawQuery, String name) {
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.startsWith(name + "=")) {
                    try {
                        return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
                    } catch (Exception e) {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /** The service's answer to the YQL q, or null when q is not one of the supported queries. */
    static JSONObject answer(JSONObject db, String q) throws JSONException {
        if (q == null) {
            return null;
        }
        JSONArray places = db.getJSONArray("places");
        JSONObject results = null;
        Matcher m = WEATHER.matcher(q.trim());
        if (m.matches()) {
            for (int i = 0; i < places.length(); i++) {
                // If several places share the woeid, the channel of the last one is the one sent.
                if (places.getJSONObject(i).getString("woeid").equals(m.group(1))) {
                    results = new JSONObject().put("channel", channel(places.getJSONObject(i)));
                }
            }
        } else if ((m = PLACE.matcher(q.trim())).matches()) {
            double lat = Math.toRadians(Double.parseDouble(m.group(1)));
            double lon = Math.toRadians(Double.parseDouble(m.group(2)));
            // Lies below the lowest possible cosine of -1, so the first place always becomes the
            // best; an empty places list leaves results null and gives count 0.
            double best = -2;
            for (int i = 0; i < places.length(); i++) {
                JSONObject p = places.getJSONObject(i);
                double pLat = Math.toRadians(p.getDouble("latitude"));
                double pLon = Math.toRadians(p.getDouble("longitude"));
                // Cosine of the central angle: the larger, the nearer on the sphere.
                double cos = Math.sin(lat) * Math.sin(pLat)
                        + Math.cos(lat) * Math.cos(pLat) * Math.cos(lon - pLon);
                if (cos > best) {
                    best = cos;
                    results = new JSONObject().put("place", new JSONObject().put("woeid", p.getString("woeid")));
                }
            }
        } else {
            return null;
        }
        return new JSONObject().put("query", new JSONObject()
                .put("count", results == null ? 0 : 1)
                .put("results", results == null ? JSONObject.NULL : results));
    }

    /** The weather channel of a place, in the metric units the service used with u="c". */
    static JSONObject channel(JSONObject p) throws JSONException {
        TimeZone zone = TimeZone.getTimeZone(p.getString("timezone"));
        Calendar day = Calendar.getInstance(zone, Locale.US);
        JSONObject condition = strings(p.getJSONObject("condition"));
        condition.put("date", format("EEE, dd MMM yyyy hh:mm a z", zone, day));
        JSONArray days = p.getJSONArray("forecast");
        JSONArray forecast = new JSONArray();
        for (int i = 0; i < days.length(); i++, day.add(Calendar.DATE, 1)) {
            JSONObject f = strings(days.getJSONObject(i));
            f.put("date", format("dd MMM yyyy", zone, day)).put("day", format("EEE", zone, day));
            forecast.put(f);
        }
        JSONObject atmosphere = strings(p.getJSONObject("atmosphere"));
        // With u="c" the service sent millibars multiplied by 33.86389; the app divides it back.
        atmosphere.put("pressure", String.format(Locale.US, "%.2f",
                p.getJSONObject("atmosphere").getDouble("pressure") * 33.86389));
        return new JSONObject()
                .put("units", new JSONObject().put("temperature", "C").put("distance", "km")
                        .put("pressure", "mb").put("speed", "km/h"))
                .put("location", new JSONObject().put("city", p.getString("city"))
                        .put("region", p.getString("region")).put("country", p.getString("country")))
                .put("wind", strings(p.getJSONObject("wind")))
                .put("atmosphere", atmosphere)
                .put("astronomy", strings(p.getJSONObject("astronomy")))
                .put("item", new JSONObject().put("condition", condition).put("forecast", forecast));
    }

    /** A copy of o with every value as a string, as the service sent them. */
    static JSONObject strings(JSONObject o) throws JSONException {
        JSONObject copy = new JSONObject();
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String key = keys.next();
            copy.put(key, o.getString(key));
        }
        return copy;
    }

    static String format(String pattern, TimeZone zone, Calendar day) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(zone);
        return format.format(day.getTime());
    }
}
