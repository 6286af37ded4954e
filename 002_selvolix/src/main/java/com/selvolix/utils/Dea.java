package com.selvolix.utils;
public class Dea { public Dea(String s, boolean b){} public Dea(String s, boolean b, boolean c){} }
