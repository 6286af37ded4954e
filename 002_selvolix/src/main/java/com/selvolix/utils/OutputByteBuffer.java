package com.selvolix.utils;
import com.selvolix.mkv.Mkv;
public class OutputByteBuffer { public OutputByteBuffer(Mkv m){} public OutputByteBuffer(int s, Mkv m){} public OutputByteBuffer(InputByteBuffer i, Mkv m){} }
