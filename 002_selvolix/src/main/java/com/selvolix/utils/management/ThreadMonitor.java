package com.selvolix.utils.management;
public class ThreadMonitor { }
