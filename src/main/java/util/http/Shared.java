/*
 * Holds a pad character and a 64-character string as static fields.
 */
package util.http;

public class Shared {
	static char pad = '=';
	public static String chars = "gBjGV5lRYXU7Ar9T2PQfmKoC80EFO4wqvd1M6LWHJ(pyxDZb)Naick3sStnIzheu";
}
