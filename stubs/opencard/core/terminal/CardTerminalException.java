/*
 * Stand-in for the OpenCard Framework: an error of the card terminal.
 */
package opencard.core.terminal;

public class CardTerminalException extends Exception {
}
