/*
 * STAND-IN: sustituye al servidor GData v2 de Google Calendar y a su inicio de sesión
 * ClientLogin, que ya no existen. Es un servidor HTTP pequeño, en memoria, con una sola
 * cuenta, que hace sólo lo que la biblioteca cliente GData pide: ClientLogin, leer el feed
 * de eventos (con start-min y start-max), insertar una entrada y borrarla.
 *
 * Uso: java stubs/gcalendar/ServidorGoogleCalendar.java PUERTO USUARIO CONTRASENA
 */
package gcalendar;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Servidor de Google Calendar de sustitución, para una cuenta.
 */
public class ServidorGoogleCalendar {

	private static final String ATOM = "http://www.w3.org/2005/Atom";

	private static final String GD = "http://schemas.google.com/g/2005";

	private final HttpServer servidor;

	private final String usuario;

	private final String contrasena;

	private final String token = UUID.randomUUID().toString();

	/** Entradas guardadas, por su dirección de edición. */
	private final Map<String, Element> entradas = new LinkedHashMap<String, Element>();

	private int siguiente = 1;

	/**
	 * Arranca el servidor en el puerto dado (0 elige uno libre) para la cuenta dada.
	 */
	public ServidorGoogleCalendar(final int puerto, final String usuario, final String contrasena)
			throws IOException {
		this.usuario = usuario;
		this.contrasena = contrasena;
		servidor = HttpServer.create(new InetSocketAddress("localhost", puerto), 0);
		servidor.createContext("/", this::atender);
		servidor.start();
	}

	public int getPuerto() {
		return servidor.getAddress().getPort();
	}

	public void parar() {
		servidor.stop(0);
	}

