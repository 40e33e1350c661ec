package ie.tordenor;

/**
 * Bodies are length-prefixed fields: one length byte, then the field's bytes in the platform
 * default charset, so each field's length must fit in a byte.
 */
public class ElementWavePacketGenerator {

	static String TAG = "ElementWavePacketGenerator";

	public static byte[] buildLocationUpdate(double latitude, double longitude){

		byte[] lat_bytes = doubleToByteArray(latitude);
		byte[] long_bytes = doubleToByteArray(longitude);
		// Example: 53.3 and -6.2 give [4]"53.3"[4]"-6.2", 10 bytes.
		byte[] b_array = new byte[lat_bytes.length + long_bytes.length];

		System.arraycopy(lat_bytes, 0, b_array, 0, lat_bytes.length);
		System.arraycopy(long_bytes, 0, b_array, lat_bytes.length , long_bytes.length);		

		return b_array;
	}

	public static byte[] doubleToByteArray(double value) {

		// Coordinates go as decimal text, not raw double bits; small values use exponent form such
		// as "1.0E-4".
		byte[] bytes = Double.toString(value).getBytes();
		byte[] b_array = new byte[bytes.length + 1];
		b_array[0] = (byte)bytes.length;
		System.arraycopy(bytes, 0, b_array, 1, bytes.length);		

		return b_array;
	}

	public static byte[] buildAppOpens (String message_id)
	{		
		// A null id yields an empty body, not a zero length byte.
		byte[] b_array = null;
		if (message_id != null)
		{
			// Create an array of bytes for the number of bytes to send.
			int totalBytesForPayload = (message_id.getBytes()).length;
			b_array = new byte[totalBytesForPayload + 1]; // extra 1 byte for storing first info byte which is byte array length

			// storing the info byte which is it's length
			b_array[0] = (byte)totalBytesForPayload;
			System.arraycopy(message_id.getBytes(),0,b_array, 1, message_id.getBytes().length);
		}
		else
		{
			// Create an empty array of bytes.
			b_array = new byte[0];
		}

		return b_array;
	}

	public static byte[] buildReadReceipt (String message_id)
	{		
		byte[] b_array = null;

		// Create an array of bytes for the number of bytes to send.
		int totalBytesForPayload = (message_id.getBytes()).length;
		b_array = new byte[totalBytesForPayload + 1]; // extra 1 byte for storing first info byte which is byte array length


		// storing the info byte which is it's length
		b_array[0] = (byte)totalBytesForPayload;
		System.arraycopy(message_id.getBytes(),0,b_array, 1, message_id.getBytes().length);

		return b_array;
	}

	/**
	 * Packet structure :
	 * n	   -	number of bytes in the time in app (duration)
	 * duration bytes [n bytes]
	 * n		-	number of bytes in message_id
	 * n 	 	- 	message_id
	 * 
	 * @param message_id
	 * @param duration
	 * @return
	 */
	public static byte[] buildTimeInApp(String message_id, String duration)
	{
		// Example: duration "6500" with id "42" gives [4]"6500"[2]"42", 8 bytes. The size is held
		// in a byte, so the body must stay below 128 bytes.
		byte[] duration_bytes = duration.getBytes();
		byte[] message_id_bytes = null;

		if (message_id != null)
			message_id_bytes = message_id.getBytes();

		byte totalBytesForPayload = (byte) (duration_bytes.length + 1);
		if (message_id != null)
			totalBytesForPayload = (byte) (duration_bytes.length + 1 + 1 + message_id_bytes.length);

		byte[] b_array = new byte[totalBytesForPayload];
		b_array[0] = (byte)duration_bytes.length;
		System.arraycopy(duration_bytes, 0, b_array, 1, duration_bytes.length);
		if (message_id != null)
		{
			b_array[duration_bytes.length + 1] = (byte)message_id_bytes.length;
			System.arraycopy(message_id_bytes, 0, b_array, duration_bytes.length + 2, message_id_bytes.length);
		}

		return b_array;
	}
	
