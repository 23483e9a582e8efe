package com.brabeza;

/** Ties a record to one of its categories. */
public class RecordCategoryLink
{
	public Record record;
	public Category category;

	public RecordCategoryLink( Record record, Category category )
	{
		this.record = record;
		this.category = category;
	}// EOM: public RecordCategoryLink( Record record, Category category )
}// EOC: public class RecordCategoryLink
