package com.brabeza;

/** Thrown when a workbook can't be read, or a cell can't be read as its column's type. */
public class ParseException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ParseException( Exception cause, String message )
	{
		super( message, cause );
	}// EOM: public ParseException( Exception cause, String message )
}// EOC: public class ParseException
