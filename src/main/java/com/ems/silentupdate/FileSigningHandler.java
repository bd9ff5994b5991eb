/*
 * Wraps a file's bytes in a CMS signed-data structure, signed with SHA256withRSA using the first
 * entry of a PKCS#12 keystore, and writes the DER encoding to a second file. The static
 * initializer registers the Bouncy Castle provider, which the signer and digest builders then look
 * up by the name "BC". main passes its four command-line arguments straight through and exits with
 * status 1 when signing fails.
 */
package com.ems.silentupdate;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

public class FileSigningHandler {

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	private static Logger logger = Logger.getLogger(FileSigningHandler.class.getName());

	public static boolean signContentWithPFX(String keyStorePath, String passphrase, String inputContentLocation,
			String outputSignedContentLocation) {
		// Any failure is logged and not rethrown, and false is returned; the output file is written
		// only after signing succeeds.
		try (FileInputStream keyStoreInput = new FileInputStream(keyStorePath)) {
			CMSSignedDataGenerator cmsSignedDataGenerator = new CMSSignedDataGenerator();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(keyStoreInput, passphrase.toCharArray());
			// Only the first alias is used, so a store with several entries signs with whichever
			// comes first; an empty store throws NoSuchElementException, which the catch below
			// handles. The same passphrase unlocks both the store and the key.
			String alias = keyStore.aliases().nextElement();
			PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, passphrase.toCharArray());
			Certificate certificate = keyStore.getCertificate(alias);

			List<X509Certificate> certList = new ArrayList<X509Certificate>();
			// Only the signer's own certificate is embedded, not its issuing chain.
			certList.add((X509Certificate) certificate);
			Store certs = new JcaCertStore(certList);
			cmsSignedDataGenerator.addCertificates(certs);

			ContentSigner cs = new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(privateKey);
			SignerInfoGenerator signerInfoGenerator = new JcaSignerInfoGeneratorBuilder(
					new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).build(cs,
							(X509Certificate) certificate);
			cmsSignedDataGenerator.addSignerInfoGenerator(signerInfoGenerator);
			
			byte[] inputcontent = Files.readAllBytes(Paths.get(inputContentLocation));		
			CMSTypedData cmsTypedData = new CMSProcessableByteArray(inputcontent);
			// Passing true encapsulates the content, so the output carries the input bytes
			// together with the signature rather than a detached signature.
			CMSSignedData sigData = cmsSignedDataGenerator.generate(cmsTypedData, true);
			
			byte[] encoded = sigData.getEncoded();
			Files.write(Paths.get(outputSignedContentLocation), encoded);
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception Occurred while signing the input file : ## STACKTRACE ##");
			e.printStackTrace();
			return false;
		}
	}

	public static void main(String[] args) {
		// Fewer than four arguments throw ArrayIndexOutOfBoundsException here, outside the
		// method's catch.
		if (!signContentWithPFX(args[0], args[1], args[2], args[3])) {
			System.exit(1);
		}
	}

}
