package com.ti.ccstudio.system.setup;

/**
 * A line and column of 0 mean no position is known; the message-only constructor always sets that.
 */
public class HardwareDbException extends Exception {

	/**
	 * Default serial ID
	 */
	static final long serialVersionUID = 0;

	private int lineNo;
	private int column;
	
	/**
	 * Create the exception
	 * @param msg
	 */
	public HardwareDbException(String msg) {
		super(msg);
		lineNo = 0;
		column = 0;
		
	}
	
	/**
	 * Create the exception
	 * @param msg
	 * @param lineNo
	 * @param column
	 */
	public HardwareDbException(String msg, int lineNo, int column) {
		super(msg);
		setLineNumber(lineNo);
		setColumnNumber(column);
		
	}

	public void setLineNumber(int lineNo) {
		this.lineNo = lineNo;
	}
	public int getLineNumber() {
		return lineNo;
	}
	public void setColumnNumber(int column) {
		this.column = column;
	}
	public int getColumnNumber() {
		return column;
	}
}
