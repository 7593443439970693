/*
 * Stages a Scanner moves through; PrefixedScanner uses all four in order.
 */
package scan;

public enum ScanState
{
	DEFAULT, START, END, FINISHED
}
