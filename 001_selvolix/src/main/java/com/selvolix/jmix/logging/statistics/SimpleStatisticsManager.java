/*
 * Adds no members to StatisticsManager; also typed as IStatisticsManager.
 */
package com.selvolix.jmix.logging.statistics;

public class SimpleStatisticsManager extends StatisticsManager implements IStatisticsManager {
}
