/*
 * Obtains an OAuth2 access token with the client-credentials grant. createToken reads tenant,
 * application id and secret from environment variables. getData posts them as a form to the token
 * endpoint and puts the access_token field of the JSON reply into a Data object. The endpoint
 * address is read from the environment on every post, so it can differ between calls. main runs
 * the whole flow and prints the token while hiding the secret.
 */
package biz.privofen.cimd;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class OauthToken {

    /**
     * Token-Adresse, {{tenant}} wird durch den Tenant ersetzt.
     */
    private static final String MICROSOFT_ADDRESS = "https://login.microsoftonline.com/{{tenant}}/oauth2/v2.0/token";

    private final String tenant;
    private final String appid;
    private final String secret;

    public static void main(String[] args) throws IOException {
        OauthToken oauthToken = createToken();
        System.out.println("[tenant] "+oauthToken.tenant);
        System.out.println("[appid] "+oauthToken.appid);
        System.out.println("[secret] ***");
        Data tokenData = oauthToken.getData();
        System.out.println(tokenData.getText());
    }

    /**
     * Erzeugt den OAUTH-Token aus Umgebungsvariablen.
     *
     * Eingaben sind
     *
     * a. env:CIMAIL_OAUTH_TENANT
     * b. env:CIMAIL_OAUTH_APPID
     * c. env:CIMAIL_OAUTH_SECRET
     * d. env:CIMAIL_OAUTH_ADDRESS (optional, sonst die Microsoft-Adresse)
     */
    public static OauthToken createToken() {
        String tenant = checkEnv("CIMAIL_OAUTH_TENANT");
        String appid = checkEnv("CIMAIL_OAUTH_APPID");
        String secret = checkEnv("CIMAIL_OAUTH_SECRET");
        return new OauthToken(tenant, appid, secret);
    }

    /**
     * A missing variable aborts creation with an IllegalStateException naming it; an empty value
     * is accepted.
     */
    private static String checkEnv(String name) {
        String x = System.getenv(name);
        if (null == x) {
            throw new IllegalStateException("ENV is missing: " + name);
        } else {
            return x;
        }
    }

    public OauthToken(
            String useTheTenant,
            String useTheAppid,
            String useTheSecret) {
        this.tenant = Objects.requireNonNull(useTheTenant);
        this.appid = Objects.requireNonNull(useTheAppid);
        this.secret = Objects.requireNonNull(useTheSecret);
    }

    /**
     * Führe Post durch, verarbeite in Gson
     */
    public Data getData() throws IOException {
        String thePostAnswer = doPost();
        return createData(thePostAnswer);
    }

    /**
     * Reine Post-Logik, liefert die Antwort als String.
     */
    private String doPost() throws IOException {

        // env:CIMAIL_OAUTH_ADDRESS setzt eine andere Token-Adresse
        String address = Objects.requireNonNullElse(System.getenv("CIMAIL_OAUTH_ADDRESS"), MICROSOFT_ADDRESS).replace("{{tenant}}", tenant);

        URL url = new URL(address);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        connection.setDoOutput(true);

        // appid and secret are URL-encoded as UTF-8; the scope is written already percent-encoded,
        // and %% yields a literal % in String.format.
        String content = String.format(
                "client_id=%s&scope=https%%3A%%2F%%2Foutlook.office365.com%%2F.default&client_secret=%s&grant_type=client_credentials",
                URLEncoder.encode(appid, StandardCharsets.UTF_8),
                URLEncoder.encode(secret, StandardCharsets.UTF_8));

        OutputStream output = connection.getOutputStream();
        // getBytes uses the platform charset, which leaves the body unchanged because after URL
        // encoding every character in it is ASCII.
        output.write(content.getBytes());
        output.close();

        // For an HTTP error status HttpURLConnection throws IOException here instead of handing
        // back the error body.
        InputStream responseStream = connection.getInputStream();

        StringBuilder textBuilder = new StringBuilder();
        try (Reader reader = new BufferedReader(new InputStreamReader
                (responseStream, StandardCharsets.UTF_8))) {
            int c = 0;
            while ((c = reader.read()) != -1) {
                textBuilder.append((char) c);
            }
        }

        return textBuilder.toString();
    }

    private Data createData(String postAnswer) {
        Gson gson = new Gson();
        // Throws if the reply is not a JSON object. A reply without access_token makes fromJson
        // return null, and the Data constructor then throws NullPointerException.
        JsonObject jobj = JsonParser.parseString(postAnswer).getAsJsonObject();
        String accessTokenText = gson.fromJson(jobj.get("access_token"), String.class);
        return new Data(accessTokenText);
    }

    /**
     * Inner class, so each instance is tied to the OauthToken that created it; only code inside
     * OauthToken can construct it.
     */
    public class Data {
        private final String accessToken;
        private Data(final String useTheAccessToken) {
            this.accessToken = Objects.requireNonNull(useTheAccessToken);
        }

        public String getText() {
            return accessToken;
        }
    }
}
