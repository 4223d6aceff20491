/*
 * Looks up an integer action from a fixed 14 by 14 table, using symbolIndex to turn both the state
 * code and the token code into table positions.
 */
package SelveVik;

final class ParserActionTable 
{
	/**
	 * Rows are indexed by the state's slot and columns by the token's slot. For example,
	 * getAction(4, 5) reads row 3, column 2, which is 4. The last row and last column are all 8,
	 * so any unknown code on either side yields 8.
	 */
	private static final int [][] actionTable = {
		{ 12,   -6,    5,    4,   -5, 2, 3, 6, 8, 5000, 5001, 5002, 5003, 8},
		{ -6,   -6,    5,    4,   -5, 2, 3, 6, 8, 5000, 5001, 5002, 5003, 8},
		{  5,    5,    5,    4,   -5, 2, 3, 6, 8,    5, 5001, 5002, 5003, 8},
		{  4,    4,    4,    4,   -5, 2, 3, 6, 8,    4,    4, 5002, 5003, 8},
		{ -5,   -5,   -5,   -5,   -5, 2, 3, 6, 8,   -5,   -5,   -5, 5003, 8},
		{  2,    2,    2,    2,    2, 2, 3, 6, 8,    2,    2,    2,    2, 8},
		{  3,    3,    3,    3,    3, 3, 3, 6, 8,    3,    3,    3,    3, 8},
		{  6,    6,    6,    6,    6, 6, 6, 6, 8,    6,    6,    6,    6, 8},
		{  8,    8,    8,    8,    8, 8, 8, 8, 8,    8,    8,    8,    8, 8},
		{5000, 5000,    5,    4,   -5, 2, 3, 6, 8, 5000, 5001, 5002, 5003, 8},
		{5001, 5001, 5001,    4,   -5, 2, 3, 6, 8, 5001, 5001, 5002, 5003, 8},
		{5002, 5002, 5002, 5002,   -5, 2, 3, 6, 8, 5002, 5002, 5002, 5003, 8},
		{5003, 5003, 5003, 5003, 5003, 2, 3, 6, 8, 5003, 5003, 5003, 5003, 8},
		{  8,    8,    8,    8,    8, 8, 8, 8, 8,    8,    8,    8,    8, 8},
	};
	
	public static int getAction( int state, int token) {
		return actionTable[symbolIndex(state)][symbolIndex(token)];
	}
	
	// Maps a code to its row/column in the table; unknown codes share the last slot.
	private static int symbolIndex(int token) {
		switch (token) {
			case -6: return 1;
			case -5: return 4;
			case 2: return 5;
			case 3: return 6;
			case 4: return 3;
			case 5: return 2;
			case 6: return 7;
			case 8: return 8;
			case 12: return 0;
			case 5000: return 9;
			case 5001: return 10;
			case 5002: return 11;
			case 5003: return 12;
			default: return 13;
		}
	}
}
