package com.talvalor.ldc.util;

import com.talvalor.ldc.auth.LdapPasswordEncoding;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods to support encoding and decoding on the sync process.
 *
 */
public final class EncodingUtils
{
  /**
   * The logger for this class
   */
  private static final Logger LOGGER = LoggerFactory.getLogger( EncodingUtils.class );


  /**
   * Converts a Base64 encoded password to its hex representation.
   *
   * @param password
   * @return
   */
  public static String encodePasswordHex( String password )
  {
    String encoded = password;

    try
    {
      byte[] decoded = Base64.decodeBase64( password.getBytes( "UTF-8" ) );
      char[] c = Hex.encodeHex( decoded );
      encoded = new String( c );
    }
    catch ( UnsupportedEncodingException e )
    {
      LOGGER.error( "EncodingUtils.encodePasswordHex: UnsupportedEncodingException " + e.getMessage() );
    }
    return encoded;
  }


  /**
   * Encodes the password with the given LDAP password encoding.
   *
   * @param password
   * @param encoding
   * @return
   */
  public static String encodePassword( String password, LdapPasswordEncoding encoding )
      throws UnsupportedEncodingException
  {
    // fail fast
    if ( password == null )
    {
      throw new IllegalArgumentException( "EncodingUtils.encodePassword: password is null" );
    }
    if ( encoding == null )
    {
      throw new IllegalArgumentException( "EncodingUtils.encodePassword: encoding is null" );
    }

    String encodedPassword = null;

    switch ( encoding )
    {
      case UNICODEPWD:
        encodedPassword = encodeUnicodePwd( password );
        break;
      default:
        encodedPassword = createHashedPassword( password, encoding );
        break;
    }

    return encodedPassword;
  }


  /**
   * Match the encoding to be used on LDAP Windows Password. ( UNICODE PWD )
   * Remember UNICODE PWD have and string format: "password"
   * do not count " chars on password lenght.
   * <p>
   *
   * @param password
   */
  public static String encodeUnicodePwdBase64( String password ) throws UnsupportedEncodingException
  {
    // encode password using LDAP Specs
    String doubleQuotedPwd = "\"" + password + "\"";
    return Base64.encodeBase64String( doubleQuotedPwd.getBytes( "UTF-16LE" ) );
  }


  /**
   * Match the encoding to be used on LDAP Windows Password. ( UNICODE PWD )
   * Remember UNICODE PWD have and string format: "password"
   * do not count " chars on password lenght.
   * <p>
   *
   * @param password
   */
  public static String encodeUnicodePwd( String password ) throws UnsupportedEncodingException
  {
    // encode password using LDAP Specs
    String doubleQuotedPwd = "\"" + password + "\"";
    return new String( doubleQuotedPwd.getBytes( "UTF-16LE" ), "ISO-8859-1" );
  }


  /**
   * Converts a hex encoded password back to Base64.
   *
   * @param password
   * @return
   */
  public static String decodePasswordHex( String password ) throws DecoderException
  {
    byte[] decoded = Hex.decodeHex( password.toCharArray() );
    byte[] base64Bytes = Base64.encodeBase64( decoded );
    return new String( base64Bytes );
  }


