package com.selvolix.utils;
import com.selvolix.mkv.Mkv;
public class MkvDataOutput { public MkvDataOutput(Mkv m){} public MkvDataOutput(int s, Mkv m){} }
