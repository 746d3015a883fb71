/*
 * A stand-in for the Tally server, which is a desktop program that cannot run here. It answers the
 * XML envelopes that TallyGateway posts, over HTTP on localhost only, from companies and masters
 * loaded from stubs/tally-data.txt and the vouchers imported since it started. It is not Tally.
 *
 * Start: java stubs/TallyServer.java PORT
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class TallyServer {
    /**
     * Only these eight voucher types are accepted. The real server also accepts voucher types that
     * a company defines for itself.
     */
    static final List<String> VOUCHER_TYPES = List.of("Payment", "Receipt", "Sales", "Purchase", "Sales Order",
            "Delivery Note", "Contra", "Journal");

    static final class Company {
        final String name, guid;
        final Map<String, Set<String>> masters = new LinkedHashMap<>();
        final List<Voucher> vouchers = new ArrayList<>();

        Company(String name, String guid) {
            this.name = name;
            this.guid = guid;
            for (String type : List.of("Ledger", "StockItem", "Godown", "Unit")) masters.put(type, new LinkedHashSet<>());
        }
    }

    static final class Voucher {
        String date, type, number, party, optional;
        BigDecimal amount = BigDecimal.ZERO;
        final Map<String, BigDecimal> ledgers = new LinkedHashMap<>();
    }

    static final Map<String, Company> companies = new LinkedHashMap<>();
    static int lastVoucherId = 0;

    public static void main(String[] args) throws Exception {
        Company current = null;
        Map<String, String> kinds = Map.of("ledger", "Ledger", "item", "StockItem", "godown", "Godown", "unit", "Unit");
        for (String line : Files.readAllLines(Path.of("stubs", "tally-data.txt"))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] parts = line.split("\\|");
            if (parts[0].equals("company")) companies.put(parts[1], current = new Company(parts[1], parts[2]));
            else current.masters.get(kinds.get(parts[0])).add(parts[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(args[0])), 0);
        server.createContext("/", TallyServer::handle);
        server.start();
        System.out.println("Tally stand-in listening on localhost:" + args[0]);
    }

    static void handle(HttpExchange exchange) {
        String reply;
        try {
            reply = answer(exchange.getRequestBody().readAllBytes());
        } catch (Exception exception) {
            reply = "<ENVELOPE><LINEERROR>" + xml(String.valueOf(exception.getMessage())) + "</LINEERROR></ENVELOPE>";
        }
        try (OutputStream output = exchange.getResponseBody()) {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            output.write(body);
        } catch (Exception ignored) {
        }
    }

    static String answer(byte[] request) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
        String kind = text(root, "TALLYREQUEST");
        String companyName = text(root, "SVCURRENTCOMPANY");
        Company company = companies.get(companyName);
        if (kind.equals("Export") && text(root, "TYPE").equals("Collection")) {
            Element collection = (Element) root.getElementsByTagName("COLLECTION").item(0);
            String type = text(collection, "TYPE");
            if (type.equals("Company")) return collection(companies.values(), type, text(collection, "FETCH"));
            if (company == null) return unknownCompany(companyName);
            if (type.equals("Voucher")) {
                boolean period = !text(collection, "FILTER").isEmpty();
                return collection(inPeriod(company, root, period), type, text(collection, "FETCH"));
            }
            if (!company.masters.containsKey(type)) throw new Exception("Unknown collection type " + type);
            return collection(company.masters.get(type), type, text(collection, "FETCH"));
        }
        if (company == null) return unknownCompany(companyName);
        if (kind.equals("Export") && text(root, "TYPE").equals("Data")) return report(company, root);
        if (kind.equals("Import Data")) return importVouchers(company, root);
        throw new Exception("Unknown request " + kind);
    }

    static String unknownCompany(String name) {
        return "<ENVELOPE><LINEERROR>Could not find Company '" + xml(name) + "'</LINEERROR></ENVELOPE>";
    }

    static String collection(Iterable<?> objects, String type, String fetch) {
        String tag = type.toUpperCase();
        StringBuilder out = new StringBuilder("<COLLECTION>");
        for (Object object : objects) {
            StringBuilder fields = new StringBuilder();
            String name = object instanceof String ? (String) object : null;
            for (String field : fetch.split(",")) {
                String value = field(object, field.trim());
                fields.append(tag(field.trim().toUpperCase(), value));
                if (field.trim().equals("Name")) name = value;
            }
            out.append("<").append(tag).append(name == null ? "" : " NAME=\"" + xml(name) + "\"").append(">")
                    .append(fields).append("</").append(tag).append(">");
        }
        return data(1, out.append("</COLLECTION>"));
    }

    static String field(Object object, String field) {
        if (object instanceof String) return field.equals("Name") ? (String) object : "";
        if (object instanceof Company) {
            Company company = (Company) object;
            return field.equals("Name") ? company.name : field.equals("GUID") ? company.guid : "";
        }
        Voucher voucher = (Voucher) object;
        switch (field) {
            case "Date": return voucher.date;
            case "VoucherTypeName": return voucher.type;
            case "VoucherNumber": return voucher.number;
            case "PartyLedgerName": return voucher.party;
            case "Amount": return voucher.amount.toPlainString();
            // Always "No" here, since the stub has no way to cancel a voucher. The real server
            // reports "Yes" for cancelled vouchers.
            case "IsCancelled": return "No";
            case "IsOptional": return voucher.optional;
            default: return "";
        }
    }

    static List<Voucher> inPeriod(Company company, Element root, boolean period) {
        String from = text(root, "SVFROMDATE"), to = text(root, "SVTODATE");
        List<Voucher> found = new ArrayList<>();
        for (Voucher voucher : company.vouchers) {
            if (!period || from.isEmpty() || voucher.date.compareTo(from) >= 0 && voucher.date.compareTo(to) <= 0) {
                found.add(voucher);
            }
        }
        return found;
    }

    static String report(Company company, Element root) throws Exception {
        String name = text(root, "ID");
        StringBuilder rows = new StringBuilder();
        if (name.equals("Day Book")) {
            for (Voucher voucher : inPeriod(company, root, true)) {
                rows.append("<VOUCHER>").append(tag("DATE", voucher.date)).append(tag("VOUCHERTYPENAME", voucher.type))
                        .append(tag("VOUCHERNUMBER", voucher.number)).append(tag("PARTYLEDGERNAME", voucher.party))
                        .append(tag("AMOUNT", voucher.amount.toPlainString())).append("</VOUCHER>");
            }
        } else if (name.equals("Ledger Vouchers")) {
            String ledger = text(root, "LEDGERNAME");
            if (!company.masters.get("Ledger").contains(ledger)) throw new Exception("Ledger '" + ledger + "' does not exist");
            BigDecimal closing = BigDecimal.ZERO;
            for (Voucher voucher : inPeriod(company, root, true)) {
                BigDecimal amount = voucher.ledgers.get(ledger);
                if (amount == null) continue;
                closing = closing.add(amount);
                rows.append("<LEDGERENTRY>").append(tag("DATE", voucher.date)).append(tag("VOUCHERTYPENAME", voucher.type))
                        .append(tag("VOUCHERNUMBER", voucher.number)).append(tag("AMOUNT", amount.toPlainString()))
                        .append("</LEDGERENTRY>");
            }
            rows.append(tag("LEDGERNAME", ledger)).append(tag("CLOSINGBALANCE", closing.toPlainString()));
        } else {
            // Any report other than these two gets status 0 with no data. The real server also has
            // built-in reports such as Balance Sheet and Trial Balance.
            return data(0, "");
        }
        return data(1, rows);
    }

    static String data(int status, CharSequence data) {
        return "<ENVELOPE><HEADER><VERSION>1</VERSION><STATUS>" + status + "</STATUS></HEADER><BODY><DATA>" + data
                + "</DATA></BODY></ENVELOPE>";
    }

    static String importVouchers(Company company, Element root) {
        int created = 0, errors = 0;
        StringBuilder lineErrors = new StringBuilder();
        NodeList vouchers = root.getElementsByTagName("VOUCHER");
        for (int index = 0; index < vouchers.getLength(); index++) {
            try {
                company.vouchers.add(checked(company, (Element) vouchers.item(index)));
                created++;
            } catch (Exception exception) {
                errors++;
                lineErrors.append(tag("LINEERROR", exception.getMessage()));
            }
        }
        return "<RESPONSE>" + tag("CREATED", String.valueOf(created)) + "<ALTERED>0</ALTERED><DELETED>0</DELETED>"
                + tag("LASTVCHID", created > 0 ? String.valueOf(lastVoucherId) : "0") + "<IGNORED>0</IGNORED>"
                + tag("ERRORS", String.valueOf(errors)) + lineErrors + "</RESPONSE>";
    }

    static Voucher checked(Company company, Element element) throws Exception {
        Voucher voucher = new Voucher();
        voucher.date = text(element, "DATE");
        LocalDate.parse(voucher.date, DateTimeFormatter.BASIC_ISO_DATE);
        voucher.type = text(element, "VOUCHERTYPENAME");
        if (!VOUCHER_TYPES.contains(voucher.type)) throw new Exception("Voucher type '" + voucher.type + "' does not exist");
        voucher.party = text(element, "PARTYLEDGERNAME");
        voucher.optional = text(element, "ISOPTIONAL").isEmpty() ? "No" : text(element, "ISOPTIONAL");
        require(company, "Ledger", voucher.party);
        for (String item : texts(element, "STOCKITEMNAME")) require(company, "StockItem", item);
        for (String godown : texts(element, "GODOWNNAME")) require(company, "Godown", godown);
        BigDecimal sum = BigDecimal.ZERO;
        for (String list : List.of("ALLLEDGERENTRIES.LIST", "ACCOUNTINGALLOCATIONS.LIST")) {
            for (Element entry : children(element, list)) {
                String ledger = text(entry, "LEDGERNAME");
                require(company, "Ledger", ledger);
                BigDecimal amount = new BigDecimal(text(entry, "AMOUNT"));
                voucher.ledgers.merge(ledger, amount, BigDecimal::add);
                sum = sum.add(amount);
            }
        }
        if (sum.signum() != 0) throw new Exception("Voucher totals do not match! Difference: " + sum.toPlainString());
        BigDecimal party = voucher.ledgers.get(voucher.party);
        if (party != null) voucher.amount = party;
        else for (Element entry : children(element, "ALLINVENTORYENTRIES.LIST")) {
            voucher.amount = voucher.amount.add(new BigDecimal(text(entry, "AMOUNT")));
        }
        long sameType = company.vouchers.stream().filter(stored -> stored.type.equals(voucher.type)).count();
        voucher.number = String.valueOf(sameType + 1);
        lastVoucherId++;
        return voucher;
    }

    static void require(Company company, String type, String name) throws Exception {
        if (!company.masters.get(type).contains(name)) {
            throw new Exception(type + " '" + name + "' does not exist in " + company.name);
        }
    }

    static List<String> texts(Element parent, String name) {
        List<String> values = new ArrayList<>();
        NodeList list = parent.getElementsByTagName(name);
        for (int index = 0; index < list.getLength(); index++) values.add(list.item(index).getTextContent().trim());
        return values;
    }

    static List<Element> children(Element parent, String name) {
        List<Element> values = new ArrayList<>();
        NodeList list = parent.getElementsByTagName(name);
        for (int index = 0; index < list.getLength(); index++) values.add((Element) list.item(index));
        return values;
    }

    static String text(Element parent, String name) {
        NodeList list = parent.getElementsByTagName(name);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }

    static String tag(String name, String value) {
        return "<" + name + ">" + xml(value) + "</" + name + ">";
    }

    static String xml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
