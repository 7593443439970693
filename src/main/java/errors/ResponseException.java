package errors;

/**
 * An Exception that might be thrown when a server response could be parsed, but
 * has some technically incorrect data.
 * 
 */
public class ResponseException extends Exception
{
}
