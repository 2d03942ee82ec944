package com.evvalio.sds.common;

import com.evvalio.standardinfrastructure.database.TOPLinkDeploymentOrDevelopmentProjectCreator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a password from the console and shows its encrypted form and the
 * result of decrypting it again.
 */
public class PasswordGenerator
{

  public static void main(String[] args)
  {
     System.out.println("Enter password : ");

     String clear = getInput();
     String encrypted = TOPLinkDeploymentOrDevelopmentProjectCreator.encryptPassword(clear);
     String back = TOPLinkDeploymentOrDevelopmentProjectCreator.decryptPassword(encrypted);

     System.out.println( "Clear = " + clear);
     System.out.println( "Encrypted = " + encrypted);
     System.out.println( "Back again = " + back);
     System.out.println( "Same = " + back.equals(clear));
  }

  /**
   * @return the line read from standard input, or an empty string on error
   */
  private static String getInput()
  {
    try
    {

      // open input stream buffered reader for reading data from keyboard
      BufferedReader buffInputStream = new BufferedReader(new InputStreamReader(System.in));

      return buffInputStream.readLine();
    }
    catch (IOException ex)
    {
      System.out.println("Illegal Input !");
      return "";
    }
  }

  private static void getPassword(String passwordProperty, String encryptedFlagProperty)
  {
    boolean encryptedPassword = true;

    if (System.getProperty(encryptedFlagProperty).equals("false"))
    {
      encryptedPassword = false;
    }

  }
}
