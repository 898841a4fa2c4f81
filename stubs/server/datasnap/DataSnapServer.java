// Stand-in for the company's DataSnap server (Delphi TSMethods over DataSnap REST), for tests and local runs.
// An HTTP server on 127.0.0.1 over an in-memory H2 database loaded from stubs/server/seed.sql.
//
// Protocol: GET /datasnap/rest/TSMethods/<method>/<url-encoded input 1>/<input 2>/.../
//   answer {"result":[<return value>]}; a failure answers HTTP 500 {"error":"<message>"}.
//   A table result (TDBXReader, DBX type 23) is {"table":{"columns":[names],"types":[DBX types],"rows":[[values]]}},
//   DBX types 6 Int32, 7 Double, 8 Bcd (DECIMAL), 26 string (text and dates). Header "Pragma: dssession=<n>".
// Methods ("sql" = the app's ComandoSQL fragment, appended to the server's own WHERE clause):
//   getVendedores(sql) CODIGO, NOME | getEmpresa(sql) EMP, CNPJ, VALIDAR_ESTOQUE, JUROS, DESCONTO_MAXIMO
//   getFormaPgto(sql) CODIGO, NOME, PRECO | getTabela(select) runs the app's whole SELECT
//   getClientes(sql, vendedor, desde dd.MM.yyyy|"") the seller's clients and those registered by the app, changed
//     since the date: CODIGO, APELIDO, NOME, CPF, RG, FONE, EMAIL, LOGRADOURO, NUMERO, BAIRRO, CIDADE, UF,
//     COMPLEMENTO, CEP, ULTIMA_COMPRA (d/M/yyyy), DATA_OBS (yyyy-MM-dd), TEXTO_OBS (last observation)
//   getProdutos(sql, produto (0 = all), vendedor, desde) / getProduto(codigo, ean): CODIGO, NOME, GRUPO, MARCA,
//     SECAO, REFERENCIA, UNIDADE, PESO, PRECO1, PRECO2, PRECO_CUSTO, DESCMAX, DESCMAXAUT, ESTOQ1
//   getDebitos(sql, cliente, desde (ignored: the app replaces the client's debts)) open installments:
//     CODIGO, PARCELA, VALOR, SALDO, VENCIMENTO (yyyy-MM-dd)
//   getPedidos(cliente) PAGAMENTO, CODIGO (server code), DATA, HORA, VENDEDOR, DESCONTO, ACRESCIMO, SUB_TOTAL, TOTAL,
//     OBSERVACAO | getItensPedido(codigo) PRODUTO, QUANTIDADE, TOTAL_ITEM (unit price after discount and
//     surcharge), DESCONTO_ITEM, ACRESCIMO_ITEM (%)
//   getQuantidadeItens(codigo) item count | getCodigoPedido(vendedor) last app order code of the seller
//   getDataUltimoPedido(cliente) d/M/yyyy or "" | reverseString(s) | getVersao() 1.0
//   getRegistro(chave, subchave) always "" (the licence is never granted here)
//   setPedido(pedido, vendedor, cliente, fpgto, itens, dd/MM/yyyy, HH:mm:ss, obs, status, peso) new server code,
//     0 for an unknown client or payment form | setPedidoItens(codigo, produto, grade, qtde, preco, desc%, acresc%)
//     "S", "N" for an unknown order | setNovoCliente(apelido, nome, cpf/cnpj, rg/ie, fone, endereco, num, bairro,
//     cidade, uf, referencia, email) new code, -1 for a known CPF/CNPJ | setNovaObs(cliente, dd/MM/yyyy|"", texto) "S"
//   setRecebimento(codigo, parcela, vias, dinheiro, cheque, desconto, vendedor, origem P/V, dd.MM.yyyy) "S"
// Start by hand: see README.md ("Stand-in server").
package datasnap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