  /**
   *
   * @param apiKey
   * @param ivStr the IV string to decipher the password
   * @param encryptedString
   * @return
   */
  public static String decrypt256( String apiKey, String ivStr, String encryptedString )
  {
    // fail fast
    if ( apiKey == null )
    {
      throw new IllegalArgumentException( "EncodingUtils.decrypt256: apiKey is null" );
    }
    if ( ivStr == null )
    {
      throw new IllegalArgumentException( "EncodingUtils.decrypt256: ivStr is null" );
    }
    if ( encryptedString == null )
    {
      throw new IllegalArgumentException( "EncodingUtils.decrypt256: encryptedString is null" );
    }

    String stringDecrypted = null;
    
    try
    {
      byte[] ivBytes = Base64.decodeBase64( ivStr );
      byte[] decoded = Base64.decodeBase64( encryptedString );

      String apiKeySha1Hex = DigestUtils.sha1Hex( apiKey );

      byte[] keyBytes = apiKeySha1Hex.substring( 0, 32 ).getBytes( "UTF-8" );

      IvParameterSpec iv = new IvParameterSpec( ivBytes );
      SecretKeySpec skeySpec = new SecretKeySpec( keyBytes, "AES" );
      
      Cipher cipher = Cipher.getInstance( "AES/CBC/NoPadding" );
      cipher.init( Cipher.DECRYPT_MODE, skeySpec, iv );

      byte[] original = cipher.doFinal( decoded );
      stringDecrypted = new String( original, "UTF-8" ).trim();
    }
    catch ( NoSuchAlgorithmException e )
    {
      LOGGER.error( "EncodingUtils.decrypt256: NoSuchAlgorithmException " + e.getMessage() );
    }
    catch ( NoSuchPaddingException e )
    {
      LOGGER.error( "EncodingUtils.decrypt256: NoSuchPaddingException " + e.getMessage() );
    }
    catch ( InvalidKeyException e )
    {
      LOGGER.error( "EncodingUtils.decrypt256: InvalidKeyException " + e.getMessage() );
    }
    catch ( InvalidAlgorithmParameterException e )
    {
      LOGGER.error( "EncodingUtils.decrypt256: InvalidAlgorithmParameterException " + e.getMessage() );
    }
    catch ( IllegalBlockSizeException e )
    {
      LOGGER.error( "EncodingUtils.decrypt256: IllegalBlockSizeException " + e.getMessage() );
    }
    catch ( BadPaddingException e )
    {
      LOGGER.error( "EncodingUtils.decrypt256: BadPaddingException " + e.getMessage() );
    }
    catch ( UnsupportedEncodingException e )
    {
      LOGGER.error( "EncodingUtils.decrypt256: UnsupportedEncodingException " + e.getMessage() );
    }


    return stringDecrypted;
  }


  /**
   * generate the hashed password using the algorithm specified
   * @param password
   * @param algorithm
   * @return the hashed password according to the algorithm specified
   */
  public static String createHashedPassword( String password, LdapPasswordEncoding algorithm )
  {
    // fail fast
    if ( password == null )
    {
      throw new IllegalArgumentException( "EncodingUtils.createHashedPassword: password is null" );
    }

    String encodedPassword = null;

    if ( LdapPasswordEncoding.CLEARTEXT == algorithm )
    {
      encodedPassword = password;  
    }
    else
    {
      try
      {
        byte[] credentials = password.getBytes( "UTF-8" );
    
        byte[] salt = null;
    
        switch ( algorithm )
        {
          case SSHA:
    
            salt = new byte[ 8 ];
            new SecureRandom().nextBytes( salt );
            break;
          default:
            salt = null;
            break;
        }
    
        byte[] hashedPassword = digest( algorithm.getAlgorithm(), credentials, salt );
    
        StringBuffer sb = new StringBuffer();
        sb.append( algorithm.getPrefix() );
    
    
        if ( salt != null )
        {
          // add credentials hash and salt, and base64 encode
          byte[] hashedPasswordWithSalt = new byte[ hashedPassword.length + salt.length ];
          System.arraycopy( hashedPassword, 0, hashedPasswordWithSalt, 0, hashedPassword.length );
          System.arraycopy( salt, 0, hashedPasswordWithSalt, hashedPassword.length, salt.length );
    
          sb.append( org.apache.commons.codec.binary.Base64.encodeBase64String( hashedPasswordWithSalt ) );
        }
        else
        {
          // base64 encode
          sb.append( org.apache.commons.codec.binary.Base64.encodeBase64String( hashedPassword ) );
        }
    
        encodedPassword = sb.toString();
      }
      catch ( UnsupportedEncodingException e )
      {
        LOGGER.error( "EncodingUtils.createHashedPassword: UnsupportedEncodingException " + e.getMessage() );
      }
    }

    return encodedPassword;
  }


  /**
   * Digest the password (and salt) based on the encryption algorithm.
   * Then this will be Base64 encoded later.
   *
   * @param algorithm
   * @param password
   * @param salt
   * @return byte[]
   */
  private static byte[] digest( String algorithm, byte[] password, byte[] salt )
  {
    MessageDigest digest;
    try
    {
      digest = MessageDigest.getInstance( algorithm );
    }
    catch ( NoSuchAlgorithmException e )
    {
      LOGGER.error( "EncodingUtils.digest: NoSuchAlgorithmException "  + e.getMessage() );
      return null;
    }

    if ( salt != null )
    {
      digest.update( password );
      digest.update( salt );
      return digest.digest();
    }
    else
    {
      return digest.digest( password );
    }
  }


}
