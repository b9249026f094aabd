// Ejemplo de uso de JDescomSendSMS: envía dos SMS, muestra el resultado de cada uno y consulta el saldo.
// Uso: java -cp target/classes [ajustes de proxy del README] examples/EjemploEnvio.java USUARIO CLAVE
import java.util.Iterator;

import ObleNo.JDescomMensaje;
import ObleNo.JDescomSendSMS;

public class EjemploEnvio {

	public static void main(String[] args) {
		JDescomSendSMS sms = new JDescomSendSMS();
		sms.autenticacion(args[0], args[1], "EMPRESA", "");
		sms.AddMensaje("ej", "600111222", "Hola, este es un mensaje de prueba", "");
		sms.AddMensaje("ej", "6001-1222", "Este destino no es valido", "");
		if (!sms.SendSMS("")) {
			System.out.println("No se pudo enviar");
			return;
		}
		System.out.println(sms.getResultadoEnvio());
		Iterator it = sms.getMensajesIterator();
		while (it.hasNext()) {
			JDescomMensaje m = (JDescomMensaje) it.next();
			System.out.println(m.getId() + " -> " + m.getNumero() + ": " + m.getResultado() + " " + m.getComentario());
		}
		if (sms.SendGetSaldo()) {
			System.out.println("Saldo: " + sms.getSaldo());
		}
	}
}
