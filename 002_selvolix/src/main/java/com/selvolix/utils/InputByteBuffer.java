package com.selvolix.utils;
public class InputByteBuffer { public InputByteBuffer(){} public InputByteBuffer(byte[] b){} }
