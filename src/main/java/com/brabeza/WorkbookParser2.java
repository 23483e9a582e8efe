/*
 * Reads the first sheet of an .xlsx file with Apache POI into a ParseResult. The header row maps
 * each column to a numeric type code, and each later non-blank row becomes a Record built from the
 * cells of its mapped columns. Comma-separated category names are merged by name into numbered
 * Category objects and linked to their records. After all rows are read, records are joined parent
 * to child by comparing each record's folder number with the dotted ids kept in a map. The parse
 * state lives in the fields result and mappedColumns, which parseWorkbook resets on each call, and
 * the helper methods read result.columnTypes, so they only work while a parse is running.
 */
package com.brabeza;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class WorkbookParser2 {

	/**
	 * Holds the output of the current parse. parseWorkbook creates it anew on each call, and
	 * getColumnType reads its column map, so that map must be filled from the header row before
	 * any data row is read.
	 */
	private ParseResult result;
	
	// number of extension columns found in the header row
	int mappedColumns = 0;
	
	/**
	 * Holds 26 entries filled once by the static block below. Header names for matching and parts
	 * of error messages are picked from it by index.
	 */
	private static final String[] strings;

	static {
		String[] table = new String[26];
		int index = 0;
		String encoded = "";
		int r = -1;
		// Each pass fills table[index]; current keeps the old r, and the next index becomes
		// current + 2. Starting from r = -1, the passes fill slots 0, 1, 2 and so on, and the loop
		// stops right after slot 25 (reached when current is 24), so all 26 slots get filled.
		while (true) {
			int current = r;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			// a one-character string is decoded before the length is checked; an empty one stays empty
			boolean skipCheck = length == 1;
			while (skipCheck || pos < length) {
				skipCheck = false;
				int key;
				// The key cycles with the character position modulo 5: positions 0, 5, 10 use 7,
				// positions 1, 6 use 67, and so on. Each character is XORed with its key, and
				// applying the same key again gives back the original character.
				switch (pos % 5) {
				case 0:
					key = 7;
					break;
				case 1:
					key = 67;
					break;
				case 2:
					key = 23;
					break;
				case 3:
					key = 17;
					break;
				default:
					key = 46;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
				pos++;
			}
			table[index] = new String(chars).intern();
			if (current == 24) {
				break;
			}
			index = current + 2;
			encoded = "";
			r = current + 1;
		}
		strings = table;
	}

	/**
	 * Returns true for a text cell whose lower-cased text equals strings[0]. It also returns true
	 * for a numeric cell whose value is above zero: 1 and 0.5 give true, while 0 and -2 give
	 * false. A text cell that does not match returns false without a numeric check. POI throws
	 * when a numeric cell is read as rich text, and that is what sends numeric cells to the second
	 * branch.
	 */
	private boolean isTruthyCell(XSSFCell cell) {
		try {
			if (cell.getRichStringCellValue().getString().toLowerCase().equals(strings[0])) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			try {
				if (cell.getNumericCellValue() > 0) {
					return true;
				} else {
					return false;
				}
				
			} catch (Exception e2) {
				return false;
			}
			
		}
	}
	
	// get data type for specified column, -1 when the column is not mapped
	private int getColumnType(int columnIndex) {
		Integer column = result.columnTypes.get(columnIndex);
		if (column == null) {
			return -1;
		} else {
			return column.intValue();
		}
	}
	
	/**
	 * A row counts as blank when the combined text of its columns of types 4, 3, 1, 0 and 6 trims
	 * to nothing. Other mapped columns and unmapped columns are ignored. A null cell adds nothing
	 * because every read is wrapped in a catch. Date cells are numeric, so a filled date column
	 * adds its serial number and makes the row non-blank.
	 */
	private boolean isBlankRow(XSSFRow row) {
		short cellCount = row.getLastCellNum();
		StringBuffer strBuf = new StringBuffer();

		int columnType;
		
		for (short colId = 0; colId < cellCount; colId++ ) {
			XSSFCell cell = row.getCell(colId);

			columnType = getColumnType(colId);
			switch(columnType) {
			case 4:
				try {
					strBuf.append(cell.getRichStringCellValue().getString());
				} catch (Exception e) {}
				break;
			case 3:
				try {
					strBuf.append(getCellText(cell));
				} catch (Exception e) {}
				break;
			case 1:
				try {
					strBuf.append(getCellText(cell));
				} catch (Exception e) {}
				break;
			case 0:
				try {
					strBuf.append(getCellText(cell));
				} catch (Exception e) {}
				break;
			case 6:
				try {
					strBuf.append(getCellText(cell));
				} catch (Exception e) {}
				break;
			}
		}
		return strBuf.toString().trim().length() <= 0;
	}

	/**
	 * Text cells give their string. Numeric cells are cast to long, so 3.7 becomes "3" and -2.9
	 * becomes "-2". Any other failure gives "".
	 */
	private String getCellText(XSSFCell cell) {
		try {
			return cell.getRichStringCellValue().getString();
		} catch (Exception e) {
			String cellStr = "";
			try {
				long longValue = (long)cell.getNumericCellValue();
				cellStr = Long.toString(longValue);
			} catch (Exception ex) {}
			return cellStr;
		}
	}
	
	// does the part of recordId before its last dot equal parent?
	private boolean isSameParent(String parent, String recordId) {
		try {
			// A recordId with no dot makes lastIndexOf return -1, so substring throws and the
			// method returns false. For parent "1", the id "1.2" matches but "1.2.3" does not,
			// since that one reduces to "1.2".
			String substring = recordId.substring(0, recordId.lastIndexOf('.'));
			return parent.equals(substring);
		} catch (Exception e) {
			return false;
		}
	}

	public ParseResult parseWorkbook(String workbook) throws ParseException {
		
		result = new ParseResult();
		mappedColumns = 0;

		XSSFWorkbook wb;

		try {
			FileInputStream file = new FileInputStream(workbook);
			wb = new XSSFWorkbook(file);
		} catch (IOException | RuntimeException e) {
			// Both a missing or unreadable file and a POI runtime failure while loading the
			// workbook surface as the same ParseException.
			throw new ParseException(e, strings[24]);
		}
		
		XSSFSheet sheet = wb.getSheetAt(0);
		int rownum = 0;

		int categoryId = 1;
		
		// records mapped by their ids
		TreeMap<String, Record> idmap = new TreeMap<String, Record>();

		Iterator<Row> rowiter = sheet.rowIterator();
		String rowId;
		String title, codeValue;
		Date startDate, finDate;
		String parentKey;
		double cost;
		int filenum, rank, orderValue;
		boolean isMilestone, isExpense, endManual;
		String categories;
		IdSet recordIds;
		XSSFRow row;
		XSSFCell cell;
		
		// iterate through rows
		while (rowiter.hasNext()) {
			
			// These variables are declared outside the loop, so each one is reset here; otherwise
			// a value from the previous row would carry into a row that leaves its column empty.
			isExpense = false;
			isMilestone = false;
			endManual = false;
			codeValue = null;
			rank = 1;
			rowId = null;
			title = null;
			startDate = null;
			finDate = null;
			cost = 0;
			parentKey = null;
			orderValue = 0;
			filenum = 1;
			categories = null;
			recordIds = null;
			boolean abortRowProcess = false;
			
			// row data
			row = (XSSFRow) rowiter.next();
			
			// first row holds the column headers
			if (rownum == 0) {
				// Header names are compared exactly, case included. A name that matches no known
				// header takes the next extension slot (type 13, 14, and so on) until
				// extraColumnTitles is full. Any columns after that stay unmapped and are skipped
				// on every data row.
				for (int i = 0; i < row.getLastCellNum(); i++) {
					cell = row.getCell(i);
					if (cell == null) {
						continue;
					} else {
						String headerFieldName = getCellText(cell);
						if (headerFieldName.equals(strings[2])) {
							result.columnTypes.put(i, 4);
						} else if (headerFieldName.equals(strings[13])) {
							result.columnTypes.put(i, 3);
						} else if (headerFieldName.equals(strings[19])) {
							result.columnTypes.put(i, 1);
						} else if (headerFieldName.equals(strings[11])) {
							result.columnTypes.put(i, 0);
						} else if (headerFieldName.equals(strings[9])) {
							result.columnTypes.put(i, 2);
						} else if (headerFieldName.equals(strings[22])) {
							result.columnTypes.put(i, 5);
						} else if (headerFieldName.equals(strings[20])) {
							result.columnTypes.put(i, 6);
						} else if (headerFieldName.equals(strings[21])) {
							result.columnTypes.put(i, 7);
						} else if (headerFieldName.equals(strings[12])) {
							result.columnTypes.put(i, 8);
						} else if (headerFieldName.equals(strings[23])) {
							result.columnTypes.put(i, 9);
						} else if (headerFieldName.equals(strings[8])) {
							result.columnTypes.put(i, 10);
						} else if (headerFieldName.equals(strings[4])) {
							result.columnTypes.put(i, 11);
						} else if (headerFieldName.equals(strings[17])) {
							result.columnTypes.put(i, 12);
						} else if (headerFieldName.equals(strings[10])) {
							result.columnTypes.put(i, 43);
						} else if (headerFieldName.equals(strings[14])) {
							result.columnTypes.put(i, 44);
						} else if (mappedColumns < result.extraColumnTitles.length) {
							// extension column
							result.columnTypes.put(i, 13 + mappedColumns);
							result.extraColumnTitles[mappedColumns] = headerFieldName;
							mappedColumns++;
						}
					}
				}
				rownum++;
				continue;
			}
			
			// Each row starts from a copy of the shared defaults, so writing values for this row
			// never changes ParseResult.defaultExtraValues. The 30 slots line up with extension
			// types 13 to 42.
			String [] extraValues = new String[30];
			System.arraycopy(ParseResult.defaultExtraValues, 0, extraValues, 0, extraValues.length);
			// rowId defaults to the row counter unless the column of type 8 overrides it. The
			// header row is 0, so the first data row gets "1".
			rowId = Integer.toString(rownum);

			isMilestone = false;
			isExpense = false;
			endManual = false;
			rank = rownum;
			filenum = 1;
			
			// blank rows are skipped without advancing the row number
			if (isBlankRow(row)) {
				// rownum is not advanced here, so record numbers and default ids stay consecutive
				// over non-blank rows.
				continue;
			}

			int colId = 0;
			int columnType = 0;
			while(colId < row.getLastCellNum()) {
				
				if (abortRowProcess) {
					break;
				}

				cell = row.getCell(colId);
				columnType = getColumnType(colId);
				// Unmapped columns and null cells are skipped. The fields they would have set keep
				// the defaults from the top of the loop.
				if (columnType == -1) {
					colId++;
					continue;
				}
				
				if (cell == null) {
					colId++;
					continue;
				}

				switch(columnType) {
				case 0:
					try {
						cost = cell.getNumericCellValue();
					} catch (Exception e) {
						cost = 0;
					}
					break;
				case 1:
					try {
						finDate = cell.getDateCellValue();
					} catch (Exception e) {
						throw new ParseException(e, strings[18] + Integer.toString(rownum + 1) + strings[25]);
					}
					break;
				case 2:
					try {
						categories = cell.getRichStringCellValue().getString();
					} catch (Exception e) {
						categories = "";
					}
					break;
				case 3:
					try {
						startDate = cell.getDateCellValue();
					} catch (Exception e) {
						throw new ParseException(e, strings[6] + Integer.toString(rownum + 1) + strings[25]);
					}
					break;
				case 4:
					try {
						title = cell.getRichStringCellValue().getString();
					} catch (Exception e) {
						title = "";
					}
					break;
				case 5:
					try {
						parentKey = cell.getRichStringCellValue().getString();
					} catch (Exception e) {
						parentKey = null;
					}
					break;
				case 6:
					try {
						// The value is scaled by 100 and truncated, so 1.25 becomes 125 and 1.999
						// becomes 199.
						orderValue = (int)(cell.getNumericCellValue() * 100);
					} catch (Exception e) {
						throw new ParseException(e, strings[5] + Integer.toString(rownum + 1) + strings[25]);
					}
					break;
				case 7:
					try {
						filenum = (int)(cell.getNumericCellValue());
					} catch (Exception e) {
						throw new ParseException(e, strings[7] + Integer.toString(rownum + 1) + strings[25]);
					}
					break;
				case 8:
					try {
						rowId = cell.getRichStringCellValue().getString();
					} catch (Exception e) {
						try {
							rowId = Double.toString(cell.getNumericCellValue());
							// A numeric id is first formatted as a double. When the text ends with
							// strings[3], everything from the last dot onward is cut off.
							if (rowId.endsWith(strings[3])) {
								rowId = rowId.substring(0, rowId.lastIndexOf('.'));
							}
						} catch (Exception e2) {
							throw new ParseException(e, strings[16] + Integer.toString(rownum + 1) + strings[25]);
						}
					}
					break;
				case 9:
					recordIds = null;
					String cellStr = "";
					try {
						cellStr = cell.getRichStringCellValue().getString();
					} catch (Exception e) {
						try {
							cellStr = Double.toString(cell.getNumericCellValue());
							if (cellStr.endsWith(strings[3])) {
								cellStr = cellStr.substring(0, cellStr.length() - 2);
							}
						} catch (Exception e2) {}
					}
					if (cellStr == null || cellStr.trim().length() <= 0 || cellStr.equals("")) {
						recordIds = null;
					} else {
						// comma separated list of ids
						recordIds = new IdSet();
						int beginIndex = 0;
						int endIndex = cellStr.indexOf(',');
						// Each comma-delimited piece is trimmed and parsed. For example, "3, 5,7"
						// gives 3, 5 and 7. An empty or non-numeric piece, such as the middle of
						// "3,,5", throws a ParseException for the row.
						while (endIndex >= 0) {
							String numberStr = cellStr.substring(beginIndex, endIndex).trim();
							int id;
							try {
								id = Integer.parseInt(numberStr);
							} catch (NumberFormatException e) {
								throw new ParseException(e, strings[15] + Integer.toString(rownum + 1) + strings[25]);
							}
							recordIds.add(new IdEntry(id));
							beginIndex = endIndex + 1;
							endIndex = cellStr.indexOf(',', beginIndex);
						}
						String numberStr = cellStr.substring(beginIndex).trim();
						int id;
						try {
							id = Integer.parseInt(numberStr);
						} catch (NumberFormatException e) {
							throw new ParseException(e, strings[15] + Integer.toString(rownum + 1) + strings[25]);
						}
						recordIds.add(new IdEntry(id));
					}
					break;
				case 10:
					isExpense = isTruthyCell(cell);
					break;
				case 11:
					try {
						rank = (int)cell.getNumericCellValue();
					} catch (Exception e) {
						// A non-numeric rank stops reading the row's remaining columns. The whole
						// row is then dropped at the check below.
						abortRowProcess = true;
					}
					break;
				case 12:
					try {
						codeValue = cell.getRichStringCellValue().getString();
					} catch (Exception e) {
						try {
							codeValue = Double.toString(cell.getNumericCellValue());
						} catch (Exception e1) {
							throw new ParseException(e, strings[1] + Integer.toString(rownum + 1) + strings[25]);
						}
					}
					break;
				case 43:
					isMilestone = isTruthyCell(cell);
					break;
				case 44:
					endManual = isTruthyCell(cell);
					break;
				default:
					// extension columns
					if (columnType >= 13 && columnType <= 42) {
						extraValues[columnType - 13] = getCellText(cell);
					}
				}
				colId++;
			}

			// rows that could not be processed are skipped without advancing the row number
			if (abortRowProcess) {
				continue;
			}

			// rownum is passed as the record's number, while rank, which also defaults to rownum,
			// goes separately into setRowNumber.
			Record record = new Record(rownum, rowId, title, startDate, finDate, cost, parentKey, orderValue);
			
			// A row whose id column held an empty string still becomes a record, but it cannot be
			// found as a child.
			if (null != rowId && rowId.length() > 0) {
				idmap.put(rowId, record);
			}
			
			record.setQtyTotalRecords(Integer.valueOf(filenum));
			if (recordIds != null) {
				record.setRelinkedWorkbooks(recordIds);
			}
			
			record.setMarked(Boolean.valueOf(isExpense));
			record.setWrongCover(Boolean.valueOf(isMilestone));
			// This second call decides the stored value: zero cost gives TRUE whatever the
			// milestone flag was; any other cost keeps the milestone flag.
			record.setWrongCover(cost == 0 ? Boolean.TRUE : record.getWrongCover());
			record.setAutomToc(Boolean.valueOf(endManual));
			record.setRowNumber(Integer.valueOf(rank));
			
			if (codeValue != null) {
				record.setMasterTitle(codeValue);
			}

			// Only the first mappedColumns slots are copied, since the slots after that never got
			// a header.
			for (int colId2 = 0; colId2 < mappedColumns; colId2++ ) {
				record.setExtraValue(colId2, extraValues[colId2]);
			}
			
			result.records.add(record);

			// categories
			if (categories != null && categories.length() > 0) {
				
				int beginIndex = 0;
				int endIndex = categories.indexOf(',');

				// single category
				if (endIndex < 0) {
					categories = categories.trim();
					if (categories.length() > 0) {
						Category category;
						// Category ids start at 1 and rise across the whole sheet, one per new
						// distinct trimmed name. A name already seen reuses its Category, so "a,a"
						// links the record twice to the same category.
						if (!result.categoriesByName.containsKey(categories)) {
							// add new category
							category = new Category(categoryId++, categories.trim());
							result.categoriesByName.put(categories, category);
							result.categories.add(category);

							RecordCategoryLink link = new RecordCategoryLink(record, category);
							result.categoryLinks.add(link);
						} else {

							// category that exists
							category = result.categoriesByName.get(categories);

							RecordCategoryLink link = new RecordCategoryLink(record, category);
							result.categoryLinks.add(link);
						}
					}
					// This early continue skips the increment at the end of the loop, so rownum is
					// advanced here.
					rownum++;
					continue;
				}
				
				while (endIndex >= 0) {
					String name = categories.substring(beginIndex, endIndex).trim();

					Category category;
					if (!result.categoriesByName.containsKey(name)) {
						// add new category
						category = new Category(categoryId++, name);
						result.categoriesByName.put(name, category);
						result.categories.add(category);

						RecordCategoryLink link = new RecordCategoryLink(record, category);
						result.categoryLinks.add(link);
					} else {

						// category that exists
						category = result.categoriesByName.get(name);

						RecordCategoryLink link = new RecordCategoryLink(record, category);
						result.categoryLinks.add(link);
					}
					
					beginIndex = endIndex + 1;
					endIndex = categories.indexOf(',', beginIndex);
				}
				// The text after the last comma (or the whole string if it has none) is handled
				// here, so "a, b" gives "a" and then "b".
				String name = categories.substring(beginIndex).trim();

				Category category;
				if (!result.categoriesByName.containsKey(name)) {
					// add new category
					category = new Category(categoryId++, name);
					result.categoriesByName.put(name, category);
					result.categories.add(category);

					RecordCategoryLink link = new RecordCategoryLink(record, category);
					result.categoryLinks.add(link);
				} else {

					// category that exists
					category = result.categoriesByName.get(name);

					RecordCategoryLink link = new RecordCategoryLink(record, category);
					result.categoryLinks.add(link);
				}

			}
			rownum++;
		}
		
		// each record takes as children the records whose id less its last part is its own id
		Iterator<Record> recordIter = result.records.iterator();
		Record record;
		Set<String> keys;
		Iterator<String> keysiter;
		String key;
		Record childRec;
		// Every record is checked against every id key, so the work grows with records times keys.
		// A record whose folder number is "1" gets "1.2" and "1.7" as children, but not "1.2.3".
		while (recordIter.hasNext()) {
			record = recordIter.next();
			keys = idmap.keySet();
			keysiter = keys.iterator();
			while (keysiter.hasNext()) {
				key = keysiter.next();
			
				if (isSameParent(record.folderNumber, key)) {
					childRec = idmap.get(key);
					record.addChild(childRec);
				}
			}
		}
		
		return result;
	}
}
