/*
 * Holds identities, endpoints and subscriptions only in memory, so a stop or a new process forgets
 * all of them, while SNS and Cognito keep theirs until they are deleted.
 */
package com.briterio.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Amazon SNS mobile push and its Cognito identity sign-in (the host that the app's
 * R.string.sns_endpoint names), a server that commands other machines and can't be had here. It answers
 * the calls the app's SNS client makes, on one loopback port: Cognito's GetId and GetCredentialsForIdentity
 * (JSON, named by the X-Amz-Target header), which hand out an identity and short-lived keys, and SNS's
 * CreatePlatformEndpoint, Get/SetEndpointAttributes, DeleteEndpoint, Subscribe and Unsubscribe (AWS query
 * protocol, XML answers). Endpoints, their attributes and topic subscriptions are kept in memory: one
 * endpoint per application and token, one subscription per topic and endpoint, NotFound for an endpoint
 * or subscription that is gone. Signatures are not checked and nothing is ever pushed.
 */
public final class SnsServer {
    /** The port that the app's sns_endpoint setting names (loopback). */
    public static final int PORT = 18090;
    private static final String XMLNS = "http://sns.amazonaws.com/doc/2010-03-31/";

    private static SnsServer running;

    private final HttpServer http;
    private final Set<String> identities = new HashSet<>();
    /** endpoint ARN → its attributes (Token, Enabled, CustomUserData) */
    private final Map<String, Map<String, String>> endpoints = new LinkedHashMap<>();
    /** subscription ARN → {topic ARN, endpoint ARN} */
    private final Map<String, String[]> subscriptions = new LinkedHashMap<>();

