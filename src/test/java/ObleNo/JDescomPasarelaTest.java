/*
 * arrancarPasarela picks a free port, starts the test gateway as its own JVM process, waits for
 * its first output line and then sets JVM-wide proxy and trust store properties, so every
 * JDescomSendSMS in the tests reaches that process. All tests share the one process and its
 * in-memory balances, which is why saldoBajaTrasEnvio compares the balance read just before and
 * just after its own send.
 */
package ObleNo;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Iterator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

// Envíos a través de la pasarela de pruebas stubs/PasarelaSMS.java, a la que apuntan los ajustes de proxy de la JVM
public class JDescomPasarelaTest {

	static Process pasarela;

	@BeforeClass
	public static void arrancarPasarela() throws Exception {
		int puerto;
		// Port 0 yields a free port; the socket is closed again so the gateway can bind that port.
		try (ServerSocket libre = new ServerSocket(0)) {
			puerto = libre.getLocalPort();
		}
		// The same JDK's launcher runs the single-file source program.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		pasarela = new ProcessBuilder(java, "stubs/PasarelaSMS.java", "" + puerto).redirectErrorStream(true).start();
		// readLine blocks until the gateway prints; because stderr is merged, a startup failure
		// shows up as this line in the assertion message.
		String linea = new BufferedReader(new InputStreamReader(pasarela.getInputStream())).readLine();
		assertTrue(linea, linea != null && linea.startsWith("Pasarela SMS escuchando"));
		// Both schemes point at the gateway, so plain sends and HTTPS sends (setSSL) go through
		// it.
		for (String proxy : new String[] { "http", "https" }) {
			System.setProperty(proxy + ".proxyHost", "127.0.0.1");
			System.setProperty(proxy + ".proxyPort", "" + puerto);
		}
		// Lets HTTPS connections accept the gateway's certificate.
		System.setProperty("javax.net.ssl.trustStore", "stubs/pasarela.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "pasarela");
	}

	@AfterClass
	public static void pararPasarela() {
		pasarela.destroy();
	}

	static JDescomSendSMS cliente() {
		JDescomSendSMS sms = new JDescomSendSMS();
		sms.autenticacion("demo", "secreto", "EMPRESA", "");
		return sms;
	}

	/**
	 * Uses a separate client, so the balance is read fresh from the gateway.
	 */
	static int saldo() {
		JDescomSendSMS sms = cliente();
		assertTrue(sms.SendGetSaldo());
		return Integer.parseInt(sms.getSaldo());
	}

	@Test
	public void loteConNumeroBuenoYMalo() {
		JDescomSendSMS sms = cliente();
		sms.AddMensaje("a", "+34600111222", "Hola", "");
		// "6001x" fails the gateway's destination check; ids gain the part suffix, so "a1" is
		// accepted and "b1" rejected.
		sms.AddMensaje("b", "6001x", "Hola", "INFO");
		// SendSMS is true and the overall result is "1" even though one message failed; failures
		// show per message and in the counters.
		assertTrue(sms.SendSMS("lote"));
		assertEquals("1", sms.getResultado());
		assertEquals(2, sms.getTotalMensajesEnviados());
		assertEquals(1, sms.getTotalMensajesEnviados_ok());
		assertEquals(1, sms.getTotalMensajesEnviados_error());
		for (Iterator it = sms.getMensajesIterator(); it.hasNext();) {
			JDescomMensaje m = (JDescomMensaje) it.next();
			assertEquals(m.getId(), m.getId().equals("a1") ? 1 : 0, m.getResultado());
			assertFalse(m.getComentario().isEmpty());
		}
		assertTrue(sms.getResultadoEnvio().endsWith("Mensajes enviados OK: 1\nMensajes enviados ERROR: 1"));
	}

	@Test
	public void textoLargoEnviadoEnPartes() {
		JDescomSendSMS sms = cliente();
		assertEquals(3, sms.AddMensaje("l", "600111222", JDescomColaTest.texto(400), ""));
		assertTrue(sms.SendSMS(""));
		// Each part counts as one sent message.
		assertEquals(3, sms.getTotalMensajesEnviados_ok());
	}

	@Test
	public void wapPushEnviado() {
		JDescomSendSMS sms = cliente();
		sms.AddMensajeWapPush("w", "600111222", "http://ejemplo.es/x", "", "Titulo");
		assertTrue(sms.SendSMS(""));
		assertEquals(1, sms.getTotalMensajesEnviados_ok());
	}

	@Test
	public void saldoBajaTrasEnvio() {
		int antes = saldo();
		JDescomSendSMS sms = cliente();
		sms.AddMensaje("s", "600111222", "Hola", "");
		assertTrue(sms.SendSMS(""));
		// getSaldo is updated from the send response itself, with no separate balance query.
		assertEquals("" + (antes - 1), sms.getSaldo());
		assertEquals("100", sms.getSaldocontrol());
		assertEquals("avisos@example.com", sms.getEmailnot());
		assertEquals(antes - 1, saldo());
	}

	@Test
	public void listaDeRemitentes() {
		JDescomSendSMS sms = cliente();
		// Remilist 1 asks for the account's sender list along with the balance; the iterator
		// yields the names in account order.
		sms.setRemilist(1);
		assertTrue(sms.SendGetSaldo());
		ArrayList<Object> remitentes = new ArrayList<Object>();
		sms.getRemitentesIterator().forEachRemaining(remitentes::add);
		assertEquals("[EMPRESA, INFO]", remitentes.toString());
	}

	@Test
	public void envioPorHTTPS() {
		JDescomSendSMS sms = cliente();
		sms.setSSL(true);
		sms.AddMensaje("h", "600111222", "Hola", "");
		assertTrue(sms.SendSMS(""));
		assertEquals(1, sms.getTotalMensajesEnviados_ok());
	}

	@Test
	public void respuestaQueNoEsXML() throws Exception {
		// A throwaway server answers any request with plain text, not XML.
		HttpServer otra = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		otra.createContext("/", intercambio -> {
			intercambio.getRequestBody().readAllBytes();
			intercambio.sendResponseHeaders(200, 0);
			intercambio.getResponseBody().write("Servicio no disponible".getBytes());
			intercambio.close();
		});
		otra.start();
		String puerto = System.getProperty("http.proxyPort");
		// Only http.proxyPort is redirected, so this client's plain request reaches the throwaway
		// server; finally restores it so later tests reach the gateway again even if the assertion
		// fails.
		System.setProperty("http.proxyPort", "" + otra.getAddress().getPort());
		try {
			JDescomSendSMS sms = cliente();
			sms.AddMensaje("x", "600111222", "Hola", "");
			// SendSMS returns false when the reply cannot be read as XML.
			assertFalse(sms.SendSMS(""));
		} finally {
			System.setProperty("http.proxyPort", puerto);
			otra.stop(0);
		}
	}

	@Test
	public void claveIncorrecta() {
		JDescomSendSMS sms = new JDescomSendSMS();
		sms.autenticacion("demo", "otra", "EMPRESA", "");
		sms.AddMensaje("c", "600111222", "Hola", "");
		// A reply did arrive, so SendSMS is true; the wrong key shows only in the result, the
		// comment and the zero OK count.
		assertTrue(sms.SendSMS(""));
		assertFalse("1".equals(sms.getResultado()));
		assertTrue(sms.getComentario().contains("clave"));
		assertEquals(0, sms.getTotalMensajesEnviados_ok());
	}

	@Test
	public void sinAutenticacion() {
		JDescomSendSMS sms = new JDescomSendSMS();
		sms.AddMensaje("n", "600111222", "Hola", "");
		// Without autenticacion, sending fails outright.
		assertFalse(sms.SendSMS(""));
	}

	@Test
	public void trazaDeDepuracion() {
		JDescomSendSMS sms = cliente();
		sms.setDebug(true);
		sms.AddMensaje("d", "600111222", "Hola", "");
		PrintStream salida = System.out;
		ByteArrayOutputStream traza = new ByteArrayOutputStream();
		// The debug trace goes to System.out, so it is captured here and restored in finally even
		// if the send throws.
		System.setOut(new PrintStream(traza, true));
		try {
			assertTrue(sms.SendSMS(""));
		} finally {
			System.setOut(salida);
		}
		// The trace holds the request XML, the raw response and one line per message.
		assertTrue(traza.toString().contains("XML ENVIADO: xml=<TXEnvio><Autentificacion><Usuario>64656D6F</Usuario>"));
		assertTrue(traza.toString().contains("RESPUESTA RECIBIDA: <RXEnvio>"));
		assertTrue(traza.toString().contains("Id: d1 Resultado: 1"));
	}
}
