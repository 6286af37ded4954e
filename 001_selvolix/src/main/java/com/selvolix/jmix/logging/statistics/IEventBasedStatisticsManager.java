/*
 * Declares no methods; EventBasedStatisticsManager implements it alongside IStatisticsManager.
 */
package com.selvolix.jmix.logging.statistics;

public interface IEventBasedStatisticsManager {
}
