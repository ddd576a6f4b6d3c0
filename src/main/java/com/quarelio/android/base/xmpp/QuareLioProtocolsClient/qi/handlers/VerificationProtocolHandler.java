/*
 * Runs the client side of the RGVF email-verification exchange, then turns the server's encrypted
 * key parts into decrypted crypto for the user. preHandle stores the email, password, names and
 * metadata in shared singletons. It then either starts RGVF at step 0 or, when createCrypto input
 * is present, switches to a CRUP start message instead. handle dispatches incoming steps 0, 2 and
 * 4: step 0 yields M1 with the email, step 2 either answers an encrypted RV with M3 or stores
 * encrypted crypto, and step 4 stores that crypto directly. After a step ends in LAST_STEP,
 * postHandle decrypts the stored parts with the pass hash and binds the result to User.
 */
package com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.handlers;

import android.util.Base64;

import com.quarelio.android.base.xmpp.protocolmessages.VerificationMessage;
import com.quarelio.android.base.model.protocol.SHA1;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.Encrypto;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.ErrorCode;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.Metadata;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.ProtocolError;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.exceptions.ProtocolHandlerException;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.IProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.ProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.State;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.utils.Utils;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.quarelio.android.base.xmpp.smack.utils.AesUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * The email verification protocol
 */
public class VerificationProtocolHandler extends BaseProtocolHandler {
	
	/**
	 * The action is kept by the base class and appears in the invalid-step error text.
	 */
	public VerificationProtocolHandler(String action) {
		super(action);
	}
	
