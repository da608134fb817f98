// Stand-in for the Valdelix ad server: a JDK HTTP server on 127.0.0.1 (ephemeral port) answering each endpoint the SDK calls, in the shape the SDK reads.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Take {@link #shared()} (or {@link #start()} and {@link #stop()} one), and point the SDK at
 * {@link #url} (ValdelixSettings.setBaseUrl). Each answer is kept by path in {@link #answers}: replace one to make
 * the server say something else ({@link #json}), or add a path. Every request is logged in
 * {@link #requests} as "METHOD path?query" with the form body after a space.
 */
public class ValdelixAdServer {

    public static final String OK = "\"status\":true,\"error_code\":\"100000000\"";

    public static class Answer {
        final String type;
        final byte[] body;

        public Answer(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    public final String url;
    public final Map<String, Answer> answers = new ConcurrentHashMap<String, Answer>();
    // paths whose answer needs the login's session cookie
    public final List<String> needLogin = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    // the player's controls, one solid colour each (the Japanese and English images alike), to tell them apart
    public static final Map<String, Integer> PART_COLOURS = Map.of("back", 0xFF808080, "dl", 0xFFC08020, "play", 0xFF40A040,
            "stop", 0xFFC03030, "sound_off", 0xFF6030A0, "sound_on", 0xFF20A0C0);
    // sent to the SDK at login: "1" allows reward for the user
    public volatile String rewardUseFlg = "1";

    private final HttpServer server;

    private ValdelixAdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        // reward
        json("/reward/app/install", "{" + OK + ",\"campaign_flg\":\"1\"}");
        json("/reward/app/install_report_regist", "{" + OK + "}");
        json("/reward/app/installed_appliid_index", "{" + OK + ",\"list\":[{\"appli_info\":{\"appli_id\":\"2001\","
                + "\"default_package\":\"jp.obririx.pesrtsobt\"}},{\"appli_info\":{\"appli_id\":\"2002\",\"default_package\":\"jp.example.none\"}}]}");
        json("/reward/app/check_all_installed", "{" + OK + ",\"all_install_flg\":\"0\"}");
        json("/reward/app/get_displayinfo", "{" + OK + ",\"all_install_flg\":1,\"info\":{\"status\":1,\"expire\":3600}}");
        // common
        json("/app/info", "{" + OK + ",\"list\":[{\"appli_id\":\"2001\",\"default_package\":\"jp.obririx.pesrtsobt\"}]}");
        json("/ad/status", "{" + OK + ",\"display_status\":1,\"expire\":600}");
        json("/analysis/display_regist", "{" + OK + "}");
        json("/analysis/click_regist", "{" + OK + "}");
        // recommend
        json("/recommend/app/unread_count", "{" + OK + ",\"unread_count\":3}");
        json("/recommend/app/read_regist", "{" + OK + "}");
        json("/recommend/ad/data", l14());
        StringBuilder l15 = new StringBuilder("{" + OK + ",\"list\":[");
        for (int type : new int[] {2, 3, 5}) {
            String name = "template_" + type + ".html";
            l15.append(type == 2 ? "" : ",").append("{\"path\":\"").append(name).append("\",\"file_name\":\"").append(name)
                    .append("\",\"url\":\"").append(url).append("/templates/").append(name).append("\"}");
            answers.put("/templates/" + name, new Answer("text/html", template(type).getBytes(StandardCharsets.UTF_8)));
        }
        json("/recommend/ad/template", l15.append("]}").toString());
        needLogin.addAll(List.of("/reward/app/installed_appliid_index", "/reward/app/check_all_installed", "/reward/app/get_displayinfo",
                "/ad/status", "/recommend/app/unread_count", "/recommend/ad/data", "/recommend/ad/template"));
        // pages
        html("/ad/view", "<html><body><p>reward ad</p><a href=\"valdelix://ext-app:80/close\">close</a></body></html>");
        html("/recommend/app/index", "<html><body><p>app list</p><a href=\"valdelix://ext-app:80/close\">close</a></body></html>");
        String store = "valdelix://ext-app:80/" + enc("market://details?id=jp.example.app")
                + "?default_package=jp.example.app&launch_class=&ad_id_from=100&country_code=JP&category_id=1&ad_type=2";
        html("/recommend/app/click_regist", "<html><body><a href=\"" + store + "\">install</a></body></html>");
        html("/recommend/app/start_app", "<html><body><a href=\"" + store.replace("launch_class=", "launch_class=jp.example.app.Main")
                + "\">start</a></body></html>");
        // images (one solid colour each) and the player's parts
        for (String img : new String[] {"banner_201.png", "icon_202.png", "inter_203.png", "inter_204.png", "poster_204.png",
                "end_204.png"}) {
            answers.put("/img/" + img, new Answer("image/png", png(0xFF3060C0)));
        }
        for (String part : new String[] {"back_ja", "back_en", "dl_ja", "dl_en", "play", "stop", "sound_off", "sound_on"}) {
            answers.put("/img/assets/media_player/" + part + ".png", new Answer("image/png", png(PART_COLOURS.get(part.replaceAll("_(ja|en)$", "")))));
        }
        for (String movie : new String[] {"movie_204.mp4", "movie_205.mp4"}) {
            answers.put("/movie/" + movie, new Answer("video/mp4", mp4()));
        }
    }

    private static ValdelixAdServer shared;

    // One server for all the tests of a run, so that the SDK's base URL, which some of its
    // classes read once, stays the same; a test that changes an answer puts it back.
    public static synchronized ValdelixAdServer shared() throws IOException {
        if (shared == null) {
            shared = start();
        }
        return shared;
    }

    public static ValdelixAdServer start() throws IOException {
        ValdelixAdServer s = new ValdelixAdServer();
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public void json(String path, String body) {
        answers.put(path, new Answer("application/json", body.getBytes(StandardCharsets.UTF_8)));
    }

    public void html(String path, String body) {
        answers.put(path, new Answer("text/html", body.getBytes(StandardCharsets.UTF_8)));
    }

    // how many requests went to the path
    public int count(String path) {
        synchronized (requests) {
            return (int) requests.stream().filter(r -> r.split("[ ?]")[1].equals(path)).count();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + (form.isEmpty() ? "" : " " + form));
        Answer answer = answers.get(path);
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (path.equals("/auth/login")) {
            String udid = param(form, "udid");
            if (udid == null || param(form, "appli_id") == null) {
                answer = new Answer("application/json", "{\"status\":false,\"error_code\":\"202400001\",\"kind\":\"parameter_error\"}"
                        .getBytes(StandardCharsets.UTF_8));
            } else {
                ex.getResponseHeaders().add("Set-Cookie", "session=" + udid + "; Path=/");
                answer = new Answer("application/json", ("{" + OK + ",\"reward_use_flg\":\"" + rewardUseFlg
                        + "\",\"category_id\":\"1\",\"country_code\":\"JP\"}").getBytes(StandardCharsets.UTF_8));
            }
        } else if (needLogin.contains(path) && (cookie == null || !cookie.contains("session="))) {
            answer = new Answer("application/json", "{\"status\":false,\"error_code\":\"999999999\",\"kind\":\"authorization\"}"
                    .getBytes(StandardCharsets.UTF_8));
        }
        if (answer == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().add("Content-Type", answer.type);
        ex.sendResponseHeaders(200, answer.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer.body);
        }
    }

    // a value of a query or form string, decoded; null when absent
    public static String param(String form, String name) {
        for (String pair : form == null ? new String[0] : form.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static byte[] png(int argb) {
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 64; i++) {
            img.setRGB(i % 8, i / 8, argb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // a short MP4 file: its ftyp box and an empty mdat box (no player here decodes it)
    private static byte[] mp4() {
        return ByteBuffer.allocate(32).putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200)
                .put("isommp41".getBytes(StandardCharsets.US_ASCII)).putInt(8).put("mdat".getBytes(StandardCharsets.US_ASCII)).array();
    }

    // L-14: a banner (2), an icon (3), an interstitial (5) and a movie interstitial (5, kind 2)
    public String l14() {
        String movie = "valdelix://ext-app:80/movie?movie_url=" + enc(url + "/movie/movie_204.mp4");
        return "{" + OK + ",\"ad_id\":\"100\",\"NS\":\"ns\",\"self\":\"self\",\"country_code\":\"JP\",\"update_term_format_second\":\"3600\","
                + "\"list\":[" + ad(201, 2, "banner_201.png", "") + "," + ad(202, 3, "icon_202.png", "") + ","
                + ad(203, 5, "inter_203.png", "") + "," + ad(204, 5, "inter_204.png", movie) + "],"
                + "\"ad_model_setting_list\":[" + model(2, "ADL_TOP", 2) + "," + model(1, "ADL_OTHER", 3) + "," + model(5, "ADL_RESULT", 5) + "],"
                + "\"interstitial_spec_list\":{\"ad_display_spec\":[" + spec(203) + "," + spec(204) + "],"
                + "\"ad_location_display_spec\":[{\"frequency_m\":1,\"frequency_n\":1,\"entry_date\":\"\",\"category_id\":\"1\","
                + "\"last_update\":\"\",\"ad_type\":5,\"ad_location\":\"ADL_RESULT\"}]},"
                + "\"recommend_info\":{\"use_rate_flg\":0},"
                + "\"targeting_info\":{\"targeting_flg\":0,\"find_flg\":1,\"display_flg\":1,\"level_rating_list\":[],"
                + "\"external_ad\":{\"find_flg\":1,\"display_flg\":1,\"level_rating_list\":[{\"ad_type\":9,\"rate\":100}]}},"
                + "\"banner_display_status_list\":[" + status(1) + "," + status(2) + "," + status(5) + "]}";
    }

    private String ad(int id, int type, String image, String movie) {
        String img = url + "/img/" + image;
        return "{\"ad_id\":" + id + ",\"ad_type\":" + type + ",\"appli_id\":\"" + (id + 1800) + "\",\"title\":\"App " + id
                + "\",\"short_title\":\"App\",\"genre\":\"game\",\"country_code\":\"JP\",\"category_id\":\"1\",\"target_url\":\"\","
                + "\"banner_url\":\"" + img + "\",\"banner_icon_url\":\"" + img + "\",\"interstitial_banner_url\":\"" + img + "\","
                + "\"banner_url_list\":[\"" + img + "\"],\"banner_icon_url_list\":[\"" + img + "\"],\"interstitial_banner_url_list\":[\"" + img + "\"],"
                + "\"description\":\"\",\"introduction\":\"\",\"indicator\":\"\",\"carrier\":\"\",\"pay\":\"0\",\"default_scheme\":\"\","
                + "\"default_package\":\"jp.example.app" + id + "\",\"launch_class\":\"\",\"incentive_type\":\"0\",\"read_flg\":0,"
                + "\"primary_flg\":true,\"rate\":100,\"movie_url\":\"" + movie + "\",\"movie_url_list\":[],\"delete_flg\":\"0\","
                + "\"poster_url_rect\":\"" + (movie.isEmpty() ? "" : url + "/img/poster_204.png") + "\",\"poster_url_rect_list\":[],"
                + "\"movie_end_img_url\":\"\",\"movie_end_img_url_list\":[],\"popup_image_url\":\"\",\"last_update\":\"\",\"entry_date\":\"\","
                + "\"save_target_url\":\"\",\"external_ad_disp_mng\":{\"sort_no\":1,\"special_frame_flg\":0,\"indicator\":0,"
                + "\"start_date\":\"2000-01-01 00:00:00\",\"end_date\":\"2099-12-31 23:59:59\",\"indicator_start_date\":\"\","
                + "\"indicator_end_date\":\"\",\"indicator_status\":0,\"targeting_disp_flg\":0,\"movie_voice_flg\":0,"
                + "\"ad_content_kind\":" + (movie.isEmpty() ? 1 : 2) + "}}";
    }

    private static String model(int model, String location, int type) {
        return "{\"ad_model\":" + model + ",\"ad_location\":\"" + location + "\",\"ad_type\":" + type
                + ",\"last_update\":\"\",\"delete_flg\":0,\"entry_date\":\"\",\"carrier\":\"\",\"category_id\":\"1\",\"ad_model_setting_id\":" + model + "}";
    }

    private static String spec(int adId) {
        return "{\"max_display_count_total\":0,\"last_update\":\"\",\"installed_ad_display_flg\":1,\"max_display_count_daily\":0,"
                + "\"priority\":1,\"ad_id_to\":" + adId + ",\"entry_date\":\"\",\"ad_type\":5}";
    }

    private static String status(int model) {
        return "{\"entry_date\":\"\",\"category_id\":\"1\",\"last_update\":\"\",\"delete_flg\":0,\"ad_model\":" + model
                + ",\"mng_id\":" + model + ",\"status\":1}";
    }

    // an L-15 template: the SDK fills the [[...]] places
    private static String template(int type) {
        return "<html><head><base href=\"[[SDK_PATH]]\"></head><body data-type=\"" + type + "\" data-align=\"[[VARTICAL_ALIGN]]\""
                + " data-env=\"[[APPLILINK_ENV]]\" data-country=\"[[COUNTRY_CODE]]\" data-impression=\"[[IMPRESSION_ID]]\""
                + " data-ns=\"[[NS]]\" data-model=\"[[AD_MODEL]]\" data-location=\"[[AD_LOCATION]]\" data-self=\"[[SELF]]\">"
                + "<div id=\"ads\"></div><a id=\"close\" href=\"valdelix://ext-app:80/close\">close</a>"
                + "<script>var base='[[BASE_URL]]';var apps=[[SDK_APPS]];apps.forEach(function(a){var l=document.createElement('a');"
                + "l.href=a.target_url;l.textContent=a.title;document.getElementById('ads').appendChild(l);});</script></body></html>";
    }
}
