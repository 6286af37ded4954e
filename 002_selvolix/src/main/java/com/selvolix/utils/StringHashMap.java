package com.selvolix.utils;
public class StringHashMap { public StringHashMap(){} public StringHashMap(int s){} }
