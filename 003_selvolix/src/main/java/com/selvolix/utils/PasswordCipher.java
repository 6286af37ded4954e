package com.selvolix.utils;
public class PasswordCipher { public PasswordCipher(String s, boolean b){} public PasswordCipher(String s, boolean b, boolean c){} public static class CharsetMode{} }
