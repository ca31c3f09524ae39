package vn.alvirix.util.security;

//Exception declaration
public class InvalidChecksumException extends Exception {
  //Parameterless Constructor
  public InvalidChecksumException() {}
}
