package com.brabeza;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** One data row of the sheet. */
public class Record
{
	public int rowIndex;
	/** The record's dotted id; its children's ids are this id plus one more ".part". */
	public String folderNumber;
	public String titleWorkbook;
	public Date dateInsertedWorkbook;
	public Date dateUpdatedWorkbook;
	public double rating;
	public String totalListSizeText;
	public int timePlayedMilliSecs;
	public Integer qtyTotalRecords;
	public IdSet relinkedWorkbooks;
	public Boolean isMarked;
	public Boolean isWrongCover;
	public Boolean isAutomToc;
	public Integer rowNumber;
	public String masterTitleWorkbook;
	/** Values of the extension columns, by their order in ParseResult.extraColumnTitles. */
	public String[] extraValues = new String[30];
	public List<Record> children = new ArrayList<Record>();

	public Record( int rowIndex, String folderNumber, String titleWorkbook, Date dateInsertedWorkbook, Date dateUpdatedWorkbook,
			double rating, String totalListSizeText, int timePlayedMilliSecs )
	{
		this.rowIndex = rowIndex;
		this.folderNumber = folderNumber;
		this.titleWorkbook = titleWorkbook;
		this.dateInsertedWorkbook = dateInsertedWorkbook;
		this.dateUpdatedWorkbook = dateUpdatedWorkbook;
		this.rating = rating;
		this.totalListSizeText = totalListSizeText;
		this.timePlayedMilliSecs = timePlayedMilliSecs;
	}// EOM: public Record( ... )


	public void setQtyTotalRecords( Integer qtyTotalRecords )
	{
		this.qtyTotalRecords = qtyTotalRecords;
	}// EOM: public void setQtyTotalRecords( Integer qtyTotalRecords )


	public void setRelinkedWorkbooks( IdSet relinkedWorkbooks )
	{
		this.relinkedWorkbooks = relinkedWorkbooks;
	}// EOM: public void setRelinkedWorkbooks( IdSet relinkedWorkbooks )


	public void setMarked( Boolean isMarked )
	{
		this.isMarked = isMarked;
	}// EOM: public void setMarked( Boolean isMarked )


	public void setWrongCover( Boolean isWrongCover )
	{
		this.isWrongCover = isWrongCover;
	}// EOM: public void setWrongCover( Boolean isWrongCover )


	public Boolean getWrongCover()
	{
		return isWrongCover;
	}// EOM: public Boolean getWrongCover()


	public void setAutomToc( Boolean isAutomToc )
	{
		this.isAutomToc = isAutomToc;
	}// EOM: public void setAutomToc( Boolean isAutomToc )


	public void setRowNumber( Integer rowNumber )
	{
		this.rowNumber = rowNumber;
	}// EOM: public void setRowNumber( Integer rowNumber )


	public void setMasterTitle( String masterTitleWorkbook )
	{
		this.masterTitleWorkbook = masterTitleWorkbook;
	}// EOM: public void setMasterTitle( String masterTitleWorkbook )


	public void setExtraValue( int i, String value )
	{
		extraValues[i] = value;
	}// EOM: public void setExtraValue( int i, String value )


	public void addChild( Record child )
	{
		children.add( child );
	}// EOM: public void addChild( Record child )
}// EOC: public class Record
