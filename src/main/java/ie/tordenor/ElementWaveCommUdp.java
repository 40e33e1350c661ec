/*
 * Sends fire-and-forget UDP packets to the host and port in ElementWavePrefs, prefixing each body
 * with a type byte and the app, user and device ids. The packet is built on the calling thread and
 * sent from a new thread, with a new socket each time. A send failure is only logged, and no reply
 * is read.
 */
package ie.tordenor;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import ie.DeviceUuidFactory;

public class ElementWaveCommUdp {
	private static final String TAG = "ElementWaveCommUdp";

	/**
	 * Sends one packet to the ElementWave server, off the calling thread:
	 * [type][len][APP_ID][len][USER_ID][len][device id] then the body.
	 */
	public static void sendMessage(byte type, byte[] body, Context context) {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.write(type);
		writeField(packet, ElementWavePrefs.getPreference(context, "APP_ID"));
		writeField(packet, ElementWavePrefs.getPreference(context, "USER_ID"));
		writeField(packet, new DeviceUuidFactory(context).getDeviceUuid().toString());
		packet.write(body, 0, body.length);
		final byte[] data = packet.toByteArray();
		new Thread() {
			public void run() {
				try (DatagramSocket socket = new DatagramSocket()) {
					InetAddress server = InetAddress.getByName(ElementWavePrefs.SERVER_HOST);
					socket.send(new DatagramPacket(data, data.length, server, ElementWavePrefs.SERVER_UDP_PORT));
				} catch (Exception e) {
					Log.w(TAG, "Could not send packet: " + e);
				}
			}
		}.start();
	}

	private static void writeField(ByteArrayOutputStream packet, String value) {
		byte[] bytes = value == null ? new byte[0] : value.getBytes();
		// One length byte, then the bytes in the default charset. For example "abc" gives 3, a, b,
		// c, and null gives a single 0.
		packet.write((byte) bytes.length);
		packet.write(bytes, 0, bytes.length);
	}
}
