package com.dradavex.singingmonsters.full;

/**
 * Build flavour switches, read by MyLib through reflection (public static fields). This is the
 * Google Play build, so every store switch is off.
 */
public class MyConsts
{
	public static boolean AMAZON_STORE = false;
	public static boolean SAMSUNG_STORE = false;
	public static boolean FIRE_TV = false;
}