	private void atender(final HttpExchange ex) throws IOException {
		try {
			final String ruta = ex.getRequestURI().getPath();
			final String feed = "/calendar/feeds/" + usuario + "/private/full";
			final String metodo = ex.getRequestMethod();
			if (ruta.equals("/accounts/ClientLogin") && metodo.equals("POST")) {
				final Map<String, String> form = campos(new String(ex.getRequestBody().readAllBytes(),
						StandardCharsets.UTF_8));
				// The stub returns the same random value as SID, LSID and Auth, and answers every
				// failed login with BadAuthentication; Google's ClientLogin issued three distinct
				// tokens and could also reply with other errors, such as a CAPTCHA request.
				if (usuario.equals(form.get("Email")) && contrasena.equals(form.get("Passwd")))
					responder(ex, 200, "text/plain", ("SID=" + token + "\nLSID=" + token + "\nAuth=" + token + "\n").getBytes());
				else
					responder(ex, 403, "text/plain", "Error=BadAuthentication\n".getBytes());
			} else if (!ruta.startsWith(feed)) {
				responder(ex, 404, "text/plain", new byte[0]);
			} else if (!("GoogleLogin auth=" + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().add("WWW-Authenticate", "GoogleLogin realm=\"ClientLogin\"");
				responder(ex, 401, "text/plain", new byte[0]);
			} else if (ruta.equals(feed) && metodo.equals("GET")) {
				responder(ex, 200, "application/atom+xml; charset=UTF-8", listar(ex.getRequestURI().getRawQuery()));
			} else if (ruta.equals(feed) && metodo.equals("POST")) {
				responder(ex, 201, "application/atom+xml; charset=UTF-8", insertar(ex, feed));
			} else if (metodo.equals("DELETE") && entradas.remove(url(ex, ruta)) != null) {
				responder(ex, 200, "text/plain", new byte[0]);
			} else {
				responder(ex, 404, "text/plain", new byte[0]);
			}
		} catch (final Exception e) {
			responder(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Feed Atom con las entradas cuyo inicio está en [start-min, start-max).
	 */
	private byte[] listar(final String consulta) throws Exception {
		final Map<String, String> param = campos(consulta);
		final Instant min = param.containsKey("start-min") ? OffsetDateTime.parse(param.get("start-min")).toInstant() : null;
		final Instant max = param.containsKey("start-max") ? OffsetDateTime.parse(param.get("start-max")).toInstant() : null;
		final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		final Element raiz = doc.createElementNS(ATOM, "feed");
		raiz.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:gd", GD);
		doc.appendChild(raiz);
		for (final Element entrada : entradas.values()) {
			final Instant inicio = inicio(entrada);
			if ((min == null || inicio != null && !inicio.isBefore(min)) && (max == null || inicio != null && inicio.isBefore(max)))
				raiz.appendChild(doc.importNode(entrada, true));
		}
		return xml(doc);
	}

	/**
	 * Guarda la entrada recibida con un id y un enlace de edición, y la devuelve.
	 */
	private byte[] insertar(final HttpExchange ex, final String feed) throws Exception {
		final DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		final Document doc = f.newDocumentBuilder().parse(ex.getRequestBody());
		final Element entrada = doc.getDocumentElement();
		final String url = url(ex, feed + "/" + siguiente++);
		final Element id = doc.createElementNS(ATOM, "id");
		id.setTextContent(url);
		entrada.appendChild(id);
		final Element enlace = doc.createElementNS(ATOM, "link");
		enlace.setAttribute("rel", "edit");
		enlace.setAttribute("type", "application/atom+xml");
		enlace.setAttribute("href", url);
		entrada.appendChild(enlace);
		entradas.put(url, entrada);
		return xml(doc);
	}

	/**
	 * Inicio de una entrada: gd:when/@startTime, o la línea DTSTART de gd:recurrence.
	 */
	private static Instant inicio(final Element entrada) {
		final NodeList when = entrada.getElementsByTagNameNS(GD, "when");
		if (when.getLength() > 0)
			return OffsetDateTime.parse(((Element) when.item(0)).getAttribute("startTime")).toInstant();
		final NodeList rec = entrada.getElementsByTagNameNS(GD, "recurrence");
		for (final String linea : rec.getLength() == 0 ? new String[0] : rec.item(0).getTextContent().trim().split("\r?\n")) {
			if (linea.startsWith("DTSTART")) {
				final String valor = linea.substring(linea.indexOf(':') + 1).trim();
				final int tzid = linea.indexOf("TZID=");
				final ZoneId zona = valor.endsWith("Z") ? ZoneOffset.UTC
						: tzid < 0 ? ZoneId.systemDefault() : ZoneId.of(linea.substring(tzid + 5, linea.indexOf(':')).split(";")[0]);
				final LocalDateTime t = valor.length() < 15 ? LocalDate.parse(valor, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay()
						: LocalDateTime.parse(valor.substring(0, 15), DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"));
				return t.atZone(zona).toInstant();
			}
		}
		return null;
	}

	/** Dirección completa, con el host y puerto por los que se pidió. */
	private static String url(final HttpExchange ex, final String ruta) {
		return "http://" + ex.getRequestHeaders().getFirst("Host") + ruta;
	}

	/** Campos de un formulario o una consulta, decodificados una vez. */
	private static Map<String, String> campos(final String texto) {
		final Map<String, String> campos = new HashMap<String, String>();
		for (final String par : texto == null ? new String[0] : texto.split("&")) {
			final int igual = par.indexOf('=');
			if (igual > 0)
				campos.put(par.substring(0, igual), URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
		}
		return campos;
	}

	private static byte[] xml(final Document doc) throws Exception {
		final ByteArrayOutputStream salida = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(salida));
		return salida.toByteArray();
	}

	private static void responder(final HttpExchange ex, final int codigo, final String tipo, final byte[] cuerpo)
			throws IOException {
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(codigo, cuerpo.length == 0 ? -1 : cuerpo.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(cuerpo);
		}
	}

	public static void main(final String[] args) throws IOException {
		final ServidorGoogleCalendar s = new ServidorGoogleCalendar(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Servidor Google Calendar de sustitución en http://localhost:" + s.getPuerto() + "/");
	}
}
