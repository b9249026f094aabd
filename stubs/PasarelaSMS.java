// Stand-in for the remote SMS gateway that JDescomSendSMS posts to; it is not the real service.
// It listens on 127.0.0.1 as the HTTP proxy that the JVM's proxy settings name: a plain request is
// answered whatever host it names, and a CONNECT gets a 200 and then the same exchange inside TLS
// (certificate for JDescomSendSMS.host in stubs/pasarela.p12, password "pasarela").
// Accounts come from stubs/cuentas.txt; balances change in memory while it runs.
// The body is read as a form field xml=..., decoded as a servlet would.
// Start it from the project root: java stubs/PasarelaSMS.java PORT
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PasarelaSMS {

	static class Cuenta {
		String clave, saldocontrol, emailnot;
		String[] remitentes;
		int saldo;
	}

	static Map<String, Cuenta> cuentas = new HashMap<String, Cuenta>();
	static SSLSocketFactory tls;

	public static void main(String[] args) throws Exception {
		for (String linea : Files.readAllLines(Path.of("stubs/cuentas.txt"))) {
			if (linea.isBlank() || linea.startsWith("#")) continue;
			String[] campos = linea.split(";", -1);
			Cuenta cuenta = new Cuenta();
			cuenta.clave = campos[1];
			cuenta.saldo = Integer.parseInt(campos[2]);
			cuenta.saldocontrol = campos[3];
			cuenta.emailnot = campos[4];
			cuenta.remitentes = campos[5].isEmpty() ? new String[0] : campos[5].split(",");
			cuentas.put(campos[0], cuenta);
		}
		char[] clave = "pasarela".toCharArray();
		KeyStore almacen = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Path.of("stubs/pasarela.p12"))) {
			almacen.load(in, clave);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(almacen, clave);
		SSLContext contexto = SSLContext.getInstance("TLS");
		contexto.init(kmf.getKeyManagers(), null, null);
		tls = contexto.getSocketFactory();

		ServerSocket servidor = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("Pasarela SMS escuchando en el puerto " + servidor.getLocalPort());
		while (true) {
			Socket s = servidor.accept();
			new Thread(() -> atender(s)).start();
		}
	}

	static void atender(Socket s) {
		try (s) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			String peticion = leerLinea(in);
			// Only Content-Length sizes the body in this stub, so a request sent with chunked
			// transfer encoding is read as an empty body, unlike a servlet container, which
			// decodes chunked bodies.
			int largo = leerCabeceras(in);
			if (peticion.startsWith("CONNECT ")) {
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				Socket tunel = tls.createSocket(s, null, true);
				in = tunel.getInputStream();
				out = tunel.getOutputStream();
				leerLinea(in);
				largo = leerCabeceras(in);
			}
			String cuerpo = new String(in.readNBytes(largo), StandardCharsets.UTF_8);
			// The value is taken as everything after the first '=', whatever the field is called,
			// so any further fields joined with '&' are decoded into the XML text, unlike a
			// servlet's parameter lookup, which returns only the value of the named field.
			byte[] respuesta = responder(URLDecoder.decode(cuerpo.substring(cuerpo.indexOf('=') + 1), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml; charset=UTF-8\r\nContent-Length: " + respuesta.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(respuesta);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static String leerLinea(InputStream in) throws Exception {
		ByteArrayOutputStream linea = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') linea.write(c);
		}
		return linea.toString(StandardCharsets.UTF_8);
	}

	// Lee las cabeceras hasta la línea vacía y devuelve el Content-Length (0 si no lo hay)
	static int leerCabeceras(InputStream in) throws Exception {
		int largo = 0;
		String cabecera;
		while (!(cabecera = leerLinea(in)).isEmpty()) {
			if (cabecera.toLowerCase().startsWith("content-length:")) largo = Integer.parseInt(cabecera.substring(15).trim());
		}
		return largo;
	}

	static String responder(String xml) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		Element aut = (Element) doc.getElementsByTagName("Autentificacion").item(0);
		String usuario = texto(valor(aut, "Usuario"));
		Cuenta cuenta = cuentas.get(usuario);
		StringBuilder r = new StringBuilder("<RXEnvio><Autentificacion>");
		if (cuenta == null) {
			return r.append("<Resultado>0</Resultado><Comentario>Usuario desconocido</Comentario></Autentificacion></RXEnvio>").toString();
		}
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] hash = md5.digest((usuario + valor(aut, "Time") + cuenta.clave).getBytes());
		if (!HexFormat.of().formatHex(hash).equalsIgnoreCase(valor(aut, "Hash"))) {
			return r.append("<Resultado>0</Resultado><Comentario>Hash incorrecto: clave no valida</Comentario></Autentificacion></RXEnvio>").toString();
		}
		StringBuilder mensajes = new StringBuilder();
		int saldo;
		synchronized (cuenta) {
			NodeList lista = doc.getElementsByTagName("Mensaje");
			for (int i = 0; i < lista.getLength(); i++) {
				Element m = (Element) lista.item(i);
				String error = !valor(m, "Destino").matches("\\+?[0-9]+") ? "Destino no valido"
						: texto(valor(m, "Texto")).isEmpty() ? "Texto vacio"
						: cuenta.saldo < 1 ? "Saldo insuficiente" : null;
				if (error == null) cuenta.saldo--;
				mensajes.append("<Mensaje><Id>" + valor(m, "ID") + "</Id><Resultado>" + (error == null ? 1 : 0)
						+ "</Resultado><Comentario>" + (error == null ? "Mensaje aceptado" : error) + "</Comentario></Mensaje>");
			}
			saldo = cuenta.saldo;
		}
		String emailnot = texto(valor(aut, "emailnot"));
		r.append("<Resultado>1</Resultado><Comentario>Autentificacion correcta</Comentario><Saldo>" + saldo + "</Saldo><Saldocontrol>"
				+ cuenta.saldocontrol + "</Saldocontrol><Emailnot>" + (emailnot.isEmpty() ? cuenta.emailnot : emailnot)
				+ "</Emailnot></Autentificacion>");
		r.append("<Mensajes>").append(mensajes).append("</Mensajes>");
		if (valor(aut, "Remilist").equals("1")) {
			r.append("<Remitentes>");
			for (String remitente : cuenta.remitentes) {
				r.append("<Remitente><remitext>" + HexFormat.of().formatHex(remitente.getBytes()).toUpperCase() + "</remitext></Remitente>");
			}
			r.append("</Remitentes>");
		}
		return r.append("</RXEnvio>").toString();
	}

	static String valor(Element e, String etiqueta) {
		NodeList lista = e.getElementsByTagName(etiqueta);
		return lista.getLength() == 0 ? "" : lista.item(0).getTextContent();
	}

	static String texto(String hex) {
		return new String(HexFormat.of().parseHex(hex));
	}
}
