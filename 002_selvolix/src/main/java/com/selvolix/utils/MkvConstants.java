package com.selvolix.utils;
public class MkvConstants { }
