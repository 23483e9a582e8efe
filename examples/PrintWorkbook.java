import com.brabeza.ParseResult;
import com.brabeza.Record;
import com.brabeza.WorkbookParser;
import com.brabeza.WorkbookParser2;

/** Prints each record of the workbook whose path is given: .xlsx through WorkbookParser2, else WorkbookParser. */
public class PrintWorkbook
{
	public static void main( String[] args ) throws Exception
	{
		ParseResult result = args[0].endsWith( ".xlsx" ) ? new WorkbookParser2().parseWorkbook( args[0] )
				: new WorkbookParser().parseWorkbook( args[0] );
		for (Record rec : result.records)
		{
			System.out.println( "row " + rec.rowIndex + ": " + rec.titleWorkbook );
			for (int i = 0; i < result.extraColumnTitles.length && null != result.extraColumnTitles[i]; i++)
				System.out.println( "  " + result.extraColumnTitles[i] + ": " + rec.extraValues[i] );
		}
	}
}
