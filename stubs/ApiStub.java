/*
 * Stand-in for the app's two servers, api.escolasabatina.example (habilitar, classe) and
 * api.registro.example (aluno, presenca, apontamento), which can't be had here. It serves HTTPS on
 * 127.0.0.1:443 with the self-signed certificate stub.p12, reads churches, classes and students
 * from dados.txt, and keeps in memory, printing a line for each, what the app posts. What it can't
 * serve is an HTTP error whose body is {"message": "..."}.
 * Alone, from the project's root: java stubs/ApiStub.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiStub {

    static final char[] SENHA = "escola".toCharArray();
    static final List<String[]> igrejas = new ArrayList<>(), classes = new ArrayList<>(), alunos = new ArrayList<>();
    // Attendance by "aluno id|data", 1 or 0; counts by "classe id|data"
    static final Map<String, String> presencas = new LinkedHashMap<>();
    static final Map<String, Map<String, String>> apontamentos = new LinkedHashMap<>();
    static final String[] CONTAGENS = {"comunhao_estudaram", "relacionamento_acao_solidaria", "relacionamento_encontro",
            "missao_contatos", "pessoas_alcancadas_estudos", "pessoas_alcancadas_interessado", "oferta"};

    public static void main(String[] args) throws Exception {
        for (String linha : Files.readAllLines(Paths.get("stubs/dados.txt"))) {
            String[] c = linha.split("\\|");
            if (c[0].equals("igreja")) igrejas.add(c);
            else if (c[0].equals("classe")) classes.add(c);
            else if (c[0].equals("aluno")) alunos.add(c);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/stub.p12")) {
            ks.load(in, SENHA);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, SENHA);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v1/", ApiStub::handle);
        server.start();
        System.out.println("ApiStub: https://127.0.0.1:443/v1/");
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        if (ex.getRequestMethod().equals("POST")) query = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> p = parametros(query);
        String caminho = ex.getRequestURI().getPath().substring("/v1/".length());
        int codigo = 200;
        String corpo;
        try {
            switch (caminho) {
                case "habilitar": corpo = habilitar(p); break;
                case "classe": corpo = classe(p); break;
                case "aluno": corpo = aluno(p); break;
                case "presenca": corpo = presenca(p); break;
                case "apontamento": corpo = apontamento(p); break;
                default: throw new IllegalArgumentException("Recurso não encontrado.");
            }
        } catch (IllegalArgumentException e) {
            codigo = 400;
            corpo = "{\"message\":" + q(e.getMessage()) + "}";
        }
        byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(codigo, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String habilitar(Map<String, String> p) {
        for (String[] i : igrejas) {
            if (i[1].equals(p.get("token"))) {
                return ok("{\"id\":" + i[8] + ",\"nome_igreja\":" + q(i[9]) + ",\"cadastro_divisao_fk\":" + i[2]
                        + ",\"divisa_nome\":" + q(i[3]) + ",\"cadastro_uniao_fk\":" + i[4] + ",\"uniao_nome\":" + q(i[5])
                        + ",\"cadastro_associacao_fk\":" + i[6] + ",\"associacao_nome\":" + q(i[7]) + "}");
            }
        }
        throw new IllegalArgumentException("Token não encontrado.");
    }

    static String classe(Map<String, String> p) {
        for (String[] c : classes) {
            if (c[4].equals(p.get("divisao_fk")) && c[2].equals(p.get("codigo"))) {
                return ok("{\"id\":" + c[1] + ",\"codigo\":" + q(c[2]) + ",\"professor\":" + q(c[3]) + "}");
            }
        }
        throw new IllegalArgumentException("Classe não encontrada.");
    }

    static String aluno(Map<String, String> p) {
        buscaClasse(p.get("classe_fk"));
        StringBuilder dados = new StringBuilder();
        for (String[] a : alunos) {
            if (a[3].equals(p.get("classe_fk"))) {
                dados.append(dados.length() > 0 ? "," : "").append("{\"id\":").append(a[1]).append(",\"nome\":").append(q(a[2])).append("}");
            }
        }
        return ok(dados.toString());
    }

    // Entries P|aluno id|ano|trimestre|data|1 or 0, each ending in a comma; all are checked before any is stored
    static String presenca(Map<String, String> p) {
        String envio = p.getOrDefault("presenca", "");
        if (envio.isEmpty() || !envio.endsWith(",")) throw new IllegalArgumentException("Presença inválida.");
        Map<String, String> novas = new LinkedHashMap<>();
        for (String entrada : envio.split(",")) {
            String[] c = entrada.split("\\|", -1);
            if (c.length != 6 || !c[0].equals("P") || !c[2].matches("\\d{4}") || !c[3].matches("0[1-4]")
                    || !c[4].matches("\\d{4}-\\d{2}-\\d{2}") || !c[5].matches("[01]") || !existe(alunos, c[1])) {
                throw new IllegalArgumentException("Presença inválida: " + entrada);
            }
            novas.put(c[1] + "|" + c[4], c[5]);
        }
        for (Map.Entry<String, String> e : novas.entrySet()) {
            presencas.put(e.getKey(), e.getValue());
            System.out.println("presenca " + e.getKey() + "|" + e.getValue());
        }
        return "{\"status\":1}";
    }

    static String apontamento(Map<String, String> p) {
        buscaClasse(p.get("classe_fk"));
        if (!p.getOrDefault("data", "").matches("\\d{4}-\\d{2}-\\d{2}")) throw new IllegalArgumentException("Data inválida.");
        for (String campo : CONTAGENS) {
            if (!p.getOrDefault(campo, "").matches("\\d*")) throw new IllegalArgumentException("Informe só números inteiros.");
        }
        String chave = p.get("classe_fk") + "|" + p.get("data");
        apontamentos.put(chave, p);
        System.out.println("apontamento " + chave + " " + p);
        return "{\"status\":1}";
    }

    static void buscaClasse(String id) {
        if (!existe(classes, id)) throw new IllegalArgumentException("Classe não encontrada.");
    }

    // A record with that id (its field 1) in the list
    static boolean existe(List<String[]> registros, String id) {
        for (String[] r : registros) {
            if (r[1].equals(id)) return true;
        }
        return false;
    }

    static String ok(String dados) {
        return "{\"status\":1,\"dados\":[" + dados + "]}";
    }

    static Map<String, String> parametros(String texto) {
        Map<String, String> p = new HashMap<>();
        if (texto == null) return p;
        for (String par : texto.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                p.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
                        URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }
}
