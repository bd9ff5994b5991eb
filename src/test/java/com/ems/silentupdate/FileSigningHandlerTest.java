/*
 * Tests the file-signing handler against a throwaway PKCS12 key store and a three-line text file,
 * both created fresh for each test in a temporary folder. One test runs main and parses the result
 * as CMS signed data, checking that it holds one signer, verifies against its embedded
 * certificate, uses a SHA-256 digest and carries the input bytes. The other test checks that a
 * wrong passphrase makes the static method return false, makes main exit with status 1 and leaves
 * no output file.
 */
package com.ems.silentupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSigningHandlerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String keyStorePath;
	private File input;
	private File output;

	@Before
	public void makeKeyStoreAndInput() throws Exception {
		keyStorePath = new File(folder.getRoot(), "signer.p12").getPath();
		// Uses the running JDK's keytool to make a 2048-bit RSA key under alias signer, so no key
		// file has to be kept with the tests.
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "signer", "-dname", "CN=Signer",
				"-storetype", "PKCS12", "-keystore", keyStorePath, "-storepass", "secret", "-keypass", "secret")
				.inheritIO().start();
		// A non-zero exit from keytool stops setup here, before any test can run against a missing
		// store.
		assertEquals(0, keytool.waitFor());
		input = folder.newFile("input.txt");
		Files.write(input.toPath(), "first line\nsecond line\nthird line\n".getBytes(StandardCharsets.UTF_8));
		// Only the path is set, and the file is not created, because the failure test asserts that
		// it still does not exist.
		output = new File(folder.getRoot(), "input.p7s");
	}

	@Test
	public void mainWritesSignedDataThatVerifiesAndEmbedsTheInput() throws Exception {
		FileSigningHandler.main(new String[] { keyStorePath, "secret", input.getPath(), output.getPath() });

		CMSSignedData signed = new CMSSignedData(Files.readAllBytes(output.toPath()));
		assertEquals(1, signed.getSignerInfos().size());
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		// Takes the certificate matching the signer's identifier from the certificates in the
		// output, so verification needs nothing beyond that file.
		X509CertificateHolder certificate = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
		assertEquals(NISTObjectIdentifiers.id_sha256.getId(), signer.getDigestAlgOID());
		assertArrayEquals(Files.readAllBytes(input.toPath()), (byte[]) signed.getSignedContent().getContent());
	}

	@Test
	public void wrongPassphraseFailsAndWritesNoOutput() throws Exception {
		assertFalse(FileSigningHandler.signContentWithPFX(keyStorePath, "wrong", input.getPath(), output.getPath()));
		// Runs main in a separate JVM so its process exit status can be read.
		Process main = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), FileSigningHandler.class.getName(), keyStorePath, "wrong",
				input.getPath(), output.getPath()).inheritIO().start();
		assertEquals(1, main.waitFor());

		// Covers both failed attempts above, since neither may leave an output file.
		assertFalse(output.exists());
	}
}
