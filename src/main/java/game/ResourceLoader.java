/*
 * Gives callers jar content or an unchecked exception that names the file: images are decoded by
 * the platform, and other files are read whole into a byte array, both through one instance made
 * on first use.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Reads images and raw files from the root of the game's jar.
public final class ResourceLoader {

	private static ResourceLoader instance;

	public static ResourceLoader getInstance() {
		if (instance == null) {
			instance = new ResourceLoader();
		}
		return instance;
	}

	public final Image loadImage(String name) {
		try {
			return Image.createImage("/" + name);
		} catch (IOException e) {
			throw new RuntimeException("missing image " + name);
		}
	}

	public final byte[] loadBytes(String name) {
		InputStream in = getClass().getResourceAsStream("/" + name);
		if (in == null) {
			throw new RuntimeException("missing resource " + name);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int count;
			// Copies whatever each read returns, at most 1024 bytes, until the stream ends; a
			// 2500-byte file arrives as 1024, 1024 and 452.
			while ((count = in.read(chunk)) != -1) {
				out.write(chunk, 0, count);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException("unreadable resource " + name);
		}
	}
}