public final class DataSnapServer {
    private static final String PATH = "/datasnap/rest/TSMethods/";
    private static final AtomicInteger DATABASES = new AtomicInteger();
    private static final String CLIENTES = "SELECT CLI_CODIGO AS CODIGO, CLI_APELIDO AS APELIDO, CLI_NOME AS NOME,"
            + " CLI_CPF AS CPF, CLI_RG AS RG, CLI_FONE AS FONE, CLI_EMAIL AS EMAIL, CLI_LOGRADOURO AS LOGRADOURO,"
            + " CLI_NUMERO AS NUMERO, CLI_BAIRRO AS BAIRRO, CLI_CIDADE AS CIDADE, CLI_UF AS UF,"
            + " CLI_COMPLEMENTO AS COMPLEMENTO, CLI_CEP AS CEP, COALESCE((SELECT FORMATDATETIME(MAX(PED_DATA), 'd/M/yyyy')"
            + " FROM PEDIDOS WHERE PED_CLIENTE = CLI_CODIGO), '') AS ULTIMA_COMPRA,"
            + " (SELECT CAST(OBS_DATA AS VARCHAR) FROM OBSERVACOES WHERE OBS_CLIENTE = CLI_CODIGO"
            + " ORDER BY OBS_CODIGO DESC LIMIT 1) AS DATA_OBS, (SELECT OBS_TEXTO FROM OBSERVACOES"
            + " WHERE OBS_CLIENTE = CLI_CODIGO ORDER BY OBS_CODIGO DESC LIMIT 1) AS TEXTO_OBS FROM CLIENTES";
    private static final String PRODUTOS = "SELECT PRO_CODIGO AS CODIGO, PRO_NOME AS NOME, PRO_GRUPO AS GRUPO,"
            + " PRO_MARCA AS MARCA, PRO_SECAO AS SECAO, PRO_REFERENCIA AS REFERENCIA, PRO_UNIDADE AS UNIDADE,"
            + " PRO_PESO AS PESO, PRO_PRECO1 AS PRECO1, PRO_PRECO2 AS PRECO2, PRO_PRECO_CUSTO AS PRECO_CUSTO,"
            + " PRO_DESCMAX AS DESCMAX, PRO_DESCMAXAUT AS DESCMAXAUT, PRO_ESTOQUE AS ESTOQ1 FROM PRODUTOS";

    private final Connection db;
    private final HttpServer http;
    private int sessions;

    public static void main(String[] args) throws Exception {
        DataSnapServer server = start(Integer.parseInt(args[0]));
        System.out.println("Servidor DataSnap substituto em http://127.0.0.1:" + server.port() + PATH);
    }

    /** Starts on the given port (0 = a free one). */
    public static DataSnapServer start(int port) throws IOException, SQLException {
        return new DataSnapServer(port);
    }

