/*
 * Stand-in for the VMS web server and the temperature stand, which can't be had here. A small
 * HTTP server on 127.0.0.1 that serves only what the app calls: the sync handler (XML), the
 * rest/api/ JSON endpoints, the company logo under Img/ and the stand's api/VMSStandTemperature.
 * Answers are computed from stubs/vms-data.json and from the visits it has recorded. The licence
 * part of the sync (ApiKey, SelfRegistrationVMS) is never granted.
 */
package vms;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VmsServer {

    private static final Path DIR = Paths.get("stubs");

    private final HttpServer server;
    private final JsonObject data;
    private final List<Map<String, String>> visits = new ArrayList<>();
    private int nextEntryId = 1;

    public VmsServer() throws IOException {
        data = JsonParser.parseString(Files.readString(DIR.resolve("vms-data.json"))).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Points the app's server, API and stand addresses at this server. */
    public VmsServer useForApp() {
        System.setProperty("vms.server", url());
        System.setProperty("vms.api", url() + "rest/api/");
        System.setProperty("vms.stand", url());
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The visits recorded so far, each as its field names and values. */
    public synchronized List<Map<String, String>> visits() {
        return new ArrayList<>(visits);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = "application/json";
        byte[] answer;
        if (path.equals("Services/SelfRegistrationVmsSyncHandler.ashx")) {
            type = "text/xml";
            answer = sync(form(body)).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("Img/") && Files.isRegularFile(DIR.resolve(path))) {
            type = "image/png";
            answer = Files.readAllBytes(DIR.resolve(path));
        } else if (path.equals("api/VMSStandTemperature")) {
            answer = stand(JsonParser.parseString(body).getAsJsonObject()).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("rest/api/")) {
            answer = api(path.substring(9), JsonParser.parseString(body).getAsJsonObject()).getBytes(StandardCharsets.UTF_8);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) fields.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return fields;
    }

    private JsonObject location(String code) {
        for (JsonElement location : data.getAsJsonArray("locations"))
            if (location.getAsJsonObject().get("code").getAsString().equals(code)) return location.getAsJsonObject();
        return null;
    }

    private JsonObject company(JsonObject request) {
        for (JsonElement location : data.getAsJsonArray("locations"))
            if (location.getAsJsonObject().get("companyUID").getAsString().equals(text(request, "CompanyUID")))
                return location.getAsJsonObject();
        return null;
    }

    //---------------------------------------------------------------- sync
    private String sync(Map<String, String> fields) {
        JsonObject location = location(fields.getOrDefault("code", ""));
        if (location == null) return "<Sync><StatusId>2</StatusId></Sync>";

        StringBuilder xml = new StringBuilder("<Sync><StatusId>0</StatusId><Basic>");
        element(xml, "ConfigCode", location.get("code").getAsString());
        element(xml, "CompanyUID", location.get("companyUID").getAsString());
        element(xml, "TermsConditions", location.get("terms").getAsString());
        element(xml, "Logo", location.get("logo").getAsString());
        element(xml, "SetID", location.get("setId").getAsString());
        element(xml, "SelfRegistrationVMS", "0");
        xml.append("</Basic>");
        section(xml, location, "destinations", "DCs", "DC", "id:ID", "name:Name", "status:Status");
        section(xml, location, "types", "Ts", "T", "id:ID", "name:Name", "status:Status");
        section(xml, location, "hostDepts", "HDs", "HD", "id:ID", "name:Name", "status:Status");
        section(xml, location, "hosts", "Hts", "Ht", "id:ID", "name:Name", "status:Status");
        section(xml, location, "purposes", "Ps", "P", "id:ID", "name:Name", "status:Status");
        section(xml, location, "passes", "Pas", "Pa", "id:ID", "code:Code", "status:Status");
        section(xml, location, "questionSets", "Qsets", "Qset", "id:ID", "name:Name", "status:Status");
        section(xml, location, "questions", "Quess", "Ques", "id:ID", "question:Question", "seq:Seq",
                "setId:SetID", "typeId:TypeID", "selection:Selection", "status:Status");
        return xml.append("</Sync>").toString();
    }

    private static void section(StringBuilder xml, JsonObject location, String key, String outer, String inner, String... fields) {
        xml.append('<').append(outer).append('>');
        for (JsonElement record : location.getAsJsonArray(key)) {
            xml.append('<').append(inner).append('>');
            for (String field : fields) {
                String[] names = field.split(":");
                element(xml, names[1], record.getAsJsonObject().get(names[0]).getAsString());
            }
            xml.append("</").append(inner).append('>');
        }
        xml.append("</").append(outer).append('>');
    }

    private static void element(StringBuilder xml, String name, String value) {
        String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        xml.append('<').append(name).append('>').append(escaped).append("</").append(name).append('>');
    }

    //---------------------------------------------------------------- stand
    private String stand(JsonObject request) {
        JsonObject location = location(text(request, "configCode"));
        JsonObject reply = new JsonObject();
        if (location != null && location.has("standTemperature"))
            reply.addProperty("temperature", location.get("standTemperature").getAsString());
        return reply.toString();
    }

    //---------------------------------------------------------------- api
    private String api(String name, JsonObject request) {
        switch (name) {
            case "srLoadAppointment": return loadAppointment(request);
            case "SrVmsCheckIn": return checkIn(request);
            case "SrSearchHistoryByNric": return searchHistory(request);
            case "SrVmsCheckOut": return checkOut(request);
            case "srLoadVisitorRecords": return loadVisitorRecords(request);
            case "SrVmsMultiCheckOut": return multiCheckOut(request);
            default: return status("E");
        }
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String status(String status) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        return reply.toString();
    }

    // The NRIC is compared on its last 4 characters, unless the kiosk does not ask for it.
    private static boolean sameVisitor(JsonObject request, String nric, String mobile) {
        boolean nricMatches = text(request, "NRICRequired").equals("No") || nric.endsWith(text(request, "NRIC"));
        return mobile.equals(text(request, "Mobile")) && nricMatches;
    }

    private String loadAppointment(JsonObject request) {
        JsonObject location = company(request);
        if (location != null) {
            for (JsonElement element : location.getAsJsonArray("appointments")) {
                JsonObject appointment = element.getAsJsonObject();
                if (sameVisitor(request, text(appointment, "nric"), text(appointment, "mobile"))) {
                    JsonObject reply = new JsonObject();
                    reply.addProperty("status", "S");
                    for (Map.Entry<String, JsonElement> field : appointment.entrySet()) reply.add(field.getKey(), field.getValue());
                    return reply.toString();
                }
            }
        }
        return status("NA");
    }

    private boolean open(Map<String, String> visit) {
        return visit.get("checkOutDate").isEmpty();
    }

    private String checkIn(JsonObject request) {
        String passCode = text(request, "PassCode");
        for (Map<String, String> visit : visits) {
            if (!passCode.isEmpty() && open(visit) && visit.get("accessCard").equalsIgnoreCase(passCode)) {
                JsonObject reply = new JsonObject();
                reply.addProperty("status", "E");
                reply.addProperty("message", "This access card has been used by another visitor");
                return reply.toString();
            }
        }
        Map<String, String> visit = new LinkedHashMap<>();
        visit.put("entryId", String.valueOf(nextEntryId++));
        visit.put("companyUID", text(request, "CompanyUID"));
        visit.put("name", text(request, "Name"));
        visit.put("nric", text(request, "NRIC"));
        visit.put("mobile", text(request, "Mobile"));
        visit.put("fromCompany", text(request, "Company"));
        visit.put("typeId", text(request, "TypeID"));
        visit.put("type", text(request, "TypeName"));
        visit.put("destId", text(request, "DestID"));
        visit.put("dest", text(request, "DestName"));
        visit.put("hostDeptId", text(request, "HostDeptID"));
        visit.put("hostDept", text(request, "HostDeptName"));
        visit.put("purposeId", text(request, "PurposeID"));
        visit.put("purpose", text(request, "PurposeName"));
        visit.put("passId", text(request, "PassID"));
        visit.put("accessCard", passCode);
        visit.put("vehicleNo", text(request, "VehicleNo"));
        visit.put("temperature", text(request, "Temperature"));
        visit.put("remarks", text(request, "Remarks"));
        visit.put("block", text(request, "Block"));
        visit.put("floor", text(request, "Floor"));
        visit.put("unit", text(request, "Unit"));
        visit.put("appointmentId", text(request, "AppointmentID"));
        visit.put("answers", text(request, "Answers"));
        visit.put("checkInDate", text(request, "PhoneSubmitDate"));
        visit.put("checkOutDate", "");
        visits.add(visit);
        return status("S");
    }

    private String searchHistory(JsonObject request) {
        for (int i = visits.size() - 1; i >= 0; i--) {
            Map<String, String> visit = visits.get(i);
            if (visit.get("companyUID").equals(text(request, "CompanyUID"))
                    && sameVisitor(request, visit.get("nric"), visit.get("mobile"))) {
                JsonObject reply = new JsonObject();
                reply.addProperty("status", "S");
                for (String key : Arrays.asList("fromCompany", "name", "mobile", "vehicleNo", "remarks", "block", "floor", "unit"))
                    reply.addProperty(key, visit.get(key));
                for (String key : Arrays.asList("typeId", "destId", "hostDeptId", "purposeId"))
                    reply.addProperty(key, visit.get(key).isEmpty() ? 0 : Integer.parseInt(visit.get(key)));
                return reply.toString();
            }
        }
        return status("NA");
    }

    private String checkOut(JsonObject request) {
        String passCode = text(request, "PassCode");
        Map<String, String> found = null;
        for (Map<String, String> visit : visits) {
            if (!open(visit) || !visit.get("companyUID").equals(text(request, "CompanyUID"))) continue;
            if (!passCode.isEmpty() && visit.get("accessCard").equalsIgnoreCase(passCode)) {
                found = visit;
                break;
            }
            if (found == null && !text(request, "Mobile").isEmpty() && sameVisitor(request, visit.get("nric"), visit.get("mobile")))
                found = visit;
        }
        if (found == null) return status("NA");
        found.put("checkOutDate", text(request, "PhoneSubmitDate"));
        return status("S");
    }

    // dd/MM/yyyy to yyyyMMdd, so dates compare as text.
    private static String day(String date) {
        String[] parts = date.split("/");
        return parts[2] + parts[1] + parts[0];
    }

    private String loadVisitorRecords(JsonObject request) {
        String from = day(text(request, "DateStart")), to = day(text(request, "DateEnd"));
        JsonArray list = new JsonArray();
        int active = 0, complete = 0;
        for (Map<String, String> visit : visits) {
            String checkInDay = visit.get("checkInDate").substring(0, 8);
            if (!visit.get("companyUID").equals(text(request, "CompanyUID"))
                    || checkInDay.compareTo(from) < 0 || checkInDay.compareTo(to) > 0) continue;
            if (!text(request, "PassCode").isEmpty() && !visit.get("accessCard").equalsIgnoreCase(text(request, "PassCode"))) continue;
            if (!text(request, "NRIC").isEmpty() && !visit.get("nric").endsWith(text(request, "NRIC"))) continue;
            if (!text(request, "Mobile").isEmpty() && !visit.get("mobile").equals(text(request, "Mobile"))) continue;
            if (request.get("OnlyIncompleteRecords").getAsBoolean() && !open(visit)) continue;
            if (open(visit)) active++; else complete++;
            JsonObject record = new Gson().toJsonTree(visit).getAsJsonObject();
            record.addProperty("entryId", Long.parseLong(visit.get("entryId")));
            list.add(record);
        }
        if (list.size() == 0) return status("NA");
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "S");
        reply.addProperty("activeRecords", String.valueOf(active));
        reply.addProperty("totalRecords", String.valueOf(list.size()));
        reply.addProperty("completeRecords", String.valueOf(complete));
        reply.add("visitors", list);
        return reply.toString();
    }

    private String multiCheckOut(JsonObject request) {
        List<String> ids = Arrays.asList(text(request, "EntryId").split(",\\s*"));
        for (Map<String, String> visit : visits)
            if (open(visit) && ids.contains(visit.get("entryId"))) visit.put("checkOutDate", text(request, "PhoneSubmitDate"));
        return status("S");
    }
}
