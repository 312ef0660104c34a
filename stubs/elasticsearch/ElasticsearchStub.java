/*
 * Stand-in for an Elasticsearch server, for trying and testing the process metrics indexing
 * without one. It answers only what ElasticsearchService's RestHighLevelClient calls: the info
 * request that the client checks first (GET /) and the index request (POST /<index>/_doc). Each
 * document it is sent is kept in memory under its index with a new id, answered with that index
 * and id, and printed as one line: <index> <id> <document>.
 *
 * Run: java stubs/elasticsearch/ElasticsearchStub.java [port]   (default 9200, on 127.0.0.1)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ElasticsearchStub {

    private static final Map<String, List<String>> INDICES = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9200;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ElasticsearchStub::handle);
        server.start();
        System.out.println("Elasticsearch stand-in listening on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().split("/");
        if ("GET".equals(method) && path.length == 0) {
            reply(exchange, 200, "{\"name\":\"stand-in\",\"cluster_name\":\"stand-in\",\"cluster_uuid\":\"stand-in\","
                    + "\"version\":{\"number\":\"7.17.0\",\"build_flavor\":\"default\",\"build_type\":\"tar\","
                    + "\"build_hash\":\"stand-in\",\"build_date\":\"2022-01-01T00:00:00Z\",\"build_snapshot\":false,"
                    + "\"lucene_version\":\"8.11.1\",\"minimum_wire_compatibility_version\":\"6.8.0\","
                    + "\"minimum_index_compatibility_version\":\"6.0.0-beta1\"},\"tagline\":\"You Know, for Search\"}");
        } else if (("POST".equals(method) || "PUT".equals(method)) && path.length >= 3 && "_doc".equals(path[2])) {
            String index = path[1];
            String id = path.length > 3 ? path[3] : UUID.randomUUID().toString().replace("-", "");
            String document = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            List<String> documents = INDICES.computeIfAbsent(index, name -> new ArrayList<>());
            int seqNo;
            synchronized (documents) {
                documents.add(document);
                seqNo = documents.size() - 1;
            }
            System.out.println(index + " " + id + " " + document);
            reply(exchange, 201, "{\"_index\":\"" + index + "\",\"_type\":\"_doc\",\"_id\":\"" + id + "\",\"_version\":1,"
                    + "\"result\":\"created\",\"_shards\":{\"total\":1,\"successful\":1,\"failed\":0},"
                    + "\"_seq_no\":" + seqNo + ",\"_primary_term\":1}");
        } else {
            reply(exchange, 404, "{\"error\":\"not supported by the stand-in: " + method + " " + exchange.getRequestURI() + "\",\"status\":404}");
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.getResponseHeaders().set("X-Elastic-Product", "Elasticsearch");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