	/**
	 * Packet structure : 
	 * a		-		Number of bytes in whole packet
	 * n 		-		Number of bytes in Message ID
	 * n		- 		Message ID [n bytes]
	 * n		- 		Number of bytes in Action ID
	 * n		-		Action ID 
	 * @param message_id
	 * @param action_id
	 * @return
	 */
	public static byte[] buildCallToAction(String message_id, String action_id)
	{
		byte[] byte_msg_id = message_id.getBytes();
		byte[] byte_action_id = action_id.getBytes();
		
		// Byte 0 is the whole length including itself: "42" and "7" give [6][2]"42"[1]"7". Must
		// stay below 128 bytes.
		byte totalBytes = (byte) (byte_msg_id.length + 2 +1 + byte_action_id.length);
		
		byte[] b_array = new byte[totalBytes];
		b_array[0] = totalBytes;
		b_array[1] = (byte)byte_msg_id.length;
		System.arraycopy(byte_msg_id, 0, b_array, 2, byte_msg_id.length);
		b_array[byte_msg_id.length + 2] = (byte)byte_action_id.length;
		System.arraycopy(byte_action_id, 0, b_array, byte_msg_id.length + 3, byte_action_id.length);
		
		return b_array;
	}

	public static byte[] buildAddTag (String tag_name, String tag_id)
	{		
		byte[] b_array = null;
		byte[] tag_name_bytes = tag_name.getBytes();
		byte[] tag_id_bytes = null;
		if (tag_id != null)
			 tag_id_bytes = tag_id.getBytes();

		// Example: "vip" with "9" gives [3]"vip;"[1]"9", 7 bytes; without tag_id only [3]"vip" is
		// sent, with no separator.
		byte delimitBytesForPayload = (byte) (";".getBytes().length);
		int totalBytesForPayload = tag_name_bytes.length + 1;
		if (tag_id != null)
			totalBytesForPayload = tag_name_bytes.length + 1  + delimitBytesForPayload + 1  + tag_id_bytes.length;
		
		b_array = new byte[totalBytesForPayload];
		b_array[0] = (byte)tag_name_bytes.length;
		System.arraycopy(tag_name_bytes,0,b_array, 1, tag_name_bytes.length);

		if (tag_id != null)
		{
			System.arraycopy(";".getBytes(),0,b_array, tag_name_bytes.length  + 1, ";".getBytes().length);
			b_array[tag_name_bytes.length  + 1 + ";".getBytes().length] = (byte)tag_id_bytes.length;
			System.arraycopy(tag_id_bytes,0,b_array, (tag_name_bytes.length + 1 ) + ";".getBytes().length + 1, tag_id_bytes.length);
		}
		return b_array;
	}

	public static byte[] buildRemoveTag (String tag_name)
	{
		byte[] tag_name_bytes = tag_name.getBytes();
		byte[] b_array = null;

		// Size is held in a byte, so tag names must stay below 127 bytes.
		byte totalBytesForPayload = (byte)(tag_name_bytes.length + 1);
		b_array = new byte[totalBytesForPayload];
		b_array[0] = (byte)tag_name_bytes.length;		
		System.arraycopy(tag_name_bytes,0,b_array, 1, tag_name_bytes.length);
		return b_array;
	}

	public static byte[] buildSetBadge(String badge_num)
	{		
		byte[] b_array = null;
		byte[] badge_num_bytes = badge_num.getBytes();

		// Byte 0 is the whole length, as in buildCallToAction: "5" gives [3][1]"5".
		byte totalBytesForPayload = (byte)(badge_num_bytes.length + 2);
		b_array = new byte[totalBytesForPayload];
		b_array[0] = totalBytesForPayload;
		b_array[1] = (byte)badge_num_bytes.length;
		System.arraycopy(badge_num_bytes,0,b_array, 2, badge_num_bytes.length);
		return b_array;
	}

