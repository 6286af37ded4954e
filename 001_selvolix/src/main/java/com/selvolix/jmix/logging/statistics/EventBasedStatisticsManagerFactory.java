/*
 * Has no members; implements IEventBasedStatisticsManagerFactory, which declares none.
 */
package com.selvolix.jmix.logging.statistics;

public class EventBasedStatisticsManagerFactory implements IEventBasedStatisticsManagerFactory {
}
