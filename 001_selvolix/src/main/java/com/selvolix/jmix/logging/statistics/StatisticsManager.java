/*
 * Has no members; SimpleStatisticsManager extends it.
 */
package com.selvolix.jmix.logging.statistics;

public class StatisticsManager {
}
