package com.brabeza;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What a parser read from a workbook's first sheet. */
public class ParseResult
{
	/** The value of an extension column that a row leaves empty or lacks. */
	public static final String[] defaultExtraValues = new String[30];
	static
	{
		Arrays.fill( defaultExtraValues, "" );
	}

	/** Column index to column type; extension columns take the types 13 to 42. */
	public Map<Integer, Integer> columnTypes = new HashMap<Integer, Integer>();
	/** Header titles of the extension columns, in the order found. */
	public String[] extraColumnTitles = new String[30];
	public List<Record> records = new ArrayList<Record>();
	public Map<String, Category> categoriesByName = new HashMap<String, Category>();
	public List<Category> categories = new ArrayList<Category>();
	public List<RecordCategoryLink> categoryLinks = new ArrayList<RecordCategoryLink>();
}// EOC: public class ParseResult
