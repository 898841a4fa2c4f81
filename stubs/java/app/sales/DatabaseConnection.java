// Stands in for the DataSnap REST client (DSRESTConnection): real HTTP GET to the company's server.
package app.sales;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class DatabaseConnection {
    public String host;
    public int port;
    // Sessão aberta no servidor (Pragma dssession); null fecha a sessão.
    public String session;

    public CallRequest createCommand() {
        return new CallRequest(this);
    }

    public void execute(CallRequest request) throws ColaboradorException {
        try {
            StringBuilder url = new StringBuilder("http://" + host + ":" + port + "/datasnap/rest/");
            url.append(request.procName.replace('.', '/')).append('/');
            for (Parameter param : request.params) {
                if (param.direction == 1) {
                    url.append(URLEncoder.encode(param.value.toText(), "UTF-8").replace("+", "%20")).append('/');
                }
            }
            HttpURLConnection http = (HttpURLConnection) new URL(url.toString()).openConnection();
            http.setConnectTimeout(5000);
            http.setRequestMethod(request.verb.name());
            if (session != null) {
                http.setRequestProperty("Pragma", "dssession=" + session);
            }
            try {
                int status = http.getResponseCode();
                String pragma = http.getHeaderField("Pragma");
                if (pragma != null && pragma.startsWith("dssession=")) {
                    session = pragma.substring(10);
                }
                InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
                String body = in == null ? "" : read(in);
                JSONObject json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                if (json.has("error")) {
                    throw new ColaboradorException(json.getString("error"));
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new ColaboradorException("Erro HTTP " + status + " em " + request.procName);
                }
                JSONArray result = json.getJSONArray("result");
                int index = 0;
                for (Parameter param : request.params) {
                    if (param.direction == 4) {
                        param.value.setResult(result.get(index++));
                    }
                }
            } finally {
                http.disconnect();
            }
        } catch (IOException | JSONException e) {
            throw new ColaboradorException(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
