/*
 * Reads the tickets file at the request path less /validate and takes the first ticket with the
 * code, and with the code_type when one is given. It answers 422 with the asked fields when none
 * were sent, or 422 on a mismatch, comparing each value case-insensitively after a trim. Otherwise
 * it answers 404.
 */
package com.briterio.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the ticket function API's validation (part of the festival API stand-in): checks a code against the
 * tickets in the data file {@code function/events/<f>/editions/<e>/tickets.json}. A ticket may list
 * {@code validation} fields ({@code key}, {@code text}, {@code value}); their values must be sent, in order, as
 * {@code validation_fields[]}. Answers the ticket (less its validation values), or an error body
 * ({@code error_type}, {@code error_message}, {@code input}).
 */
final class TicketValidation implements FestivalApiServer.Handler {
    static final String PATH = "function/events/[^/]+/editions/[^/]+/tickets/validate";

    @Override
    public String handle(FestivalApiServer server, String method, String path, Map<String, List<String>> query, String body)
            throws IOException {
        JsonElement tickets = server.read(path.substring(0, path.length() - "/validate".length()));
        String code = first(query, "code");
        String codeType = first(query, "code_type");
        List<String> given = query.getOrDefault("validation_fields[]", new ArrayList<>());
        if (tickets != null && code != null) {
            for (JsonElement element : tickets.getAsJsonArray()) {
                JsonObject ticket = element.getAsJsonObject().deepCopy();
                if (!code.equals(ticket.get("code").getAsString())) continue;
                if (codeType != null && !codeType.equals(ticket.get("code_type").getAsString())) continue;
                JsonArray fields = ticket.has("validation") ? ticket.remove("validation").getAsJsonArray() : new JsonArray();
                if (given.isEmpty() && fields.size() > 0) {
                    JsonArray input = new JsonArray();
                    for (JsonElement field : fields) {
                        JsonObject asked = field.getAsJsonObject().deepCopy();
                        asked.remove("value");
                        input.add(asked);
                    }
                    throw error(422, "validation_required", "Please fill in the details of this ticket's order.", input);
                }
                for (int i = 0; i < fields.size(); i++) {
                    String value = fields.get(i).getAsJsonObject().get("value").getAsString();
                    if (i >= given.size() || !value.equalsIgnoreCase(given.get(i).trim())) {
                        throw error(422, "validation_failed", "The details do not match this ticket.", new JsonArray());
                    }
                }
                JsonArray sent = new JsonArray();
                given.forEach(sent::add);
                ticket.add("validation_fields", sent);
                return ticket.toString();
            }
        }
        throw error(404, "unknown_code", "This ticket code is not known.", new JsonArray());
    }

    private static FestivalApiServer.HttpError error(int status, String type, String message, JsonArray input) {
        JsonObject json = new JsonObject();
        json.addProperty("error_type", type);
        json.addProperty("error_message", message);
        json.add("input", input);
        return new FestivalApiServer.HttpError(status, json.toString());
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
