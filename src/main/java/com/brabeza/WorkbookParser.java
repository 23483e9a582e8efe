/*
 * Reads the first sheet of an HSSF (.xls) workbook into a ParseResult of records, categories and
 * record-category links. parseWorkbook treats row 0 as a header and maps each column index to an
 * integer type code in result.columnTypes. Later rows are read cell by cell through that map, with
 * isRowBlank, cellText and isTrueCell turning loose cell contents into text or flags. Tags become
 * shared Category objects numbered from 1. After all rows, a second pass links each record to the
 * records whose folder numbers extend its own by one dot-separated level, and message and header
 * texts come from the statically built strings table.
 */
package com.brabeza;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class WorkbookParser
{

	/**
	 * Output being built. It is replaced at the start of every parseWorkbook call, so an instance
	 * carries state from its last parse and overlapping calls on one instance would share it.
	 */
	private ParseResult result;
	/**
	 * Number of header columns that fell through to extra types; each one takes type 13 plus its
	 * position here and a slot in result.extraColumnTitles.
	 */
	int extraColumnCount = 0;

	/**
	 * A cell counts as true when its string text, lowercased, equals strings[25]. Only if reading
	 * it as a string fails is the numeric value tested, which is true when above zero. A string
	 * cell that does not match returns false at once, and a null or unreadable cell returns false.
	 */
	private boolean isTrueCell( HSSFCell c )
	{
		try
		{
			return c.getRichStringCellValue().getString().toLowerCase().equals( strings[25] );
		}
		catch (Exception e)
		{
		}
		try
		{
			return c.getNumericCellValue() > 0;
		}
		catch (Exception e)
		{
		}
		return false;
	}// EOM: private boolean isTrueCell( HSSFCell c )


	private int columnType( int i )
	{
		// Unmapped columns report -1, including those past the header's last cell and those
		// rejected for lack of extra title slots.
		Integer type = result.columnTypes.get( i );
		return ( type == null ) ? -1 : type.intValue();
	}// EOM: private int columnType( int i )


	/**
	 * Blank means the joined text of columns typed 4, 3, 6, 1 and 0 trims to nothing; every other
	 * column type, including tags and extras, is ignored. Null or unreadable cells add nothing
	 * because each append is guarded. A row with no cells, for which POI reports getLastCellNum as
	 * -1, is blank.
	 */
	private boolean isRowBlank( HSSFRow row )
	{
		StringBuffer sb = new StringBuffer();
for (int i = 0, cnt = row.getLastCellNum(); i < cnt; i++) {
			HSSFCell c = row.getCell( i );
			switch( columnType( i ) )
			{
				case 4:
					try
					{
						sb.append( c.getRichStringCellValue().getString() );
					}
					catch (Exception e)
					{
					}
					break;
				case 3:
					try
					{
						sb.append( cellText( c ) );
					}
					catch (Exception e)
					{
					}
					break;
				case 6:
					try
					{
						sb.append( cellText( c ) );
					}
					catch (Exception e)
					{
					}
					break;
				case 1:
					try
					{
						sb.append( cellText( c ) );
					}
					catch (Exception e)
					{
					}
					break;
				case 0:
					try
					{
						sb.append( cellText( c ) );
					}
					catch (Exception e)
					{
					}
					break;
			}
		}
		return sb.toString().trim().length() <= 0;
	}// EOM: private boolean isRowBlank( HSSFRow row )


	/**
	 * Tries string text first and falls back to the numeric value truncated to a long, so 12.9
	 * gives "12" and a date cell gives its day serial number. A null cell, or one that neither
	 * read succeeds on, yields the empty string.
	 */
	private String cellText( HSSFCell c )
	{
		String text;
		try
		{
			text = c.getRichStringCellValue().getString();
		}
		catch (Exception e)
		{
			try
			{
				text = Long.toString( (long) c.getNumericCellValue() );
			}
			catch (Exception e1)
			{
				text = "";
			}
		}
		return text;
	}// EOM: private String cellText( HSSFCell c )


	private boolean isSameFolder( String masterPath, String slavePath )
	{
		try
		{
			// True when slavePath minus its last dot-suffix equals masterPath. So "3" matches
			// "3.1", and "3.1" matches "3.1.2", but "3" does not match "3.1.2". A slavePath
			// without a dot makes substring throw, and a null path throws too; both are caught and
			// give false.
			return masterPath.equals( slavePath.substring( 0, slavePath.lastIndexOf( '.' ) ) );
		}
		catch (Exception e)
		{
			return false;
		}
	}// EOM: private boolean isSameFolder( String masterPath, String slavePath )


	/**
	 * Any I/O or runtime failure while loading the file is rethrown as ParseException. Cell-level
	 * failures in the date, time, count, folder, link and master columns also raise ParseException
	 * naming rowIndex + 1.
	 */
	public ParseResult parseWorkbook( String wbFileName ) throws ParseException
	{
		result = new ParseResult();
		// Reset together with result so that extra columns from a previous workbook do not carry
		// over.
		extraColumnCount = 0;
POIFSFileSystem poiFsFile;
		HSSFWorkbook book;
		try
		{
			poiFsFile = new POIFSFileSystem( new FileInputStream( wbFileName ) );
			book = new HSSFWorkbook( poiFsFile );
		}
		catch (IOException | RuntimeException e1)
		{
			throw new ParseException( e1, strings[18] );
		}
		// Only the first sheet is read.
		HSSFSheet sheet = book.getSheetAt( 0 );
		// Next id for a newly seen tag name; ids are unique within one parse.
		int categoryId = 1;
		int rowIndex = 0;
		// Keyed by folder number text in string order. A later row with the same folder number
		// replaces the earlier entry, and the key order fixes the order in which children are
		// added at the end.
		TreeMap<String, Record> flatRecordsByTreePath = new TreeMap<String, Record>();
for (Iterator<?> rowsIter = sheet.rowIterator(); rowsIter.hasNext(); rowIndex++) {
			String titleWorkbook = null;
			Date dateInsertedWorkbook = null;
			Date dateUpdatedWorkbook = null;
			double rating = 0.0;
			String tags = null;
			String totalListSizeText = null;
			int timePlayedMilliSecs = 0;
			// Defaults used when the matching column is absent; qtyTotalRecords starts at 1.
			int qtyTotalRecords = 1;
			String masterTitleWorkbook = null;
			boolean isWrongCover = false;
			boolean isAutomToc = false;
			IdSet relinkedWorkbooks = null;
			HSSFRow row = (HSSFRow) rowsIter.next();
			boolean skipThisRow = false;
			// Row 0 is the header: each non-null cell's text picks a type code, and the row itself
			// yields no record.
			if (rowIndex == 0) {
				for (int i = 0, cellCount = row.getLastCellNum(); i < cellCount; i++)
				{
					HSSFCell titleCell = row.getCell( i );
					if (null != titleCell)
					{
						String title = cellText( titleCell );

						int value;
						if (title.equals( strings[19] ))
						{
							value = 4;
						} else
						if (title.equals( strings[ 12] ))
							value = 3;
						else
						if (title.equals( strings[14] ))
							value = 1;
						else
						if (title.equals( strings[13] ))
							value = 0;
						else
						if (title.equals( strings[20] ))
							value = 2;
						else
						if (title.equals( strings[9] ))
							value = 5;
						else
						if (title.equals( strings[5] ))
							value = 6;
						else
						if (title.equals( strings[11] ))
							value = 7;
						else
						if (title.equals( strings[24] ))
							value = 8;
						else
						if (title.equals( strings[22] ))
							value = 9;
						else
						if (title.equals( strings[6] ))
							value = 10;
						else
						if (title.equals( strings[17] ))
							value = 11;
						else
						if (title.equals( strings[21] ))
							value = 12;
						else
						if (title.equals( strings[4] ))
							value = 43;
						else
						if (title.equals( strings[16] ))
							value = 44;
						else
						if (extraColumnCount < result.extraColumnTitles.length)
						{
							// Unrecognised titles become extra columns while slots remain. Once
							// result.extraColumnTitles is full, the continue below leaves the
							// column unmapped, so its cells are ignored.
							value = 13 + extraColumnCount;
							result.extraColumnTitles[extraColumnCount] = title;
							extraColumnCount++;
						}
						else
							continue;
						result.columnTypes.put( i, value );
					}// if (null != titleCell)
				}// for (int i = 0, cellCount = row.getLastCellNum(); i < cellCount; i++)
				continue;
			}// if (rowIndex == 0)
			// Extra values start as copies of ParseResult.defaultExtraValues, which must hold at
			// least 30 entries or arraycopy throws.
			String[] cells = new String[30];

			System.arraycopy( ParseResult.defaultExtraValues, 0, cells, 0, cells.length );
			// Without a folder column, the folder number is the row index as text; without a row
			// number column, the row number equals the row index.
			String folderNumber = Integer.toString( rowIndex );
			boolean isMarked = false;
			int rowNumber = rowIndex;
		// Runs once, because every path ends in break; this lets the blank-row check and a skip
		// set inside the column loop leave the row early.
		for (int i = 0; i < 1; i--) {
				i = 0;
				if (isRowBlank( row ))
				{
					skipThisRow = true;
					break;
				}
				for (int colCount = row.getLastCellNum(); i < colCount; i++)
				{
					HSSFCell cell = row.getCell( i );
					int colType = columnType( i );
					if ( -1 != colType && null != cell)
					{
						switch( colType )
						{
							case 1:
								try
								{
									// Date columns must hold a date-readable cell; anything else
									// aborts the whole parse.
									dateUpdatedWorkbook = cell.getDateCellValue();
								}
								catch (Exception e)
								{
									throw new ParseException( e, strings[8] + Integer.toString( rowIndex + 1 ) + strings[3] );
								}
								break;
							case 2:
								try
								{
									tags = cell.getRichStringCellValue().getString();
								}
								catch (Exception e)
								{
									tags = "";
								}
								break;
							case 3:
								try
								{
									dateInsertedWorkbook = cell.getDateCellValue();
								}
								catch (Exception e)
								{
									throw new ParseException( e, strings[2] + Integer.toString( rowIndex + 1 ) + strings[3] );
								}
								break;
							case 4:
								try
								{
									titleWorkbook = cell.getRichStringCellValue().getString();
								}
								catch (Exception e)
								{
									titleWorkbook = "";
								}
								break;
							case 5:
								try
								{
									totalListSizeText = cell.getRichStringCellValue().getString();
								}
								catch (Exception e)
								{
									totalListSizeText = null;
								}
								break;
							case 6:
								try
								{
									// Stored in hundredths of the cell value, truncated, so 1.5
									// becomes 150.
									timePlayedMilliSecs = (int) ( cell.getNumericCellValue() * 100.0 );
								}
								catch (Exception e)
								{
									throw new ParseException( e, strings[23] + Integer.toString( rowIndex + 1 ) + strings[3] );
								}
								break;
							case 7:
								try
								{
									qtyTotalRecords = (int) cell.getNumericCellValue();
								}
								catch (Exception e)
								{
									throw new ParseException( e, strings[0] + Integer.toString( rowIndex + 1 ) + strings[3] );
								}
								break;
							case 8:
								try
								{
									folderNumber = cell.getRichStringCellValue().getString();
								}
								catch (Exception e)
								{
									try
									{
										// A numeric folder number is printed as a double; when it
										// ends with the strings[10] suffix, everything from the
										// last dot is dropped.
										folderNumber = Double.toString( cell.getNumericCellValue() );
										if (folderNumber.endsWith( strings[10] ))
											folderNumber = folderNumber.substring( 0, folderNumber.lastIndexOf( "." ) );
									}
									catch (Exception e1)
									{
										throw new ParseException( e, strings[7] + Integer.toString( rowIndex + 1 ) + strings[3] );

									}
								}
								break;
							case 9:
								String asIsLinkText = "";
								try
								{
									asIsLinkText = cell.getRichStringCellValue().getString();
								}
								catch (Exception e)
								{
									try
									{
										asIsLinkText = Double.toString( cell.getNumericCellValue() );
										// Same numeric fallback as the folder number, except that
										// it drops the last two characters instead of cutting at
										// the last dot.
										if (asIsLinkText.endsWith( strings[10] ))
											asIsLinkText = asIsLinkText.substring( 0, asIsLinkText.length() - 2 );
									}
									catch (Exception e1)
									{
										// do nothing
									}

								}
								// Blank link text leaves relinkedWorkbooks null, so
								// setRelinkedWorkbooks is not called for this row.
								if (null == asIsLinkText || asIsLinkText.trim().length() <= 0 || asIsLinkText.equals( "" ))
								{
									relinkedWorkbooks = null;
									break;
								}
								int oldCommaPos = 0;
								int newCommaPos = asIsLinkText.indexOf( ',' );
								int id;
								relinkedWorkbooks = new IdSet();
								// Splits on commas and parses each trimmed piece as an int, so "4,
								// 7,9" gives ids 4, 7 and 9. An empty piece, as in "4,,9", or any
								// non-integer piece aborts with ParseException.
								for (;;)
								{
									if (newCommaPos >= 0)
									{
										String relinkedWorkbook = asIsLinkText.substring( oldCommaPos, newCommaPos ).trim();
										try
										{
											id = Integer.parseInt( relinkedWorkbook );
										}
										catch (NumberFormatException e)
										{
											throw new ParseException( e, strings[1] + Integer.toString( rowIndex + 1 ) + strings[3] );
										}
										relinkedWorkbooks.add( new IdEntry( id ) );
										oldCommaPos = newCommaPos + 1;
										newCommaPos = asIsLinkText.indexOf( ',', oldCommaPos );
										continue;
									}
									String relinkedWorkbook = asIsLinkText.substring( oldCommaPos ).trim();
									try
									{
										id = Integer.parseInt( relinkedWorkbook );
									}
									catch (NumberFormatException e)
									{
										throw new ParseException( e, strings[1] + Integer.toString( rowIndex + 1 ) + strings[3] );
									}
									relinkedWorkbooks.add( new IdEntry( id ) );
									break;
								}// while-true
								break;
							case 10:
								isMarked = isTrueCell( cell );
								break;
							case 11:
								try
								{
									// A row-number cell that cannot be read as a number marks the
									// row skipped, and the column loop stops at once.
									rowNumber = (int) cell.getNumericCellValue();
								}
								catch (Exception e)
								{
									skipThisRow = true;
								}
								break;
							case 12:
								try
								{
									masterTitleWorkbook = cell.getRichStringCellValue().getString();
								}
								catch (Exception e)
								{
									try
									{
										// Numeric master titles are kept in full double form, with
										// no suffix trimming.
										masterTitleWorkbook = Double.toString( cell.getNumericCellValue() );
									}
									catch (Exception e1)
									{
										throw new ParseException( e, strings[15] + Integer.toString( rowIndex + 1 ) + strings[3] );
									}
								}
								break;
							case 43:
								isWrongCover = isTrueCell( cell );
								break;
							case 44:
								isAutomToc = isTrueCell( cell );
								break;
							case 0:
								try
								{
									rating = cell.getNumericCellValue();
								}
								catch (Exception e)
								{
									rating = 0.0;
								}
								break;
							case 13:
							case 14:
							case 15:
							case 16:
							case 17:
							case 18:
							case 19:
							case 20:
							case 21:
							case 22:
							case 23:
							case 24:
							case 25:
							case 26:
							case 27:
							case 28:
							case 29:
							case 30:
							case 31:
							case 32:
							case 33:
							case 34:
							case 35:
							case 36:
							case 37:
							case 38:
							case 39:
							case 40:
							case 41:
							case 42:
								// Extra types 13 to 42 map to slots 0 to 29 of cells.
								cells[colType - 13] = cellText( cell );
								break;
						}// switch( colType )
					}// if (-1 != colType && null != cell)
					if (skipThisRow)
						break;
				}// for (int colCount = row.getLastCellNum(); i < colCount; i++)
				break;
			}
			if (skipThisRow)
			{
				// skipped rows do not consume a row index
				rowIndex--;
				continue;
			}
			// rowIndex here already excludes skipped rows, so header, A, blank, B gives A index 1
			// and B index 2.
			Record rec = new Record( rowIndex, folderNumber, titleWorkbook, dateInsertedWorkbook, dateUpdatedWorkbook, rating, totalListSizeText,
					timePlayedMilliSecs );
			if (null != folderNumber && folderNumber.length() > 0)
				flatRecordsByTreePath.put( folderNumber, rec );
			rec.setQtyTotalRecords( Integer.valueOf( qtyTotalRecords ) );
			if (null != relinkedWorkbooks)
				rec.setRelinkedWorkbooks( relinkedWorkbooks );
			rec.setMarked( Boolean.valueOf( isMarked ) );
			rec.setWrongCover( Boolean.valueOf( isWrongCover ) );
			// A rating of exactly 0.0 forces the wrong-cover flag on regardless of its column,
			// including when the rating cell is absent or non-numeric.
			rec.setWrongCover( rating == 0.0 ? Boolean.TRUE : rec.getWrongCover() );
			rec.setAutomToc( Boolean.valueOf( isAutomToc ) );
			rec.setRowNumber( Integer.valueOf( rowNumber ) );
			if (null != masterTitleWorkbook)
				rec.setMasterTitle( masterTitleWorkbook );
// Only slots that have extra header titles are copied onto the record.
for (int i = 0; i < extraColumnCount; i++) {
				rec.setExtraValue( i, cells[i] );
		}
			result.records.add( rec );
			// Tags split on commas into categories shared by name across the whole sheet, so rows
			// tagged "a, b" and then "b" create two categories and three links.
			if (null != tags && tags.length() > 0)
			{
				int comma = tags.indexOf( ',' );
				if (comma < 0)
				{
					// A single tag is trimmed and skipped when empty; the continue moves to the
					// next row, since nothing else follows for this record.
					tags = tags.trim();
					if (tags.length() <= 0)
						continue;
					Category category;
					if (!result.categoriesByName.containsKey( tags ))
					{
						category = new Category( categoryId ++, tags.trim() );
						result.categoriesByName.put( tags, category );
						result.categories.add( category );
					}
					else
					{
						category = result.categoriesByName.get( tags );
					}
					RecordCategoryLink link = new RecordCategoryLink( rec, category );
					result.categoryLinks.add( link );
					continue;
				}// if (comma < 0) {
// For several tags, each trimmed comma-separated piece, including the text after the last comma,
// is looked up or created and then linked.
int curPos = 0;
				for (;;) {
					if (comma >= 0) {
						String text = tags.substring( curPos, comma ).trim();
						Category category;
						if (!result.categoriesByName.containsKey( text )) {
							category = new Category( categoryId ++, text );
							result.categoriesByName.put( text, category );
							result.categories.add( category );
						} else {
							category = result.categoriesByName.get( text );
						}
						RecordCategoryLink link = new RecordCategoryLink( rec, category );
						result.categoryLinks.add( link );
						curPos = comma + 1;
						comma = tags.indexOf( ',', curPos );
						continue;
					}
					String text = tags.substring( curPos ).trim();
					Category category;
					if (!result.categoriesByName.containsKey( text )) {
						category = new Category( categoryId ++, text );
						result.categoriesByName.put( text, category );
						result.categories.add( category );
					} else {
						category = result.categoriesByName.get( text );
					}
					RecordCategoryLink link = new RecordCategoryLink( rec, category );
					result.categoryLinks.add( link );
					break;
				}// for(;;) {
			}// if (tags)
		}// for (Iterator<?> rowsIter = sheet.rowIterator(); rowsIter.hasNext(); rowIndex++) {
// Second pass: every record is checked against every folder number key, an n-squared scan, and
// gains as children the records one level below it.
for (Iterator<?> listTreeIter = result.records.iterator(); listTreeIter.hasNext();) {
			Record listTreeRec = (Record) listTreeIter.next();
			for (Iterator<?> flatIter = flatRecordsByTreePath.keySet().iterator(); flatIter.hasNext();) {
				String flatIdx = (String) flatIter.next();
				if (isSameFolder( listTreeRec.folderNumber, flatIdx ))
					listTreeRec.addChild( flatRecordsByTreePath.get( flatIdx ) );
			}// for (Iterator<?> flatIter = flatRecordsByTreePath.keySet().iterator(); flatIter.hasNext();) {

		}// for (Iterator<?> listTreeIter = result.records.iterator(); listTreeIter.hasNext();)
		return result;
	}// EOM: public ParseResult parseWorkbook( String wbFileName ) throws ParseException
	/**
	 * Texts used for header matching and messages, referenced by index; the header type codes
	 * depend on these positions.
	 */
	private static final String[] strings;
	static
	{
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", ""
		};
		// Filled once at class initialisation, with each entry passed through decode.
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
			strings[i] = decode( encoded[i] );
	}

	// XOR-decodes an obfuscated string literal with a five-step key cycle
	private static String decode( String s )
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch( i % 5 )
			{
				case 0:
					key = 38;
					break;
				case 1:
					key = 5;
					break;
				case 2:
					key = 113;
					break;
				case 3:
					key = 88;
					break;
				default:
					key = 84;
					break;
			}
			// XOR with the same key cycle restores the input, so applying decode twice returns the
			// original text.
			chars[i] = (char) ( chars[i] ^ key );
		}
		// Interned so that equal decoded texts share one String instance.
		return new String( chars ).intern();
	}// EOM: private static String decode( String s )
}// EOC: public class WorkbookParser
