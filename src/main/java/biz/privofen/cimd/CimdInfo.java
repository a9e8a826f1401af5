/*
 * Prints "cimd " followed by the text of the classpath resource /version.txt, decoded with the
 * platform default charset.
 */
package biz.privofen.cimd;

import java.io.IOException;
import java.io.InputStream;

public class CimdInfo {

	public static void main(String[] args) {
		try (InputStream in = CimdInfo.class.getResourceAsStream("/version.txt")) {
			String version = new String(in.readAllBytes());
			System.out.println("cimd " + version);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

}
