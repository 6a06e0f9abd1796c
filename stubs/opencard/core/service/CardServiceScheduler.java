/*
 * Stand-in for the OpenCard Framework: the scheduler of a card's channel (none is kept here).
 */
package opencard.core.service;

public class CardServiceScheduler {
}
