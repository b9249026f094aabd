/*
 * Each test builds a fresh JDescomSendSMS, queues messages with AddMensaje or AddMensajeWapPush,
 * then checks the queued JDescomMensaje objects or the XML read straight from the package-visible
 * JDS field. texto is shared with JDescomPasarelaTest for long bodies.
 */
package ObleNo;

import static org.junit.Assert.*;

import java.util.Iterator;
import java.util.TreeMap;

import org.junit.Test;

// Cola de mensajes y XML de envío, sin pasarela
public class JDescomColaTest {

	/**
	 * Cycles through a to z, so texto(28) ends in "ab"; the content is predictable, so parts
	 * joined back together can be compared with the input.
	 */
	static String texto(int largo) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < largo; i++) sb.append((char) ('a' + i % 26));
		return sb.toString();
	}

	// Partes de la cola ordenadas por su cabecera de concatenación
	static TreeMap<String, JDescomMensaje> partes(JDescomSendSMS sms) {
		TreeMap<String, JDescomMensaje> partes = new TreeMap<String, JDescomMensaje>();
		for (Iterator it = sms.getMensajesIterator(); it.hasNext();) {
			JDescomMensaje m = (JDescomMensaje) it.next();
			// The key drops the first two header characters, so a header like "XX0302" becomes
			// "0302", and the map sorts parts by number whatever the queue order; an empty header
			// keys as itself.
			partes.put(m.getConcat().length() > 2 ? m.getConcat().substring(2) : m.getConcat(), m);
		}
		return partes;
	}

	@Test
	public void textoLargoEnPartesConCabecera() {
		JDescomSendSMS sms = new JDescomSendSMS();
		String largo = texto(400);
		// The return value is the number of parts queued: the outer spaces are trimmed (the joined
		// text equals largo), and 400 characters at 153 per part need 153 + 153 + 94, three parts.
		assertEquals(3, sms.AddMensaje("m", "600111222", "  " + largo + " ", ""));
		TreeMap<String, JDescomMensaje> partes = partes(sms);
		// After the prefix, the header gives the total parts and then the part number, two digits
		// each, as the regex below checks.
		assertEquals("[0301, 0302, 0303]", partes.keySet().toString());
		// All parts of one message must carry the same two-character prefix, checked per part
		// below.
		String prefijo = partes.firstEntry().getValue().getConcat().substring(0, 2);
		StringBuilder unido = new StringBuilder();
		for (JDescomMensaje m : partes.values()) {
			assertTrue(m.getConcat().matches("[0-9A-F]{2}03\\d\\d"));
			assertEquals(prefijo, m.getConcat().substring(0, 2));
			unido.append(m.getTexto());
		}
		assertEquals(largo, unido.toString());
		assertEquals(153, partes.get("0301").getTexto().length());
		assertEquals(largo, sms.getLastMensText());

		// With a limit of two parts the text is cut to 2 × 153 = 306 characters, and the headers
		// report 02 as the total.
		JDescomSendSMS tope = new JDescomSendSMS();
		tope.setMaxNumSMS(2);
		assertEquals(2, tope.AddMensaje("m", "600111222", largo, ""));
		assertEquals("[0201, 0202]", partes(tope).keySet().toString());
		assertEquals(largo.substring(0, 306), tope.getLastMensText());
	}

	@Test
	public void textoCortoEnUnaParte() {
		JDescomSendSMS sms = new JDescomSendSMS();
		// After trimming, 160 characters still fit one part, which gets an empty Concat.
		assertEquals(1, sms.AddMensaje("m", "600111222", " " + texto(160) + " ", ""));
		JDescomMensaje m = (JDescomMensaje) sms.getMensajesIterator().next();
		assertEquals("", m.getConcat());
		assertEquals(texto(160), m.getTexto());
	}

	@Test
	public void wapPush() {
		JDescomSendSMS sms = new JDescomSendSMS();
		assertEquals(1, sms.AddMensajeWapPush("w", "600111222", "http://ejemplo.es/x", "", "Titulo"));
		JDescomMensaje m = (JDescomMensaje) sms.getMensajesIterator().next();
		// A WAP push text is ten uppercase letters or digits, then ":wp:", the URL, ":wp:" and the
		// title.
		assertTrue(m.getTexto(), m.getTexto().matches("[0-9A-Z]{10}:wp:http://ejemplo\\.es/x:wp:Titulo"));
		// A 76-character URL (18 + 58) is refused: the call returns 0 and the queue keeps only the
		// first message.
		assertEquals(0, sms.AddMensajeWapPush("w", "600111222", "http://ejemplo.es/" + texto(58), "", "Titulo"));
		assertEquals(1, sms.getTotalMensajes());
	}

	@Test
	public void xmlDeEnvioYModo() {
		JDescomSendSMS sms = new JDescomSendSMS();
		sms.AddMensaje("m", "600111222", "Hola", "EMPRESA");
		// The mode is read when the XML is built, so changing it after queuing still shows in
		// Control.
		sms.setModoEnvio(0);
		String xml = sms.JDS.getSendXMLMensajes();
		assertTrue(xml, xml.contains("<Total>1</Total><Control>0</Control>"));
		// The ID is the given id plus the part number ("m1"); text and sender are uppercase hex,
		// and Concat is empty for a single part.
		assertTrue(xml, xml.contains("<ID>m1</ID><Destino>600111222</Destino><Texto>486F6C61</Texto><Concat></Concat><Remitente>454D5052455341</Remitente>"));
		sms.setModoEnvio(1);
		assertTrue(sms.JDS.getSendXMLMensajes().contains("<Control>1</Control>"));
	}

	@Test
	public void vaciarCola() {
		JDescomSendSMS sms = new JDescomSendSMS();
		sms.AddMensaje("m", "600111222", texto(200), "");
		sms.DeleteMensajes();
		assertEquals(0, sms.getTotalMensajes());
		assertFalse(sms.getMensajesIterator().hasNext());
		// An empty queue gives an empty string, not an XML with a zero total.
		assertEquals("", sms.JDS.getSendXMLMensajes());
	}
}