	public static byte[] buildDeviceRegistration(boolean sounds_allowed, boolean location_allowed, String device_type, 
			String device_version, String language, String country, String device_name, String time_zone, String user_name)
	{	
		// Bit value 4 is always set; the XORs set bits 2 and 1 because both start clear, so sound
		// plus location gives 7, sound only 6.
		byte flag_byte = 4;

		/* if sounds are allowed add corresponding flag to flag_byte
		 * 00000010 (device allows sound / alert or badges)
		 */
		if(sounds_allowed){
			flag_byte = (byte)(flag_byte ^ 2);
		}

		/* if location update is allowed add corresponding flag to flag_byte.
		 * 00000001 (the user allows location updates to be sent). 
		 */
		if(location_allowed){
			flag_byte = (byte)(flag_byte ^ 1);
		}

		//convert to bytes and store
		byte[] device_type_bytes = device_type.getBytes();
		byte[] deviceversion_bytes = device_version.getBytes();
		byte[] language_bytes = language.getBytes();
		byte[] country_bytes = country.getBytes();
		byte[] device_name_bytes = device_name.getBytes();
		byte[] timezone_bytes = time_zone.getBytes();

		byte[] username = null;
		if(user_name != null)
			username = user_name.getBytes();

		int totalBytesForPayload = device_type_bytes.length + 3 + 1 + deviceversion_bytes.length + 1 + language_bytes.length + 1 + country_bytes.length 
				+ 1 + device_name_bytes.length + 1 + timezone_bytes.length;

		if(username != null)
			totalBytesForPayload = device_type_bytes.length + 3 + 1 + deviceversion_bytes.length + 1 + language_bytes.length + 1 + country_bytes.length 
					+ 1 + device_name_bytes.length + 1 + timezone_bytes.length + 1 + username.length;

		byte[] b_array = new byte[totalBytesForPayload];
		// Flag byte, then device type, version, language, country, device name, time zone and
		// optional user name, each as a length byte plus its bytes.
		b_array[0] = flag_byte;
		b_array[1] = (byte)device_type_bytes.length;
		System.arraycopy(device_type_bytes, 0, b_array, 2, device_type_bytes.length);
		b_array[device_type_bytes.length + 2] =(byte) deviceversion_bytes.length;
		System.arraycopy(deviceversion_bytes, 0, b_array, device_type_bytes.length + 2 + 1, deviceversion_bytes.length);
		b_array[device_type_bytes.length + 2 + 1 + deviceversion_bytes.length] =(byte) language_bytes.length;
		System.arraycopy(language_bytes, 0, b_array, device_type_bytes.length + 2 + 1  + deviceversion_bytes.length + 1, language_bytes.length);
		b_array[device_type_bytes.length + 2 + 1 + deviceversion_bytes.length + 1 + language_bytes.length] =(byte) country_bytes.length;
		System.arraycopy(country_bytes, 0, b_array, device_type_bytes.length + 2 + 1 + deviceversion_bytes.length + 1 + language_bytes.length + 1, country_bytes.length);
		b_array[device_type_bytes.length + 2 + 1 + deviceversion_bytes.length + 1 + language_bytes.length + 1 + country_bytes.length] =(byte) device_name_bytes.length;
		System.arraycopy(device_name_bytes, 0, b_array, device_type_bytes.length + 2 + 1 + deviceversion_bytes.length + 1 + language_bytes.length + 1+ country_bytes.length + 1,
				device_name_bytes.length);
		b_array[device_type_bytes.length + 2 + 1 + deviceversion_bytes.length + 1 + language_bytes.length + 1+ country_bytes.length + 1 + device_name_bytes.length] =(byte) timezone_bytes.length;
		System.arraycopy(timezone_bytes, 0, b_array, device_type_bytes.length + 2 + 1 + deviceversion_bytes.length 
				+ 1 + language_bytes.length + 1 + country_bytes.length + 1 + device_name_bytes.length + 1, timezone_bytes.length);

		if(username != null){
			b_array[device_type_bytes.length + 2 + 1 + deviceversion_bytes.length + 1 + language_bytes.length + 1+ country_bytes.length + 1 + device_name_bytes.length
			        + 1 + timezone_bytes.length] = (byte)username.length;
			System.arraycopy(username, 0, b_array, device_type_bytes.length + 2 + 1 + deviceversion_bytes.length 
					+ 1 + language_bytes.length + 1 + country_bytes.length + 1 + device_name_bytes.length + 1 + timezone_bytes.length + 1, username.length);
		}

		return b_array;
	}

	public static byte[] buildRemoveAllTags() {
		// No body; the message type byte passed to sendMessage identifies the request.
		return new byte[0];
	}
}
