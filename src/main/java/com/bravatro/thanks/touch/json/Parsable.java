/*
 * Common view of a parser: parse runs the request, and the getters expose its status, result code,
 * message, function name, path and parsed values.
 */
package com.bravatro.thanks.touch.json;

public interface Parsable {

	public abstract void parse();

	public abstract int getStatus();

	public abstract String getResultMsg();

	public abstract int getResultCode();

	public abstract String getFunctionName();

	public abstract String getPath();

	public abstract Object getParsedResult(String key);
}
