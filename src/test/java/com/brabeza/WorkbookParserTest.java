package com.brabeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorkbookParserTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// writes the rows to the first sheet of book, a null leaving its cell out; the header cell "" marks the title column
	private String write( Workbook book, String name, String[]... rows ) throws Exception
	{
		Sheet sheet = book.createSheet();
		for (int r = 0; r < rows.length; r++)
		{
			Row row = sheet.createRow( r );
			for (int c = 0; c < rows[r].length; c++)
				if (null != rows[r][c])
					row.createCell( c ).setCellValue( rows[r][c] );
		}
		File file = folder.newFile( name );
		try (OutputStream out = new FileOutputStream( file ))
		{
			book.write( out );
		}
		book.close();
		return file.getPath();
	}


	@Test
	public void parsesXlsRecordsWithTheirExtensionValues() throws Exception
	{
		String path = write( new HSSFWorkbook(), "book.xls",
				new String[] { "Color", "Size", "" },
				new String[] { "red", "L", "Alpha" },
				new String[] { "blue", "S", " " },
				new String[] { null, "M", "Beta" } );
		ParseResult result = new WorkbookParser().parseWorkbook( path );
		assertEquals( "Size", result.extraColumnTitles[1] );
		assertEquals( 2, result.records.size() );
		// a missing cell before the title does not make the row blank
		Record beta = result.records.get( 1 );
		assertEquals( "Beta", beta.titleWorkbook );
		assertEquals( "", beta.extraValues[0] );
		assertEquals( "M", beta.extraValues[1] );
		// the row with no title is skipped and takes no row index
		assertEquals( 2, beta.rowIndex );
	}


	@Test
	public void parsesXlsxRecordsWithTheirExtensionValues() throws Exception
	{
		String path = write( new XSSFWorkbook(), "book.xlsx",
				new String[] { "Color", "" },
				new String[] { "red", "Alpha" },
				new String[] { "blue", "" },
				new String[] { "green", "Beta" } );
		WorkbookParser2 parser = new WorkbookParser2();
		parser.parseWorkbook( path );
		// a parser used again maps the extension columns as it did the first time
		ParseResult result = parser.parseWorkbook( path );
		assertEquals( "Color", result.extraColumnTitles[0] );
		assertEquals( 2, result.records.size() );
		Record beta = result.records.get( 1 );
		assertEquals( "Beta", beta.titleWorkbook );
		assertEquals( "green", beta.extraValues[0] );
		assertEquals( 2, beta.rowIndex );
	}


	@Test
	public void unreadableFileThrowsParseException() throws Exception
	{
		String missing = new File( folder.getRoot(), "missing.xls" ).getPath();
		assertThrows( ParseException.class, () -> new WorkbookParser().parseWorkbook( missing ) );
		assertThrows( ParseException.class, () -> new WorkbookParser2().parseWorkbook( missing + "x" ) );
		// a workbook of the other format
		String xlsx = write( new XSSFWorkbook(), "other.xlsx", new String[] { "" } );
		assertThrows( ParseException.class, () -> new WorkbookParser().parseWorkbook( xlsx ) );
		String xls = write( new HSSFWorkbook(), "other.xls", new String[] { "" } );
		assertThrows( ParseException.class, () -> new WorkbookParser2().parseWorkbook( xls ) );
	}
}
