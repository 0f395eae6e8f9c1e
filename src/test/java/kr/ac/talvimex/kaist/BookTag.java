package kr.ac.talvimex.kaist;

import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in, in the tests, for the RFID tag of a library book (ISO 15693, a device): its blocks 1 to 3 hold
 * the book's registration number, and it takes an AFI. A tag that is not among the books is lost.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
public class BookTag {
	static final Map<String, byte[]> books = new HashMap<>();
	static final Map<String, Byte> afi = new HashMap<>();

	static Tag tag(byte[] uid, String registrationNumber) {
		if (registrationNumber != null) {
			books.put(Arrays.toString(uid), String.format("%12s", registrationNumber).replace(' ', '0').getBytes(StandardCharsets.US_ASCII));
		}
		Bundle extras = new Bundle();
		extras.putByte(NfcV.EXTRA_RESP_FLAGS, (byte) 0);
		extras.putByte(NfcV.EXTRA_DSFID, (byte) 0);
		return Tag.createMockTag(uid, new int[] { TagTechnology.NFC_V }, new Bundle[] { extras }, 0);
	}

	@Implementation
	protected void connect() {
	}

	@Implementation
	protected void close() {
	}

	@Implementation
	protected byte[] transceive(byte[] command, boolean raw) throws IOException {
		String uid = Arrays.toString(Arrays.copyOfRange(command, 2, 10));
		byte[] memory = books.get(uid);
		if (memory == null) throw new IOException("Tag was lost.");
		if (command[1] == 0x27) {
			afi.put(uid, command[10]);
			return new byte[] { 0 };
		}
		byte[] block = new byte[5];
		System.arraycopy(memory, (command[10] - 1) * 4, block, 1, 4);
		return block;
	}
}