	/**
	 * Perform additional steps before starting the flow
	 * May generate an initial message to start the process
	 * Must set output parameters as required
	 */
	@Override
	public IProtocolMessage preHandle(NewMessage message, Map<String, Object> input) throws ProtocolHandlerException {
		try {
			logger.info("Verification preliminary step");
			
			String email = (String)input.get("email");
			String password = (String)input.get("password");
			
			// Email and password must both be present. If either is missing, nothing is stored and
			// the flow does not start.
			if (email != null && password != null) {
				logger.info(String.format("Email :: %s", email));
				User.getInstance().setEmail(email);
				// The raw password goes to setPassHash. getPassHash later supplies the AES key for
				// the RV in processM2 and for the key parts in postHandle.
				User.getInstance().setPassHash(password);
			} else {
				throw new ProtocolHandlerException("User-provided email and password must be present at the start of the RGVF_AUTH Flow");
			}
			
			// First and last names are optional; a missing one leaves User untouched. Both are
			// later copied into M3.
			String fname = (String)input.get("firstname");
			if (fname != null) {
				logger.info(String.format("First name :: %s", fname));
				User.getInstance().setFirstName(fname);
			}
			
			String lname = (String)input.get("lastname");
			if (lname != null) {
				logger.info(String.format("Last name :: %s", lname));
				User.getInstance().setLastName(lname);
			}
			
			String metadata = (String)input.get("metaData");
			// Metadata is checked only after email, password and names are already stored in User,
			// so a missing metadata value still leaves those set.
			if (metadata != null)
			{
				Metadata.getInstance().setMetaDataInfo(metadata);
			}
			else
			{
				throw new ProtocolHandlerException("User-provided metadata must be present at the start of the RGVF_AUTH Flow");
			}
			
			String createCryptoJSON = (String)input.get("createCrypto");
			// The value reaches Encrypto before the null check, so a null createCrypto is handed
			// over as well.
			Encrypto.getInstance().setEncryptoJson(createCryptoJSON);
			if (createCryptoJSON != null) {
				//Start CRUP flow when crypto is present

				logger.info("Crypto is present - Verification completed :: Start CryptoUdate protocol..");
				//Create the initial message
				NewMessage res = new NewMessage("", "CRUP", 0, createTimestamp());
				// START_CRYPTO with a CRUP step-0 message replaces the verification exchange when
				// crypto input was supplied.
				return new ProtocolMessage("CRUP", res, State.START_CRYPTO);
			} else {
				//Create the initial message
				logger.info("Crypto is not present - Start Verification protocol");
				// The message has an empty qiid and step 0; handle processes it in case 0.
				NewMessage m0 = new NewMessage("", "RGVF", 0, createTimestamp());
				return new ProtocolMessage("RGVF", m0, State.START_STEP);
			}			
		} catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
			// Only these two checked exceptions are wrapped. A ProtocolHandlerException thrown
			// above, or any runtime exception, propagates as is.
			throw new ProtocolHandlerException(String.format("An error has occurred generating the password hash: %s", e.toString()));
		}
	}

	/**
	 * Perform additional steps upon protocol completion
	 * May generate a final message
	 * May set output parameters as required
	 */
	@Override
	public IProtocolMessage postHandle(NewMessage message) {
		//Process when protocol is completed

		try
		{
			logger.info("Verification post-protocol step");
			// decrypting KPART1, KPART3, EXPO with the pass hash
			try
			{
				// Mod, vval and QiId are plain strings, taken to bytes here and rebuilt with new
				// String at setCrypto. The three encrypted parts are Base64 text decoded to raw
				// bytes.
				byte[] modBytes = User.getInstance().getCrypto().getMod().getBytes();
				byte[] vvalBytes = User.getInstance().getCrypto().getVval().getBytes();
                byte[] QiIdbytes = User.getInstance().getCrypto().getQiId().getBytes();
				byte[] KPart1Bytes = Base64.decode(User.getInstance().getCrypto().getKpart1Encrypted(), Base64.DEFAULT);
				byte[] KPart3Bytes = Base64.decode(User.getInstance().getCrypto().getKpart3Encrypted(), Base64.DEFAULT);
				byte[] EXPOBytes = Base64.decode(User.getInstance().getCrypto().getExpoEncrypted(), Base64.DEFAULT);

				// One AesUtil built from the pass hash decrypts all three parts, with new input
				// and output streams for each part so their outputs stay separate.
				AesUtil aesUtil = new AesUtil(false, User.getInstance().getPassHash());

				ByteArrayInputStream inputStream = new ByteArrayInputStream(KPart1Bytes);
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				aesUtil.decrypt(inputStream, outputStream);
				
				String kpart1 = new String(outputStream.toByteArray());
                // kpart1 is fixed at 48 characters. A 64-character result keeps its first 48. A
                // shorter result is treated as a wrong password: it is handed to Data.pad with
                // length 48 and logged, and the flow continues so that failure shows up at
                // authentication.
                if(kpart1.length() >= 48)
                {
                	kpart1 = kpart1.substring(0,48);
                }
                else
                {
                	kpart1 = Data.pad(kpart1, 48);
                	logger.info("Incorrect password. Authentication will fail.");
                }

				inputStream = new ByteArrayInputStream(KPart3Bytes);
				outputStream = new ByteArrayOutputStream();
				aesUtil.decrypt(inputStream, outputStream);
				String kpart3 = new String(outputStream.toByteArray());
				// kpart3 follows the same rule with length 32; for example, a 20-character result
				// goes to Data.pad with 32.
				if(kpart3.length() >= 32)
                {
                	kpart3 = kpart3.substring(0,32);
                }
                else
                {
                	logger.info("Incorrect password. Authentication will fail.");
                	kpart3 = Data.pad(kpart3, 32);
                }

				inputStream = new ByteArrayInputStream(EXPOBytes);
				outputStream = new ByteArrayOutputStream();
				aesUtil.decrypt(inputStream, outputStream);
				String expo = new String(outputStream.toByteArray());
				// expo uses the same 32-character rule as kpart3.
				if(expo.length() >= 32)
                {
                	expo = expo.substring(0,32);
                }
                else
                {
                	logger.info("Incorrect password. Authentication will fail.");
                	expo = Data.pad(expo, 32);
                }
				
				Encrypto encryptoObj = Encrypto.getInstance();
				// The argument order is QiId, kpart1, kpart3, expo, mod, vval. Binding to User
				// makes the decrypted values available to code run after this stage.
				encryptoObj.setCrypto(new String(QiIdbytes), kpart1, kpart3, expo, new String(modBytes), new String(vvalBytes));
				User.getInstance().bindCrypto(encryptoObj);
			}
			catch (Exception e)
			{
				// The exception is logged only at finer level; the returned error code is the same
				// ERAU4101 as in the outer catch.
				logger.finer("VerificationProtocolHandler postHandle error " + e.getMessage());
				return ProtocolError.getErrorMessage(ErrorCode.ERAU4101, e);
			}

	
			// END_STAGE marks the verification stage finished without a message to send.
			return new ProtocolMessage("RGVF", State.END_STAGE);
		} 
		catch (Exception e) {
			return ProtocolError.getErrorMessage(ErrorCode.ERAU4101, e);
		}
	}
		
	@Override
	public IProtocolMessage handle(NewMessage message) {
		IProtocolMessage result = null; 
		int step = message.getStep();
		try {
			logger.info(String.format("Verification message received :: %s", message.getJson()));
			// Only steps 0, 2 and 4 arrive from the peer, because steps 1 and 3 are produced here.
			// Any other value, for example 3, returns ERVE4001 with the action and step.
			switch (step) {
				case 0:
					result = processM0(message);
					break;
				case 2:
					result = processM2(message);
					break;
				case 4:
					result = processM4(message);
					break;
				default:
					return ProtocolError.getErrorMessage(ErrorCode.ERVE4001, "ERVE4001- Invalid Step - Action: " + action + " Step: " + step);
			}
		} catch (Exception e) {
			// The helpers catch their own errors, so this mainly covers failures while logging the
			// message JSON.
			return ProtocolError.getErrorMessage(ErrorCode.ERVE4002, e);
		}
		// This chain only logs; the result is returned unchanged.
		if (result.getState() == State.END_STEP) {
			logger.info(String.format("Verification sending..."));
		} else if (result.getState() == State.LAST_STEP) {
			logger.info("Verification completed :: Perform additional steps upon protocol completion...");
		} else if (result.getState() == State.END_STAGE) {
			logger.info("Verification completed :: Perform additional steps upon protocol completion...");
		} else if (result.getState() == State.ERROR) {
			logger.info("Verification completed with error");
		}
		return result;
	}

	
	private IProtocolMessage processM0(NewMessage message) {
		try {
			logger.info("Generating M1");
			// The email comes from preHandle. If it is null, ERVE4003 is returned and no M1 is
			// sent.
			String email = User.getInstance().getEmail();
			if (email == null) {
				return ProtocolError.getErrorMessage(ErrorCode.ERVE4003,"Empty email");
			}
			// M1 copies the incoming action, takes a fresh timestamp and step 1, and leaves the
			// qiid empty like M0.
			NewMessage reply = new NewMessage("", message.getAction(), 1, createTimestamp());
			VerificationMessage replyData = new VerificationMessage();
			replyData.setEmail(email);
			reply.setData(replyData);
			reply.setMetadata(getMessageMetaData());
			return new ProtocolMessage("RGVF", reply, State.END_STEP);
		} catch (Exception e) {
			return ProtocolError.getErrorMessage(ErrorCode.ERVE4003, e);
		}
	}
	
	private IProtocolMessage processM2(NewMessage message) {
		try {
			logger.info("Processing M2: Email has not been verified.  Proceed with generating and sending M3.");
			VerificationMessage m2 = VerificationMessage.decodeData(message);			
			String encrRV = m2.getEncrRV();

			// The presence of an encrypted RV decides the path. With an RV the email is still
			// unverified and M3 is built; without one, M2 carries the six crypto parts.
			if (encrRV != null) {
				//If it includes RV, we have received M2 and can now generate M3
				byte[] encrryptedByte = Base64.decode(encrRV, Base64.DEFAULT);
			
				//Fetch the pass hash from the user object
				String passHashIn = User.getInstance().getPassHash();
				
				// Without a pass hash there is no key for the RV, so ERVE4004 "Empty password" is
				// returned.
				if (passHashIn != null) {
					//using the pass hash as a key, decrypt the RV obtained in M2
					AesUtil aesUtil = null;
					try {
						// A construction failure gets its own code, ERVE4010. A failure in decrypt
						// itself falls through to the outer ERVE4004.
						aesUtil = new AesUtil(false, passHashIn);
					} catch (Exception e) {
						return ProtocolError.getErrorMessage(ErrorCode.ERVE4010, e);
					}
					ByteArrayInputStream inputStream = new ByteArrayInputStream(encrryptedByte);
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					aesUtil.decrypt(inputStream, outputStream);
					byte[] rvByte = outputStream.toByteArray();
					String decrRV = new String(rvByte);
					logger.info("RV value decrypted");
				
					//perform a SHA1 hash on the decrypted RV
					String rvHashedVal = null;
					try {
						// M3 carries the hex SHA-1 of the decrypted RV text, not the RV itself.
						// Hashing errors map to ERVE4011.
						rvHashedVal = SHA1.hash_output_b16(decrRV);
					} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
						return ProtocolError.getErrorMessage(ErrorCode.ERVE4011, e);
					}
					logger.info(String.format("RV hex val post hash: %s", rvHashedVal));
					//generate the final message (M3) and include the hashed RV
					NewMessage reply = new NewMessage("", message.getAction(), 3, message.getTimestamp(), message.getUUID());
					VerificationMessage m3 = new VerificationMessage();
					m3.setHashRV(rvHashedVal);
					// The names may be null when preHandle received none.
					m3.setFirstname(User.getInstance().getFirstName());
					m3.setLastname(User.getInstance().getLastName());				
					reply.setData(m3);
					reply.setMetadata(getMessageMetaData());
					return new ProtocolMessage("RGVF", reply, State.END_STEP);						
				} else {
					return ProtocolError.getErrorMessage(ErrorCode.ERVE4004, "Empty password");
				}					
			} else {
				//Generate crypto data to be stored
				try{
					// The six fields are read in the order B, A, F, C, D, E, both for the JSON
					// array and for setEncryptedCrypto.
					VerificationMessage m2crypto = VerificationMessage.decodeData(message);
					String[] keys = {m2crypto.getB(), m2crypto.getA(), m2crypto.getF(), m2crypto.getC(), m2crypto.getD(), m2crypto.getE()};
					String keysAsString = new Utils().getJson(keys);
					logger.info("Setting KPART1 in the memory");
					logger.info("Setting the encrypto json as output parameter");
					//Set output parameters for the verification protocol
					setOutputParam("createCrypto", keysAsString);
					Encrypto encryptoObj = Encrypto.getInstance();
					encryptoObj.setEncryptedCrypto(m2crypto.getB(), m2crypto.getA(), m2crypto.getF(), m2crypto.getC(), m2crypto.getD(), m2crypto.getE());
					User.getInstance().bindCrypto(encryptoObj);
					// LAST_STEP carries no message. handle logs it as the point where completion
					// steps follow, which postHandle performs with the crypto bound here.
					return new ProtocolMessage("RGVF", State.LAST_STEP);	
				}catch (Exception e) {
					// ERVE4013 covers decoding or storage failures on the crypto branch only.
					return ProtocolError.getErrorMessage(ErrorCode.ERVE4013, e);
				}
			}
		} catch (Exception e) {
			return ProtocolError.getErrorMessage(ErrorCode.ERVE4004, e);
		}
	}

	private IProtocolMessage processM4(NewMessage message) {
		try {
			// Step 4 means the email is already verified, so the exchange skips M3 and only stores
			// the crypto.
			logger.info(String.format("%s - Processing M4: Email has already been verified.  Skip generating and sending M3.", message.getQiid()));					
			//Generate crypto data to be stored
			try{
					VerificationMessage m2crypto = VerificationMessage.decodeData(message);
					String[] keys = {m2crypto.getB(), m2crypto.getA(), m2crypto.getF(), m2crypto.getC(), m2crypto.getD(), m2crypto.getE()};

					// Encrypto is bound to User before the JSON is built, the reverse of
					// processM2's order. Both steps finish before LAST_STEP is returned.
					Encrypto encryptoObj = Encrypto.getInstance();
					encryptoObj.setEncryptedCrypto(m2crypto.getB(), m2crypto.getA(), m2crypto.getF(), m2crypto.getC(), m2crypto.getD(), m2crypto.getE());
					User.getInstance().bindCrypto(encryptoObj);

					String keysAsString = new Utils().getJson(keys);
					logger.info("Setting KPART1 in the memory");
					logger.info("Setting the encrypto json as output parameter");
					//Set output parameters for the verification protocol
					setOutputParam("createCrypto", keysAsString);
			} catch (Exception e) {
					// Inner failures return ERVE4014, and any failure outside that block returns
					// ERVE4005. Both carry the message qiid.
					return ProtocolError.getErrorMessage(message.getQiid(), ErrorCode.ERVE4014, e);
			}
			// The flow ends as in processM2's crypto branch, so postHandle follows to decrypt the
			// stored parts.
			return new ProtocolMessage("RGVF", State.LAST_STEP);
		} catch (Exception e) {
			return ProtocolError.getErrorMessage(message.getQiid(), ErrorCode.ERVE4005, e);
		}
	}

}
