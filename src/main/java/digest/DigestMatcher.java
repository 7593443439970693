/*
 * Builds an order-independent fingerprint of the text lines in a range. Each line the TextScanner
 * reports is hashed with a shared MessageDigest, and the hash is XORed into the candidate's
 * running value, which starts as the digest of empty input. Lines that the Acceptor accepts are
 * skipped. The matcher pairs with DigestScanner, whose single TextScanner item is reused for every
 * line.
 */
package digest;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import match.Candidate;
import match.TagMatcher;
import match.Scanner;
import parse.Item;
import parse.ScanListener;
import parse.TextScanner;

public class DigestMatcher extends TagMatcher<byte[]>
{
	private final static String DEFAULT_ALGORITHM = "MD5";

	private final MessageDigest digester;
	private final byte[] initialDigest;
	private final Acceptor acceptor;

	public DigestMatcher(String algorithm, Acceptor acceptor) throws NoSuchAlgorithmException
	{
		digester = MessageDigest.getInstance(algorithm);
		// digest() with no prior update yields the hash of empty input and resets the digester;
		// each new candidate starts from a copy of that value.
		initialDigest = digester.digest();
		this.acceptor = acceptor;
	}

	public DigestMatcher(Acceptor acceptor) throws NoSuchAlgorithmException
	{
		this(DEFAULT_ALGORITHM, acceptor);
	}

	@Override
	public Candidate<byte[]> createCandidate()
	{
		// The copy keeps each candidate from sharing, and so mutating, the one initial array.
		byte[] initialDigestClone = new byte[initialDigest.length];
		System.arraycopy(initialDigest, 0, initialDigestClone, 0, initialDigest.length);
		return new DigestCandidate(DigestMatcher.this, initialDigestClone);
	}

	@Override
	public Scanner<byte[]> createScanner(ScanListener listener)
	{
		return new DigestScanner(listener, DigestMatcher.this);
	}

	@Override
	protected boolean doMatch(Candidate<byte[]> candidate, Scanner<byte[]> scanner, Item textScanner, int offset)
	{
		try
		{
			TextScanner textTokenScanner = (TextScanner) textScanner;
			DigestCandidate digestEntry = ((DigestCandidate) candidate);

			String text = textTokenScanner.getLine();
			if (acceptor == null || !acceptor.accept(text))
			{
				// XOR makes the result independent of line order, and two identical lines cancel
				// out: hashing "a" then "a" returns the value to its starting digest.
				byte[] scannerDigest = digester.digest(text.getBytes());
				// getValue returns a copy, so the XOR builds a new array that setValue then
				// stores.
				digestEntry.setValue(DigestUtil.xor(digestEntry.getValue(), scannerDigest));
			}
		}
		catch (UnsupportedEncodingException e)
		{
			System.err.println("Unsupported encoding detected. exactMatch=" + new String(textScanner.getRecognisedBytes()));
		}
		// This always returns true, so ScanEngine never drops a DigestScanner for a mismatch; it
		// stays until a range closes.
		return true;
	}
}
