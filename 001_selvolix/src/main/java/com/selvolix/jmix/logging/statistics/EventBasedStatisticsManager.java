/*
 * Has no members; implements both statistics manager interfaces, neither declaring methods.
 */
package com.selvolix.jmix.logging.statistics;

public class EventBasedStatisticsManager implements IEventBasedStatisticsManager, IStatisticsManager {
}
