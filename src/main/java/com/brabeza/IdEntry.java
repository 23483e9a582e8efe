package com.brabeza;

/** One id in an IdSet; two entries of the same id are equal. */
public record IdEntry( int id )
{
}// EOC: public record IdEntry( int id )
