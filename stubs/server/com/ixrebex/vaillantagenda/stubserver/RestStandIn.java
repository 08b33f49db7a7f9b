/*
 * Stand-in for the app's REST back end (base_rest_wsurl), for tests and the start command. It holds the
 * data of a seed JSON file in memory, checks the company id, username and upper-case MD5 password that
 * every call carries, and answers the api/ calls the way RestServices, the sync adapters and the
 * activities read them. It also serves the two web pages (tablet/ordini, tablet/ricambi) and answers 200
 * to a proxied request for any other host, which is the app's reachability check. The port is a plain
 * socket relay in front of the JDK HttpServer: HttpURLConnection sends "GET http://www.google.it HTTP/1.1"
 * to a proxy, and the HttpServer finds no context for that empty path, so the relay adds the "/".
 */
package com.ixrebex.vaillantagenda.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class RestStandIn {

	private static final ObjectMapper M = new ObjectMapper();
	private static final ZoneId ZONE = ZoneId.systemDefault();
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");
	private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
	private static final DateTimeFormatter HHMM = DateTimeFormatter.ofPattern("HH:mm");
	private static final int PAGE_SIZE = 25;

	/** Master-data calls; each answers the held value named after its service without "Get". */
	private static final List<String> LISTS = List.of("GerarchiaProdotto/GetBusinessUnit", "GerarchiaProdotto/GetMarchi",
			"GerarchiaProdotto/GetFamiglie", "GerarchiaProdotto/GetProdotti", "TipoAbbonamento/GetTipoAbbonamento",
			"VersioneContratto/GetVersioneContratto", "AttributiCat/GetAttributiCat", "UpdateVociCostoCat/GetVociCosto",
			"AgendaFestivitaTecnico/GetAgendaFestivitaTecnico", "VersioneProdotto/GetVersioneProdotto",
			"TipologiaProdotto/GetTipologiaProdotto", "OperationTypes/GetStrutturaRete", "OperationTypes/GetOperationTypes",
			"OperationTypes/GetProductActivityValueManagement", "SpareParts/GetSpareParts", "ReplaceReasons/GetReplaceReasons",
			"TerritorialData/GetTerritorialData");
	/** The lists the app sends ResetAck for: once acknowledged they answer [] until that reset. */
	private static final Set<String> DELTA = Set.of("GetBusinessUnit", "GetMarchi", "GetFamiglie", "GetProdotti",
			"GetTipoAbbonamento", "GetVersioneContratto", "GetVociCosto", "GetVersioneProdotto", "GetTipologiaProdotto",
			"GetStrutturaRete", "GetOperationTypes", "GetProductActivityValueManagement", "GetTerritorialData");
	/** Search query field, then the result fields it matches ("=" exact, "list.field" inside a list). */
	private static final String[][] CUSTOMER_QUERY = {{"codiceCliente", "codiceCliente"}, {"ragioneSociale", "ragioneSociale"},
			{"telefono", "telefono", "cellulare", "telefono1"}, {"codiceFiscale", "codiceFiscale"}, {"indirizzo", "indirizzo"},
			{"idComune", "=idComune"}, {"email", "email"}, {"numeroImpianto", "numeroImpianto"},
			{"matricolaProdotto", "attivitaCliente.Prodotto_Matricola"},
			{"modelloProdotto", "attivitaCliente.Prodotto_Modello", "attivitaCliente.Prodotto_Modello_Desc"}};
	private static final String[][] INSTALLER_QUERY = {{"ragioneSociale", "ragioneSociale"}, {"idComune", "=idComune"},
			{"phoneNumber", "telefono", "cellulare"}, {"emailAddress", "email"}};
	/** Customer and product fields filled from a new activity ("target=source" or the same name). */
	private static final String[] CUSTOMER = {"ragioneSociale=Cliente_Nome_Cognome", "indirizzo=Cliente_Indirizzo",
			"numero=Cliente_NumeroCivico", "telefono=Cliente_Telefono", "cellulare=Cliente_Cellulare", "email=Cliente_Email",
			"idComune=Cliente_IdComuneCap", "localita=Cliente_Localita", "note=Cliente_Note"};
	private static final String[] PRODUCT = {"Installatore_ID", "Installatore_Nome_Cognome", "Prodotto_Marchio",
			"Prodotto_Modello=Prodotto_Codice_Articolo", "Prodotto_BusinessUnit", "Prodotto_Famiglia", "Prodotto_Tipologia",
			"Prodotto_Versione", "Prodotto_FuoriNorma", "Prodotto_Matricola", "Prodotto_DataAcquisto",
			"Prodotto_Installazione=Prodotto_Data_Installazione", "Prodotto_DataPrimaAccensione"};

	private record Reply(int code, String type, byte[] body) {}

	private interface Io {
		void run() throws IOException;
	}

	private final HttpServer server;
	private final ServerSocket front;
	private final ObjectNode data;
	private final Map<String, Set<String>> acks = new HashMap<>();
	private final Map<String, byte[]> uploads = new LinkedHashMap<>();
	private int nextTn = 1;

	private RestStandIn(int port, File seedJson) throws IOException {
		data = (ObjectNode) M.readTree(seedJson);
		dates(data);
		for (JsonNode a : arr("Attivita"))
			nextTn = Math.max(nextTn, Integer.parseInt(("0" + tn(a)).replaceAll("\\D", "")) + 1);
		InetAddress local = InetAddress.getByName("127.0.0.1");
		server = HttpServer.create(new InetSocketAddress(local, 0), 0);
		server.createContext("/", this::handle);
		server.start();
		front = new ServerSocket(port, 50, local);
		new Thread(this::relay, "RestStandIn").start();
	}

	public static RestStandIn start(int port, File seedJson) {
		try {
			return new RestStandIn(port, seedJson);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() {
		return front.getLocalPort();
	}

	public void stop() {
		try {
			front.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.stop(0);
	}

	/** The held data: the seed's keys, changed by the calls. */
	public ObjectNode data() {
		return data;
	}

	/** Uploaded files by "TN-FileType[-DocumentFrom]". */
	public Map<String, byte[]> uploads() {
		return uploads;
	}

	/** Acknowledged params (TN, or "" for a whole list) by "username|SyncedService". */
	public Map<String, Set<String>> acks() {
		return acks;
	}

	public static void main(String[] args) {
		RestStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File(args.length > 1 ? args[1] : "stubs/server/seed.json"));
		System.out.println("RestStandIn on http://127.0.0.1:" + s.port() + "/");
	}

	/** Copies each connection to the HttpServer and back, adding "/" to a first request line "METHOD scheme://host HTTP/x". */
	private void relay() {
		while (!front.isClosed())
			try {
				Socket c = front.accept(), s = new Socket(front.getInetAddress(), server.getAddress().getPort());
				daemon(() -> {
					try (c; s) {
						s.getInputStream().transferTo(c.getOutputStream());
					}
				});
				daemon(() -> {
					InputStream in = c.getInputStream();
					ByteArrayOutputStream line = new ByteArrayOutputStream();
					for (int b; (b = in.read()) >= 0 && b != '\n'; )
						line.write(b);
					s.getOutputStream().write((line.toString(ISO_8859_1).replaceFirst("^(\\S+ \\w+://[^/ ?]+)([ ?])", "$1/$2") + "\n").getBytes(ISO_8859_1));
					in.transferTo(s.getOutputStream());
					s.shutdownOutput();
				});
			} catch (IOException e) {
				// accept ends when stop() closes the socket
			}
	}

	private static void daemon(Io io) {
		Thread t = new Thread(() -> {
			try {
				io.run();
			} catch (IOException e) {
				// the connection was closed
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			r = route(ex);
		} catch (Exception e) {
			r = text(500, String.valueOf(e));
		}
		ex.getResponseHeaders().set("Content-Type", r.type());
		if (ex.getRequestURI().getHost() != null)
			ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
		ex.getResponseBody().write(r.body());
		ex.close();
	}

	private Reply route(HttpExchange ex) throws Exception {
		URI u = ex.getRequestURI();
		byte[] in = ex.getRequestBody().readAllBytes();
		if (u.getHost() != null && !u.getHost().equals("127.0.0.1") && !u.getHost().equals("localhost"))
			return html("Online", "<p>" + u.getHost() + "</p>");
		String path = u.getPath();
		int i = path.indexOf("/api/");
		String p = i >= 0 ? path.substring(i + 5) : path.substring(1);
		if (p.startsWith("FileUpload/UploadStreamFile/"))
			return upload(p.substring(28), in);
		ObjectNode b = M.createObjectNode();
		if (u.getRawQuery() != null)
			for (String kv : u.getRawQuery().split("&")) {
				String[] s = kv.split("=", 2);
				b.put(URLDecoder.decode(s[0], UTF_8), s.length > 1 ? URLDecoder.decode(s[1], UTF_8) : "");
			}
		if (in.length > 0)
			b.setAll((ObjectNode) M.readTree(in));
		JsonNode user = user(b.path("companyId").asText(), b.path("username").asText(), b.path("password").asText());
		if (user == null)
			return text(403, "Credenziali non valide");
		String tech = user.path("TechnicianId").asText(), name = user.path("username").asText();
		String service = b.path("SyncedService").asText();
		ArrayNode out = M.createArrayNode();
		switch (p) {
			case "Authentication/CheckAuthentication":
				return text(200, "true");
			case "TabletAckSync/SendAckSync":
				ack(name, service, b.path("param").asText(""));
				return json(true);
			case "TabletAckSync/ResetAck":
				acks.keySet().removeIf(k -> k.equals(name + "|" + service) || service.equals("All") && k.startsWith(name + "|"));
				return json(true);
			case "SyncActivities/GetActivities":
				for (JsonNode a : arr("Attivita"))
					if (tech.equals(a.path("TechnicianId").asText()) && !acked(name, "GetActivities").contains(tn(a)))
						out.add(((ObjectNode) a.deepCopy()).without("TechnicianId"));
				return json(out);
			case "SyncActivities/SendActivities":
				return text(200, receive(b, tech, name));
			case "SyncActivities/SendActivitiesForOthers": {
				JsonNode other = tecnico(b.path("otherTechId").asText());
				if (!tecnico(tech).path("Tecnico_CanPlanForOthers").asBoolean())
					return text(200, "00:Tecnico non abilitato a pianificare per altri tecnici");
				return text(200, other.isMissingNode() ? "02:Tecnico non trovato" : receive(b, other.path("TechnicianId").asText(), null));
			}
			case "CancellazioniAttivita/GetCancellazioniAttivita":
				for (JsonNode c : arr("Cancellazioni"))
					if (tech.equals(c.path("TechnicianId").asText()) && !acked(name, "GetCancellazioniAttivita").contains(c.path("tracingNumber").asText()))
						out.addObject().set("tracingNumber", c.get("tracingNumber"));
				return json(out);
			case "Technician/GetTechnician":
				return json(tecnico(tech));
			case "Technician/GetActiveTechnicians":
				for (JsonNode t : arr("Tecnici"))
					if (!tech.equals(t.path("TechnicianId").asText()) && t.path("Tecnico_AbilitatoTablet").asBoolean())
						out.addObject().put("TechnicianId", t.path("TechnicianId").asInt()).set("Tecnico_Denominazione", t.get("Tecnico_Denominazione"));
				return json(out);
			case "PlanNewActivity/CheckSlotAvailability": {
				LocalDateTime s = LocalDateTime.parse(b.path("startSlot").asText()), e = LocalDateTime.parse(b.path("endSlot").asText());
				return json(free(b.path("otherTechnicianId").asText(tech), s.toLocalDate(), s.toLocalTime(), e.toLocalTime(), null));
			}
			case "ModificaAppuntamento/ModificaAppuntamento":
				return text(200, modifica(b, tecnico(tech)));
			case "SearchData/CustomerAndProducts":
				return json(search(arr("Clienti"), b, CUSTOMER_QUERY));
			case "SearchData/Installatore":
				return json(search(arr("Installatori"), b, INSTALLER_QUERY));
			case "Voucher/GetVoucherDisponibili":
				for (JsonNode v : arr("Voucher"))
					if (v.path("marchio").asText().equals(b.path("marchio").asText()) && v.path("matricola").asText("").isEmpty())
						out.add(v);
				return json(out);
			case "Voucher/AssociaVoucher":
				return text(200, associa(voucher(b.path("idVoucher").asInt()), b.path("matricola").asText("")));
			case "Voucher/DisAssociaVoucher": {
				ObjectNode v = voucher(b.path("idVoucher").asInt());
				if (v == null || v.path("matricola").asText("").isEmpty())
					return text(404, "Voucher non associato");
				v.putNull("matricola");
				return text(200, "true");
			}
			case "ScrappedProduct/GetInfoForScrapping":
				return json(infoRottamazione(b));
			case "ScrappedProduct/CheckFirstIgnitionAndProductScrapping":
				return json(rottamazione(b.path("scrappedProduct"), b.path("checkOnly").asBoolean()));
			case "PdfPrinter/GetPdfDocumentByType":
				return documento(b);
			case "SerialNumberHistory/SendSerialNumberHistory":
				return storico(b.path("serialNumber").asText(""));
			case "PrintSparePartTags/Print":
				return etichette(b.path("ListParts"));
			case "tablet/ordini":
			case "tablet/ricambi": {
				boolean ordini = p.endsWith("ordini");
				StringBuilder s = new StringBuilder("<p>Tecnico: " + tecnico(tech).path("Tecnico_Denominazione").asText()
						+ "</p><table border=\"1\"><tr><th>Codice</th><th>Descrizione</th><th>" + (ordini ? "Prezzo" : "Posizione") + "</th></tr>");
				for (JsonNode sp : arr("SpareParts"))
					s.append("<tr><td>").append(sp.path("_id").asText()).append("</td><td>").append(sp.path("name").asText())
							.append("</td><td>").append(sp.path(ordini ? "prezzo" : "posizione").asText("")).append("</td></tr>");
				return html(ordini ? "Ordine ricambi" : "Posizione articoli", s + "</table>");
			}
			default:
				if (!LISTS.contains(p))
					return text(404, "Servizio sconosciuto: " + p);
				String get = p.substring(p.indexOf('/') + 1);
				JsonNode list = data.path(get.substring(3));
				if (DELTA.contains(get) && acked(name, get).contains(""))
					return json(out);
				if (get.equals("GetAgendaFestivitaTecnico")) {
					for (JsonNode f : list)
						if (tech.equals(f.path("TecnicoID").asText()))
							out.add(f);
					return json(out);
				}
				return json(list.isMissingNode() ? out : list);
		}
	}

	/** Stores an activity the tablet sends; one without a tracing number is created. Answers "NN:message". */
	private String receive(ObjectNode b, String tech, String user) {
		b.remove(List.of("username", "password", "companyId", "otherTechId"));
		strip(b);
		if (!(b.get("activity") instanceof ObjectNode act))
			return "00:Attivit\u00e0 mancante";
		String tn = act.path("TracingNumber").asText(null);
		ObjectNode rec = find(tn);
		if (tn == null) {
			if (!free(tech, day(act.get("Data_ProgrammazioneVisita")), time(act, "Ora_ProgrammazioneVisitaInizio"), time(act, "Ora_ProgrammazioneVisitaFine"), null))
				return "02:Lo slot richiesto non \u00e8 pi\u00f9 disponibile";
			tn = String.format("TN%06d", nextTn++);
			act.put("TracingNumber", tn).put("StatoAttivita", "PIANIFICATO").put("Processata", false).put("Apertura", ISO.format(ZonedDateTime.now(ZONE)));
			cliente(act);
			arr("Attivita").add(b.put("TechnicianId", tech));
			return "01:Attivit\u00e0 " + tn + " pianificata per " + tecnico(tech).path("Tecnico_Denominazione").asText();
		}
		if (rec == null) {
			arr("Attivita").add(b.put("TechnicianId", tech));
			if (user != null)
				ack(user, "GetActivities", tn);
		} else
			b.fields().forEachRemaining(e -> {
				if (!e.getValue().isNull())
					rec.set(e.getKey(), e.getValue());
			});
		return act.path("Closed").asBoolean() ? "03:Attivit\u00e0 processata" : "01:Attivit\u00e0 ricevuta";
	}

	/** Applies D (delete), M (move) or S (shrink); answers "false" when refused. */
	private String modifica(JsonNode b, JsonNode tecnico) {
		String tn = b.path("tnAttivita").asText(), az = b.path("TipoAzione").asText();
		ObjectNode rec = find(tn);
		String flag = Map.of("D", "Tecnico_CanDeleteAttivita", "M", "Tecnico_CanMoveAttivita", "S", "Tecnico_CanShrinkAttivita").get(az);
		if (rec == null || flag == null || !tecnico.path(flag).asBoolean() || rec.path("activity").path("Closed").asBoolean()
				|| rec.path("activity").path("StatoAttivita").asText().matches("CONCLUSO|FATTURATO"))
			return "false";
		ObjectNode act = (ObjectNode) rec.get("activity");
		if (az.equals("D")) {
			ArrayNode l = arr("Attivita");
			for (int i = 0; i < l.size(); i++)
				if (l.get(i) == rec)
					l.remove(i--);
			arr("Cancellazioni").addObject().put("tracingNumber", tn).put("TechnicianId", rec.path("TechnicianId").asText());
			return "true";
		}
		ZonedDateTime from = when(b.get("OrarioInizio")), to = when(b.get("OrarioFine"));
		if (to.isBefore(from) || (az.equals("M") ? !free(rec.path("TechnicianId").asText(), from.toLocalDate(), from.toLocalTime(), to.toLocalTime(), tn)
				: from.toLocalTime().isBefore(time(act, "Ora_ProgrammazioneVisitaInizio")) || to.toLocalTime().isAfter(time(act, "Ora_ProgrammazioneVisitaFine"))))
			return "false";
		act.put("Data_ProgrammazioneVisita", ISO.format(from.toLocalDate().atTime(12, 0).atZone(ZONE)))
				.put("Ora_ProgrammazioneVisitaInizio", HHMM.format(from)).put("Ora_ProgrammazioneVisitaFine", HHMM.format(to));
		if (az.equals("M"))
			rec.put("MotivoRipianificazione", b.path("Motivo").asText(null));
		acks.forEach((k, v) -> {
			if (k.endsWith("|GetActivities"))
				v.remove(tn);
		});
		return "true";
	}

	/** True when no activity or day off of the technician overlaps the half-hour cells from..to (both included). */
	private boolean free(String tech, LocalDate day, LocalTime from, LocalTime to, String except) {
		for (JsonNode a : arr("Attivita")) {
			JsonNode t = a.path("activity");
			if (tech.equals(a.path("TechnicianId").asText()) && !tn(a).equals(except) && day.equals(day(t.get("Data_ProgrammazioneVisita")))
					&& overlap(from, to, t.path("Ora_ProgrammazioneVisitaInizio").asText(), t.path("Ora_ProgrammazioneVisitaFine").asText()))
				return false;
		}
		for (JsonNode f : arr("AgendaFestivitaTecnico"))
			if (tech.equals(f.path("TecnicoID").asText()) && day.equals(day(f.get("DataFerie"))) && overlap(from, to, f.path("OraInizio").asText(), f.path("OraFine").asText()))
				return false;
		return true;
	}

	private static boolean overlap(LocalTime from, LocalTime to, String start, String end) {
		return !from.isAfter(LocalTime.parse(end)) && !LocalTime.parse(start).isAfter(to);
	}

	/** Finds or adds the customer of a new activity, fills the activity's missing customer fields and adds its product. */
	private void cliente(ObjectNode act) {
		ObjectNode c = null;
		int id = 1;
		for (JsonNode n : arr("Clienti")) {
			id = Math.max(id, n.path("idCliente").asInt() + 1);
			if (n.path("idCliente").asText().equals(act.path("Cliente_ID").asText()))
				c = (ObjectNode) n;
		}
		if (c == null) {
			c = arr("Clienti").addObject().put("idCliente", act.hasNonNull("Cliente_ID") ? act.get("Cliente_ID").asInt() : id).put("zonaColore", "#9E9E9E");
			copy(c, act, CUSTOMER);
			c.putArray("attivitaCliente");
			act.put("Cliente_ID", c.get("idCliente").asInt());
		}
		for (String f : CUSTOMER)
			if (!act.hasNonNull(f.split("=")[1]))
				act.set(f.split("=")[1], c.get(f.split("=")[0]));
		if (!act.hasNonNull("Cliente_ZonaColore"))
			act.put("Cliente_ZonaColore", c.path("zonaColore").asText("#9E9E9E"));
		String sn = act.path("Prodotto_Matricola").asText("");
		if (!sn.isEmpty() && product(sn) == null)
			copy(c.withArray("attivitaCliente").addObject(), act, PRODUCT);
	}

	private static void copy(ObjectNode to, JsonNode from, String[] fields) {
		for (String f : fields) {
			String[] s = f.split("=");
			to.set(s[0], from.get(s[s.length - 1]));
		}
	}

	private static ArrayNode search(ArrayNode list, JsonNode q, String[][] fields) {
		ArrayNode out = M.createArrayNode();
		int skip = (Math.max(q.path("paging").asInt(1), 1) - 1) * PAGE_SIZE;
		for (JsonNode n : list) {
			boolean ok = true;
			for (String[] f : fields) {
				String v = q.path(f[0]).asText("").trim();
				boolean any = v.isEmpty();
				for (int i = 1; i < f.length && !any; i++)
					any = has(n, f[i], v);
				ok &= any;
			}
			if (ok && skip-- <= 0 && out.size() < PAGE_SIZE)
				out.add(n);
		}
		return out;
	}

	private static boolean has(JsonNode n, String path, String v) {
		int dot = path.indexOf('.');
		if (dot > 0) {
			for (JsonNode e : n.path(path.substring(0, dot)))
				if (has(e, path.substring(dot + 1), v))
					return true;
			return false;
		}
		return path.startsWith("=") ? n.path(path.substring(1)).asText().equals(v)
				: n.path(path).asText("").toLowerCase(Locale.ITALIAN).contains(v.toLowerCase(Locale.ITALIAN));
	}

	/** AssociaVoucher codes: 1 associated, -1 already associated, -2 not for this product, -3 no such voucher. */
	private String associa(ObjectNode v, String sn) {
		if (v == null)
			return "-3";
		if (!v.path("matricola").asText("").isEmpty())
			return "-1";
		JsonNode p = sn.isEmpty() ? null : product(sn);
		ZonedDateTime first = p == null ? null : when(p.get("Prodotto_DataPrimaAccensione"));
		if (p == null || !v.path("marchio").asText().equals(p.path("Prodotto_Marchio").asText())
				|| first != null && first.isBefore(ZonedDateTime.now(ZONE).minusDays(180)))
			return "-2";
		v.put("matricola", sn);
		return "1";
	}

	private ObjectNode infoRottamazione(JsonNode b) {
		ObjectNode out = M.createObjectNode();
		ArrayNode mct = out.putArray("mctList"), vouchers = out.putArray("voucherList");
		ObjectNode rec = find(b.path("tracingNumber").asText());
		String sn = rec == null ? "" : rec.path("activity").path("Prodotto_Matricola").asText("");
		if (b.path("scrappingType").asText().equals("SERIAL_NUMBER")) {
			for (JsonNode p : customer(b.path("customerId").asText()).path("attivitaCliente"))
				if (!p.path("Prodotto_Matricola").asText().equals(sn) && !scrapped(p.path("Prodotto_Matricola").asText()))
					mct.addObject().put("value", p.path("Prodotto_Matricola").asText()).put("id", mct.size());
		} else
			for (JsonNode t : arr("TicketRottamazione"))
				if (!t.path("usato").asBoolean())
					mct.addObject().put("value", t.path("value").asText()).put("id", t.path("id").asInt());
		for (JsonNode v : arr("Voucher"))
			if (!sn.isEmpty() && sn.equals(v.path("matricola").asText()) && v.path("marchio").asText().equals(b.path("brandCode").asText())
					&& !v.path("rottamazione").asBoolean())
				vouchers.add(v);
		return out;
	}

	private ObjectNode rottamazione(JsonNode sp, boolean checkOnly) {
		ObjectNode out = M.createObjectNode(), ver = out.putObject("verificaRottamabilita");
		ArrayNode msg = ver.putArray("exitMessageList");
		ObjectNode rec = find(sp.path("tracingNumber").asText());
		JsonNode act = rec == null ? M.missingNode() : rec.path("activity");
		String sn = sp.path("serialNumber").asText(""), old = sp.path("oldSerialNumber").asText(""), ticket = sp.path("ticketNumber").asText("");
		if (!act.path("TipoAttivita").asText().equals("ACCENSIONE") || !sn.equals(act.path("Prodotto_Matricola").asText()))
			msg.addObject().put("code", 1).put("description", "Nessuna prima accensione per la matricola " + sn);
		boolean known = false;
		for (JsonNode p : customer(sp.path("customerId").asText()).path("attivitaCliente"))
			known |= old.equals(p.path("Prodotto_Matricola").asText());
		if (old.isEmpty() == ticket.isEmpty() || !old.isEmpty() && (!known || old.equals(sn) || scrapped(old)))
			msg.addObject().put("code", 2).put("description", "Matricola o coupon da rottamare " + old + ticket + " non valido o gi\u00e0 rottamato");
		ObjectNode t = null, v = null;
		for (JsonNode n : arr("TicketRottamazione"))
			if (n.path("value").asText().equals(ticket) && !n.path("usato").asBoolean())
				t = (ObjectNode) n;
		if (!ticket.isEmpty() && t == null)
			msg.addObject().put("code", 3).put("description", "Coupon/ticket " + ticket + " non valido o gi\u00e0 usato");
		for (JsonNode n : arr("Voucher"))
			if (n.path("snVoucher").asText().equals(sp.path("voucherSerialNumber").asText()) && sn.equals(n.path("matricola").asText()) && !n.path("rottamazione").asBoolean())
				v = (ObjectNode) n;
		if (v == null)
			msg.addObject().put("code", 4).put("description", "Voucher " + sp.path("voucherSerialNumber").asText("") + " non associato alla matricola o gi\u00e0 usato");
		ver.put("outcome", msg.isEmpty());
		if (msg.isEmpty() && !checkOnly) {
			v.put("rottamazione", true);
			if (t != null)
				t.put("usato", true);
			arr("Rottamazioni").add(((ObjectNode) sp.deepCopy()).put("data", ISO.format(ZonedDateTime.now(ZONE))));
		}
		return out;
	}

	private boolean scrapped(String sn) {
		for (JsonNode r : arr("Rottamazioni"))
			if (sn.equals(r.path("oldSerialNumber").asText()))
				return true;
		return false;
	}

	/** documentType 1 = voucher, 2 = first-ignition card, for the activity activityId. */
	private Reply documento(JsonNode b) throws DocumentException {
		ObjectNode rec = find(b.path("activityId").asText());
		if (rec == null)
			return text(404, "Attivit\u00e0 " + b.path("activityId").asText() + " non trovata");
		JsonNode a = rec.path("activity"), cat = data.path("AttributiCat"), opt = b.path("optionalData");
		String cliente = "Cliente: " + a.path("Cliente_Nome_Cognome").asText("") + ", " + a.path("Cliente_Indirizzo").asText("") + " "
				+ a.path("Cliente_NumeroCivico").asText("") + ", " + descr("TerritorialData", "_Id", a.path("Cliente_IdComuneCap").asText(), "DescCompleta");
		String centro = "Centro assistenza: " + cat.path("Denominazione").asText("") + ", " + cat.path("Indirizzo").asText("") + ", " + cat.path("Comune").asText("");
		if (b.path("documentType").asInt() == 1) {
			ObjectNode v = voucher(opt.path("voucherId").asInt());
			if (v == null)
				return text(404, "Voucher non trovato");
			return pdf(11, List.of(List.of("Estensione di garanzia - voucher " + v.path("snVoucher").asText(), cliente,
					"Marchio: " + descr("Marchi", "Id", opt.path("marchio").asText(), "Descrizione"), "Matricola: " + opt.path("matricola").asText(""),
					"Data di acquisto: " + dmy(opt.get("dataAcquisto")), "Mesi di estensione: " + v.path("mesiEstensioneGaranzia").asInt(), centro,
					" ", "Firma del cliente: ______________________________")));
		}
		if (b.path("documentType").asInt() != 2)
			return text(400, "Tipo di documento non gestito");
		return pdf(11, List.of(List.of("Cartolina di prima accensione - " + a.path("TracingNumber").asText(), cliente,
				"Prodotto: " + descr("Prodotti", "Codice", a.path("Prodotto_Codice_Articolo").asText(), "Descrizione"),
				"Matricola: " + a.path("Prodotto_Matricola").asText(""), "Data di prima accensione: " + dmy(a.get("Data_ProgrammazioneVisita")),
				"Tecnico: " + tecnico(rec.path("TechnicianId").asText()).path("Tecnico_Denominazione").asText(""), centro,
				" ", "Firma del cliente: ______________________________")));
	}

	private Reply storico(String sn) throws DocumentException {
		JsonNode p = sn.isEmpty() ? null : product(sn);
		if (p == null)
			return text(200, "Nessuno storico per la matricola " + sn);
		List<String> page = new ArrayList<>(List.of("Storico matricola " + sn, "Prodotto: " + p.path("Prodotto_Modello").asText(p.path("Prodotto_Codice_Articolo").asText(""))
				+ "   Acquisto: " + dmy(p.get("Prodotto_DataAcquisto")) + "   Prima accensione: " + dmy(p.get("Prodotto_DataPrimaAccensione"))));
		for (JsonNode a : arr("Attivita")) {
			JsonNode t = a.path("activity");
			if (sn.equals(t.path("Prodotto_Matricola").asText()))
				page.add(dmy(t.get("Data_ProgrammazioneVisita")) + "   " + t.path("TracingNumber").asText() + "   " + t.path("TipoAttivita").asText()
						+ "   " + t.path("StatoAttivita").asText() + "   " + t.path("DifettoLamentato").asText(""));
		}
		for (JsonNode r : arr("Rottamazioni"))
			if (sn.equals(r.path("serialNumber").asText()))
				page.add(dmy(r.get("data")) + "   " + r.path("tracingNumber").asText() + "   ROTTAMAZIONE   " + r.path("oldSerialNumber").asText(r.path("ticketNumber").asText("")));
		return pdf(10, List.of(page));
	}

	/** The labels on one A4 sheet, a block of lines per spare part, in the order sent. */
	private Reply etichette(JsonNode parts) throws DocumentException {
		List<List<String>> labels = new ArrayList<>();
		for (JsonNode e : parts)
			labels.add(List.of(e.path("idRicambio").asText("") + " " + descr("SpareParts", "_id", e.path("idRicambio").asText(""), "name"),
					"Matricola: " + e.path("serialNumber").asText(""), "Intervento: " + e.path("idIntervento").asText(""),
					"Motivo: " + descr("ReplaceReasons", "_id", e.path("motivoSostituzione").asText(""), "name")));
		if (labels.isEmpty())
			return text(200, "Nessuna etichetta da stampare");
		return pdf(10, labels);
	}

	/** One A4 page: each block's first line in bold, then its other lines; blocks a line apart. */
	private static Reply pdf(float font, List<List<String>> blocks) throws DocumentException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document d = new Document(PageSize.A4, 36, 36, 36, 36);
		PdfWriter.getInstance(d, out);
		d.open();
		for (List<String> block : blocks) {
			if (block != blocks.get(0))
				d.add(new Paragraph(" ", new Font(Font.FontFamily.HELVETICA, font)));
			d.add(new Paragraph(block.get(0), new Font(Font.FontFamily.HELVETICA, font + 2, Font.BOLD)));
			for (String line : block.subList(1, block.size()))
				d.add(new Paragraph(line, new Font(Font.FontFamily.HELVETICA, font)));
		}
		d.close();
		return new Reply(200, "application/pdf", out.toByteArray());
	}

	private Reply upload(String spec, byte[] body) throws Exception {
		String[] s = spec.split("-");
		if (s.length < 6)
			return text(400, "Percorso di upload non valido");
		if (user(s[2], s[3], s[4]) == null)
			return text(403, "Credenziali non valide");
		if (find(s[0]) == null)
			return text(404, "Attivit\u00e0 " + s[0] + " non trovata");
		if (!md5(body).equalsIgnoreCase(s[5]))
			return text(400, "MD5 del file non corrispondente");
		uploads.put(s[0] + "-" + s[1] + (s.length > 6 ? "-" + s[6] : ""), body);
		return text(200, "true");
	}

	private JsonNode user(String company, String username, String password) throws Exception {
		for (JsonNode u : arr("Utenti"))
			if (u.path("companyId").asText().equals(company) && u.path("username").asText().equals(username)
					&& md5(u.path("password").asText().getBytes(UTF_8)).equalsIgnoreCase(password))
				return u;
		return null;
	}

	private static String md5(byte[] b) throws Exception {
		return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
	}

	private Set<String> acked(String user, String service) {
		return acks.getOrDefault(user + "|" + service, Set.of());
	}

	private void ack(String user, String service, String param) {
		acks.computeIfAbsent(user + "|" + service, k -> new HashSet<>()).add(param);
	}

	private ArrayNode arr(String key) {
		return data.withArray(key);
	}

	private static String tn(JsonNode a) {
		return a.path("activity").path("TracingNumber").asText("");
	}

	private ObjectNode find(String tn) {
		for (JsonNode a : arr("Attivita"))
			if (tn(a).equals(tn))
				return (ObjectNode) a;
		return null;
	}

	private JsonNode tecnico(String id) {
		for (JsonNode t : arr("Tecnici"))
			if (t.path("TechnicianId").asText().equals(id))
				return t;
		return M.missingNode();
	}

	private JsonNode customer(String id) {
		for (JsonNode c : arr("Clienti"))
			if (c.path("idCliente").asText().equals(id))
				return c;
		return M.missingNode();
	}

	private ObjectNode voucher(int id) {
		for (JsonNode v : arr("Voucher"))
			if (v.path("id").asInt() == id)
				return (ObjectNode) v;
		return null;
	}

	/** A product by serial number: from the customers' products, else from the activities. */
	private JsonNode product(String sn) {
		for (JsonNode c : arr("Clienti"))
			for (JsonNode p : c.path("attivitaCliente"))
				if (sn.equals(p.path("Prodotto_Matricola").asText()))
					return p;
		for (JsonNode a : arr("Attivita"))
			if (sn.equals(a.path("activity").path("Prodotto_Matricola").asText()))
				return a.get("activity");
		return null;
	}

	private String descr(String list, String key, String value, String field) {
		for (JsonNode n : arr(list))
			if (value.equals(n.path(key).asText()))
				return n.path(field).asText(value);
		return value;
	}

	/** Removes the tablet's row ids and notice send flags, so the rows are inserted as new when the activity is sent back. */
	private static void strip(JsonNode n) {
		if (n instanceof ObjectNode o)
			o.remove(List.of("_id", "AttivitaEseguita_ID", "toSend"));
		n.forEach(RestStandIn::strip);
	}

	/** Replaces each seed text "@N" with the date N days from today at 12:00 local time. */
	private static void dates(JsonNode n) {
		if (n instanceof ObjectNode)
			n.fields().forEachRemaining(e -> {
				if (e.getValue().asText().matches("@-?\\d+"))
					e.setValue(TextNode.valueOf(relDay(Integer.parseInt(e.getValue().asText().substring(1)))));
				else
					dates(e.getValue());
			});
		else
			n.forEach(RestStandIn::dates);
	}

	/** Offsets up to 3 days stay in the current Monday-Sunday week: one that leaves it is taken the other way. */
	private static String relDay(int n) {
		LocalDate today = LocalDate.now(ZONE), d = today.plusDays(n);
		if (Math.abs(n) <= 3 && !d.with(DayOfWeek.MONDAY).equals(today.with(DayOfWeek.MONDAY)))
			d = today.minusDays(n);
		return ISO.format(d.atTime(12, 0).atZone(ZONE));
	}

	/** A date as the app sends it: ISO text with offset, yyyy-MM-dd (UTC) or epoch millis. */
	private static ZonedDateTime when(JsonNode n) {
		if (n == null || n.isNull() || n.isMissingNode())
			return null;
		if (n.isNumber())
			return Instant.ofEpochMilli(n.asLong()).atZone(ZONE);
		String s = n.asText();
		return s.length() == 10 ? LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).withZoneSameInstant(ZONE) : OffsetDateTime.parse(s).atZoneSameInstant(ZONE);
	}

	private static LocalDate day(JsonNode n) {
		ZonedDateTime z = when(n);
		return z == null ? null : z.toLocalDate();
	}

	private static LocalTime time(JsonNode act, String key) {
		return LocalTime.parse(act.path(key).asText());
	}

	private static String dmy(JsonNode n) {
		ZonedDateTime z = when(n);
		return z == null ? "" : DMY.format(z);
	}

	private static Reply text(int code, String s) {
		return new Reply(code, "text/plain; charset=utf-8", s.getBytes(UTF_8));
	}

	private static Reply json(Object o) throws IOException {
		return new Reply(200, "application/json; charset=utf-8", M.writeValueAsBytes(o));
	}

	private static Reply html(String title, String body) {
		return new Reply(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
				+ "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>").getBytes(UTF_8));
	}
}