    private DataSnapServer(int port) throws IOException, SQLException {
        db = new org.h2.Driver().connect("jdbc:h2:mem:sysmobile" + DATABASES.incrementAndGet(), new Properties());
        try (Statement st = db.createStatement()) {
            st.execute("RUNSCRIPT FROM 'stubs/server/seed.sql' CHARSET 'UTF-8'");
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(PATH, this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() throws SQLException {
        http.stop(0);
        db.close();
    }

    /** First column of the first row of a query on the server's database (null if no row). */
    public synchronized Object value(String sql, Object... params) throws SQLException {
        try (PreparedStatement st = prepare(sql, params); ResultSet rs = st.executeQuery()) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    public synchronized void execute(String sql) throws SQLException {
        try (Statement st = db.createStatement()) {
            st.execute(sql);
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            String[] parts = exchange.getRequestURI().getRawPath().substring(PATH.length()).split("/", -1);
            int count = parts[parts.length - 1].isEmpty() ? parts.length - 2 : parts.length - 1;
            String[] args = new String[Math.max(count, 0)];
            for (int i = 0; i < args.length; i++) {
                args[i] = URLDecoder.decode(parts[i + 1], "UTF-8");
            }
            body = new JSONObject().put("result", new JSONArray().put(call(parts[0], args))).toString();
        } catch (Exception e) {
            status = 500;
            body = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        String session = exchange.getRequestHeaders().getFirst("Pragma");
        exchange.getResponseHeaders().set("Pragma", session != null ? session : "dssession=" + ++sessions);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object call(String method, String[] a) throws Exception {
        switch (method) {
            case "getVendedores":
                return table("SELECT CODIGO, NOME FROM VENDEDORES WHERE 1 = 1" + a[0] + " ORDER BY CODIGO");
            case "getEmpresa":
                return table("SELECT EMP, CNPJ, VALIDAR_ESTOQUE, JUROS, DESCONTO_MAXIMO FROM EMPRESA WHERE 1 = 1" + a[0]);
            case "getFormaPgto":
                return table("SELECT FPG_CODIGO AS CODIGO, FPG_NOME AS NOME, FPG_PRECO AS PRECO FROM FORMAS_PAGAMENTO"
                        + " WHERE 1 = 1" + a[0] + " ORDER BY FPG_CODIGO");
            case "getTabela":
                return table(a[0]);
            case "getClientes":
                return table(CLIENTES + " WHERE (CLI_VENDEDOR = ? OR CLI_VENDEDOR IS NULL) AND CLI_ALTERACAO >= ?" + a[0]
                        + " ORDER BY CLI_CODIGO", Integer.parseInt(a[1]), since(a[2]));
            case "getProdutos":
                return table(PRODUTOS + " WHERE (PRO_CODIGO = ? OR ? = 0) AND PRO_ALTERACAO >= ?" + a[0]
                        + " ORDER BY PRO_CODIGO", Integer.parseInt(a[1]), Integer.parseInt(a[1]), since(a[3]));
            case "getProduto":
                return table(PRODUTOS + " WHERE PRO_CODIGO = ? OR (PRO_EAN = ? AND PRO_EAN <> '')",
                        Integer.parseInt(a[0]), a[1]);
            case "getDebitos":
                return table("SELECT DEB_CODIGO AS CODIGO, DEB_PARCELA AS PARCELA, DEB_VALOR AS VALOR, DEB_SALDO AS SALDO,"
                        + " CAST(DEB_VENCIMENTO AS VARCHAR) AS VENCIMENTO FROM DEBITOS WHERE DEB_CLIENTE = ?"
                        + " AND DEB_SALDO > 0" + a[0] + " ORDER BY DEB_CODIGO, DEB_PARCELA", Integer.parseInt(a[1]));
            case "getPedidos":
                return table("SELECT PED_FPGTO AS PAGAMENTO, PED_CODIGO AS CODIGO, CAST(PED_DATA AS VARCHAR) AS DATA,"
                        + " PED_HORA AS HORA, PED_VENDEDOR AS VENDEDOR,"
                        + " COALESCE(SUM(PDI_QTDE * PDI_PRECO * PDI_DESC / 100), 0) AS DESCONTO,"
                        + " COALESCE(SUM(PDI_QTDE * PDI_PRECO * PDI_ACREC / 100), 0) AS ACRESCIMO,"
                        + " COALESCE(SUM(PDI_QTDE * PDI_PRECO), 0) AS SUB_TOTAL,"
                        + " COALESCE(SUM(PDI_QTDE * PDI_PRECO * (1 - PDI_DESC / 100 + PDI_ACREC / 100)), 0) AS TOTAL,"
                        + " PED_OBS AS OBSERVACAO FROM PEDIDOS LEFT JOIN PEDIDO_ITENS ON PDI_PEDIDO = PED_CODIGO"
                        + " WHERE PED_CLIENTE = ? GROUP BY PED_CODIGO, PED_FPGTO, PED_DATA, PED_HORA, PED_VENDEDOR, PED_OBS"
                        + " ORDER BY PED_CODIGO", Integer.parseInt(a[0]));
            case "getItensPedido":
                return table("SELECT PDI_PRODUTO AS PRODUTO, PDI_QTDE AS QUANTIDADE,"
                        + " PDI_PRECO * (1 - PDI_DESC / 100 + PDI_ACREC / 100) AS TOTAL_ITEM, PDI_DESC AS DESCONTO_ITEM,"
                        + " PDI_ACREC AS ACRESCIMO_ITEM FROM PEDIDO_ITENS WHERE PDI_PEDIDO = ? ORDER BY PDI_CODIGO",
                        Integer.parseInt(a[0]));
            case "getQuantidadeItens":
                return value("SELECT COUNT(*) FROM PEDIDO_ITENS WHERE PDI_PEDIDO = ?", Integer.parseInt(a[0]));
            case "getCodigoPedido":
                return value("SELECT COALESCE(MAX(PED_CODIGO_APP), 0) FROM PEDIDOS WHERE PED_VENDEDOR = ?",
                        Integer.parseInt(a[0]));
            case "getDataUltimoPedido":
                return value("SELECT COALESCE(FORMATDATETIME(MAX(PED_DATA), 'd/M/yyyy'), '') FROM PEDIDOS"
                        + " WHERE PED_CLIENTE = ?", Integer.parseInt(a[0]));
            case "reverseString":
                return new StringBuilder(a[0]).reverse().toString();
            case "getVersao":
                return 1.0;
            case "getRegistro":
                return "";
            case "setPedido":
                if (value("SELECT COUNT(*) FROM CLIENTES WHERE CLI_CODIGO = ?", Integer.parseInt(a[2])).equals(0L)
                        || value("SELECT COUNT(*) FROM FORMAS_PAGAMENTO WHERE FPG_CODIGO = ?", Integer.parseInt(a[3])).equals(0L)) {
                    return 0;
                }
                return insert("INSERT INTO PEDIDOS (PED_CODIGO_APP, PED_VENDEDOR, PED_CLIENTE, PED_FPGTO, PED_NUM_ITENS,"
                        + " PED_DATA, PED_HORA, PED_OBS, PED_STATUS, PED_PESO) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]),
                        Integer.parseInt(a[4]), date(a[5], "dd/MM/yyyy"), a[6], a[7], a[8], Double.parseDouble(a[9]));
            case "setPedidoItens":
                if (value("SELECT COUNT(*) FROM PEDIDOS WHERE PED_CODIGO = ?", Integer.parseInt(a[0])).equals(0L)) {
                    return "N";
                }
                insert("INSERT INTO PEDIDO_ITENS (PDI_PEDIDO, PDI_PRODUTO, PDI_GRADE, PDI_QTDE, PDI_PRECO, PDI_DESC,"
                        + " PDI_ACREC) VALUES (?, ?, ?, ?, ?, ?, ?)", Integer.parseInt(a[0]), Integer.parseInt(a[1]),
                        Integer.parseInt(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]),
                        Double.parseDouble(a[5]), Double.parseDouble(a[6]));
                return "S";
            case "setNovoCliente":
                if (!value("SELECT COUNT(*) FROM CLIENTES WHERE REGEXP_REPLACE(CLI_CPF, '[^0-9]', '') = ?",
                        a[2].replaceAll("[^0-9]", "")).equals(0L)) {
                    return -1;
                }
                return insert("INSERT INTO CLIENTES (CLI_APELIDO, CLI_NOME, CLI_CPF, CLI_RG, CLI_FONE, CLI_LOGRADOURO,"
                        + " CLI_NUMERO, CLI_BAIRRO, CLI_CIDADE, CLI_UF, CLI_COMPLEMENTO, CLI_EMAIL)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", (Object[]) a);
            case "setNovaObs":
                insert("INSERT INTO OBSERVACOES (OBS_CLIENTE, OBS_DATA, OBS_TEXTO) VALUES (?, ?, ?)",
                        Integer.parseInt(a[0]), date(a[1], "dd/MM/yyyy"), a[2]);
                return "S";
            case "setRecebimento":
                insert("INSERT INTO RECEBIMENTOS (REC_CODIGO, REC_PARCELA, REC_QTDE_IMP, REC_DINHEIRO, REC_CHEQUE,"
                        + " REC_DESCONTO, REC_VENDEDOR, REC_ORIGEM, REC_DATA) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]), Double.parseDouble(a[3]),
                        Double.parseDouble(a[4]), Double.parseDouble(a[5]), Integer.parseInt(a[6]), a[7], a[8]);
                return "S";
            default:
                throw new IllegalArgumentException("Método inexistente: TSMethods." + method);
        }
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement st = db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        for (int i = 0; i < params.length; i++) {
            st.setObject(i + 1, params[i]);
        }
        return st;
    }

    private int insert(String sql, Object... params) throws SQLException {
        try (PreparedStatement st = prepare(sql, params)) {
            st.executeUpdate();
            ResultSet keys = st.getGeneratedKeys();
            return keys.next() ? keys.getInt(1) : 0;
        }
    }

    private JSONObject table(String sql, Object... params) throws Exception {
        try (PreparedStatement st = prepare(sql, params); ResultSet rs = st.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            JSONArray columns = new JSONArray();
            JSONArray types = new JSONArray();
            JSONArray rows = new JSONArray();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                columns.put(md.getColumnLabel(i));
                types.put(dbxType(md.getColumnType(i)));
            }
            while (rs.next()) {
                JSONArray row = new JSONArray();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    int type = types.getInt(i - 1);
                    Object value = type == 6 ? (Object) rs.getLong(i) : type == 26 ? rs.getString(i) : (Object) rs.getDouble(i);
                    row.put(rs.wasNull() ? JSONObject.NULL : value);
                }
                rows.put(row);
            }
            return new JSONObject().put("table", new JSONObject().put("columns", columns).put("types", types).put("rows", rows));
        }
    }

    private static int dbxType(int sqlType) {
        switch (sqlType) {
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: case Types.BIGINT:
                return 6;
            case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
                return 7;
            case Types.DECIMAL: case Types.NUMERIC:
                return 8;
            default:
                return 26;
        }
    }

    private static java.sql.Date date(String text, String pattern) {
        return text.isEmpty() ? null : java.sql.Date.valueOf(LocalDate.parse(text, DateTimeFormatter.ofPattern(pattern)));
    }

    private static java.sql.Date since(String text) {
        return text.isEmpty() ? java.sql.Date.valueOf("1900-01-01") : date(text, "dd.MM.yyyy");
    }
}
