package tools;

import android.app.Application;

import app.crypto.AesCipher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Writes the app's encrypted assets with the app's own AesCipher (not run by the test suite):
 * the config asset i/au_1.utba (the stand-in server's test account, stubs/server/README.md) and the
 * seed data d/1/... that AppHelper.seedDefaultTables imports, taken from stubs/server/data.
 * Run: mvn -q -B -o test -Dtest=ConfigAssetWriter
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigAssetWriter {
    private static final String URL = "http://127.0.0.1:8089/";
    private static final String TOKEN_BODY = "{\"phone\":\"utba-app\",\"password\":\"app-secret-1\",\"company_id\":\"1\"}";
    // Line 0 holds one login entry with an empty user and password: LoginActivity refuses empty
    // input, so no login matches it.
    private static final String[] CONFIG = {":", "standin-prefs-1", URL, "{}", TOKEN_BODY, TOKEN_BODY, URL, URL, "{}"};
    private static final String[] DENSITIES = {"320/", "480/", "720/", "1080/", "1440/"};
    private static final Path ASSETS = Path.of("src/main/assets");
    private static final Path DATA = Path.of("stubs/server/data");

    private final AesCipher cipher = new AesCipher(RuntimeEnvironment.getApplication());

    @Test
    public void write() throws Exception {
        write("i/au_1.utba", new StringBuilder("com.sm3.datalibrary1").reverse().toString(), String.join("\r\n", CONFIG));
        write("d/1/category1.utba", "sampleUTBA", live("categories"));
        write("d/1/tags1.utba", "sampleUTBA", live("tags"));
        for (String d : DENSITIES) {
            write("d/1/" + d + "company1.utba", "sampleUTBA", read("company"));
            write("d/1/" + d + "article1.utba", "sampleUTBA", live("articles"));
            write("d/1/" + d + "product1.utba", "sampleUTBA", live("products"));
            write("d/1/" + d + "contact1.utba", "sampleUTBA", live("contacts"));
            write("d/1/" + d + "appSetting1.utba", "sampleUTBA", live("banners"));
            write("d/1/" + d + "feature1.utba", "sampleUTBA", live("features"));
        }
    }

    /** Encrypts with the key AppHelper.readConfigText or UtbaFileUploader decrypts with. */
    private void write(String asset, String key, String text) throws Exception {
        Path file = ASSETS.resolve(asset);
        Files.createDirectories(file.getParent());
        Files.writeString(file, cipher.encrypt(key, text), StandardCharsets.UTF_8);
    }

    private static String read(String name) throws Exception {
        String text = Files.readString(DATA.resolve(name + ".json"), StandardCharsets.UTF_8);
        return text.replaceAll("^(\\s*//[^\\n]*\\n)+", "").replace("${BASE}", URL).trim();
    }

    /** The server's records of one list without the deleted ones, as a full sync receives them. */
    private static String live(String name) throws Exception {
        JSONArray all = new JSONArray(read(name));
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            if (r.isNull("deleted_at")) out.put(r);
        }
        return out.toString();
    }
}