    private SnsServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts the server on {@link #PORT}, unless one already runs in this process. */
    public static synchronized SnsServer start() throws IOException {
        if (running == null) {
            try {
                running = new SnsServer(PORT);
            } catch (BindException e) {
                return null; // one started by another class loader of this process (or another run) answers
            }
        }
        return running;
    }

    public void stop() {
        http.stop(0);
        synchronized (SnsServer.class) {
            running = null;
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("SNS and Cognito stand-in on http://127.0.0.1:" + PORT + "/");
    }

    /** The attributes of an endpoint, or null when there is none. */
    public synchronized Map<String, String> endpoint(String endpointArn) {
        Map<String, String> attributes = endpoints.get(endpointArn);
        return attributes == null ? null : new LinkedHashMap<>(attributes);
    }

    /** The topics that an endpoint is subscribed to. */
    public synchronized List<String> topicsOf(String endpointArn) {
        List<String> topics = new ArrayList<>();
        for (String[] subscription : subscriptions.values()) {
            if (subscription[1].equals(endpointArn)) topics.add(subscription[0]);
        }
        return topics;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        Answer answer;
        synchronized (this) {
            answer = target != null ? cognito(target.substring(target.indexOf('.') + 1), JsonParser.parseString(body).getAsJsonObject())
                    : sns(FestivalApiServer.parseQuery(body));
        }
        byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", target != null ? "application/x-amz-json-1.1" : "text/xml");
        exchange.sendResponseHeaders(answer.status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Answer cognito(String operation, JsonObject request) {
        JsonObject result = new JsonObject();
        switch (operation) {
            case "GetId": {
                // Any IdentityPoolId is taken and Logins are never read; Cognito answers
                // ResourceNotFoundException for a pool that does not exist.
                String pool = request.get("IdentityPoolId").getAsString();
                String identity = pool.substring(0, pool.indexOf(':') + 1) + UUID.randomUUID();
                identities.add(identity);
                result.addProperty("IdentityId", identity);
                return new Answer(200, result.toString());
            }
            case "GetCredentialsForIdentity": {
                String identity = request.get("IdentityId").getAsString();
                if (!identities.contains(identity)) {
                    return jsonError("ResourceNotFoundException", "Identity '" + identity + "' not found.");
                }
                JsonObject credentials = new JsonObject();
                credentials.addProperty("AccessKeyId", "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase());
                credentials.addProperty("SecretKey", UUID.randomUUID().toString());
                credentials.addProperty("SessionToken", UUID.randomUUID().toString());
                credentials.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
                result.addProperty("IdentityId", identity);
                result.add("Credentials", credentials);
                return new Answer(200, result.toString());
            }
            default:
                return jsonError("UnknownOperationException", operation);
        }
    }

    private Answer sns(Map<String, List<String>> query) {
        String action = param(query, "Action");
        switch (String.valueOf(action)) {
            case "CreatePlatformEndpoint": {
                String application = param(query, "PlatformApplicationArn");
                String token = param(query, "Token");
                // Any PlatformApplicationArn is taken, as no applications are kept; SNS answers
                // NotFound for an application that does not exist.
                if (application == null || token == null || token.isEmpty()) {
                    return error(400, "InvalidParameter", "Invalid parameter: " + (application == null ? "PlatformApplicationArn" : "Token"));
                }
                Map<String, String> attributes = attributes(query);
                attributes.put("Token", token);
                attributes.putIfAbsent("Enabled", "true");
                String userData = param(query, "CustomUserData");
                if (userData != null) attributes.put("CustomUserData", userData);
                String prefix = application.replaceFirst(":app/", ":endpoint/") + "/";
                for (Map.Entry<String, Map<String, String>> endpoint : endpoints.entrySet()) {
                    if (endpoint.getKey().startsWith(prefix) && token.equals(endpoint.getValue().get("Token"))) {
                        if (!endpoint.getValue().equals(attributes)) {
                            return error(400, "InvalidParameter", "Invalid parameter: Token Reason: Endpoint " + endpoint.getKey()
                                    + " already exists with the same Token, but different attributes.");
                        }
                        return ok(action, "<EndpointArn>" + escape(endpoint.getKey()) + "</EndpointArn>");
                    }
                }
                String arn = prefix + UUID.randomUUID();
                endpoints.put(arn, attributes);
                return ok(action, "<EndpointArn>" + escape(arn) + "</EndpointArn>");
            }
            case "GetEndpointAttributes": {
                Map<String, String> attributes = endpoints.get(param(query, "EndpointArn"));
                if (attributes == null) return error(404, "NotFound", "Endpoint does not exist");
                StringBuilder xml = new StringBuilder("<Attributes>");
                for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                    xml.append("<entry><key>").append(escape(attribute.getKey())).append("</key><value>")
                            .append(escape(attribute.getValue())).append("</value></entry>");
                }
                return ok(action, xml.append("</Attributes>").toString());
            }
            case "SetEndpointAttributes": {
                Map<String, String> attributes = endpoints.get(param(query, "EndpointArn"));
                if (attributes == null) return error(404, "NotFound", "Endpoint does not exist");
                attributes.putAll(attributes(query));
                return ok(action, null);
            }
            case "DeleteEndpoint": {
                String arn = param(query, "EndpointArn");
                endpoints.remove(arn);
                // The endpoint's subscriptions go with it, unlike SNS, where they stay until they
                // are unsubscribed.
                subscriptions.values().removeIf(subscription -> subscription[1].equals(arn));
                return ok(action, null);
            }
            case "Subscribe": {
                String topic = param(query, "TopicArn");
                String endpoint = param(query, "Endpoint");
                // Any TopicArn is taken, as no topics are kept; SNS answers NotFound for a topic
                // that does not exist.
                if (topic == null || !"application".equals(param(query, "Protocol")) || !endpoints.containsKey(endpoint)) {
                    return error(400, "InvalidParameter", "Invalid parameter: " + (topic == null ? "TopicArn" : "Endpoint"));
                }
                for (Map.Entry<String, String[]> subscription : subscriptions.entrySet()) {
                    if (subscription.getValue()[0].equals(topic) && subscription.getValue()[1].equals(endpoint)) {
                        return ok(action, "<SubscriptionArn>" + escape(subscription.getKey()) + "</SubscriptionArn>");
                    }
                }
                String arn = topic + ":" + UUID.randomUUID();
                subscriptions.put(arn, new String[]{topic, endpoint});
                return ok(action, "<SubscriptionArn>" + escape(arn) + "</SubscriptionArn>");
            }
            case "Unsubscribe":
                if (subscriptions.remove(param(query, "SubscriptionArn")) == null) {
                    return error(404, "NotFound", "Subscription does not exist");
                }
                return ok(action, null);
            default:
                return error(400, "InvalidAction", "Could not find operation " + action);
        }
    }

    /** The Attributes.entry.N.key / .value pairs of a query. */
    private static Map<String, String> attributes(Map<String, List<String>> query) {
        Map<String, String> attributes = new LinkedHashMap<>();
        for (int i = 1; param(query, "Attributes.entry." + i + ".key") != null; i++) {
            attributes.put(param(query, "Attributes.entry." + i + ".key"), param(query, "Attributes.entry." + i + ".value"));
        }
        return attributes;
    }

    private static String param(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static Answer ok(String action, String result) {
        return new Answer(200, "<" + action + "Response xmlns=\"" + XMLNS + "\">"
                + (result == null ? "" : "<" + action + "Result>" + result + "</" + action + "Result>")
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></" + action + "Response>");
    }

    private static Answer error(int status, String code, String message) {
        return new Answer(status, "<ErrorResponse xmlns=\"" + XMLNS + "\"><Error><Type>Sender</Type><Code>" + code
                + "</Code><Message>" + escape(message) + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
    }

    private static Answer jsonError(String type, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("__type", type);
        error.addProperty("message", message);
        return new Answer(400, error.toString());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static final class Answer {
        final int status;
        final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }
}
