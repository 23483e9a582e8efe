package com.brabeza;

/** A category named in a row's categories cell. */
public class Category
{
	public int id;
	public String name;

	public Category( int id, String name )
	{
		this.id = id;
		this.name = name;
	}// EOM: public Category( int id, String name )
}// EOC: public class Category
