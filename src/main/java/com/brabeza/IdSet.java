package com.brabeza;

import java.util.LinkedHashSet;

/** The ids of the workbooks that a record links to, in the order given. */
public class IdSet extends LinkedHashSet<IdEntry>
{
	private static final long serialVersionUID = 1L;
}// EOC: public class IdSet
