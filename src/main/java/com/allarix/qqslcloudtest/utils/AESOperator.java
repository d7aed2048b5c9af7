/*
 * AES/CBC/PKCS5Padding helpers keyed by a 16-character string. Encrypt returns uppercase hex
 * ciphertext, and decrypt turns that hex back into UTF-8 text; both use the caller's IV string as
 * bytes. getInstance lazily creates a singleton, though the crypto methods are static.
 */
package com.allarix.qqslcloudtest.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESOperator {
	private static AESOperator instance;
	
	private AESOperator() {
		
	}
	
	public static AESOperator getInstance(){
		if (instance == null) {
			instance = new AESOperator();
		}
		return instance;
	}

	/**
	 * Returns null for a null key or one that is not exactly 16 characters. The IV string must
	 * encode to 16 bytes for CBC.
	 */
	public static String Encrypt(String sSrc, String sKey,String iv) throws Exception {
		if (sKey == null) {
			return null;
		}

		if (sKey.length() != 16) {
			return null;
		}

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

		byte[] raw = sKey.getBytes();

		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

		IvParameterSpec iv1 = new IvParameterSpec(iv.getBytes());

		// 使用CBC模式，需要一个向量iv，可增加加密算法的强度

		cipher.init(Cipher.ENCRYPT_MODE, skeySpec,iv1);

		byte[] encrypted = cipher.doFinal(sSrc.getBytes("utf-8"));

		return bytesToHexString(encrypted);

	}


	public static final String bytesToHexString(byte[] bArray) {

		// Each byte becomes two uppercase hex digits, zero-padded. For example, byte -1 masks to
		// 255 and gives "FF", and byte 10 gives "a", which becomes "0A".
		StringBuffer sb = new StringBuffer(bArray.length);

		String sTemp;

		for (int i = 0; i < bArray.length; i++) {
         

			sTemp = Integer.toHexString(0xFF & bArray[i]);
         
			if (sTemp.length() < 2)         
				sb.append(0);
         
			sb.append(sTemp.toUpperCase());
     
		}
     
		return sb.toString(); 
	}
	
	/**
	 * Undoes Encrypt: PKCS5 padding is removed and the text is read as UTF-8; any error yields null.
	 */
	public static String decrypt(String datas,String key,String iv) throws Exception {
        try {
    		byte[] raw = key.getBytes("ASCII");
    		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
    		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    		IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes());
    		cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);
    		byte[] decryptedData = cipher.doFinal(hexStringToByte(datas));
    		return new String(decryptedData, "utf-8");
        } catch (Exception e) {
        }
		return null;
        
    }
	
	/**
	 * Pairs of digits are read high nibble first, and a trailing odd digit is ignored. Digits must
	 * be uppercase as bytesToHexString writes them; "FF" gives 15<<4|15, which is byte -1.
	 */
	public static byte[] hexStringToByte(String hex) { 
		 int len = (hex.length() / 2); 
		 byte[] result = new byte[len]; 
		 char[] achar = hex.toCharArray(); 
		 for (int i = 0; i < len; i++) { 
		  int pos = i * 2; 
		  result[i] = (byte) (toByte(achar[pos]) << 4 | toByte(achar[pos + 1])); 
		 } 
		 return result; 
		} 
	
	private static int toByte(char c) { 
		 byte b = (byte) "0123456789ABCDEF".indexOf(c); 
		 return b; 
	}
	
 }
