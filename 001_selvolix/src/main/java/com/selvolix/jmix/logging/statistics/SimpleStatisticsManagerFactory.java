/*
 * Has no members; implements IStatisticsManagerFactory, which declares none.
 */
package com.selvolix.jmix.logging.statistics;

public class SimpleStatisticsManagerFactory implements IStatisticsManagerFactory {
}
